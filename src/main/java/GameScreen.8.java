import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: it handles keys per game state, draws text from bitmap font sheets, and keeps
 * high scores, settings and the highest reached level in record stores.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // ── Graphics framework ────────────────────────────────────────────────
    public AquaBlastLiteMidlet midlet;
    public Thread gameThread;

    // Logical game area size, offsets that centre it, and the real screen size
    public static int logicalWidth;
    public static int logicalHeight;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;

    // Picks the colour of the next ball
    public Random random;

    // 0 playing, 2 level select, 4 paused, 6 menu, 7 splash, 9 exit screen
    public byte gameState;

    // ── Input / repeat-key ────────────────────────────────────────────────
    // Non-zero while key 4 or 6 is held, so repeats are passed on
    public byte repeatKey = 0;

    public Image splashImage;

    // ── Sprite images ─────────────────────────────────────────────────────
    public Image[] backgroundImages;
    public Image[] ballImages;
    public Image[] fontImages;
    public Image backgroundImage;
    public Image bannerImage;

    // ── High‑score table ──────────────────────────────────────────────────
    public String[] highScoreNames = {" - ", " - ", " - ", " - ", " - "};
    public int[] highScores = {0, 0, 0, 0, 0};

    public TextBox nameBox;
    public Command okCommand;
    public Command backCommand;
    public String playerName;
    public int newScore;

    public RecordStore recordStore;

    // ── Menu navigation ───────────────────────────────────────────────────
    public byte menuItemCount = 5;
    public byte selectedIndex = 0;           // cursor position in current menu
    public byte subState;                    // sub-screen within the menu
    public byte optionIndex;                 // option cursor / yes-no choice / help scroll line

    public byte levelIndex;
    public byte currentBall;
    public byte nextBall;
    public byte firedBall;
    public byte bubbleState;
    public byte animFrame;

    public int ballX;
    public int colorCount;                   // number of entries in ballColors
    public int aimX;                         // start x of a fired ball
    public int aimY;                         // start y of a fired ball
    public int stateTimer;
    public int bonusX;
    public int bonusY;
    public int bonusTimer;
    public int dropCounter;
    public int dropCount;
    public int clearCount;
    public int clearedCount;
    public int dropCount2;
    public int bonusFrame;
    public int aimedIndex;
    public int highestLevel;

    // Colours the next ball is chosen from
    public int[] ballColors;

    // Flags
    public boolean shotInFlight;
    public boolean chainActive;
    public boolean aiming;
    public boolean extraOption;
    public boolean boostActive;
    public boolean effectsActive;
    public boolean soundEnabled;
    public boolean vibrationEnabled;

    // Cell width and height of each font sheet
    public final byte[][] fontCellSize = {{18, 20}, {14, 16}};

    // ── Text scrolling ────────────────────────────────────────────────────
    public static String[] textLines;

    // ── Audio ─────────────────────────────────────────────────────────────
    public Player music;

    public final void keyPressed(int keyCode) {
        // Soft keys are matched on the absolute key code, so both signs of 6/21 and 7/22 are
        // accepted.
        if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
            // left soft key
            switch (gameState) {
                case 0:
                    // Levels run 0..19, and this wraps to 0 after the last one.
                    if (levelIndex < 19) {
                        levelIndex++;
                        loadLevel(levelIndex);
                    } else {
                        levelIndex = 0;
                        loadLevel(levelIndex);
                    }
                    break;

                case 6:
                    if (subState != 1 && subState != 2 && subState != 3 && subState != 4) {
                        updateMenu();
                    }
                    break;
            }
            repeatKey = 0;
        } else if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
            // right soft key
            switch (gameState) {
                case 0:
                    optionIndex = 0;
                    stopMusic();
                    buildLevelSprites(levelIndex);
                    gameState = 4;
                    break;

                case 6:
                    if (subState == 0) {
                        gameThread = null;
                        midlet.exitApplication();
                    } else {
                        subState = 0;
                        selectedIndex = 0;
                        textLines = null;
                    }
                    break;

                case 9:
                    // Exit is ignored until stateTimer passes 10.
                    if (stateTimer > 10) {
                        midlet.exitApplication();
                    }
                    break;
            }
            repeatKey = 0;
        } else if (keyCode == KEY_NUM4) {
            // Only keys 4 and 6 set repeatKey, so keyRepeated re-sends just these two. Every other
            // branch clears it.
            repeatKey = 1;
            switch (gameState) {
                case 3:
                    optionIndex = (byte) (1 - optionIndex);
                    break;

                case 6:
                    if (subState == 1) {
                        if (optionIndex == 0) {
                            soundEnabled = !soundEnabled;
                        } else if (optionIndex == 1) {
                            vibrationEnabled = !vibrationEnabled;
                        } else {
                            extraOption = !extraOption;
                        }
                        saveSettings();
                    }
                    break;
            }
        } else if (keyCode == KEY_NUM6) {
            repeatKey = 2;
            switch (gameState) {
                case 3:
                    optionIndex = (byte) (1 - optionIndex);
                    break;

                case 6:
                    if (subState == 1) {
                        if (optionIndex == 0) {
                            soundEnabled = !soundEnabled;
                        } else if (optionIndex == 1) {
                            vibrationEnabled = !vibrationEnabled;
                        } else {
                            extraOption = !extraOption;
                        }
                        saveSettings();
                    }
                    break;
            }
        } else if (keyCode == KEY_NUM2) {
            switch (gameState) {
                case 0:
                    // Swaps the current and next ball, except when bubbleState is 13.
                    if (bubbleState != 13) {
                        byte temp = currentBall;
                        currentBall = nextBall;
                        nextBall = temp;
                    }
                    break;

                case 2:
                    // Moves up without wrapping, with 0 as the floor. Key 8 stops at highestLevel,
                    // so only levels already reached can be chosen.
                    selectedIndex += (byte) (selectedIndex > 0 ? -1 : 0);
                    break;

                case 4:
                    optionIndex = (byte) (1 - optionIndex);
                    break;

                case 6:
                    if (subState == 0) {
                        // Adding menuItemCount keeps the operand non-negative, so moving up from
                        // the first item wraps to the last.
                        selectedIndex = (byte) ((selectedIndex - 1 + menuItemCount) % menuItemCount);
                    } else if (subState == 1) {
                        optionIndex = (byte) ((optionIndex - 1 + 3) % 3);
                    } else if (subState == 3) {
                        optionIndex -= optionIndex == 0 ? 0 : 1;
                    }
                    break;
            }
            repeatKey = 0;
        } else if (keyCode == KEY_NUM8) {
            switch (gameState) {
                case 2:
                    selectedIndex += (byte) (selectedIndex < highestLevel ? 1 : 0);
                    break;

                case 4:
                    optionIndex = (byte) (1 - optionIndex);
                    break;

                case 6:
                    if (subState == 0) {
                        selectedIndex = (byte) ((selectedIndex + 1) % menuItemCount);
                    } else if (subState == 1) {
                        optionIndex = (byte) ((optionIndex + 1) % 3);
                    } else if (subState == 3) {
                        // The help text scrolls over lines 0..34 and stops at both ends.
                        optionIndex += (byte) (optionIndex == 34 ? 0 : 1);
                    }
                    break;
            }
            repeatKey = 0;
        } else if (keyCode == KEY_NUM5) {
            switch (gameState) {
                case 0:
                    // Fires only in these bubble states, and only when no shot is already in
                    // flight.
                    if ((bubbleState == 1 || bubbleState == 2 || bubbleState == 3
                            || bubbleState == 4 || bubbleState == 11 || bubbleState == 13)
                            && !shotInFlight) {
                        firedBall = currentBall;
                        currentBall = nextBall;
                        // With no colours left, nextBall keeps its old value. This also keeps the
                        // modulo from dividing by zero.
                        if (colorCount != 0) {
                            int idx = Math.abs(random.nextInt()) % colorCount;
                            nextBall = (byte) ballColors[idx];
                        }
                        // The shot starts 22 pixels right of ballX and 54 pixels above the bottom
                        // of the logical area.
                        aimX = ballX + 22;
                        aimY = logicalHeight - 54;
                        shotInFlight = true;
                        effectsActive = true;
                        if (bubbleState == 1) {
                            chainActive = true;
                        } else if (bubbleState == 4) {
                            aiming = true;
                        } else if (bubbleState == 11) {
                            boostActive = true;
                        }
                    }
                    break;

                case 2:
                    levelIndex = selectedIndex;
                    loadLevel(levelIndex);
                    selectedIndex = 0;
                    animFrame = 0;
                    stateTimer = 0;
                    playMusic();
                    gameState = 0;
                    break;

                case 3:
                    if (optionIndex == 0) {
                        loadLevel(levelIndex);
                        playMusic();
                    } else {
                        stopMusic();
                        stateTimer = 0;
                        gameState = 5;
                    }
                    break;

                case 4:
                    if (optionIndex == 0) {
                        playMusic();
                        buildLevelSprites(levelIndex);
                        gameState = 0;
                    } else {
                        buildMenuSprites();
                        // The menu opened from the pause screen has six items; every other path
                        // sets five.
                        menuItemCount = 6;
                        animFrame = 0;
                        stateTimer = 0;
                        stopMusic();
                        gameState = 6;
                    }
                    break;

                case 6:
                    if (subState == 1 || subState == 2 || subState == 3 || subState == 4) {
                        if (subState == 1) {
                            if (optionIndex == 0) {
                                soundEnabled = !soundEnabled;
                            } else if (optionIndex == 1) {
                                vibrationEnabled = !vibrationEnabled;
                            } else {
                                extraOption = !extraOption;
                            }
                            saveSettings();
                        }
                    } else {
                        updateMenu();
                    }
                    break;

                case 7:
                    splashImage = null;
                    stateTimer = 0;
                    animFrame = 0;
                    optionIndex = 0;
                    buildMenuSprites();
                    stopMusic();
                    gameState = 6;
                    break;
            }
            repeatKey = 0;
        } else {
            // Direction and fire actions are mapped onto the number keys, so each action is
            // handled in one place.
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    keyPressed(KEY_NUM2);
                    break;
                case Canvas.DOWN:
                    keyPressed(KEY_NUM8);
                    break;
                case Canvas.LEFT:
                    keyPressed(KEY_NUM4);
                    break;
                case Canvas.RIGHT:
                    keyPressed(KEY_NUM6);
                    break;
                case Canvas.FIRE:
                    keyPressed(KEY_NUM5);
                    break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        repeatKey = 0;
    }

    public final void keyRepeated(int keyCode) {
        if (repeatKey != 0) {
            keyPressed(keyCode);
        }
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Centres the logical area: a width of 240 with logicalWidth 176 gives offsetX 32. A
        // screen smaller than the logical area gives a negative offset.
        offsetX = (width - logicalWidth) >> 1;
        offsetY = (height - logicalHeight) >> 1;
    }

    // ── showNotify / hideNotify ───────────────────────────────────────────
    public final void showNotify() {
    }

    public final void hideNotify() {
        // Play switches to the pause state when the canvas is hidden, so it does not go on unseen.
        if (gameState == 0 || gameState == 4) {
            gameState = 4;
            stopMusic();
        }
        if (gameState == 6) {
            stopMusic();
        }
    }

    /**
     * Word-wraps the text into lines narrower than maxWidth and draws each glyph from the font
     * sheet for fontIndex. The caller's clip is restored before returning.
     */
    private void drawText(String text, Graphics g, int x, int y, int fontIndex, int maxWidth, int align) {
        char[] chars = text.toCharArray();
        int lineEnd = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int lineStart = 0; lineStart < chars.length; lineStart = lineEnd + 1) {
            int lineWidth = 0;
            int i = lineStart;
            int wordWidth = 0;
            // Measure words until the line is full; lineEnd stops at the last break that fits
            while (lineWidth + wordWidth < maxWidth) {
                // The end of the text or a newline always ends the line here. The next line starts
                // at lineEnd + 1, which skips the break character.
                if (i == chars.length || chars[i] == '\n') {
                    lineWidth += wordWidth;
                    lineEnd = i;
                    break;
                }
                if (chars[i] == ' ') {
                    lineWidth += wordWidth;
                    lineEnd = i;
                    // The space counts as 3 pixels at the start of the next word, so it adds to
                    // the line only if that word fits too.
                    wordWidth = 3;
                } else if (chars[i] > ' ' && chars[i] <= '}') {
                    // Only characters '!' to '}' have a width entry, indexed with '!' as 0. Other
                    // characters add no width and are not drawn.
                    wordWidth += charWidths[fontIndex][chars[i] - 33];
                }
                i++;
            }
            int lineX;
            if (align == 0) {
                lineX = x;
            } else if (align == 1) {
                // Subtraction binds before the shift, so this centres the line within maxWidth:
                // maxWidth 100 and lineWidth 60 give x + 20. Align 0 draws from x, and any other
                // value ends the line at x.
                lineX = x + (maxWidth - lineWidth >> 1);
            } else {
                lineX = x - lineWidth;
            }
            for (int charIdx = lineStart; charIdx < lineEnd; charIdx++) {
                int fontSym = chars[charIdx] - 33;
                if (chars[charIdx] <= ' ') {
                    lineX += 3; // space character width
                } else if (chars[charIdx] <= '}') {
                    g.clipRect(lineX, y, charWidths[fontIndex][fontSym], fontCellSize[fontIndex][1]);
                    // The font sheet holds 16 glyphs per column: fontSym >> 4 picks the column and
                    // fontSym & 0xf the row. The image is shifted so that glyph sits inside the
                    // clip. 'A' is 65 - 33 = 32, which is column 2, row 0.
                    g.drawImage(fontImages[fontIndex], lineX - (fontSym >> 4) * fontCellSize[fontIndex][0], y - (fontSym & 0xf) * fontCellSize[fontIndex][1], 20);
                    lineX += charWidths[fontIndex][fontSym] + 1;
                }
                // The clip is restored after every glyph because clipRect only narrows the current
                // clip.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Lines advance 22 pixels whatever the font's cell height.
            y += 22;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // ── TextBox and high score ───────────────────────────────────────────

    private void showNameInput() {
        if (nameBox == null) {
            nameBox = new TextBox("Enter Your Name", "", 10, TextField.ANY);
            okCommand = new Command("OK", Command.OK, 1);
            backCommand = new Command("CANCEL", Command.CANCEL, 1);
            nameBox.addCommand(okCommand);
            nameBox.addCommand(backCommand);
            nameBox.setCommandListener(this);
        }

        Display.getDisplay(midlet).setCurrent(nameBox);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            String name = nameBox.getString();
            // An empty name leaves the TextBox showing until a name is typed or CANCEL is chosen.
            if (name != null && name.length() > 0) {
                playerName = name;

                nameBox.removeCommand(okCommand);
                nameBox.removeCommand(backCommand);
                okCommand = null;
                backCommand = null;
                // The box is dropped here, so showNameInput builds a fresh one with both commands
                // next time.
                nameBox = null;

                // The score goes into the table before the table is written.
                insertHighScore();
                saveHighScores();

                menuItemCount = 5;
                buildMenuSprites();
                stopMusic();
                gameState = 6;
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else if (c == backCommand) {
            nameBox.removeCommand(okCommand);
            nameBox.removeCommand(backCommand);
            okCommand = null;
            backCommand = null;
            nameBox = null;

            menuItemCount = 5;
            buildMenuSprites();
            stopMusic();
            gameState = 6;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    private void checkHighScore(int score) {
        // Only a score above the fifth entry asks for a name. The state is set to the menu either
        // way.
        if (score > highScores[4]) {
            newScore = score;
            showNameInput();
        } else {
            buildMenuSprites();
            menuItemCount = 5;
        }
        stopMusic();
        gameState = 6;
    }

    private void insertHighScore() {
        // Puts the new entry in the last slot, then moves it up while it is strictly higher than
        // the entry above. An equal older score therefore stays ahead.
        if (newScore > highScores[4]) {
            highScores[4] = newScore;
            highScoreNames[4] = playerName;
            // Move the new entry up while it beats the one above
            int s = 0;
            String n = null;
            for (int i = 4; i > 0; i--) {
                if (highScores[i] > highScores[i - 1]) {
                    s = newScore;
                    n = playerName;
                    highScores[i] = highScores[i - 1];
                    highScoreNames[i] = highScoreNames[i - 1];
                    highScores[i - 1] = s;
                    highScoreNames[i - 1] = n;
                } else {
                    break;
                }
            }
        }
    }

    private void loadHighScores() {

        int i;
        try {
            recordStore = RecordStore.openRecordStore("ANGLEBALLSCORE", true);
            byte[] recData;
            // A new store gets five records holding 0 and " - ", so their IDs are 1..5. Record ID
            // i holds table index i - 1, stored as an int score followed by a UTF name.
            if (recordStore.getNumRecords() == 0) {
                //create new record
                recData = null;
                ByteArrayOutputStream byteArrayOutputStream;
                DataOutputStream dout = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(60));
                dout.writeInt(0);
                dout.writeUTF(" - ");
                dout.flush();
                dout.close();
                recData = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();

                for (i = 0; i < 5; i++) {
                    highScores[i] = 0;
                    highScoreNames[i] = " - ";
                    recordStore.addRecord(recData, 0, recData.length);
                }
            } else {
                // Reads from the last record ID down to 1. Any failure is swallowed, and the table
                // keeps its current values.
                int iLast = recordStore.getNextRecordID() - 1;
                for (i = iLast; i > 0; i--) {
                    recData = recordStore.getRecord(i);
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData, 0, recData.length));
                    highScores[i - 1] = inputStream.readInt();
                    highScoreNames[i - 1] = inputStream.readUTF();
                    inputStream.close();
                }
            }
            recordStore.closeRecordStore();

        } catch (Exception e) {
        }

    }

    private void saveHighScores() {
        try {
            recordStore = RecordStore.openRecordStore("ANGLEBALLSCORE", true);

            for (int i = 1; i < 6; i++) {
                ByteArrayOutputStream byteArrayOutputStream;
                DataOutputStream outputStream
                        = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(60));
                outputStream.writeInt(highScores[i - 1]);
                outputStream.writeUTF(highScoreNames[i - 1]);
                outputStream.flush();
                outputStream.close();
                byte[] data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();

                // Overwrites records 1..5, which loadHighScores must already have created. A
                // failure ends the loop and is swallowed.
                recordStore.setRecord(i, data, 0, data.length);
            }
        } catch (Exception e) {
        }

    }

    // ── Settings persistence ─────────────────────────────────────────────
    private void loadSettings() {
        try {

            RecordStore setting = RecordStore.openRecordStore("ANGLEBALLSETTINGS", true);
            // Record 1 holds the sound flag, then the vibration flag, in the same order
            // saveSettings writes them.
            if (setting.getNumRecords() == 0) {

                byte data[] = null;
                ByteArrayOutputStream byteArrayOutputStream;
                DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(60));
                outputStream.writeBoolean(soundEnabled);
                outputStream.writeBoolean(vibrationEnabled);
                outputStream.flush();
                outputStream.close();
                data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();

                setting.addRecord(data, 0, data.length);

            } else {
                byte setData[] = null;
                setData = setting.getRecord(1);

                DataInputStream ipStream = new DataInputStream(new ByteArrayInputStream(setData, 0, setData.length));
                soundEnabled = ipStream.readBoolean();
                vibrationEnabled = ipStream.readBoolean();

                ipStream.close();

            }
            setting.closeRecordStore();

        } catch (Exception x) {
        }

    }

    private void saveSettings() {
        try {
            RecordStore setting = RecordStore.openRecordStore("ANGLEBALLSETTINGS", true);
            byte data[] = null;
            ByteArrayOutputStream byteArrayOutputStream;
            DataOutputStream outputStream;
            (outputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(60))).writeBoolean(soundEnabled);
            outputStream.writeBoolean(vibrationEnabled);
            outputStream.flush();
            outputStream.close();
            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            setting.setRecord(1, data, 0, data.length);

        } catch (Exception e) {
        }

    }

    private void updateHighestLevel(int point) {
        // The highest level is written only when it rises.
        if (point > highestLevel) {
            highestLevel = point;
            saveHighestLevel();
        }
    }

    private void loadHighestLevel() {
        try {
            recordStore = RecordStore.openRecordStore("ANGLEBALLLEVEL", true);
            // Record 1 holds the highest level as a single int, starting at 0.
            if (recordStore.getNumRecords() == 0) {
                byte b[] = null;
                ByteArrayOutputStream byteArrayOutputStream;
                DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(60));
                highestLevel = 0;
                outputStream.writeInt(highestLevel);
                outputStream.flush();
                outputStream.close();
                b = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(b, 0, b.length);
                byteArrayOutputStream.close();

            } else {
                byte b[] = null;
                b = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 0, b.length));
                highestLevel = in.readInt();
                in.close();
            }
            recordStore.closeRecordStore();

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ERROR get level : ").append(e).toString());
        }

    }

    private void saveHighestLevel() {

        try {
            recordStore = RecordStore.openRecordStore("ANGLEBALLLEVEL", true);

            byte b[] = null;
            ByteArrayOutputStream byteArrayOutputStream;
            DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(60));
            outputStream.writeInt(highestLevel);
            outputStream.flush();
            outputStream.close();
            b = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            recordStore.setRecord(1, b, 0, b.length);

        } catch (Exception e) {
        }

    }

    private void playMusic() {
        try {
            if (soundEnabled) {
                if (music == null) {
                    music = Manager.createPlayer(getClass().getResourceAsStream("/res/underwater.wav"),
                    "audio/X-wav");
                    // A loop count of -1 repeats the music until it is stopped. The player is
                    // created once and restarted on later calls.
                    music.setLoopCount(-1);
                    music.start();
                } else {
                    music.setLoopCount(-1);
                    music.start();
                }
            }
        } catch (Exception e) {
            System.out.println("Exception at playMusic");
        }
    }

    private void stopMusic() {
        try {
            // 400 is Player.STARTED
            if (music != null && music.getState() == 400) {
                music.stop();
            }
        } catch (Exception e) {
            System.out.println("Exception at stop music");
        }
    }

    private void vibrate() {
        if (vibrationEnabled) {
            // Vibrates for 300 ms, and only when vibration is enabled.
            Display.getDisplay(midlet).vibrate(300);
        }
    }

    /**
     * Uses sin(90 - angle), and sin folds any negative argument this produces.
     */
    private int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Folds the angle into 0..360, so -30 becomes 330 and 400 becomes 40. 360 itself stays and
     * reads sineTable[0] through the last branch. Only sineTable[0..90] is read, with the quadrant
     * setting the mirror and sign, so sin(200) is -sineTable[20].
     */
    private int sin(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else if (angle > 360) {
            angle = angle % 360;
        }
        if (angle < 91) {
            return sineTable[angle];
        } else if (angle < 181) {
            return sineTable[180 - angle];
        } else if (angle < 271) {
            return -sineTable[angle - 180];
        } else {
            return -sineTable[360 - angle];
        }
    }

    private int angleBetween(int x1, int y1, int x2, int y2) {
        int a = Math.abs(x2 - x1);
        int b = Math.abs(y2 - y1);
        int abRatio = 0;

        // ratio of the shorter to the longer side, scaled by 1024
        if (a != 0 && b != 0) {
            // For a = 10 and b = 20 this gives (10 << 10) / 20 = 512, so the search below starts
            // at 19.
            abRatio = a < b ? (a << 10) / b : (b << 10) / a;
        }

        int angle;
        // A zero ratio means one side is zero, or both are. The angle is then 0, and it becomes 90
        // below only when the x difference alone is zero.
        switch (abRatio) {
            case 0:
                angle = abRatio;
                break;
            case 1024:
                angle = 45;
                break;
            default:
                // start the table search at a nearby angle
                if (abRatio < 181) {
                    angle = 1;
                } else if (abRatio < 353) {
                    angle = 10;
                } else if (abRatio < 544) {
                    angle = 19;
                } else if (abRatio < 772) {
                    angle = 28;
                } else {
                    angle = 37;
                }
                // Steps up until tanTable[angle] is at least the ratio, so this relies on tanTable
                // rising with the index. The start points only shorten the walk.
                while (abRatio > tanTable[angle]) {
                    angle++;
                }
        }

        // The search measures the angle against the longer side. When the y difference is longer,
        // the angle is mirrored so it is measured from the x axis.
        if (a < b) {
            angle = 90 - angle;
        }

        // Folds the angle into the other quadrants: a point to the left gives 180 - angle, and a
        // point above (smaller y) gives 360 - angle. For (0,0) to (-10,-10) the ratio is 1024, so
        // 45 becomes 135 and then 225.
        if (x2 < x1) {
            angle = 180 - angle;
        }
        if (y2 < y1) {
            angle = 360 - angle;
        }
        return angle;
    }

    private int scaledDistance(int x1, int y1, int x2, int y2, int angle) {
        // For angles in 0..359, quadrant 0 covers 315..44, 1 covers 45..134, 2 covers 135..224 and
        // 3 covers 225..314.
        int quadrant = ((angle + 45) % 360) / 90;
        // Near-vertical directions divide the y difference by the sine, and near-horizontal ones
        // divide the x difference by sin(90 - angle). This way the divisor is never the small
        // component. The result carries the 14-bit left shift over the table scale.
        if (quadrant != 0 && quadrant != 2) {
            return Math.abs(((y2 - y1) << 14) / sin(angle));
        }
        return Math.abs(((x2 - x1) << 14) / sin(90 - angle));
    }
}
