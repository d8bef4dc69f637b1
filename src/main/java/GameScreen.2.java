import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public AquaBlastLiteMidlet midlet;

    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static int centerX;
    public static int scrollX;

    public Random random;
    public byte gameState;

    public Image[] backgroundImages;
    public Image[] backgroundImages2;
    public Image[] ballImages2;
    public Image   backgroundImage2;

    public byte health;
    public byte actionType;
    public byte levelIndex;
    public byte ballCount;
    public byte currentBallType;
    public byte comboCount;
    public byte ballSize = 28;    // spacing between balls along the path
    public byte aimDelay;
    public byte ballCount2;
    public byte gameState2;
    public byte animFrame3;
    public byte dropTimer;

    public int[] pathAngles;
    public int[] segmentLengths;
    public int[] baseX;
    public int[] baseY;

    public int[] bubbleStateA;
    public int[] bubbleStateB;

    public int ballX;
    public int bubbleCount;
    public int aimX;
    public int aimAngle;

    public int hitIndex;
    public int cursorY;
    public int gridCol;

    public int comboScore;
    public int popCount;
    public int bonus;
    public int chainStart;
    public int anchorIndex;
    public int ballsRemaining;
    public int comboTimer;
    public int comboCount2;
    public int dropFrames;
    public int stateTimer;

    public int displayScore    = 0;
    public int nextBonusScore  = 150;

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

    public int ceilingY     = 290;
    public int matchCount;
    public int lastHitIndex = 0;

    public int  spriteCount;
    public int  animFrame;

    public Point[] balls;
    public Point[] remainingBalls;

    public Point launchPoint;
    public int[] ballColors;
    public int[] tempColors;
    public Point[] dropPoints;

    public Ball[] sprites;

    public boolean isPaused;
    public boolean chainActive;
    public boolean bonusActive;
    public boolean actionPending;
    public boolean dialogOpen;
    public boolean gameOver;
    public boolean aiming;
    public boolean hasBonus;
    public boolean boostActive;
    public boolean fallingActive;
    public boolean effectsActive;
    public boolean isBlinking;

    public int[][] gridCells;

    // -----------------------------------------------------------------------
    // Load a level for the given phase
    // -----------------------------------------------------------------------
    private void loadLevel(byte phase) {
        // Rebuilds all per-level state for levelIndex; phase only chooses which images are
        // released. The score is the only running value from the previous level that is read here.
        System.out.println(new StringBuffer().append("LEVEL : ").append(levelIndex).toString());
        pathAngles     = null;
        segmentLengths = null;
        baseX          = null;
        baseY          = null;
        gridCells      = null;
        // ballX comes from level-table column 3 and bubbleCount from column 4. aimX sits 22 pixels
        // right of ballX.
        ballX = levelRects[levelIndex][3];
        aimX  = ballX + 22;
        aimAngle = screenWidth - 54;
        hitIndex   = 0;
        aimedIndex = -1;
        cursorY    = 0;
        gridCol    = 0;
        comboScore = 0;
        popCount   = 0;
        bonus      = 0;
        chainStart = 0;
        anchorIndex    = 0;
        ballsRemaining = 0;
        comboTimer     = 0;
        comboCount2    = 0;
        clearedCount   = 0;
        dropCount2     = 0;
        bonusFrame     = 0;
        dropFrames     = 0;
        stateTimer     = 0;
        clearCount     = 0;
        bonusX         = 0;
        bonusY         = 0;
        bonusTimer     = 0;
        dropCounter    = 0;
        ceilingY       = 290;
        matchCount     = 0;
        animFrame      = 0;
        animFrame3     = 0;
        dropCount      = 0;
        ballCount      = 0;
        currentBallType = 0;
        comboCount     = 0;
        gameState2     = 0;
        health         = 0;
        actionType     = 0;
        aimDelay       = 0;
        ballCount2     = 0;
        dropTimer      = 0;
        isPaused    = false;
        chainActive = false;
        bonusActive = false;
        actionPending = false;
        dialogOpen  = false;
        gameOver    = false;
        aiming      = false;
        // hasBonus is the only flag that starts a level true.
        hasBonus    = true;
        boostActive  = false;
        fallingActive = false;
        effectsActive = false;
        isBlinking   = false;
        balls        = null;
        remainingBalls = null;
        ballColors   = null;
        tempColors   = null;
        launchPoint  = null;
        dropPoints   = null;
        bubbleCount  = levelRects[levelIndex][4];
        if (levelIndex == 0) {
            // The first bonus threshold is 150 points. Later levels set it 150 above the
            // carried-in score, e.g. 1200 gives 1350.
            nextBonusScore = 150;
        } else {
            nextBonusScore = displayScore + 150;
        }
        updatePath();
        // updatePath must refill gridCells, since it was cleared above. Each row holds a segment's
        // start x, y and end x, y, and the row count sizes every per-segment array.
        lastHitIndex = gridCells.length;
        pathAngles          = new int[lastHitIndex];
        segmentLengths      = new int[pathAngles.length];
        baseX               = new int[pathAngles.length];
        baseY               = new int[pathAngles.length];
        // The bubble state arrays always have 115 slots, whatever the path length.
        bubbleStateA        = new int[115];
        bubbleStateB        = new int[115];
        for (int i = 0; i < lastHitIndex; i++) {
            pathAngles[i]     = angleBetween(gridCells[i][0], gridCells[i][1],
                                            gridCells[i][2], gridCells[i][3]);
            segmentLengths[i] = scaledDistance(gridCells[i][0], gridCells[i][1],
                                               gridCells[i][2], gridCells[i][3], pathAngles[i]);
            baseX[i]          = gridCells[i][0];
            baseY[i]          = gridCells[i][1];
        }
        // Only segment starts, angles and lengths are kept; the end points go with the rows.
        gridCells = null;
        // bubbleCount from the level table must not exceed 180. The layout below reads baseX[1],
        // so the path needs at least two segments.
        balls       = new Point[180];
        ballColors  = new int[180];
        for (int i = 0; i < bubbleCount; i++) {
            // Balls are laid out backwards from the second path point, opposite the first
            // segment's direction, ballSize pixels apart. The >>14 drops a 14-bit fraction from
            // the cos/sin product: with 16384 as 1.0, ball 3 sits 28*3 = 84 pixels behind the
            // start.
            int x = baseX[1] + (ballSize * i * cos((pathAngles[0] + 180) % 360) >> 14);
            int y = baseY[1] + (ballSize * i * sin((pathAngles[0] + 180) % 360) >> 14);
            balls[i] = new Point(x, y);
            // vx serves as a segment index here. vy is that segment's length minus the ball's
            // distance along the chain, e.g. 400 - 3*28 = 316 for ball 3, so later balls get
            // smaller values and can go negative.
            balls[i].vy = segmentLengths[balls[i].vx] - i * ballSize;
            if (levelIndex < 10) {
                // Below level 10, about one ball in ten starts a pre-made same-color pair. From
                // level 10 on every color is drawn independently.
                if (Math.abs(random.nextInt() % 10) == 0 && i > 0) {
                    ballColors[i] = Math.abs(random.nextInt()) % 5;
                    if (i > 3 && ballColors[i] == ballColors[i - 1]) {
                        ballColors[i] = pickDifferentColor(ballColors[i]);
                    }
                    // The previous ball is overwritten with this color so the two form a pair. The
                    // last ball skips this, and the i > 0 test keeps ball 0 from starting a pair.
                    if (i < bubbleCount - 1) ballColors[i - 1] = ballColors[i];
                } else {
                    ballColors[i] = Math.abs(random.nextInt()) % 5;
                }
            } else {
                ballColors[i] = Math.abs(random.nextInt()) % 5;
            }
        }
        // launchPoint is a separate Point holding the first ball's position and path values as
        // they are at load time.
        launchPoint = new Point(balls[0].x, balls[0].y);
        launchPoint.vy = balls[0].vy;
        launchPoint.vx = balls[0].vx;
        // Both the loaded and the next shot take a color that actually occurs on the chain.
        // bubbleCount must be at least 1 here, or the modulus throws ArithmeticException.
        int colorIndex = Math.abs(random.nextInt()) % bubbleCount;
        ballCount       = (byte) ballColors[colorIndex];
        colorIndex      = Math.abs(random.nextInt()) % bubbleCount;
        currentBallType = (byte) ballColors[colorIndex];
        buildLevelSprites(levelIndex);
        // Release images this phase no longer needs, to free memory
        switch (phase) {
            case 0: case 1: case 2: case 3:
            case 4: case 5: case 6: case 7:
                System.gc(); break;
            case 8: case 9: case 10: case 11:
            case 12: case 13:
                // Any exception here, such as a null or shorter image array, is swallowed so
                // loading continues to prepareLevel. Phases above 19 free nothing and skip the gc
                // call.
                try {
                    ballImages2[10] = null; ballImages2[11] = null;
                    ballImages2[12] = null; ballImages2[13] = null;
                    backgroundImages[1] = null; System.gc();
                } catch (Exception e) {} break;
            case 14: case 15: case 16: case 17: case 18: case 19:
                try {
                    ballImages2[14] = null; ballImages2[15] = null;
                    ballImages2[16] = null; ballImages2[17] = null;
                    backgroundImages[1] = null; System.gc();
                } catch (Exception e) {} break;
        }
        prepareLevel();
        // These are reset after prepareLevel, so the level always starts in state 0 with a zero
        // timer whatever prepareLevel set.
        stateTimer = 0;
        gameState  = 0;
    }

    private int pickDifferentColor(int color) {
        int[] colors = new int[5];
        colors[0] = 0; colors[1] = 1; colors[2] = 2; colors[3] = 3; colors[4] = 4;
        for (int k = 0; k < 5; k++) {
            // This writes 4 into the slot holding the given color, so slots 0-3 then hold the four
            // other colors. For color 4 nothing changes and 4 is already out of reach. Example: 2
            // gives {0, 1, 4, 3}. Only inputs 0-4 are valid.
            if (color == colors[k]) colors[color] = colors[4];
        }
        // Drawing from slots 0-3 only is what guarantees the result differs from the input.
        return colors[Math.abs(random.nextInt()) % 4];
    }

    // -----------------------------------------------------------------------
    // Build decorative sprite layout — varies by game phase
    // -----------------------------------------------------------------------
    public final void buildLevelSprites(byte phase) {
        sprites = null;
        // The case is chosen by the value passed in, but random positions still read levelRects
        // for the current levelIndex. Each layout reserves indexes for fixed scenery, the two
        // level markers (types 7 and 8) and the type 18/19 pair at ballX. For a value outside
        // 0-19, sprites stays null while spriteCount keeps its old value.
        switch (phase) {
        // ---- Phase A (levels 0-7) ----
        case 0: case 1: case 2: case 3:
        case 4: case 5: case 6: case 7:
            spriteCount = 35;
            sprites = new Ball[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Ball();
                // Math.abs of a remainder by 4 gives 0-3. So indexes 0-6 get types 0-3, 7-14 get
                // 20 or 21, and the rest get type 9.
                if (i < 7)          sprites[i].type = Math.abs(random.nextInt() % 4);
                else if (i >= 7 && i <= 14) sprites[i].type = 20 + Math.abs(random.nextInt() % 2);
                else if (i == 15) { sprites[i].type = 4; sprites[i].x = 538; sprites[i].y = 268; sprites[i].width = 23; sprites[i].height = 66; }
                else if (i == 16) { sprites[i].type = 6; sprites[i].x = 140; sprites[i].y = 265; sprites[i].width = 26; sprites[i].height = 51; }
                else if (i == 17) { sprites[i].type = 5; sprites[i].x = 279; sprites[i].y = 286; sprites[i].width = 26; sprites[i].height = 51; }
                else if (i == 18) {}
                else if (i == 19) { sprites[i].type = 5; sprites[i].x = 188; sprites[i].y = 281; sprites[i].width = 26; sprites[i].height = 51; }
                else if (i == 20) { sprites[i].type = 5; sprites[i].x = 362; sprites[i].y = 277; sprites[i].width = 26; sprites[i].height = 51; }
                else if (i == 21) { sprites[i].type = 6; sprites[i].x = 456; sprites[i].y = 265; sprites[i].width = 26; sprites[i].height = 51; }
                else if (i == 22) sprites[i].type = 7;
                else if (i == 23) sprites[i].type = 8;
                else if (i == 24) { sprites[i].type = 18; sprites[i].x = ballX; sprites[i].y = screenWidth - 51; sprites[i].width = 52; sprites[i].height = 48; }
                else if (i == 25) { sprites[i].type = 19; sprites[i].x = ballX; sprites[i].y = screenWidth - 51; sprites[i].width = 52; sprites[i].height = 53; }
                else sprites[i].type = 9;
                // Random x falls in 0 to width-41 of the level rectangle, so
                // levelRects[levelIndex][2] must exceed 40. A width of exactly 40 makes the
                // modulus throw.
                if (sprites[i].type == 0) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
                else if (sprites[i].type == 1) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
                else if (sprites[i].type == 20) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
                else if (sprites[i].type == 21) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 15; sprites[i].height = 12; }
                else if (sprites[i].type == 2) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 175 + Math.abs(random.nextInt() % 35); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 3) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 88 + Math.abs(random.nextInt() % 64); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 7) { sprites[i].x = levelRects[levelIndex][0]; sprites[i].y = levelRects[levelIndex][1]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 8) { sprites[i].x = levelRects[levelIndex][5]; sprites[i].y = levelRects[levelIndex][6]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
                sprites[i].frame = 0;
                // Every type placed here needs an entry in curvePatterns, because its length
                // becomes the animation frame count.
                sprites[i].frameCount = curvePatterns[sprites[i].type].length;
            }
            break;

        // ---- Phase B (levels 8-13) ----
        case 8: case 9: case 10: case 11:
        case 12: case 13:
            // Levels 8-13 use only 15 sprites and types 14-17 for the random ones, so
            // curvePatterns must cover those types too.
            spriteCount = 15;
            sprites = new Ball[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Ball();
                if (i < 3) sprites[i].type = 16 + Math.abs(random.nextInt() % 2);
                else if (i >= 3 && i <= 6) sprites[i].type = 14 + Math.abs(random.nextInt() % 2);
                else if (i == 7) sprites[i].type = 7;
                else if (i == 8) sprites[i].type = 8;
                else if (i == 9) { sprites[i].type = 18; sprites[i].x = ballX; sprites[i].y = screenWidth - 51; sprites[i].width = 52; sprites[i].height = 48; }
                else if (i == 10) { sprites[i].type = 19; sprites[i].x = ballX; sprites[i].y = screenWidth - 51; sprites[i].width = 52; sprites[i].height = 53; }
                else sprites[i].type = 9;
                if (sprites[i].type == 16) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 15; sprites[i].height = 15; }
                else if (sprites[i].type == 17) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
                else if (sprites[i].type == 14) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 215 + Math.abs(random.nextInt() % 36); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 15) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 36 + Math.abs(random.nextInt() % 42); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 7) { sprites[i].x = levelRects[levelIndex][0]; sprites[i].y = levelRects[levelIndex][1]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 8) { sprites[i].x = levelRects[levelIndex][5]; sprites[i].y = levelRects[levelIndex][6]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
                sprites[i].frame = 0;
                sprites[i].frameCount = curvePatterns[sprites[i].type].length;
            }
            break;

        // ---- Phase C (levels 14-19) ----
        case 14: case 15: case 16: case 17:
        case 18: case 19:
            spriteCount = 15;
            sprites = new Ball[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Ball();
                // Levels 14-19 use types 10-13 for indexes 0-6.
                if (i <= 6) sprites[i].type = 10 + Math.abs(random.nextInt() % 4);
                else if (i == 7) sprites[i].type = 7;
                else if (i == 8) sprites[i].type = 8;
                else if (i == 9) { sprites[i].type = 18; sprites[i].x = ballX; sprites[i].y = screenWidth - 51; sprites[i].width = 52; sprites[i].height = 48; }
                else if (i == 10) { sprites[i].type = 19; sprites[i].x = ballX; sprites[i].y = screenWidth - 51; sprites[i].width = 52; sprites[i].height = 53; }
                else sprites[i].type = 9;
                if (sprites[i].type == 10 || sprites[i].type == 11) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
                else if (sprites[i].type == 12) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 223 + Math.abs(random.nextInt() % 33); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 13) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 73 + Math.abs(random.nextInt() % 38); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 7) { sprites[i].x = levelRects[levelIndex][0]; sprites[i].y = levelRects[levelIndex][1]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 8) { sprites[i].x = levelRects[levelIndex][5]; sprites[i].y = levelRects[levelIndex][6]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
                sprites[i].frame = 0;
                sprites[i].frameCount = curvePatterns[sprites[i].type].length;
            }
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Build an alternative 30-sprite decorative layout
    // -----------------------------------------------------------------------
    private void buildBonusSprites() {
        // Replaces the current sprites with 30 built from the phase-A types only. There are no
        // level markers or 18/19 sprites, and indexes 12, 14 and 17 get no explicit type or
        // position.
        sprites = null;
        spriteCount = 30;
        sprites = new Ball[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = new Ball();
            if (i < 5) sprites[i].type = Math.abs(random.nextInt() % 2);
            else if (i >= 5 && i <= 10) sprites[i].type = 20 + Math.abs(random.nextInt() % 2);
            else if (i == 11) { sprites[i].type = 4; sprites[i].x = 538; sprites[i].y = 268; sprites[i].width = 23; sprites[i].height = 66; }
            else if (i == 12) {}
            else if (i == 13) { sprites[i].type = 5; sprites[i].x = 279; sprites[i].y = 286; sprites[i].width = 26; sprites[i].height = 51; }
            else if (i == 14) {}
            else if (i == 15) { sprites[i].type = 5; sprites[i].x = 188; sprites[i].y = 281; sprites[i].width = 26; sprites[i].height = 51; }
            else if (i == 16) { sprites[i].type = 5; sprites[i].x = 362; sprites[i].y = 277; sprites[i].width = 26; sprites[i].height = 51; }
            else if (i == 17) {}
            else sprites[i].type = 9;
            if (sprites[i].type == 0) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
            else if (sprites[i].type == 1) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
            else if (sprites[i].type == 20) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
            else if (sprites[i].type == 21) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 15; sprites[i].height = 12; }
            else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
            sprites[i].frame = 0;
            sprites[i].frameCount = curvePatterns[sprites[i].type].length;
        }
    }


}
