/*
 * Runs a ball-chain shooter game on a MIDP GameCanvas: a background thread updates the game about
 * every 29 ms and asks for a repaint, while key and pointer callbacks change the same fields.
 * gameState picks the screen (logo, splash, menu, level map, play, prompts, game over), and during
 * play playState picks the current phase of the chain: roll-in, normal advance, shot insertion,
 * match check and removal, or a power-up effect. The chain is two index-aligned arrays, balls and
 * ballColors, whose screen positions come from a segment index and a step along the level path
 * that loadLevel builds from loadPoints, using 14-bit fixed-point sine tables. Record stores keep
 * the settings, the top five scores and the highest unlocked level.
 */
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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Owning MIDlet. It is used to exit the application and to look up the Display for vibration
     * and for switching between this canvas and the name-entry box.
     */
    public AquaBlastLiteMidlet midlet;
    /**
     * The run loop keeps going only while this field still refers to the thread running it.
     * Setting it to null, as the right soft key on the main menu page does, ends the loop at its
     * next check. paint also draws nothing while it is null.
     */
    public Thread gameThread;

    /**
     * Fixed 640 by 360 design area, set in the constructor. All game coordinates, hit boxes, clip
     * bands and touch zones use these units.
     */
    public static int logicalWidth;
    public static int logicalHeight;
    /**
     * Translation that centres the logical area on the real canvas. It is negative on each axis
     * where the canvas is smaller than the logical area. sizeChanged recomputes it.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Real canvas size. It is used only to clear the whole canvas before the logical area is
     * drawn, and to compute the centring offsets.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Horizontal camera offset that paint subtracts from every draw. It is assigned only in
     * updateCamera, which runs only in gameState 1, so in every other state it keeps its last
     * value, 0 until a level has first been won.
     */
    public static int scrollX;

    /**
     * Start time of the current frame and the time its update took, used to pad each frame to at
     * least 29 ms before the repaint.
     */
    public long frameStartTime;
    public long frameTime;
    /**
     * Shared generator for ball colours, power-up rolls and decoration placement. Callers fold its
     * values with Math.abs and a remainder to get small ranges such as 0-4 or 0-279.
     */
    public Random random;

    /**
     * Top-level screen, switched on by run and by paint: 0 play, 1 chain cleared, 2 level map, 3
     * continue-or-quit prompt after a lost life, 4 pause prompt, 5 game over, 6 menu, 7 splash, 8
     * logo, 9 a counting state that the right soft key can leave after 10 frames.
     */
    public byte gameState;
    /**
     * Held direction for the shooter: 1 left, 2 right, 0 none. KEY_NUM4 and KEY_NUM6 set it; other
     * keys, any key release and a pointer release in play clear it. updateShooter moves once per
     * frame while it is set, and keyRepeated passes repeats on only while it is non-zero.
     */
    public byte repeatKey = 0;

    /**
     * Splash picture; keyPressed drops it when the splash is left for the menu, since the splash
     * is not shown again.
     */
    public Image splashImage;
    /**
     * Three background slots chosen by levelIndex band in paintGame: index 0 for levels 0-7, index
     * 1 for 8-13 and index 2 for 14 and above. The menu and the splash always use index 0.
     */
    public Image[] backgroundImages;
    /**
     * Bubble drawn centred on each stored path point by paintPathDots, showing the route the chain
     * will take.
     */
    public Image bubbleImage;

    /**
     * Chain ball pictures indexed by colour 0-4. ballColors, loadedBallColor and shotBallColor all
     * index this array, so every colour that reaches a draw call must lie in 0-4; the -1 marker is
     * filtered out before drawing.
     */
    public Image[] ballImages;
    /**
     * Preview pictures for the same five colours, used for the next-ball indicator at the top
     * right.
     */
    public Image[] nextBallImages;
    /**
     * Horizontal frame strips indexed by sprite type. A frame is shown by clipping to one cell of
     * the sprite's width and drawing the strip shifted left by width times the frame number from
     * frameSequences.
     */
    public Image[] spriteImages;
    public Image edgeBottomImage;
    public Image edgeTopImage;
    public Image sandImage;
    /**
     * Falling power-up icons indexed by powerUpType 0-8. The help page also draws entries 0, 1, 2,
     * 3, 4, 6, 7 and 8 next to the matching text.
     */
    public Image[] featureIcons;
    /**
     * Shot icons: 0 for the colour shot (playState 13), 1 for the dagger (playState 4), 2 for the
     * blast (playState 11) and 3 for the aim-guide marker.
     */
    public Image[] iconImages;
    public Image blastImage;
    /**
     * Glyph sheet for drawText. Only index 0 is loaded, and every drawText call passes font 0.
     */
    public Image[] fontImages;
    /**
     * Sheet of 24-pixel label bands. Each label is cut out by a clip rectangle and drawing the
     * sheet so the wanted band lines up with the clip.
     */
    public Image menuTextImage;
    /**
     * Settings labels, cut out the same way as menuTextImage, with 24-pixel bands.
     */
    public Image settingsTextImage;
    /**
     * Digit strip of 15-pixel frames, digit 0 first. paintScore uses it for both the score and the
     * life count.
     */
    public Image numberImage;
    public Image lifeImage;
    public Image scoreImage;
    /**
     * Sheet of 28-pixel text bands used by the chain-cleared, continue and pause screens.
     */
    public Image gameTextImage;
    public Image levelMapImage;
    /**
     * Level-map markers: index 0 for unlocked levels and index 1 for the blinking selection.
     */
    public Image[] levelMarkerImages;
    public Image logoImage;
    public Image aboutImage;
    public Image developerImage;
    /**
     * Large button backgrounds: index 0 is the highlighted look and index 1 the normal look, in
     * the menu and the pause prompt.
     */
    public Image[] boxImages;
    public Image titleImage;
    /**
     * Small buttons with the same convention: index 0 highlighted, index 1 normal.
     */
    public Image[] smallBoxImages;
    /**
     * Strip of 56-pixel frames; paintTwinkle shows frame blinkStep four times around the shooter.
     */
    public Image twinkleImage;
    public Image ballShadowImage;
    public Image featureShadowImage;
    public Image leftArrowImage;
    public Image rightArrowImage;

    public Image touchImage;
    public Image helpScrollImage;
    /**
     * Menu panel sprite with 249 by 264 frames. Sub-pages draw it once as is and once mirrored 249
     * pixels to the right, forming a 498-pixel panel.
     */
    public Sprite menuBarSprite;
    public Image versionImage;
    /**
     * Bottom-right button: index 0 on the main menu page, index 1 on every sub-page.
     */
    public Image[] buttonImages;
    public Image thanksImage;
    public Image liteImage;

    /**
     * Quarter-wave table of 91 entries, one per degree from 0 to 90, scaled so 1.0 is 16384 (1 <<
     * 14). Entry 30 is 8192, half of full scale. This matches the >> 14 in placePathDots.
     */
    public final short[] sineTable = new short[]{
        0, 286, 572, 857, 1143, 1428, 1713, 1997,
        2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240,
        4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402,
        6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438,
        8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311,
        10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982,
        12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421,
        13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
        14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491,
        15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083,
        16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362,
        16374, 16382, 16384
    };

    /**
     * Tangent of 0 to 45 degrees scaled so 1.0 is 1024 (1 << 10), one entry per degree; entry 45
     * is 1024. angleBetween scales its side ratio the same way and searches this table for the
     * first entry not below it.
     */
    public final short[] tanTable = new short[]{
        0, 18, 36, 54, 72, 90, 108, 126,
        144, 162, 181, 199, 218, 236, 255, 274,
        294, 313, 333, 353, 373, 393, 414, 435,
        456, 477, 499, 522, 544, 568, 591, 615,
        640, 665, 691, 717, 744, 772, 800, 829,
        859, 890, 922, 955, 989, 1024
    };

    /**
     * Top five names and scores, best first, so index 4 is the lowest entry and the one a new
     * score must beat. They are stored as record IDs 1-5 in that order.
     */
    public String[] highScoreNames = new String[]{" - ", " - ", " - ", " - ", " - "};
    public int[] highScores = new int[]{0, 0, 0, 0, 0};

    /**
     * Name-entry box and its two commands. showNameInput creates them on demand and commandAction
     * drops them after either command is used.
     */
    public TextBox nameBox;
    public Command okCommand;
    public Command cancelCommand;
    public String playerName;
    /**
     * Score waiting to be placed in the table while the name box is shown.
     */
    public int newScore;
    /**
     * Last record store opened by the score and progress load and save methods; each of them opens
     * the store and closes it again before returning.
     */
    public RecordStore recordStore;

    /**
     * Menu layout size. It is 5 on a fresh start and 6 after the menu is entered from the pause
     * prompt, where the extra first item returns to that prompt. chooseMenuItem, paint and the
     * touch handlers all shift their button indexes with it.
     */
    public byte menuItemCount = 5;
    /**
     * Highlighted button on the main menu page, or the highlighted level on the level map.
     */
    public byte selectedIndex = 0;
    /**
     * Menu page shown in gameState 6: 0 the buttons, 1 settings, 2 high scores, 3 help, 4 about.
     */
    public byte subState;
    /**
     * Index reused per screen: settings row 0-2, continue/pause choice 0-1, help scroll position
     * 0-34, and in the splash state a frame divider that halves the blink rate.
     */
    public byte optionIndex;
    /**
     * Lives left. A chain that runs off the path end costs one, and the life power-up adds one.
     */
    public byte lives = 5;
    /**
     * Power-up rolled when the score passes nextBonusScore. It also indexes featureIcons for the
     * falling icon, so it must stay within 0-8.
     */
    public byte powerUpType;
    /**
     * Power-up in effect. It is copied from powerUpType when the falling icon is caught, and
     * playState 1 reads it once to start the matching effect.
     */
    public byte actionType;
    /**
     * Current level, 0-19. It indexes levelTable and chooses the path in loadPoints, the
     * decoration layout and the background.
     */
    public byte levelIndex;
    /**
     * The colour in the shooter, the colour shown as next, and the colour of the ball in flight.
     * Firing moves loaded to shot and next to loaded; KEY_NUM2 swaps loaded and next.
     */
    public byte loadedBallColor;
    public byte nextBallColor;
    public byte shotBallColor;
    /**
     * Also the number of path steps between stored points in placePathDots.
     */
    public byte ballSize = 28;
    /**
     * Frame of the 64-pixel burst strip, counting 0 to 10 while showBurst is set.
     */
    public byte blastFrame;
    /**
     * Roll-in speed, and during playState 0 also the number of balls drawn. gameState 1 reuses it
     * as a divider that slows the burst to one frame every 3 ticks.
     */
    public byte rollInSpeed;
    /**
     * Phase of play in gameState 0: 0 intro and roll-in, 1 normal advance, 2 reverseBalls for a
     * while, 3 timed advance, 4 dagger shots, 5 chain leaving the path, 6-8 inserting a shot ball,
     * 9 and 12 closing a gap, 10 dagger slide, 11 blast shot, 13 colour shot, 14 match check.
     */
    public byte playState;
    /**
     * Small frame counter reused by the intro animation, the level-map blink (0-17), the menu
     * (0-2) and some state changes.
     */
    public byte frameTick;
    /**
     * Twinkle frame (0-8) and the 2-tick divider that advances it.
     */
    public byte blinkStep;
    public byte blinkTick;
    /**
     * Ticks since the roll-in started; reaching 16 ends the roll-in.
     */
    public byte rollInTick;

    /**
     * Direction of each path segment in whole degrees, as returned by angleBetween.
     */
    public int[] pathAngles;
    /**
     * Length of each segment in path steps. A ball's step runs from 0 up to this length before the
     * ball moves on to the next segment.
     */
    public int[] segmentLengths;
    /**
     * Start point of each segment. Any position on the segment is baseX/baseY plus step times
     * cos/sin of the segment angle, shifted right by 14.
     */
    public int[] baseX;
    public int[] baseY;
    /**
     * Path points spaced one ballSize of path apart, drawn as bubbles to show the route.
     */
    public int[] pathDotX;
    public int[] pathDotY;

    /**
     * Shooter x in logical units. It moves in 28-pixel steps and fixes where shots start, 22
     * pixels to its right.
     */
    public int shooterX;
    /**
     * Number of live entries at the front of balls and ballColors. Entries past it are stale or
     * null and must not be read.
     */
    public int ballCount;
    /**
     * Position of the ball or icon in flight. shotY falls by ballSize + 4 per frame while the shot
     * moves up.
     */
    public int shotX;
    public int shotY;
    /**
     * Index of the ball hit by a normal shot. The new ball goes in at this index for a front hit,
     * or just after it otherwise.
     */
    public int hitIndex;
    /**
     * Path point, segment and step where the shot ball will be inserted, worked out by
     * checkShotHit.
     */
    public int insertX;
    public int insertY;
    public int insertSegment;
    public int insertStep;
    /**
     * Same-colour neighbours after and before the checked ball, used to bound the run that is
     * removed.
     */
    public int matchesAfter;
    public int matchesBefore;
    /**
     * First index of the removed run and the index just past it.
     */
    public int gapStart;
    public int gapEnd;
    /**
     * Balls kept after the run, and the index of the last ball kept before it. The gap closers
     * join balls[0..headEnd] with the tailCount balls starting at gapEnd.
     */
    public int tailCount;
    public int headEnd;
    /**
     * Number of balls being removed. Gap-closing animations last (popCount << 2) + 1 frames, so
     * longer runs take longer.
     */
    public int popCount;
    /**
     * Frame counter shared by many states and reset on each state change. In playState 5 it is
     * also the index of the first ball still on the path.
     */
    public int stateTimer;
    /**
     * Score shown in the top bar.
     */
    public int displayScore = 0;
    /**
     * Score at which the next power-up drops; it is raised by 150 each time one drops.
     */
    public int nextBonusScore = 150;
    /**
     * Top-left of the falling power-up icon.
     */
    public int bonusX;
    public int bonusY;
    /**
     * Frame counter for timed effects. Slow and stop end when its low six bits come back to 0,
     * which is after 64 frames.
     */
    public int bonusTimer;
    /**
     * Divider that lets the slowed chain move only on every second frame.
     */
    public int slowTick;
    /**
     * Frames spent in playStates 2 and 3; either one ends after 91.
     */
    public int rollTimer;
    /**
     * Balls removed in the current dagger run; the run ends once it reaches 4.
     */
    public int daggerHits;
    /**
     * Head end, tail start and tail length used by slideChain to close a dagger gap.
     */
    public int slideTailStart;
    public int slideTailCount;
    public int slideHeadEnd;
    /**
     * Index hit by the dagger, or -1 before a hit.
     */
    public int aimedIndex;
    /**
     * Row where the aim guide stops. 290 is the default, and it is recomputed every frame while
     * tracerOn is set.
     */
    public int tracerY = 290;
    /**
     * Number of equal neighbour pairs found by checkMatches; the run removed is matchCount + 1
     * balls.
     */
    public int matchCount;
    /**
     * Number of path segments in the current level.
     */
    public int segmentCount = 0;
    /**
     * Number of entries used in sprites; the update and draw loops over decoration run to this
     * count.
     */
    public int spriteCount;
    /**
     * Intro frame of the start marker, counting from 0 up to 5.
     */
    public int animFrame;
    /**
     * Number of valid entries in pathDotX and pathDotY.
     */
    public int pathDotCount;
    /**
     * Highest unlocked level, kept in its own record. The level map shows and accepts only levels
     * up to it.
     */
    public int highestLevel;
    /**
     * y of the last press on the help page, compared with drag positions to decide the scroll
     * direction.
     */
    public int pressY;

    /**
     * Chain balls, front first: index 0 is furthest along the path, because the initial layout
     * gives ball i the step length minus i * ballSize. Capacity is 180 and the live count is
     * ballCount.
     */
    public Point[] balls;
    /**
     * Scratch copies used while the chain arrays are rebuilt; each rebuild sets them back to null
     * afterwards.
     */
    public Point[] remainingBalls;
    /**
     * Point used as a cursor; placePathDots reuses it to trace the path from the start of segment
     * 1.
     */
    public Point pathWalker;
    /**
     * Colour 0-4 per ball, index-aligned with balls. -1 marks a ball that is being removed; hit
     * tests and the removal drawing skip it.
     */
    public int[] ballColors;
    public int[] tempColors;
    /**
     * Positions of the balls just removed; paintSparkles draws a burst at each one.
     */
    public Point[] dropPoints;
    /**
     * Decoration sprites. type selects the image and the frame sequence, x/y/width/height give the
     * clip cell, and frame is the current step in the sequence.
     */
    public Ball[] sprites;

    /**
     * Shot state: shotFired while something is in flight, ballShot for a normal ball, daggerShot
     * and blastShot for those two power-ups.
     */
    public boolean shotFired;
    public boolean ballShot;
    /**
     * bonusActive while a power-up icon is falling; effectRunning from the moment it is caught
     * until its effect ends.
     */
    public boolean bonusActive;
    public boolean effectRunning;
    /**
     * Timed chain effects, each lasting 64 frames; power-ups drop only while neither is active.
     */
    public boolean slowActive;
    public boolean stopActive;
    public boolean daggerShot;
    /**
     * Allows at most one life power-up per level; loadLevel sets it back to true.
     */
    public boolean lifeAvailable;
    /**
     * Shows the aim guide. It is toggled on the settings page, while saveSettings writes only
     * sound and vibration, so it starts false on each launch.
     */
    public boolean tracerOn;
    public boolean blastShot;
    /**
     * Set when balls are removed; the burst then runs through blastFrame 0-10.
     */
    public boolean showBurst;
    /**
     * True while the shooter's firing animation (the type 19 sprite) plays; it decides which of
     * the two shooter sprites is drawn.
     */
    public boolean crabShooting;
    /**
     * True while the twinkle plays after a power-up is caught.
     */
    public boolean twinkling;
    /**
     * Set when a level-map press lands on an unlocked level; pointerReleased confirms the choice
     * only when it is set.
     */
    public boolean levelPressed;
    /**
     * Saved settings: music plays only while soundEnabled is set, and vibrate does nothing unless
     * vibrationEnabled is set.
     */
    public boolean soundEnabled;
    public boolean vibrationEnabled;

    /**
     * Glyph widths for two fonts, indexed by character code minus 33, so '!' is entry 0. drawText
     * adds 1 pixel of spacing after each glyph and uses 3 pixels for a space.
     */
    public static final byte[][] charWidths = new byte[][]{
        {
            3, 6, 12, 10, 15, 12, 3, 6, 6, 6, 11, 3, 6, 3, 7, 9,
            6, 9, 9, 10, 9, 9, 9, 9, 9, 3, 3, 9, 10, 10, 9, 18,
            12, 11, 12, 12, 11, 10, 13, 12, 3, 8, 12, 9, 14, 12,
            13, 11, 13, 13, 11, 11, 12, 12, 18, 12, 13, 11, 5, 7,
            5, 8, 11, 4, 9, 9, 8, 9, 9, 7, 9, 9,
            3, 5, 9, 3, 13, 9, 9, 9, 9, 6, 8, 5,
            9, 10, 14, 9, 10, 9, 7, 3, 7, 11, 0, 0
        },
        {
            3, 5, 10, 9, 12, 10, 3, 5, 5, 7, 9, 3, 6, 3, 6, 8,
            5, 8, 8, 9, 8, 8, 8, 8, 8, 3, 3, 8, 8, 8, 8, 14,
            11, 9, 10, 10, 9, 9, 11, 9, 3, 7, 10, 9, 11, 9,
            11, 9, 11, 10, 9, 9, 9, 11, 14, 10, 11, 10, 4, 6,
            4, 7, 10, 4, 8, 8, 7, 8, 8, 6, 8, 8,
            3, 5, 8, 3, 11, 8, 8, 8, 8, 6, 7, 6,
            8, 9, 11, 8, 9, 8, 12, 3, 12, 9, 0, 0
        }
    };
    /**
     * Glyph cell width and height per font. The sheet holds glyphs in columns of 16: symbol s sits
     * at column s >> 4 and row s & 15.
     */
    public final byte[][] fontCellSize = new byte[][]{
        {18, 20},
        {14, 16}
    };
    /**
     * One row per level: [0],[1] position of the type 7 sprite; [2] level width, used for sprite
     * placement, mover wrap, camera clamp and shooter limit; [3] starting shooterX; [4] starting
     * ballCount; [5],[6] position of the type 8 sprite and of the start marker drawn behind the
     * chain; [7],[8] the level's marker on the level map.
     */
    public int[][] levelTable = new int[][]{
        {90, 242, 640, 110, 20, 88, 58, 95, 68},
        {384, 42, 640, 242, 20, 439, 158, 164, 83},
        {462, 224, 640, 190, 20, 82, 139, 223, 120},
        {366, 236, 640, 210, 20, 96, 206, 288, 86},
        {162, 244, 640, 400, 20, 387, 10, 343, 54},
        {332, 10, 640, 238, 20, 268, 72, 409, 43},
        {460, 224, 640, 110, 9, 110, 224, 457, 77},
        {352, 212, 640, 220, 20, 192, 211, 411, 120},
        {158, 222, 640, 190, 20, 125, 40, 474, 157},
        {472, 210, 640, 110, 18, 78, 206, 433, 216},
        {176, 216, 640, 140, 18, 488, 38, 350, 220},
        {455, 24, 640, 122, 18, 188, 36, 273, 200},
        {286, 160, 640, 110, 18, 408, 28, 202, 187},
        {286, 86, 640, 110, 18, 410, 190, 136, 215},
        {86, 156, 640, 120, 18, 470, 60, 142, 274},
        {197, 200, 640, 110, 18, 92, 24, 197, 311},
        {474, 19, 640, 110, 18, 90, 20, 265, 317},
        {488, 248, 640, 380, 18, 488, 16, 350, 315},
        {370, 204, 640, 110, 18, 204, 10, 420, 309},
        {368, 122, 640, 110, 18, 346, 28, 486, 284}
    };
    /**
     * Help text for subState 3; set when the help page opens and cleared when it is left with the
     * right soft key.
     */
    public static String[] textLines;

    /**
     * Looping background music, created on first play and reused afterwards.
     */
    public Player music;
    /**
     * Raw segment rows from loadPoints: start x, start y, end x, end y. They are needed only while
     * loadLevel derives the per-segment arrays, and are dropped after that.
     */
    public int[][] pathSegments;
    /**
     * Animation sequence per sprite type, 22 rows for types 0-21. Each entry is the strip frame to
     * show, and the row length becomes the sprite's frameCount; a value repeated 2, 3 or 7 times
     * holds that frame for that many ticks.
     */
    public byte[][] frameSequences = new byte[][]{
        {0, 0, 1, 1, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1},
        {0, 1, 2, 3, 4, 5, 6, 7, 8},
        {0, 1, 2, 3, 4},
        {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2},
        {0, 0, 1, 1, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 1, 1},
        {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4},
        {0, 0, 1, 1, 2, 2},
        {0, 0, 1, 1, 2, 2, 1, 1},
        {0, 0, 1, 1, 2, 2, 1, 1}};

    /**
     * Sets full-screen mode, centres the 640 by 360 logical area, reads stored settings, scores
     * and progress, and loads the first background and logo on the calling thread. It then enters
     * the logo state, starts the background image loader and starts the game thread.
     */
    public GameScreen(AquaBlastLiteMidlet midlet) {
        // false keeps key events flowing to keyPressed rather than suppressing the game keys.
        super(false);
        this.midlet = midlet;
        // Full-screen mode is set before getWidth and getHeight are read, so the sizes cover the
        // whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        logicalWidth = 640;
        logicalHeight = 360;
        // Centres the 640-wide logical area: an 800-pixel screen gives (800 - 640) >> 1 = 80, and
        // a narrower screen gives a negative offset.
        offsetX = screenWidth - logicalWidth >> 1;
        // The same for the 360-high logical area, centred vertically.
        offsetY = screenHeight - logicalHeight >> 1;
        random = new Random();
        // Settings, scores and progress are read before anything is shown; each reader swallows
        // its own failures and leaves its defaults.
        loadSettings();
        loadHighScores();
        loadHighestLevel();
        // Only the first background and the logo load here, so the logo screen that is entered
        // next has its picture. A failure leaves them null.
        try {
            backgroundImages = new Image[3];
            backgroundImages[0] = Image.createImage("/res/bgStrip0.png");

            logoImage = Image.createImage("/res/logo.png");

        } catch (Exception e) {
        }
        // The logo state 8 shows for 40 frames, then run switches to the splash state 7.
        stateTimer = 0;
        gameState = 8;
        // Loading goes on in another thread while the game thread starts, so early frames can run
        // while later images are still null; paint catches and prints whatever that throws.
        loadAssets();
        startGameThread();
    }

    /**
     * Starts a one-off thread that loads every remaining image in a fixed order and then lays out
     * level-0 decoration. An exception stops loading at that image and is printed, and later
     * images stay null.
     */
    private void loadAssets() {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    levelMapImage = Image.createImage("/res/levelMap.png");
                    splashImage = Image.createImage("/res/splash.png");
                    // The slots are sprite types; slots 10-17 are not filled here.
                    spriteImages = new Image[22];
                    spriteImages[7] = Image.createImage("/res/endPlace.png");
                    spriteImages[8] = Image.createImage("/res/startPlace.png");
                    spriteImages[4] = Image.createImage("/res/coral1.png");
                    spriteImages[5] = Image.createImage("/res/coral2.png");
                    spriteImages[6] = Image.createImage("/res/coral3.png");
                    spriteImages[18] = Image.createImage("/res/crabWalk.png");
                    spriteImages[19] = Image.createImage("/res/crabShoot.png");
                    spriteImages[0] = Image.createImage("/res/fish1.png");
                    spriteImages[1] = Image.createImage("/res/fish2.png");
                    spriteImages[2] = Image.createImage("/res/fish3.png");
                    spriteImages[3] = Image.createImage("/res/fish4.png");
                    spriteImages[9] = Image.createImage("/res/bubbles.png");
                    spriteImages[20] = Image.createImage("/res/fish13.png");
                    spriteImages[21] = Image.createImage("/res/fish14.png");
                    bubbleImage = Image.createImage("/res/bubble.png");
                    edgeBottomImage = Image.createImage("/res/plants.png");
                    edgeTopImage = Image.createImage("/res/plants1.png");
                    Image.createImage("/res/rocks.png");
                    sandImage = Image.createImage("/res/sand.png");
                    ballImages = new Image[5];
                    nextBallImages = new Image[5];
                    // Loads colours 4 down to 0 from numbered files, one full-size and one preview
                    // picture each.
                    for (int i = 4; i >= 0; --i) {
                        ballImages[i] = Image.createImage(new StringBuffer().append("/res/ball").append(i).append(".png").toString());
                        nextBallImages[i] = Image.createImage(new StringBuffer().append("/res/nball").append(i).append(".png").toString());
                    }
                    featureIcons = new Image[9];
                    featureIcons[0] = Image.createImage("/res/featureSlow.png");
                    featureIcons[1] = Image.createImage("/res/featureReverse.png");
                    featureIcons[2] = Image.createImage("/res/featureFast.png");
                    featureIcons[3] = Image.createImage("/res/featureDagger.png");
                    featureIcons[4] = Image.createImage("/res/featureStop.png");
                    featureIcons[5] = Image.createImage("/res/featureTracer.png");
                    featureIcons[6] = Image.createImage("/res/featureBlast.png");
                    featureIcons[7] = Image.createImage("/res/featureSameColor.png");
                    featureIcons[8] = Image.createImage("/res/featureLife.png");
                    iconImages = new Image[4];
                    iconImages[0] = Image.createImage("/res/featureBall.png");
                    iconImages[1] = Image.createImage("/res/daggerGreen.png");
                    iconImages[2] = Image.createImage("/res/blastBall.png");
                    iconImages[3] = Image.createImage("/res/tracer.png");
                    numberImage = Image.createImage("/res/number.png");
                    lifeImage = Image.createImage("/res/life.png");
                    scoreImage = Image.createImage("/res/score.png");
                    fontImages = new Image[1];
                    fontImages[0] = Image.createImage("/res/fontWhite.png");
                    blastImage = Image.createImage("/res/blast.png");
                    menuTextImage = Image.createImage("/res/menuText.png");
                    settingsTextImage = Image.createImage("/res/settingsText.png");
                    gameTextImage = Image.createImage("/res/gameText.png");
                    Image.createImage("/res/icon.png");
                    levelMarkerImages = new Image[2];
                    levelMarkerImages[0] = Image.createImage("/res/levelMapBall.png");
                    levelMarkerImages[1] = Image.createImage("/res/levelMapBall1.png");
                    aboutImage = Image.createImage("/res/aboutnwm.png");
                    developerImage = Image.createImage("/res/develop.png");
                    boxImages = new Image[2];
                    boxImages[0] = Image.createImage("/res/box1.png");
                    boxImages[1] = Image.createImage("/res/box2.png");
                    titleImage = Image.createImage("/res/title.png");
                    smallBoxImages = new Image[2];
                    smallBoxImages[0] = Image.createImage("/res/smallBox1.png");
                    smallBoxImages[1] = Image.createImage("/res/smallBox2.png");
                    twinkleImage = Image.createImage("/res/twinkle.png");
                    ballShadowImage = Image.createImage("/res/ballShadow.png");
                    featureShadowImage = Image.createImage("/res/featureShadow.png");
                    leftArrowImage = Image.createImage("/res/left.png");
                    rightArrowImage = Image.createImage("/res/right.png");
                    touchImage = Image.createImage("/res/touch.png");
                    helpScrollImage = Image.createImage("/res/helpScroll.png");
                    // Frames are 249 by 264, the cell size paint mirrors for the menu panel.
                    menuBarSprite = new Sprite(Image.createImage("/res/menuBar.png"), 249, 264);
                    new Sprite(Image.createImage("/res/gameBar.png"), 176, 218);
                    versionImage = Image.createImage("/res/version.png");
                    buttonImages = new Image[2];
                    buttonImages[0] = Image.createImage("/res/btnExit.png");
                    buttonImages[1] = Image.createImage("/res/btnBack.png");
                    thanksImage = Image.createImage("/res/thanks.png");
                    liteImage = Image.createImage("/res/lite.png");
                    // Decoration for the splash and the menu starts from this layout, placed with
                    // levelIndex 0.
                    buildLevelSprites((byte)0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * gameThread is assigned before start, so the identity check at the top of run passes from the
     * first frame.
     */
    private void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Acts on the highlighted menu button. The five-item layout maps 0 new game, 1 settings, 2
     * high scores, 3 help and 4 about. The six-item layout adds index 0, which goes back to the
     * pause prompt for the current level, and moves the other five up by one.
     */
    private void chooseMenuItem() {
        if (menuItemCount == 5) {
            switch (selectedIndex) {
                case 0: {
                    // A new game at level 0 with score 0 and 5 lives. loadLevel leaves gameState
                    // at 0, so gameState is set to 2 after it and the level map shows first.
                    selectedIndex = 0;
                    subState = 0;
                    levelIndex = 0;
                    displayScore = 0;
                    loadLevel(levelIndex);
                    lives = 5;
                    optionIndex = 0;
                    gameState = 2;
                    break;
                }
                case 1: {
                    // Settings page, opened with its first row selected.
                    subState = 1;
                    optionIndex = 0;
                    break;
                }
                case 2: {
                    subState = 2;
                    break;
                }
                case 3: {
                    subState = 3;
                    optionIndex = 0;
                    // The help text is one string; drawText breaks it at newlines and at spaces
                    // whenever a line would pass the width it is given.
                    textLines = new String[]{"Create matches of 3 or more of the same colour\nto explode the advancing balls before they drop\ninto trap shell.\n\nIf successful, you will advance to the next stage.\n\nIf the balls drop into the trap shell, you\nwill lose a life.\n\n Power ups\n\n Reverse\n Balls will roll back. \n\n Slow \n Balls will roll slow.\n\n Forward \n Balls will roll forward.\n\n Stop \n Balls will halt their advance.\n\n Hard hit \n Explodes one ball. \n\n Fire blast \n Explodes many balls.\n\n Color \n Changes the color of the ball.\n\n Life \n Gain an extra life.\n\n Keys \n\nUse left/4 and right/6 to move in the\nrespective directions.\n\nUse fire/5 to shoot the ball and up/2 to\nswap the ball."};
                    break;
                }
                case 4: {
                    subState = 4;
                    break;
                }
            }
            return;
        }
        switch (selectedIndex) {
            case 0: {
                // Decoration is rebuilt for the current level before going back to the pause
                // prompt (gameState 4), because the menu had replaced it with buildMenuSprites.
                buildLevelSprites(levelIndex);
                gameState = 4;
                optionIndex = 0;
                subState = 0;
                break;
            }
            case 1: {
                selectedIndex = 0;
                subState = 0;
                levelIndex = 0;
                displayScore = 0;
                loadLevel(levelIndex);
                lives = 5;
                optionIndex = 0;
                gameState = 2;
                break;
            }
            case 2: {
                subState = 1;
                optionIndex = 0;
                break;
            }
            case 3: {
                subState = 2;
                break;
            }
            case 4: {
                subState = 3;
                optionIndex = 0;
                textLines = new String[]{"Create matches of 3 or more of the same colour\nto explode the advancing balls before they drop\ninto trap shell.\n\nIf successful, you will advance to the next stage.\n\nIf the balls drop into the trap shell, you\nwill lose a life.\n\n Power ups\n\n Reverse\n Balls will roll back. \n\n Slow \n Balls will roll slow.\n\n Forward \n Balls will roll forward.\n\n Stop \n Balls will halt their advance.\n\n Hard hit \n Explodes one ball. \n\n Fire blast \n Explodes many balls.\n\n Color \n Changes the color of the ball.\n\n Life \n Gain an extra life.\n\n Keys \n\nUse left/4 and right/6 to move in the\nrespective directions.\n\nUse fire/5 to shoot the ball and up/2 to\nswap the ball."};
                break;
            }
            case 5: {
                subState = 4;
                break;
            }
        }
    }

    // Walks the path segments, recording a point every ballSize steps until the path ends.
    private void placePathDots() {
        // segment holds the current segment index and step the distance along it. The walk starts at
        // segment 1, so baseX[0] and baseY[0] are never read here.
        this.pathWalker.x = this.baseX[1];
        this.pathWalker.y = this.baseY[1];
        this.pathWalker.step = 0;
        this.pathWalker.segment = 1;
        int index = 0;
        // pass only goes down, so the loop never ends by its own test; it stops when the end of
        // the path sets pass to 10.
        for (int pass = 0; pass < 1; --pass) {
            int step = 0;
            // Each pass walks ballSize steps, moving to the next segment whenever the step reaches
            // a segment's length.
            while (step < this.ballSize) {
                ++this.pathWalker.step;
                // Uses the same fixed-point position formula as the chain, so the dots lie exactly
                // where the balls pass.
                this.pathWalker.x = this.baseX[this.pathWalker.segment] + (this.pathWalker.step * this.cos(this.pathAngles[this.pathWalker.segment]) >> 14);
                this.pathWalker.y = this.baseY[this.pathWalker.segment] + (this.pathWalker.step * this.sin(this.pathAngles[this.pathWalker.segment]) >> 14);
                if (this.pathWalker.step >= this.segmentLengths[this.pathWalker.segment]) {
                    ++this.pathWalker.segment;
                    // Past the last segment the inner loop breaks before resetting step, so the
                    // point recorded below is the end of the final segment, even when fewer than
                    // ballSize steps were taken.
                    if (this.pathWalker.segment > this.segmentLengths.length - 1) {
                        pass = 10;
                        break;
                    }
                    // A new segment starts at step 0 from its own base point.
                    this.pathWalker.step = 0;
                    this.pathWalker.x = this.baseX[this.pathWalker.segment];
                    this.pathWalker.y = this.baseY[this.pathWalker.segment];
                }
                ++step;
            }
            // The first point is stored after a full ballSize steps, not at the start point.
            // pathDotX and pathDotY must hold one entry per ballSize steps of path, plus
            // one, or this overflows.
            this.pathDotX[index] = this.pathWalker.x;
            this.pathDotY[index++] = this.pathWalker.y;
            // pathDotCount ends as the number of stored points, including the final path-end point.
            this.pathDotCount = index;
        }
    }

    // -----------------------------------------------------------------------
    // Load a level for the given phase
    // -----------------------------------------------------------------------
    private void loadLevel(byte phase) {
        // Logs the level number to the console.
        System.out.println(new StringBuffer().append("LEVEL : ").append(levelIndex).toString());
        // The path arrays are cleared first; everything below rebuilds them from the level's
        // segment rows.
        pathAngles     = null;
        segmentLengths = null;
        baseX          = null;
        baseY          = null;
        pathSegments      = null;
        // shooterX comes from level-table column 3 and ballCount from column 4. shotX sits 22 pixels
        // right of shooterX.
        shooterX = levelTable[levelIndex][3];
        shotX  = shooterX + 22;
        // The loaded ball waits 54 pixels above the bottom of the logical area.
        shotY = logicalHeight - 54;
        // Every per-level counter, index and flag below is reset, so nothing from the previous
        // level or a lost life carries over into the new chain.
        hitIndex   = 0;
        aimedIndex = -1;
        insertX    = 0;
        insertY    = 0;
        insertSegment = 0;
        insertStep   = 0;
        matchesAfter      = 0;
        matchesBefore = 0;
        gapStart    = 0;
        gapEnd = 0;
        tailCount     = 0;
        headEnd    = 0;
        slideTailStart   = 0;
        slideTailCount     = 0;
        slideHeadEnd     = 0;
        popCount     = 0;
        stateTimer     = 0;
        daggerHits     = 0;
        bonusX         = 0;
        bonusY         = 0;
        bonusTimer     = 0;
        slowTick    = 0;
        tracerY       = 290;
        matchCount     = 0;
        animFrame      = 0;
        frameTick     = 0;
        rollTimer      = 0;
        loadedBallColor      = 0;
        nextBallColor = 0;
        shotBallColor     = 0;
        playState     = 0;
        powerUpType         = 0;
        actionType     = 0;
        blastFrame       = 0;
        rollInSpeed     = 0;
        rollInTick      = 0;
        shotFired    = false;
        ballShot = false;
        bonusActive = false;
        effectRunning = false;
        slowActive  = false;
        stopActive    = false;
        daggerShot      = false;
        // lifeAvailable is the only flag that starts a level true.
        lifeAvailable    = true;
        blastShot  = false;
        showBurst = false;
        crabShooting = false;
        levelPressed   = false;
        // The chain arrays are dropped as well and rebuilt further down at full capacity.
        balls        = null;
        remainingBalls = null;
        ballColors   = null;
        tempColors   = null;
        pathWalker  = null;
        dropPoints   = null;
        ballCount  = levelTable[levelIndex][4];
        // The score carries over between levels, so later levels set the first power-up 150 points
        // above the current score, while level 0 uses 150.
        if (levelIndex == 0) {
            nextBonusScore = 150;
        } else {
            nextBonusScore = displayScore + 150;
        }
        loadPoints();
        // loadPoints must refill pathSegments, since it was cleared above. Each row holds a segment's
        // start x, y and end x, y, and the row count sizes every per-segment array.
        segmentCount = pathSegments.length;
        pathAngles          = new int[segmentCount];
        segmentLengths      = new int[pathAngles.length];
        baseX               = new int[pathAngles.length];
        baseY               = new int[pathAngles.length];
        // 115 slots for the stored path points; pathDotCount says how many are used.
        pathDotX        = new int[115];
        pathDotY        = new int[115];
        for (int i = 0; i < segmentCount; i++) {
            // Each segment's angle and length come from its end points. For level 0's first row,
            // (112,-920) to (112,80), there is no x change, so the ratio is 0 and the angle 0,
            // turned into 90 because the x side is the shorter; scaledDistance then gives (1000 <<
            // 14) / sin 90 = 1000 steps.
            pathAngles[i]     = angleBetween(pathSegments[i][0], pathSegments[i][1],
                                            pathSegments[i][2], pathSegments[i][3]);
            segmentLengths[i] = scaledDistance(pathSegments[i][0], pathSegments[i][1],
                                               pathSegments[i][2], pathSegments[i][3], pathAngles[i]);
            baseX[i]          = pathSegments[i][0];
            baseY[i]          = pathSegments[i][1];
        }
        // The raw rows are dropped once all per-segment values are derived.
        pathSegments = null;
        // ballCount from the level table must not exceed 180. The layout below reads baseX[1],
        // so the path needs at least two segments.
        balls       = new Point[180];
        ballColors  = new int[180];
        for (int i = 0; i < ballCount; i++) {
            // Balls are laid backwards from baseX[1], the end of segment 0, at ballSize spacing.
            // In level 0 segment 0 points at 90 degrees, so the reverse is 270: cos is 0 and sin
            // is -16384, giving x = 112 and y = 80 - 28i, e.g. -4 for ball 3.
            int x = baseX[1] + (ballSize * i * cos((pathAngles[0] + 180) % 360) >> 14);
            int y = baseY[1] + (ballSize * i * sin((pathAngles[0] + 180) % 360) >> 14);
            balls[i] = new Point(x, y);
            // The new ball's segment is still 0 here. step is that segment's length minus the ball's
            // distance along the chain, e.g. 400 - 3*28 = 316 for ball 3, so later balls get
            // smaller values and can go negative.
            balls[i].step = segmentLengths[balls[i].segment] - i * ballSize;
            // Below level 10, about one ball in ten after the first picks a colour and copies it
            // onto the ball before it, forming a same-colour pair; from index 4 on, a colour equal
            // to the previous one is first changed by pickDifferentColor. The last ball never
            // copies back. Levels 10 and up use plain random colours.
            if (levelIndex < 10) {
                if (Math.abs(random.nextInt() % 10) == 0 && i > 0) {
                    ballColors[i] = Math.abs(random.nextInt()) % 5;
                    if (i > 3 && ballColors[i] == ballColors[i - 1]) {
                        ballColors[i] = pickDifferentColor(ballColors[i]);
                    }
                    if (i < ballCount - 1) ballColors[i - 1] = ballColors[i];
                } else {
                    ballColors[i] = Math.abs(random.nextInt()) % 5;
                }
            } else {
                ballColors[i] = Math.abs(random.nextInt()) % 5;
            }
        }
        // pathWalker is a separate Point holding the first ball's position and path values as
        // they are at load time.
        pathWalker = new Point(balls[0].x, balls[0].y);
        pathWalker.step = balls[0].step;
        pathWalker.segment = balls[0].segment;
        // Both the loaded and the next shot take a color that actually occurs on the chain.
        // ballCount must be at least 1 here, or the modulus throws ArithmeticException.
        loadedBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
        nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
        // Decoration is laid out for the new level before images that this level band does not use
        // are released.
        buildLevelSprites(levelIndex);
        // Release images this phase no longer needs, to free memory
        switch (phase) {
            case 0: case 1: case 2: case 3:
            case 4: case 5: case 6: case 7:
                System.gc(); break;
            case 8: case 9: case 10: case 11:
            case 12: case 13:
                // Any exception here, such as a null or shorter image array, is swallowed so
                // loading continues to placePathDots. Phases above 19 free nothing and skip the gc
                // call.
                try {
                    spriteImages[10] = null; spriteImages[11] = null;
                    spriteImages[12] = null; spriteImages[13] = null;
                    backgroundImages[1] = null; System.gc();
                } catch (Exception e) {} break;
            case 14: case 15: case 16: case 17: case 18: case 19:
                try {
                    spriteImages[14] = null; spriteImages[15] = null;
                    spriteImages[16] = null; spriteImages[17] = null;
                    backgroundImages[1] = null; System.gc();
                } catch (Exception e) {} break;
        }
        // Path points are traced last, once the per-segment arrays exist.
        placePathDots();
        // These are reset after placePathDots, so the level always starts in state 0 with a zero
        // timer whatever placePathDots set.
        stateTimer = 0;
        gameState  = 0;
    }

    /**
     * Returns a random colour 0-4 other than color. The given colour's slot is overwritten with 4
     * and one of the first four slots is picked: for 2 the choices become {0, 1, 4, 3}; for 4
     * nothing changes and the choices are {0, 1, 2, 3}. A colour outside 0-4 leaves the array
     * unchanged.
     */
    private int pickDifferentColor(int color) {
        int[] colors = new int[5];
        colors[0] = 0; colors[1] = 1; colors[2] = 2; colors[3] = 3; colors[4] = 4;
        // Only the k equal to color matches, so the assignment runs once per call.
        for (int k = 0; k < 5; k++) {
            if (color == colors[k]) colors[color] = colors[4];
        }
        return colors[Math.abs(random.nextInt()) % 4];
    }

    // -----------------------------------------------------------------------
    // Build decorative sprite layout — varies by game phase
    // -----------------------------------------------------------------------
    public final void buildLevelSprites(byte phase) {
        sprites = null;
        // The case is chosen by the value passed in, but random positions still read levelTable
        // for the current levelIndex. Each layout reserves indexes for fixed scenery, the two
        // level markers (types 7 and 8) and the type 18/19 pair at shooterX. For a value outside
        // 0-19, sprites stays null while spriteCount keeps its old value.
        switch (phase) {
        // ---- Phase A (levels 0-7) ----
        case 0: case 1: case 2: case 3:
        case 4: case 5: case 6: case 7:
            // Layout for levels 0-7, 35 sprites: 0-6 random types 0-3, 7-14 types 20 or 21, 15-21
            // fixed scenery at set positions (index 18 left as constructed), 22 and 23 the two
            // markers, 24 and 25 the shooter pair, and 26-34 rising type 9.
            spriteCount = 35;
            sprites = new Ball[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Ball();
                // Math.abs of a remainder by 4 gives a type from 0 to 3.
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
                else if (i == 24) { sprites[i].type = 18; sprites[i].x = shooterX; sprites[i].y = logicalHeight - 51; sprites[i].width = 52; sprites[i].height = 48; }
                else if (i == 25) { sprites[i].type = 19; sprites[i].x = shooterX; sprites[i].y = logicalHeight - 51; sprites[i].width = 52; sprites[i].height = 53; }
                else sprites[i].type = 9;
                // Random x falls in 0 to width-41 of the level rectangle, so
                // levelTable[levelIndex][2] must exceed 40. A width of exactly 40 makes the
                // modulus throw.
                if (sprites[i].type == 0) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
                else if (sprites[i].type == 1) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
                else if (sprites[i].type == 20) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
                else if (sprites[i].type == 21) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 15; sprites[i].height = 12; }
                else if (sprites[i].type == 2) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 175 + Math.abs(random.nextInt() % 35); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 3) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 88 + Math.abs(random.nextInt() % 64); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 7) { sprites[i].x = levelTable[levelIndex][0]; sprites[i].y = levelTable[levelIndex][1]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 8) { sprites[i].x = levelTable[levelIndex][5]; sprites[i].y = levelTable[levelIndex][6]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
                sprites[i].frame = 0;
                // Every type placed here needs an entry in frameSequences, because its length
                // becomes the animation frame count.
                sprites[i].frameCount = frameSequences[sprites[i].type].length;
            }
            break;

        // ---- Phase B (levels 8-13) ----
        case 8: case 9: case 10: case 11:
        case 12: case 13:
            // Levels 8-13 use only 15 sprites and types 14-17 for the random ones, so
            // frameSequences must cover those types too.
            spriteCount = 15;
            // Layout for levels 8-13: 0-2 types 16 or 17, 3-6 types 14 or 15, 7 and 8 the markers,
            // 9 and 10 the shooter pair, and 11-14 type 9.
            sprites = new Ball[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Ball();
                if (i < 3) sprites[i].type = 16 + Math.abs(random.nextInt() % 2);
                else if (i >= 3 && i <= 6) sprites[i].type = 14 + Math.abs(random.nextInt() % 2);
                else if (i == 7) sprites[i].type = 7;
                else if (i == 8) sprites[i].type = 8;
                else if (i == 9) { sprites[i].type = 18; sprites[i].x = shooterX; sprites[i].y = logicalHeight - 51; sprites[i].width = 52; sprites[i].height = 48; }
                else if (i == 10) { sprites[i].type = 19; sprites[i].x = shooterX; sprites[i].y = logicalHeight - 51; sprites[i].width = 52; sprites[i].height = 53; }
                else sprites[i].type = 9;
                // Types 14 and 15 get y bands 215-250 and 36-77; the band swaps when updateMovers
                // turns one type into the other.
                if (sprites[i].type == 16) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 15; sprites[i].height = 15; }
                else if (sprites[i].type == 17) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
                else if (sprites[i].type == 14) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 215 + Math.abs(random.nextInt() % 36); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 15) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 36 + Math.abs(random.nextInt() % 42); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 7) { sprites[i].x = levelTable[levelIndex][0]; sprites[i].y = levelTable[levelIndex][1]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 8) { sprites[i].x = levelTable[levelIndex][5]; sprites[i].y = levelTable[levelIndex][6]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
                sprites[i].frame = 0;
                sprites[i].frameCount = frameSequences[sprites[i].type].length;
            }
            break;

        // ---- Phase C (levels 14-19) ----
        case 14: case 15: case 16: case 17:
        case 18: case 19:
            // Layout for levels 14-19: 0-6 types 10-13, 7 and 8 the markers, 9 and 10 the shooter
            // pair, and 11-14 type 9.
            spriteCount = 15;
            sprites = new Ball[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Ball();
                if (i <= 6) sprites[i].type = 10 + Math.abs(random.nextInt() % 4);
                else if (i == 7) sprites[i].type = 7;
                else if (i == 8) sprites[i].type = 8;
                else if (i == 9) { sprites[i].type = 18; sprites[i].x = shooterX; sprites[i].y = logicalHeight - 51; sprites[i].width = 52; sprites[i].height = 48; }
                else if (i == 10) { sprites[i].type = 19; sprites[i].x = shooterX; sprites[i].y = logicalHeight - 51; sprites[i].width = 52; sprites[i].height = 53; }
                else sprites[i].type = 9;
                // Types 12 and 13 use y bands 223-255 and 73-110, and updateMovers swaps between
                // the same bands.
                if (sprites[i].type == 10 || sprites[i].type == 11) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
                else if (sprites[i].type == 12) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 223 + Math.abs(random.nextInt() % 33); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 13) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 73 + Math.abs(random.nextInt() % 38); sprites[i].width = 38; sprites[i].height = 22; }
                else if (sprites[i].type == 7) { sprites[i].x = levelTable[levelIndex][0]; sprites[i].y = levelTable[levelIndex][1]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 8) { sprites[i].x = levelTable[levelIndex][5]; sprites[i].y = levelTable[levelIndex][6]; sprites[i].width = 62; sprites[i].height = 62; }
                else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
                sprites[i].frame = 0;
                sprites[i].frameCount = frameSequences[sprites[i].type].length;
            }
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Build an alternative 30-sprite decorative layout
    // -----------------------------------------------------------------------
    private void buildMenuSprites() {
        // Menu decoration, 30 sprites: 0-4 types 0 or 1, 5-10 types 20 or 21, scenery at 11, 13,
        // 15 and 16 (12, 14 and 17 left as constructed) and 18-29 type 9. paintTopSprites draws
        // exactly these 30. Random x still reads levelTable for the current levelIndex.
        sprites = null;
        spriteCount = 30;
        sprites = new Ball[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = new Ball();
            // A remainder by 2 gives only type 0 or 1 here.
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
            if (sprites[i].type == 0) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
            else if (sprites[i].type == 1) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 24; sprites[i].height = 19; }
            else if (sprites[i].type == 20) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 18; sprites[i].height = 11; }
            else if (sprites[i].type == 21) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 280); sprites[i].width = 15; sprites[i].height = 12; }
            else if (sprites[i].type == 9) { sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40)); sprites[i].y = 30 + Math.abs(random.nextInt() % 250); sprites[i].width = 8; sprites[i].height = 8; }
            sprites[i].frame = 0;
            sprites[i].frameCount = frameSequences[sprites[i].type].length;
        }
    }

    // Moves the background objects; each kind walks off one side and respawns on the other
    private void updateMovers()
    {
        // Any exception ends the update for the rest of this frame without a message.
        try {
            for (int i = 0; i < spriteCount; i++) {
                // Kinds come in pairs, and the even kind of each pair moves left 2 pixels per
                // frame. Past x = -45 it turns into its right-moving partner. The partner turns
                // back past levelTable[levelIndex][2] + 40.
                if (sprites[i].type == 0) {
                    if (sprites[i].x < -45) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = -45;
                        sprites[i].type = 1;
                        sprites[i].width = 24;
                        sprites[i].height = 19;
                    } else {
                        sprites[i].x -= 2;
                    }
                } else if (sprites[i].type == 1) {
                    if (sprites[i].x > levelTable[levelIndex][2] + 40) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = levelTable[levelIndex][2] + 40;
                        sprites[i].type = 0;
                        sprites[i].width = 24;
                        sprites[i].height = 19;
                    } else {
                        sprites[i].x += 2;
                    }
                } else if (sprites[i].type == 20) {
                    if (sprites[i].x < -45) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = -45;
                        sprites[i].type = 21;
                        sprites[i].width = 15;
                        sprites[i].height = 12;
                    } else {
                        sprites[i].x -= 2;
                    }
                } else if (sprites[i].type == 21) {
                    if (sprites[i].x > levelTable[levelIndex][2] + 40) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = levelTable[levelIndex][2] + 40;
                        sprites[i].type = 20;
                        sprites[i].width = 18;
                        sprites[i].height = 11;
                    } else {
                        sprites[i].x += 2;
                    }
                } else if (sprites[i].type == 2) {
                    // Types 2 and 3 keep their 38 by 22 size, and the y band changes with the
                    // direction: 88-151 when turning into type 3, 175-209 when turning into type
                    // 2.
                    if (sprites[i].x < -45) {
                        sprites[i].y = 88 + Math.abs(random.nextInt() % 64);
                        sprites[i].x = -45;
                        sprites[i].type = 3;
                    } else {
                        sprites[i].x -= 2;
                    }
                } else if (sprites[i].type == 3) {
                    if (sprites[i].x > levelTable[levelIndex][2] + 40) {
                        sprites[i].y = 175 + Math.abs(random.nextInt() % 35);
                        sprites[i].x = levelTable[levelIndex][2] + 40;
                        sprites[i].type = 2;
                    } else {
                        sprites[i].x += 2;
                    }
                } else if (sprites[i].type == 9) {
                    // Kind 9 rises 1 pixel per frame instead of crossing sideways. Above y 10 it
                    // reappears at x 0..levelTable[levelIndex][2] - 41 and y 30..279. A width of
                    // exactly 40 makes the modulo divide by zero, which the catch swallows.
                    if (sprites[i].y < 10) {
                        sprites[i].x = Math.abs(random.nextInt() % (levelTable[levelIndex][2] - 40));
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 250;
                    } else {
                        sprites[i].y--;
                    }
                } else if (sprites[i].type == 10) {
                    // Types 10 and 11 share one size, so only the type and y change when they
                    // wrap.
                    if (sprites[i].x < -45) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = -45;
                        sprites[i].type = 11;
                    } else {
                        sprites[i].x -= 2;
                    }
                } else if (sprites[i].type == 11) {
                    if (sprites[i].x > levelTable[levelIndex][2] + 40) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = levelTable[levelIndex][2] + 40;
                        sprites[i].type = 10;
                    } else {
                        sprites[i].x += 2;
                    }
                } else if (sprites[i].type == 12) {
                    // Types 12 and 13 swap between the y bands 73-110 and 223-255 when they wrap.
                    if (sprites[i].x < -45) {
                        sprites[i].y = 73 + Math.abs(random.nextInt() % 38);
                        sprites[i].x = -45;
                        sprites[i].type = 13;
                    } else {
                        sprites[i].x -= 2;
                    }
                } else if (sprites[i].type == 13) {
                    if (sprites[i].x > levelTable[levelIndex][2] + 40) {
                        sprites[i].y = 223 + Math.abs(random.nextInt() % 33);
                        sprites[i].x = levelTable[levelIndex][2] + 40;
                        sprites[i].type = 12;
                    } else {
                        sprites[i].x += 2;
                    }
                } else if (sprites[i].type == 14) {
                    // Types 14 and 15 swap between the y bands 36-77 and 215-250 when they wrap.
                    if (sprites[i].x < -45) {
                        sprites[i].y = 36 + Math.abs(random.nextInt() % 42);
                        sprites[i].x = -45;
                        sprites[i].type = 15;
                    } else {
                        sprites[i].x -= 2;
                    }
                } else if (sprites[i].type == 15) {
                    if (sprites[i].x > levelTable[levelIndex][2] + 40) {
                        sprites[i].y = 215 + Math.abs(random.nextInt() % 36);
                        sprites[i].x = levelTable[levelIndex][2] + 40;
                        sprites[i].type = 14;
                    } else {
                        sprites[i].x += 2;
                    }
                } else if (sprites[i].type == 16) {
                    // Types 16 and 17 also swap sizes, 18 by 11 and 15 by 15, when they wrap.
                    if (sprites[i].x < -45) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = -45;
                        sprites[i].type = 17;
                        sprites[i].width = 18;
                        sprites[i].height = 11;
                    } else {
                        sprites[i].x -= 2;
                    }
                } else if (sprites[i].type == 17) {
                    if (sprites[i].x > levelTable[levelIndex][2] + 40) {
                        sprites[i].y = 30 + Math.abs(random.nextInt()) % 280;
                        sprites[i].x = levelTable[levelIndex][2] + 40;
                        sprites[i].type = 16;
                        sprites[i].width = 15;
                        sprites[i].height = 15;
                    } else {
                        sprites[i].x += 2;
                    }
                }
                // Type 19's frame is advanced only by the firing code in run, so at rest it stays
                // on its first frame.
                if (sprites[i].type != 19) {
                    sprites[i].frame++;
                    if (sprites[i].frame >= sprites[i].frameCount) {
                        sprites[i].frame = 0;
                    }
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    // Rolls the chain in at the start of a level, speeding up every other tick
    private void rollIn()
    {
        // rollInSpeed grows by one on every even tick, and each unit advances the chain 4 steps, so
        // the roll-in speeds up.
        rollInTick++;
        if ((rollInTick & 1) == 0) {
            rollInSpeed++;
        }
        // The reset happens before the move loop, so tick 16 moves nothing. Over ticks 1..15,
        // rollInSpeed runs 0,1,1,2,2,...,7,7, which totals 56, or 224 steps.
        if (rollInTick == 16) {
            playState = 1;
            stateTimer = 0;
            rollInTick = 0;
            blastFrame = 0;
            rollInSpeed = 0;
            frameTick = 0;
        }
        // Each unit of rollInSpeed is 4 advanceBalls steps, so a speed of 3 moves the chain 12
        // steps this tick.
        for (int i = 0; i < rollInSpeed; i++) {
            for (int i1 = 0; i1 < 4; i1++) {
                advanceBalls();
            }
        }
    }

    // Moves every ball one step along the path; positions use 14-bit fixed-point trig
    private void advanceBalls()
    {
        // An exception is caught and printed, ending the pass for this frame.
        try {
            // Each pass moves every ball one step; callers repeat the pass for speed, 4 per frame
            // in normal play.
            for (byte b1 = 0; b1 < ballCount; b1++) {
                balls[b1].step++;
                // cos and sin are scaled by 2^14, so step * value >> 14 gives pixels.
                // For example, step 20 at a value of 8192 (0.5) gives 10.
                balls[b1].x = baseX[balls[b1].segment] + (balls[b1].step * cos(pathAngles[balls[b1].segment]) >> 14);
                balls[b1].y = baseY[balls[b1].segment] + (balls[b1].step * sin(pathAngles[balls[b1].segment]) >> 14);
                // At a segment's end the ball moves to the next segment and restarts at step 0
                // from that segment's base point.
                if (balls[b1].step >= segmentLengths[balls[b1].segment]) {
                    balls[b1].segment++;
                    // A ball running past the last segment switches play to playState 5, where
                    // advanceChain runs the chain off the path.
                    if (balls[b1].segment > segmentLengths.length - 1) {
                        ballShot = false;
                        playState = 5;
                        stateTimer = 0;
                    } else {
                        balls[b1].step = 0;
                        balls[b1].x = baseX[balls[b1].segment] + (balls[b1].step * cos(pathAngles[balls[b1].segment]) >> 14);
                        balls[b1].y = baseY[balls[b1].segment] + (balls[b1].step * sin(pathAngles[balls[b1].segment]) >> 14);
                    }
                }
            }
            return;
        } catch (Exception e1) {
            System.out.println("error in move ball");
            return;
        }
    }

    // Finds the ball hit by the shot and works out where the shot ball will be inserted
    private void checkShotHit()
    {
        // Finds the ball hit by the flying normal shot. A candidate has a colour of 0 or more, has
        // left segment 0 and lies within ballSize + 2 (30) pixels of shotY; it is hit when shotX
        // is within half a ball of its x. A hit sets the insertion point and picks the insert
        // state.
        for (int i1 = 0; i1 < ballCount; i1++) {
            if (ballColors[i1] >= 0 && balls[i1].segment > 0 && Math.abs(balls[i1].y - shotY) < ballSize + 2) {
                int savedShotY = shotY;
                // Horizontal overlap: with ballSize 28, shotX must lie between ball.x - 14 and
                // ball.x + 14.
                if (shotX + (ballSize >> 1) >= balls[i1].x && shotX <= balls[i1].x + (ballSize >> 1)) {
                    hitIndex = i1;
                    stateTimer = 0;
                    byte insertSteps;
                    // Front and last balls insert at that ball's own path point, and no walk is
                    // needed.
                    if (hitIndex == 0) {
                        insertStep = balls[hitIndex].step;
                        insertSegment = balls[hitIndex].segment;
                        insertX = baseX[insertSegment] + (insertStep * cos(pathAngles[insertSegment]) >> 14);
                        insertY = baseY[insertSegment] + (insertStep * sin(pathAngles[insertSegment]) >> 14);
                        stateTimer = 0;
                        insertSteps = 0;
                    } else if (hitIndex == ballCount - 1) {
                        insertStep = balls[hitIndex].step;
                        insertSegment = balls[hitIndex].segment;
                        insertX = baseX[insertSegment] + (insertStep * cos(pathAngles[insertSegment]) >> 14);
                        insertY = baseY[insertSegment] + (insertStep * sin(pathAngles[insertSegment]) >> 14);
                        stateTimer = 0;
                        insertSteps = 0;
                    } else {
                        // Middle hits start from the ball behind (hitIndex + 1) and walk half a
                        // ball, 14 steps, forward, so the new ball lands between hitIndex and
                        // hitIndex + 1.
                        insertStep = balls[hitIndex + 1].step;
                        insertSegment = balls[hitIndex + 1].segment;
                        stateTimer = 0;
                        insertSteps = (byte) (ballSize >> 1);
                    }
                    // The walk crosses into the next segment like advanceBalls; running off the
                    // last segment switches to playState 5 and clamps the segment to the last one.
                    for (int i2 = 0; i2 < insertSteps; i2++) {
                        insertStep++;
                        insertX = baseX[insertSegment] + (insertStep * cos(pathAngles[insertSegment]) >> 14);
                        insertY = baseY[insertSegment] + (insertStep * sin(pathAngles[insertSegment]) >> 14);
                        if (insertStep >= segmentLengths[insertSegment]) {
                            insertSegment++;
                            if (insertSegment > segmentLengths.length - 1) {
                                playState = 5;
                                stateTimer = 0;
                                insertSegment = segmentLengths.length - 1;
                            } else {
                                insertStep = 0;
                                insertX = baseX[insertSegment] + (insertStep * cos(pathAngles[insertSegment]) >> 14);
                                insertY = baseY[insertSegment] + (insertStep * sin(pathAngles[insertSegment]) >> 14);
                            }
                        }
                    }
                    // shotY is parked just below the hit ball and the insert state chosen: 8
                    // inserts at the front, 7 after the last ball, 6 in the middle.
                    if (hitIndex == 0) {
                        stateTimer = 0;
                        shotY = balls[hitIndex].y + ballSize;
                        playState = 8;
                    } else if (hitIndex == ballCount - 1) {
                        stateTimer = 0;
                        shotY = balls[hitIndex].y + (ballSize + 6);
                        playState = 7;
                    } else {
                        stateTimer = 0;
                        shotY = balls[hitIndex].y + (ballSize + 8);
                        playState = 6;
                    }
                    // The shot is no longer in flight; the insert states animate it from here.
                    ballShot = false;
                    shotFired = false;
                } else if (savedShotY != 0) {
                    shotY = savedShotY;
                }
            }
        }
    }

    // Inserts the shot ball at the hit index, pulling the chain back to make room
    private void insertAtHead()
    {
        // Runs in playState 8. On frames 1 to 6 the shot rises 2 pixels and the whole chain moves
        // back 4 steps; on frame 7 the ball is inserted and playState 14 checks for matches.
        stateTimer++;
        if (stateTimer == 7) {
            stateTimer = 0;
            ballCount++;
            // System.arraycopy copies overlapping ranges as if through a temporary array, so
            // shifting every ball up one slot keeps their order; slot hitIndex, which is 0 here,
            // then takes the new ball.
            System.arraycopy(ballColors, 0, ballColors, 1, ballCount - 1);
            System.arraycopy(balls, 0, balls, 1, ballCount - 1);
            ballColors[hitIndex] = shotBallColor;
            balls[hitIndex] = new Point(insertX, insertY);
            balls[hitIndex].segment = insertSegment;
            balls[hitIndex].step = insertStep;
            ballShot = false;
            shotFired = false;
            // Spacing is settled before the match check reads neighbour colours, so the new ball
            // sits exactly one ballSize from its neighbour.
            adjustSpacing();
            playState = 14;
            return;
        }
        shotY -= 2;
        for (int i = 0; i < 4; i++) {
            for (int i1 = 0; i1 < ballCount; i1++) {
                balls[i1].step--;
                balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                // A ball backing past the start of a segment moves to the end of the previous one;
                // before segment 0 it stops at segment 0, step 0.
                if (balls[i1].step <= 0) {
                    balls[i1].segment--;
                    if (balls[i1].segment < 0) {
                        playState = 1;
                        balls[i1].segment = 0;
                        balls[i1].step = 0;
                    } else {
                        balls[i1].step = segmentLengths[balls[i1].segment];
                        balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
        }
    }

    // Inserts the shot ball after the hit index, opening a gap between both halves of the chain
    private void insertInMiddle()
    {
        // Runs in playState 6. On frames 1 and 2 the shot rises 4 pixels, the front part
        // (0..hitIndex) moves 6 steps forward and the rest 6 back, opening a 24-step gap; on frame
        // 3 the new ball goes in at hitIndex + 1.
        stateTimer++;
        if (stateTimer == 3) {
            stateTimer = 0;
            ballCount++;
            // The balls from hitIndex + 1 on move up one slot to make room for the new ball.
            System.arraycopy(ballColors, hitIndex + 1, ballColors, hitIndex + 2, ballCount - hitIndex - 1);
            System.arraycopy(balls, hitIndex + 1, balls, hitIndex + 2, ballCount - hitIndex - 1);
            ballColors[hitIndex + 1] = shotBallColor;
            balls[hitIndex + 1] = new Point(insertX, insertY);
            balls[hitIndex + 1].segment = insertSegment;
            balls[hitIndex + 1].step = insertStep;
            shotFired = false;
            adjustSpacing();
            playState = 14;
            return;
        }
        shotY -= 4;
        for (int i = 0; i < 6; i++) {
            for (int i1 = 0; i1 <= hitIndex; i1++) {
                balls[i1].step++;
                balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                if (balls[i1].step >= segmentLengths[balls[i1].segment]) {
                    balls[i1].segment++;
                    // A front ball pushed past the last segment starts playState 5 and is clamped
                    // to that segment.
                    if (balls[i1].segment > segmentLengths.length - 1) {
                        playState = 5;
                        stateTimer = 0;
                        balls[i1].segment = segmentLengths.length - 1;
                    } else {
                        balls[i1].step = 0;
                        balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
            for (int i1 = hitIndex + 1; i1 < ballCount; i1++) {
                balls[i1].step--;
                balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                if (balls[i1].step <= 0) {
                    balls[i1].segment--;
                    if (balls[i1].segment < 0) {
                        playState = 1;
                        balls[i1].segment = 0;
                        balls[i1].step = 0;
                    } else {
                        balls[i1].step = segmentLengths[balls[i1].segment];
                        balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
        }
    }

    // Appends the shot ball after the last ball, pushing the chain forward
    private void insertAtTail()
    {
        // Runs in playState 7 when the last ball was hit. On frames 1 to 6 the shot rises 2 pixels
        // and the whole chain moves 4 steps forward; on frame 7 the new ball is appended at
        // hitIndex + 1, the old ballCount, so no shift is needed.
        stateTimer++;
        if (stateTimer == 7) {
            stateTimer = 0;
            ballCount++;
            ballColors[hitIndex + 1] = shotBallColor;
            balls[hitIndex + 1] = new Point(insertX, insertY);
            balls[hitIndex + 1].segment = insertSegment;
            balls[hitIndex + 1].step = insertStep;
            shotFired = false;
            adjustSpacing();
            playState = 14;
            return;
        }
        shotY -= 2;
        for (int i = 0; i < 4; i++) {
            for (int i1 = 0; i1 <= hitIndex; i1++) {
                balls[i1].step++;
                balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                if (balls[i1].step >= segmentLengths[balls[i1].segment]) {
                    balls[i1].segment++;
                    if (balls[i1].segment > segmentLengths.length - 1) {
                        playState = 5;
                        stateTimer = 0;
                        balls[i1].segment = segmentLengths.length - 1;
                    } else {
                        balls[i1].step = 0;
                        balls[i1].x = baseX[balls[i1].segment] + (balls[i1].step * cos(pathAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = baseY[balls[i1].segment] + (balls[i1].step * sin(pathAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
        }
    }

    // Removes the matched run of balls, scores it and may spawn a power-up
    private void removeMatches()
    {
        // Runs on frame 5 of playState 14, after checkMatches set matchCount. hitIndex 0 means the
        // ball went in at the front, so the run is the first matchCount + 1 balls and is cut off
        // at once rather than animated.
        if (hitIndex == 0) {
            // Each counted match is worth 25 points. For example, displayScore 140 plus 2 matches reaches
            // 190 and drops a power-up, moving the threshold to 300.
            displayScore += matchCount * 25;
            if (displayScore >= nextBonusScore && !bonusActive && !effectRunning && !slowActive && !stopActive && playState != 5 && ballCount != 0) {
                nextBonusScore += 150;
                // A roll of 0-7 with 5 replaced by 7, so this roll never yields 5 and yields 7 in
                // 2 of 8 cases.
                powerUpType = (byte) Math.abs(random.nextInt() % 8);
                if (powerUpType == 5) {
                    powerUpType = 7;
                }
                // On odd levels the first qualifying drop while fewer than 8 balls remain becomes
                // the life power-up (8), once per level.
                if (lifeAvailable && (levelIndex == 1 || levelIndex == 3 || levelIndex == 5 || levelIndex == 7 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13
                        || levelIndex == 15 || levelIndex == 17 || levelIndex == 19) && ballCount < 8) {
                    powerUpType = 8;
                    lifeAvailable = false;
                }
                bonusActive = true;
                // The icon starts 20 pixels above the top, at an x between scrollX + 100 and
                // scrollX + 449.
                bonusX = scrollX + 100 + Math.abs(random.nextInt() % 350);
                bonusY = -20;
            }
            headEnd = 0;
            // The kept tail starts at gapEnd: for example matchCount 2 removes indices 0-2 and
            // keeps every ball from index 3.
            gapEnd = hitIndex + matchCount + 1;
            tailCount = ballCount - gapEnd;
            showBurst = true;
            dropPoints = null;
            // The removed balls go to dropPoints so the burst is drawn where they were.
            dropPoints = new Point[gapEnd];
            System.arraycopy(balls, 0, dropPoints, 0, gapEnd);
            remainingBalls = new Point[tailCount];
            System.arraycopy(balls, gapEnd, remainingBalls, 0, tailCount);
            tempColors = new int[tailCount];
            System.arraycopy(ballColors, gapEnd, tempColors, 0, tailCount);
            // The arrays are rebuilt at 180 entries holding only the tail, so index 0 is again the
            // front ball.
            balls = null;
            balls = new Point[180];
            System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
            ballCount = remainingBalls.length;
            ballColors = null;
            ballColors = new int[180];
            System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
            ballCount = remainingBalls.length;
            remainingBalls = null;
            tempColors = null;
            headEnd = 0;
            gapEnd = 0;
            matchesBefore = 0;
            matchesAfter = 0;
            // The next colour is drawn again from balls still on the chain, so it always exists
            // there.
            if (ballCount != 0) {
                nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
            }
            // An empty chain clears the level: music stops and gameState 1 starts.
            if (ballCount == 0) {
                stopMusic();
                gameState = 1;
            }
            // Spacing is settled and play resumes in playState 1.
            adjustSpacing();
            playState = 1;
            if (playState == 12) {
                bonusTimer = 0;
                effectRunning = false;
                blastShot = false;
                stateTimer = 0;
                adjustSpacing();
                playState = 1;
                return;
            }
        } else {
            // A middle or tail insert gets the same scoring and power-up roll as the front case.
            displayScore += matchCount * 25;
            if (displayScore >= nextBonusScore && !bonusActive && !effectRunning && !slowActive && !stopActive && playState != 5 && ballCount != 0) {
                nextBonusScore += 150;
                powerUpType = (byte) Math.abs(random.nextInt() % 8);
                if (powerUpType == 5) {
                    powerUpType = 7;
                }
                if (lifeAvailable && (levelIndex == 1 || levelIndex == 3 || levelIndex == 5 || levelIndex == 7 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13
                        || levelIndex == 15 || levelIndex == 17 || levelIndex == 19) && ballCount < 8) {
                    powerUpType = 8;
                    lifeAvailable = false;
                }
                bonusActive = true;
                bonusX = scrollX + 100 + Math.abs(random.nextInt() % 350);
                bonusY = -20;
            }
            // The run is centred on the inserted ball at hitIndex + 1, with matchesBefore balls
            // before it and matchesAfter after it.
            gapStart = hitIndex + 1;
            gapEnd = hitIndex + 1 + matchesAfter + 1;
            // A run reaching the last ball is cut from the end at once, its last matchCount + 1
            // balls going to dropPoints.
            if (gapEnd >= ballCount) {
                showBurst = true;
                dropPoints = null;
                dropPoints = new Point[matchCount + 1];
                System.arraycopy(balls, ballCount - matchCount - 1, dropPoints, 0, matchCount + 1);
                ballCount = ballCount - matchCount - 1;
                remainingBalls = new Point[ballCount];
                System.arraycopy(balls, 0, remainingBalls, 0, ballCount);
                balls = null;
                balls = new Point[180];
                System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
                tempColors = new int[ballCount];
                System.arraycopy(ballColors, 0, tempColors, 0, ballCount);
                ballColors = null;
                ballColors = new int[180];
                System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
                if (ballCount != 0) {
                    nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                }
                if (ballCount == 0) {
                    stopMusic();
                    gameState = 1;
                }
                matchesBefore = 0;
                matchesAfter = 0;
                matchCount = 0;
                stateTimer = 0;
                adjustSpacing();
                playState = 1;
                return;
            }
            tailCount = ballCount - gapEnd;
            // The last ball kept before the run; this is -1 when the run starts at index 0, which
            // closeGap handles separately.
            headEnd = gapStart - matchesBefore - 1;
            // Mark the matched balls as empty slots
            for (int i = hitIndex + 1 - matchesBefore; i <= hitIndex + 1 + matchesAfter; i++) {
                ballColors[i] = -1;
            }
            showBurst = true;
            dropPoints = null;
            dropPoints = new Point[matchCount + 1];
            System.arraycopy(balls, hitIndex + 1 - matchesBefore, dropPoints, 0, dropPoints.length);
            // closeGap slides the front part back over the run for (popCount << 2) + 1 frames,
            // then joins the arrays.
            popCount = matchCount + 1;
            stateTimer = 0;
            playState = 9;
        }
    }

    // Counts same-coloured balls around the inserted ball; two or more make a match
    private void checkMatches()
    {
        // Runs on frame 1 of playState 14. Two or more equal neighbour pairs, which means three
        // balls, make a match: matchCount is stored and removeMatches runs 4 frames later.
        // Otherwise the counters are cleared and playState 1 resumes, so removeMatches is never
        // reached.
        if (hitIndex == 0) {
            int frontMatches;
            // A front insert counts pairs from index 0 with countChain.
            if ((frontMatches = countChain()) >= 2) {
                matchCount = frontMatches;
                return;
            }
            popCount = 0;
            stateTimer = 0;
            adjustSpacing();
            playState = 1;
            return;
        }
        int matches;
        // Other inserts count in both directions from the inserted ball at hitIndex + 1.
        if ((matches = countConnected(hitIndex + 1)) >= 2) {
            matchCount = matches;
            return;
        }
        matchesBefore = 0;
        matchesAfter = 0;
        popCount = 0;
        stateTimer = 0;
        adjustSpacing();
        playState = 1;
    }

    /**
     * The counts add onto the current matchesAfter and matchesBefore fields, so the result includes whatever
     * those fields held before the call.
     */
    private int countConnected(int index) {
        // Counts equal pairs (i, i + 1) going back along the chain until a mismatch on a ball past
        // segment 0.
        for (int i = index; i < ballCount - 1; i++) {
            if (balls[i].segment > 0) {
                if (ballColors[i] == ballColors[i + 1])
                    matchesAfter++;
                else
                    break;
            }

        }

        // Then counts equal pairs (i, i - 1) toward the front. Colours 1,2,2,2,3 with index 2 give
        // 1 after and 1 before, a total of 2.
        for (int i = index; i > 0; i--) {
            if (balls[i].segment > 0) {
                if (ballColors[i] == ballColors[i - 1])
                    matchesBefore++;
                else
                    break;
            }
        }

        return matchesAfter + matchesBefore;
    }

    private int countChain() {
        // Counts equal neighbour pairs from the front until the first mismatch on a ball past
        // segment 0; colours 2,2,2,1 give 2.
        int count = 0;

        for (int i = 0; i < ballCount - 1; i++) {
            if (balls[i].segment > 0) {
                if (ballColors[i] == ballColors[i + 1])
                    count++;
                else
                    return count;
            }
        }
        return count;
    }

    /**
     * Runs in playState 9 after a run was marked with -1. It slides the front part back over the
     * run, then rebuilds the arrays without the run and checks the seam for a follow-up match.
     */
    private void closeGap() {
        // A negative headEnd means nothing lay in front of the removed run, so only the tail
        // starting at gapEnd is kept.
        if (headEnd < 0) {
            headEnd = 0;
            remainingBalls = new Point[tailCount];
            System.arraycopy(balls, gapEnd, remainingBalls, 0, tailCount);
            tempColors = new int[tailCount];
            System.arraycopy(ballColors, gapEnd, tempColors, 0, tailCount);
            balls = null;
            balls = new Point[180];
            System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
            ballCount = remainingBalls.length;
            ballColors = null;
            ballColors = new int[180];
            System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
            ballCount = remainingBalls.length;
            remainingBalls = null;
            tempColors = null;
            headEnd = 0;
            gapEnd = 0;
            matchesBefore = 0;
            matchesAfter = 0;

            if (ballCount != 0) {
                nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
            }

            if (ballCount == 0) {
                stopMusic();
                gameState = 1;
            }

            adjustSpacing();
            playState = 1;

            if (playState == 12) {
                bonusTimer = 0;
                effectRunning = false;
                blastShot = false;
                stateTimer = 0;
                adjustSpacing();
                playState = 1;
            }

            return;
        } else {
            // Counts animation frames for the slide.
            stateTimer++;

            // Removal lasts (popCount << 2) + 1 frames. With a three-ball chain, popCount = 4
            // gives 17 frames.
            if (stateTimer >= (popCount << 2) + 1) {
                stateTimer = 0;
                // Rebuilds the track from the front part balls[0..headEnd] and the tail
                // starting at gapEnd, closing the gap. The new length is headEnd +
                // tailCount + 1.
                remainingBalls = new Point[headEnd + tailCount + 1];
                System.arraycopy(balls, 0, remainingBalls, 0, headEnd + 1);
                System.arraycopy(balls, gapEnd, remainingBalls, headEnd + 1, tailCount);
                tempColors = new int[headEnd + tailCount + 1];
                System.arraycopy(ballColors, 0, tempColors, 0, headEnd + 1);
                System.arraycopy(ballColors, gapEnd, tempColors, headEnd + 1, tailCount);
                balls = null;
                balls = new Point[180];
                System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
                ballColors = null;
                ballColors = new int[180];
                System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
                ballCount = remainingBalls.length;
                remainingBalls = null;
                tempColors = null;

                if (ballCount != 0) {
                    nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                }

                if (ballCount == 0) {
                    stopMusic();
                    gameState = 1;
                }

                adjustSpacing();
                // headEnd + 1 is now the first tail ball, right at the closed seam.
                // Re-checking there lets the joined ends form a follow-up chain.
                resolveShot(headEnd + 1);
                return;
            }

            // The front part moves back ballSize / 4 = 7 steps per frame.
            for (int j = 0; j < ballSize / 4; j++) {
                for (int i = 0; i <= headEnd; i++) {
                    balls[i].step--;

                    // position along the path segment, fixed point with 14 fractional bits
                    // For example, with step = 20 and a cosine of 8192 (half of 16384), x is baseX +
                    // 10.
                    balls[i].x = baseX[balls[i].segment] + (balls[i].step * cos(pathAngles[balls[i].segment]) >> 14);

                    balls[i].y = baseY[balls[i].segment] + (balls[i].step * sin(pathAngles[balls[i].segment]) >> 14);

                    if (balls[i].step <= 0) {
                        balls[i].segment--;
                        if (balls[i].segment < 0) {
                            playState = 1;
                            balls[i].segment = 0;
                            balls[i].step = 0;
                        } else {
                            balls[i].step = segmentLengths[balls[i].segment];
                            balls[i].x = baseX[balls[i].segment] + (balls[i].step * cos(pathAngles[balls[i].segment]) >> 14);
                            balls[i].y = baseY[balls[i].segment] + (balls[i].step * sin(pathAngles[balls[i].segment]) >> 14);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the ball at startIndex, where two parts of the chain have just met, for a same-colour
     * run across that seam. A run needs at least one match on the front side and three balls in
     * all; it is scored, may drop a power-up and is marked for closeGap (playState 9). No run
     * returns play to playState 1.
     */
    private void resolveShot(int startIndex) {
        try {
            int countRight = 0;
            int countLeft = 0;
            int chainSize = 0;

            int i;

            // Balls still on segment 0 (segment == 0) neither count nor end the run; only a colour
            // mismatch on a ball past the first segment stops the scan.
            for (i = startIndex; i < ballCount - 1; i++) {
                if (balls[i].segment > 0) {
                    if (ballColors[i] == ballColors[i + 1])
                        countRight++;
                    else
                        break;
                }
            }

            for (i = startIndex; i > 0; i--) {
                if (balls[i].segment > 0) {
                    if (ballColors[i] == ballColors[i - 1])
                        countLeft++;
                    else
                        break;
                }
            }

            // chainSize counts pairs, so the run is chainSize + 1 balls long.
            chainSize = countRight + countLeft;

            if (countLeft > 0 && chainSize >= 2) {
                // Every ball in the run scores here, so 3 balls give 75 points.
                displayScore += 25 * (chainSize + 1);

                if (displayScore >= nextBonusScore &&
                        !bonusActive &&
                        !effectRunning &&
                        !slowActive &&
                        !stopActive &&
                        playState != 5 &&
                        ballCount != 0) {

                    nextBonusScore += 150;

                    powerUpType = (byte) Math.abs(random.nextInt() % 8);

                    if (powerUpType == 5) {
                        powerUpType = 7;
                    }

                    switch (levelIndex) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                        case 13:
                        case 15:
                        case 17:
                        case 19:
                            // On odd levels from 1 to 19, a near-empty track (under 5 balls) turns
                            // the bonus into type 8. This happens only once per lifeAvailable grant.
                            if (lifeAvailable && ballCount < 5) {
                                powerUpType = 8;
                                lifeAvailable = false;
                            }
                            break;
                    }

                    bonusActive = true;
                    bonusX = scrollX + 100 + Math.abs(random.nextInt() % 350);
                    bonusY = -20;
                }

                // The run spans startIndex - countLeft to startIndex + countRight, and gapEnd
                // points one past it.
                matchesAfter = countRight + 1;
                matchesBefore = countLeft;
                gapStart = startIndex;
                gapEnd = gapStart + matchesAfter;

                // A run reaching the last ball is cut from the end and play resumes without a
                // slide.
                if (gapEnd >= ballCount) {


                    showBurst = true;
                    dropPoints = null;
                    dropPoints = new Point[chainSize + 1];
                    System.arraycopy(balls, ballCount - chainSize - 1, dropPoints, 0, chainSize + 1);
                    ballCount = ballCount - chainSize - 1;
                    remainingBalls = new Point[ballCount];
                    System.arraycopy(balls, 0, remainingBalls, 0, ballCount);
                    balls = null;
                    balls = new Point[180];
                    System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
                    tempColors = new int[ballCount];
                    System.arraycopy(ballColors, 0, tempColors, 0, ballCount);
                    ballColors = null;
                    ballColors = new int[180];
                    System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);

                    matchesBefore = 0;
                    matchesAfter = 0;
                    headEnd = 0;
                    gapEnd = 0;

                    if (ballCount != 0) {
                        nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                    }

                    if (ballCount == 0) {
                        stopMusic();
                        gameState = 1;
                    }
                    adjustSpacing();
                    playState = 1;
                    return;
                }

                // matchesAfter was countRight + 1 so that gapEnd points one past the chain's
                // right end; dropping the +1 here leaves matchesAfter as the plain right-hand count.
                matchesAfter--;
                tailCount = ballCount - gapEnd;
                // Index of the last ball in front of the chain. This is -1 when the chain starts
                // at index 0, which sends closeGap down its tail-only branch.
                headEnd = gapStart - countLeft - 1;

                // The run is marked with -1 so the drawing and hit tests skip it during the slide.
                for (i = gapStart - countLeft; i <= gapStart + countRight; i++) {
                    ballColors[i] = -1;
                }

                showBurst = true;

                dropPoints = null;
                dropPoints = new Point[chainSize + 1];
                System.arraycopy(balls, gapStart - countLeft, dropPoints, 0, dropPoints.length);

                stateTimer = 0;
                // A longer chain gets a longer removal animation, since the duration is built from
                // popCount.
                popCount = 1 + chainSize;
                playState = 9;

            } else {

                // No run: the next colour is drawn again, the counters are cleared and play
                // resumes.
                if (ballCount != 0) {
                    nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                }

                stateTimer = 0;
                popCount = 0;
                adjustSpacing();
                playState = 1;
                headEnd = 0;
                gapEnd = 0;
                matchesBefore = 0;
                matchesAfter = 0;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the chain back one step per call; playState 2 calls it 4 times a frame. When the
     * rearmost ball is on segment 0 within ballSize + 4 steps of its start, the effect ends and
     * the balls left in this call do not move.
     */
    private void reverseBalls() {
        for (byte i = 0; i < ballCount; i++) {
            if (ballCount > 0 && balls[ballCount - 1].segment == 0 && balls[ballCount - 1].step < ballSize + 4) {
                bonusTimer = 0;
                effectRunning = false;
                playState = 1;
            } else {
                balls[i].step--;

                balls[i].x = baseX[balls[i].segment] + (balls[i].step * cos(pathAngles[balls[i].segment]) >> 14);

                balls[i].y = baseY[balls[i].segment] + (balls[i].step * sin(pathAngles[balls[i].segment]) >> 14);

                // Backing past a segment start moves the ball to the end of the previous segment;
                // backing past segment 0 ends the effect and stops the ball at 0.
                if (balls[i].step <= 0) {
                    balls[i].segment--;

                    if (balls[i].segment < 0) {
                        playState = 1;
                        effectRunning = false;
                        bonusTimer = 0;
                        balls[i].segment = 0;
                        balls[i].step = 0;
                    } else {
                        balls[i].step = segmentLengths[balls[i].segment];

                        balls[i].x = baseX[balls[i].segment] + (balls[i].step * cos(pathAngles[balls[i].segment]) >> 14);

                        balls[i].y = baseY[balls[i].segment] + (balls[i].step * sin(pathAngles[balls[i].segment]) >> 14);
                    }
                }
            }
        }
    }

    /**
     * Scans upward from y = 290 in 4-pixel steps along the column at shooterX + 14. The scan stops
     * below the first ball overlapping that column, or falls back to 280 when it reaches y = 20.
     */
    private void computeTracerY() {
        tracerY = 290;

        // The loop bound only caps the number of rows tried; the scan normally ends at y 20 or at
        // a ball.
        for (int k = 0; k < logicalHeight; k++) {
            tracerY -= 4;

            if (tracerY <= 20) {
                tracerY = 280;
                return;
            }

            for (int j = 0; j < ballCount; j++) {
                if ((shooterX + 14) >= (balls[j].x - (ballSize >> 1)) &&
                        (shooterX + 14) <= (balls[j].x + (ballSize >> 1)) &&
                        tracerY < (balls[j].y + (ballSize >> 1))) {

                    // Setting k to logicalHeight ends the outer scan as well as this inner loop.
                    k = logicalHeight;
                    tracerY = balls[j].y + ballSize;
                    break;
                }
            }
        }
    }

    /**
     * Hit test for the blast shot in playState 11. It takes a ball past segment 0, still coloured,
     * 1-31 pixels below shotY and within half a ball of shotX, and removes it with its neighbours:
     * two balls at the front or the back at once, three in the middle through closeBlastGap.
     */
    private void checkBlastHit() {
        int i = 0;

        for (i = 0; i < ballCount; i++) {

            // Only live balls past segment 0 whose y lies 1 to 31 pixels below shotY are
            // candidates.
            if (ballColors[i] < 0 || balls[i].segment <= 0 ||
                    balls[i].y - shotY <= 0 || balls[i].y - shotY >= 32) {
                continue;
            }
            int oldAimAngle = shotY;
            // shotY is moved tentatively to this ball's bottom edge and restored below if the
            // horizontal test misses. An old value of 0 is not restored.
            shotY = balls[i].y + ballSize;

            if (shotX + (ballSize >> 1) >= balls[i].x && shotX <= balls[i].x + (ballSize >> 1)) {
                hitIndex = i;
                stateTimer = 0;

                // Front hit: the first two balls are cut off; if only one ball remains, the chain
                // is emptied and the level is cleared.
                if (hitIndex == 0) {
                    if (ballCount > 1) {
                        gapEnd = 2;
                        tailCount = ballCount - gapEnd;

                        showBurst = true;
                        dropPoints = null;
                        dropPoints = new Point[gapEnd];
                        System.arraycopy(balls, 0, dropPoints, 0, gapEnd);

                        remainingBalls = new Point[tailCount];
                        System.arraycopy(balls, gapEnd, remainingBalls, 0, tailCount);

                        tempColors = new int[tailCount];
                        System.arraycopy(ballColors, gapEnd, tempColors, 0, tailCount);

                        balls = null;
                        balls = new Point[180];
                        System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
                        ballCount = remainingBalls.length;

                        ballColors = null;
                        ballColors = new int[180];
                        System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
                        ballCount = remainingBalls.length;

                        remainingBalls = null;
                        tempColors = null;
                        headEnd = 0;
                        gapEnd = 0;
                        matchesBefore = 0;
                        matchesAfter = 0;

                        if (ballCount != 0) {
                            nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                        }

                        if (ballCount == 0) {
                            stopMusic();
                            gameState = 1;
                        }

                        shotFired = false;
                        effectRunning = false;
                        bonusTimer = 0;

                        stateTimer = 0;
                        adjustSpacing();
                        playState = 1;
                    } else {
                        // Only one ball: the arrays are dropped and ballCount 0 ends the level.
                        balls = null;
                        remainingBalls = null;
                        ballColors = null;
                        tempColors = null;
                        ballCount = 0;

                        if (ballCount != 0) {
                            nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                        }

                        if (ballCount == 0) {
                            stopMusic();
                            gameState = 1;
                        }

                        shotFired = false;
                        effectRunning = false;
                        bonusTimer = 0;


                        stateTimer = 0;
                        adjustSpacing();
                        playState = 1;
                    }
                } else if (hitIndex == ballCount - 1 || hitIndex == ballCount - 2) {
                    int dropCount;

                    if (ballCount > 2) {
                        dropCount = 1;
                    } else {
                        dropCount = ballCount - 1;
                    }

                    showBurst = true;
                    dropPoints = null;
                    dropPoints = new Point[dropCount];
                    System.arraycopy(balls, ballCount - dropCount - 1, dropPoints, 0, dropCount);

                    ballCount = ballCount - dropCount - 1;
                    remainingBalls = new Point[ballCount];
                    System.arraycopy(balls, 0, remainingBalls, 0, ballCount);

                    balls = null;
                    balls = new Point[180];
                    System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);

                    tempColors = new int[ballCount];
                    System.arraycopy(ballColors, 0, tempColors, 0, ballCount);

                    ballColors = null;
                    ballColors = new int[180];
                    System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);

                    if (ballCount != 0) {
                        nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                    }

                    if (ballCount == 0) {
                        stopMusic();
                        gameState = 1;
                    }

                    shotFired = false;
                    effectRunning = false;
                    bonusTimer = 0;


                    stateTimer = 0;
                    adjustSpacing();
                    playState = 1;
                } else if (hitIndex != -1) {
                    // A middle hit queues three balls (hitIndex - 1 to hitIndex + 1) for animated
                    // removal. gapEnd points just past them and headEnd just before
                    // them, so hitIndex 1 gives -1.
                    gapEnd = hitIndex + 1 + 1;
                    tailCount = ballCount - gapEnd;
                    headEnd = hitIndex - 1 - 1;

                    for (int j = hitIndex - 1; j <= hitIndex + 1; j++) {
                        ballColors[j] = -1;
                    }

                    showBurst = true;
                    dropPoints = null;
                    dropPoints = new Point[3];
                    System.arraycopy(balls, hitIndex - 1, dropPoints, 0, dropPoints.length);

                    // closeBlastGap animates the three-ball gap over (3 << 2) + 1 = 13 frames.
                    popCount = 3;
                    shotFired = false;
                    playState = 12;
                    stateTimer = 0;
                    return;
                }
            } else if (oldAimAngle != 0) {
                shotY = oldAimAngle;
            }
        }
    }

    /**
     * playState 12: like closeGap, it slides balls[0..headEnd] back 7 steps a frame, then joins
     * the arrays and checks the seam with resolveShot. Afterwards the blast shot and the effect
     * are cleared.
     */
    private void closeBlastGap() {
        stateTimer++;

        if (stateTimer >= (popCount << 2) + 1) {
            // Same gap-closing rebuild as in closeGap: keep balls[0..headEnd] and the
            // tailCount balls starting at gapEnd.
            remainingBalls = new Point[headEnd + tailCount + 1];
            System.arraycopy(balls, 0, remainingBalls, 0, headEnd + 1);
            System.arraycopy(balls, gapEnd, remainingBalls, headEnd + 1, tailCount);
            tempColors = new int[headEnd + tailCount + 1];
            System.arraycopy(ballColors, 0, tempColors, 0, headEnd + 1);
            System.arraycopy(ballColors, gapEnd, tempColors, headEnd + 1, tailCount);
            balls = null;
            balls = new Point[180];
            System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
            ballColors = null;
            ballColors = new int[180];
            System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
            ballCount = remainingBalls.length;
            remainingBalls = null;
            tempColors = null;
            if (ballCount != 0) {
                nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
            }

            if (ballCount == 0) {
                stopMusic();
                gameState = 1;
            }

            adjustSpacing();
            // resolveShot may start playState 9 for a follow-up run; the flags cleared after it do
            // not touch playState.
            resolveShot(headEnd + 1);
            blastShot = false;
            effectRunning = false;

        } else {

            for (int i = 0; i < ballSize / 4; i++) {
                for (int i2 = 0; i2 <= headEnd; i2++) {
                    balls[i2].step--;

                    balls[i2].x = baseX[balls[i2].segment] + (balls[i2].step * cos(pathAngles[balls[i2].segment]) >> 14);

                    balls[i2].y = baseY[balls[i2].segment] + (balls[i2].step * sin(pathAngles[balls[i2].segment]) >> 14);

                    if (balls[i2].step <= 0) {
                        balls[i2].segment--;
                        if (balls[i2].segment < 0) {
                            playState = 1;
                            balls[i2].segment = 0;
                            balls[i2].step = 0;
                        } else {
                            balls[i2].step = segmentLengths[balls[i2].segment];

                            balls[i2].x = baseX[balls[i2].segment] + (balls[i2].step * cos(pathAngles[balls[i2].segment]) >> 14);

                            balls[i2].y = baseY[balls[i2].segment] + (balls[i2].step * sin(pathAngles[balls[i2].segment]) >> 14);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hit test for playState 13. The balls hit are recoloured to shotBallColor rather than
     * removed, then play resumes in playState 1. run calls it after the chain has moved each
     * frame.
     */
    private void checkColorHit() {
        int i;
        for (i = 0; i < ballCount; i++) {

            if (ballColors[i] < 0 || balls[i].segment <= 0) {
                continue;
            }

            // Side hits use a looser vertical window of ballSize + 4 pixels on either side of
            // shotY.
            if (Math.abs(balls[i].y - shotY) < ballSize + 4) {
                int oldAimAngle = shotY;
                shotY = balls[i].y + ballSize;

                if (shotX + (ballSize >> 1) >= balls[i].x && shotX <= balls[i].x + (ballSize >> 1)) {
                    hitIndex = i;
                    stateTimer = 0;

                    if (hitIndex == 0) {
                        if (ballCount >= 2) {
                            // Hit balls are recoloured to shotBallColor instead of being removed: the
                            // hit ball and one neighbour at either end of the track, or both
                            // neighbours in the middle.
                            ballColors[0] = shotBallColor;
                            ballColors[1] = shotBallColor;
                        } else {
                            ballColors[0] = shotBallColor;
                        }

                        shotFired = false;
                        effectRunning = false;
                        bonusTimer = 0;
                        playState = 1;
                    } else if (hitIndex == ballCount - 1) {
                        if (ballCount >= 2) {
                            ballColors[ballCount - 1] = shotBallColor;
                            ballColors[ballCount - 2] = shotBallColor;
                        } else {
                            ballColors[0] = shotBallColor;
                        }

                        shotFired = false;
                        effectRunning = false;
                        bonusTimer = 0;
                        playState = 1;
                    } else if (hitIndex != -1) {
                        // A middle hit needs at least three balls to recolour its two neighbours.
                        if (ballCount >= 3) {
                            ballColors[hitIndex - 1] = shotBallColor;
                            ballColors[hitIndex] = shotBallColor;
                            ballColors[hitIndex + 1] = shotBallColor;
                        }

                        shotFired = false;
                        effectRunning = false;
                        bonusTimer = 0;
                        playState = 1;
                    }

                    // The next colour is drawn again so it matches a colour now on the chain.
                    if (ballCount != 0) {
                        nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                    }

                    if (ballCount == 0) {
                        stopMusic();
                        gameState = 1;
                    }

                    shotFired = false;
                    effectRunning = false;
                    bonusTimer = 0;
                    playState = 1;
                } else if (oldAimAngle != 0) {
                    shotY = oldAimAngle;
                }
            }
        }
    }

/**
 * Game loop. Each frame moves the decoration, updates the current screen, pads the frame to at
 * least 29 ms and asks for a repaint. Exceptions are printed and the loop goes on.
 */
public final void run() {

        Thread thread = Thread.currentThread();

        // The loop ends as soon as gameThread no longer refers to this thread.
        while (this.gameThread == thread) {
            this.frameStartTime = System.currentTimeMillis();
            try {


                // Decoration moves on every screen, not only during play.
                this.updateMovers();

                switch (this.gameState) {


                    case 0: // in play

                        // Moves the shooter one step if a direction key is held.
                        this.updateShooter();


                        // The aim guide is recomputed each frame while it is on, since the chain
                        // keeps moving.
                        if (this.tracerOn) {
                            this.computeTracerY();
                        } //endif


                        // Outside the intro, the shot rises ballSize + 4 = 32 pixels a frame, but
                        // only once the rearmost ball is past segment 0 or at least ballSize + 8
                        // steps into it.
                        if (this.playState != -1 && this.playState != 0 && (this.ballCount <= 0 || this.balls[this.ballCount - 1].segment != 0 || this.balls[this.ballCount - 1].step >= this.ballSize + 8) && this.shotFired == true) {
                            this.shotY = (this.shotY - (this.ballSize + 4));
                            // Off the top of the screen: the shot resets to logicalHeight - 54 and
                            // every shot mode is cleared. Sub-state 13 also goes straight back to
                            // 1.
                            if (this.shotY < -(this.ballSize + 4)) {
                                this.shotY = GameScreen.logicalHeight - 54;
                                this.shotFired = false;
                                this.ballShot = false;
                                this.daggerShot = false;
                                this.blastShot = false;




                                if (this.playState == 13) {
                                    this.shotFired = false;
                                    this.effectRunning = false;
                                    this.bonusTimer = 0;
                                    this.playState = 1;
                                } //endif

                            } //endif


                        } //endif




                        // Normal shots are tested after moving; checkShotHit is skipped during the
                        // power-up states and once the shot has gone past the top.
                        if (this.shotFired == true && this.ballShot == true) {

                            // The break skips the sub-state switch, the bonus, the twinkling and
                            // the effects for this frame when checkShotHit has moved away from
                            // sub-states 1, 2 and 3.
                            if (this.playState != 4 && this.playState != 11 && this.playState != 13 && this.playState != 14 && this.shotY > 0) {
                                this.checkShotHit();

                                if (this.playState != 1 && this.playState != 2 && this.playState != 3) {
                                    break;
                                } //endif

                            } //endif

                        } //endif





                        // Dagger shots are tested only in playState 4; a hit that starts the slide
                        // (playState 10) ends this frame's update.
                        if (this.shotFired == true && this.daggerShot == true && this.playState == 4) {

                            if (this.playState != 10) {
                                this.checkDaggerHit();



                                if (this.playState == 10) {
                                    break;
                                } //endif

                            } //endif

                        } //endif






                        // Blast shots are tested only in playState 11.
                        if (this.shotFired == true && this.blastShot == true && this.playState == 11) {
                            this.checkBlastHit();
                        } //endif




                        // Advances the current play phase.
                        switch (this.playState) {

                            // Intro: animFrame advances every 4 frames. From 0 it reaches 5 after
                            // 20 frames, and rollIn runs on the frame after that.
                            case 0:

                                if (this.animFrame < 5) {
                                    this.frameTick++;
                                    if (this.frameTick % 4 == 0) {
                                        this.animFrame++;
                                        this.frameTick = 0;
                                    } //endif

                                } else {
                                    this.rollIn();
                                } //endif

                                break;


                            case 1:

                                // A caught bonus applies its effect. Types 1, 2, 3, 6 and 7 start
                                // a shot-driven sub-state from logicalHeight - 42. Types 0, 4, 5 and
                                // 8 only set a flag or a counter and stay in sub-state 1.
                                if (this.effectRunning == true) {
                                    // Effect 0 starts a 64-frame slow-down.
                                    if (this.actionType == 0) {

                                        this.slowActive = true;
                                        this.slowTick = 0;
                                        this.effectRunning = false;
                                        this.bonusTimer = 0;

                                    } else if (this.actionType == 1) {

                                        // Effect 1 runs reverseBalls in playState 2. ballShot is
                                        // set so a ball fired during the effect is still
                                        // hit-tested.
                                        this.bonusTimer = 0;
                                        this.shotFired = false;
                                        this.ballShot = true;
                                        this.shotY = GameScreen.logicalHeight - 42;
                                        this.playState = 2;

                                    } else if (this.actionType == 2) {

                                        // Effect 2 runs playState 3, which keeps advancing the
                                        // chain for 91 frames.
                                        this.bonusTimer = 0;
                                        this.shotFired = false;
                                        this.ballShot = true;
                                        this.shotY = GameScreen.logicalHeight - 42;
                                        this.playState = 3;

                                    } else if (this.actionType == 3) {

                                        // Effect 3 starts the dagger, which allows up to 4 hits,
                                        // with no ball aimed yet.
                                        this.bonusTimer = 0;
                                        this.daggerHits = 0;
                                        this.aimedIndex = -1;
                                        this.daggerShot = true;
                                        this.shotFired = false;
                                        this.shotY = GameScreen.logicalHeight - 42;
                                        this.playState = 4;

                                    } else if (this.actionType == 4) {

                                        // Effect 4 halts the chain for 64 frames.
                                        this.stopActive = true;
                                        this.effectRunning = false;
                                        this.bonusTimer = 0;

                                    } else if (this.actionType == 5) {

                                        // Effect 5 turns the aim guide on until it is switched off
                                        // in settings; the power-up roll never yields 5.
                                        this.tracerOn = true;
                                        this.effectRunning = false;
                                        this.bonusTimer = 0;

                                    } else if (this.actionType == 6) {

                                        // Effect 6 arms the blast shot.
                                        this.bonusTimer = 0;
                                        this.stateTimer = 0;
                                        this.blastShot = true;
                                        this.shotFired = false;
                                        this.shotY = GameScreen.logicalHeight - 42;
                                        this.playState = 11;
                                    } else if (this.actionType == 7) {

                                        // Effect 7 arms the colour shot.
                                        this.bonusTimer = 0;
                                        this.shotFired = false;
                                        this.shotY = GameScreen.logicalHeight - 42;
                                        this.playState = 13;
                                    } else if (this.actionType == 8) {

                                        // Effect 8 adds a life.
                                        this.lives++;
                                        this.effectRunning = false;
                                        this.bonusTimer = 0;
                                    } //endif

                                } //endif


                                // Slow: the chain advances one step every second frame, an eighth
                                // of the normal 4 steps per frame, and the effect ends after 64
                                // frames.
                                if (this.slowActive == true) {

                                    this.slowTick++;
                                    this.bonusTimer++;

                                    if ((this.bonusTimer & 63) == 0) {
                                        this.bonusTimer = 0;
                                        this.slowTick = 0;
                                        this.adjustSpacing();
                                        this.slowActive = false;
                                    } //endif

                                    if ((this.slowTick & 1) == 0) {
                                        this.advanceBalls();
                                        this.slowTick = 0;
                                    } //endif

                                    break;
                                } //endif






                                // For 64 frames the chain does not move. The break skips the 4
                                // advanceBalls steps below.
                                if (this.stopActive == true) {

                                    this.bonusTimer++;




                                    if ((this.bonusTimer & 63) == 0) {
                                        this.bonusTimer = 0;
                                        this.adjustSpacing();
                                        this.stopActive = false;
                                    } //endif


                                    break;
                                } //endif


                                // Normal speed: 4 path steps per frame.
                                for (int n = 0; n < 4; n++) {
                                    this.advanceBalls();
                                } //endfor

                                break;


                            case 2:

                                // playState 2: the chain backs up 4 steps a frame for 91 frames,
                                // or until reverseBalls ends it earlier.
                                this.rollTimer++;

                                if (this.rollTimer > 90) {
                                    this.rollTimer = 0;
                                    this.effectRunning = false;
                                    this.adjustSpacing();
                                    this.playState = 1;
                                } //endif


                                for (int n = 0; n < 4; n++) {
                                    this.reverseBalls();
                                } //endfor

                                break;


                            case 3:

                                // playState 3 advances 4 steps a frame for 91 frames; the check
                                // inside the loop stops movement once the state has changed.
                                this.rollTimer++;

                                if (this.rollTimer > 90) {
                                    this.rollTimer = 0;
                                    this.effectRunning = false;
                                    this.adjustSpacing();
                                    this.playState = 1;
                                } //endif


                                for (int n = 0; n < 4; n++) {

                                    if (this.playState == 3) {
                                        this.advanceBalls();
                                    } //endif

                                } //endfor


                                break;




                            case 4:

                                // The chain keeps normal speed while the dagger is in use.
                                for (int n = 0; n < 4; n++) {
                                    this.advanceBalls();
                                } //endfor

                                break;

                            case 5:

                                // The chain runs off the end of the path.
                                this.advanceChain();
                                break;

                            case 6:

                                this.insertInMiddle();
                                break;

                            case 7:

                                this.insertAtTail();
                                break;

                            case 8:

                                this.insertAtHead();
                                break;

                            case 9:

                                this.closeGap();
                                break;

                            case 10:
                                this.slideChain();
                                break;

                            case 11:

                                // The chain keeps normal speed while the blast is armed.
                                for (int n = 0; n < 4; n++) {
                                    this.advanceBalls();
                                } //endfor

                                break;


                            case 12:

                                this.closeBlastGap();
                                break;

                            case 13:

                                // Colour shot: the chain moves first, then the hit test runs.
                                for (int n = 0; n < 4; n++) {
                                    this.advanceBalls();
                                } //endfor

                                this.checkColorHit();
                                break;


                            case 14:

                                // Counts frames of the match check.
                                this.stateTimer++;


                                // checkMatches runs on the first frame and removeMatches 4 frames
                                // later.
                                if (this.stateTimer == 1) {
                                    this.checkMatches();
                                } //endif




                                if (this.stateTimer == 5) {
                                    this.removeMatches();
                                } //endif



                                break;

                        } //endswitch



                        // While the chain runs off the path no power-up falls, and any icon still
                        // falling is removed.
                        if (this.playState != 5) {
                            if (this.bonusActive == true) {
                                // The bonus falls 19 per frame. It is caught when its 35-wide box
                                // overlaps a 55-wide box at shooterX, whose top edge is at y 306.
                                this.bonusY += 19;
                                if (this.bonusX + 35 > this.shooterX && this.bonusX < this.shooterX + 55 && this.bonusY + 35 > 306 && this.bonusY < 306 + 55) {
                                    this.bonusActive = false;
                                    this.effectRunning = true;
                                    this.twinkling = true;
                                    // The caught bonus takes its effect type from powerUpType.
                                    this.actionType = this.powerUpType;
                                } //endif

                                // A missed icon vanishes once it passes the bottom of the logical
                                // area.
                                if (this.bonusY > GameScreen.logicalHeight) {
                                    this.bonusActive = false;
                                } //endif

                            } //endif

                        } else {
                            this.bonusActive = false;
                        } //endif




                        // The twinkle advances every 2 frames and stops after frame 8, about 18
                        // frames in all.
                        if (this.twinkling == true) {
                            this.blinkTick++;
                            if (this.blinkTick % 2 == 0) {
                                this.blinkStep++;
                                if (this.blinkStep > 8) {
                                    this.blinkStep = 0;
                                    this.twinkling = false;
                                } //endif
                                this.blinkTick = 0;
                            } //endif

                        } //endif


                        // The burst lasts 11 frames here; gameState 1 slows it to one frame every
                        // 3 ticks.
                        if (this.showBurst == true) {
                            this.blastFrame++;
                            if (this.blastFrame > 10) {
                                this.showBurst = false;
                                this.blastFrame = 0;
                            } //endif

                        } //endif


                        // While firing, the type 19 sprite steps through its 6-frame sequence;
                        // when any sprite's frame wraps, the firing animation ends.
                        if (this.crabShooting == true) {
                            for (int n = 0; n < this.spriteCount; n++) {
                                if (this.sprites[n].type == 19) {
                                    this.sprites[n].frame++;
                                } //endif
                                if (this.sprites[n].frame >= this.sprites[n].frameCount) {
                                    this.sprites[n].frame = 0;
                                    this.crabShooting = false;
                                } //endif
                            } // endfor
                        } //endif


                        break;


                    case 1: // level won

                        // The camera is centred on the shooter for the chain-cleared screen.
                        this.updateCamera();

                        if (this.showBurst == true) {
                            this.rollInSpeed++;
                            if (this.rollInSpeed == 3) {
                                this.rollInSpeed = 0;
                                this.blastFrame++;
                                if (this.blastFrame > 10) {
                                    this.showBurst = false;
                                    this.blastFrame = 0;
                                } //endif
                            } //endif
                        } //endif





                        // Only levels 0 and 1 lead to the next level, after 61 frames; clearing
                        // level 2 or any later level ends the game with gameState 5.
                        if (this.levelIndex < 2) {
                            this.stateTimer++;
                            if (this.stateTimer > 60) {
                                this.levelIndex++;
                                // Progress is saved before the next level is loaded.
                                this.updateHighestLevel(this.levelIndex);
                                this.loadLevel(this.levelIndex);
                                this.selectedIndex = this.levelIndex;
                                // loadLevel leaves gameState at 0, so the level map is set after
                                // it.
                                this.gameState = 2;
                            } //endif
                        } else {
                            this.stopMusic();
                            this.stateTimer = 0;
                            this.gameState = 5;
                        } //endif

                        break;


                    case 2: // Next-Level



                        // frameTick cycles 0..17. stateTimer advances on even values and wraps to
                        // stay within 0..9.
                        this.frameTick++;

                        if (this.frameTick > 17) {
                            this.frameTick = 0;
                        } //endif



                        if ((this.frameTick & 1) == 0) {
                            this.stateTimer++;
                            if (this.stateTimer % 10 == 0) {
                                this.stateTimer = 0;
                            } //endif
                        } //endif


                        break;


                    case 5: // game finished

                        // After 61 frames the score is offered to the table; checkHighScore moves
                        // on to the menu.
                        this.stateTimer++;
                        if (this.stateTimer > 60) {
                            this.checkHighScore(this.displayScore);
                            this.stateTimer = 0;
                        } // endif


                        break;


                    case 6:

                        // Menu animation: frameTick cycles 0-2, one step every 5 frames.
                        this.stateTimer++;


                        // frameTick cycles 0..2, one step every 5 frames.
                        if (this.stateTimer % 5 == 0) {
                            this.frameTick++;
                            this.stateTimer = 0;
                            if (this.frameTick > 2) {
                                this.frameTick = 0;
                            } // endif

                        } //endif



                        break;


                    case 7:


                        // Splash: optionIndex halves the frame rate, and stateTimer then cycles
                        // 0-9 to blink the touch prompt, shown at 5-9.
                        this.optionIndex++;
                        if ((this.optionIndex & 1) == 0) {
                            this.optionIndex = 0;
                            this.stateTimer++;
                            if (this.stateTimer % 10 == 0) {
                                this.stateTimer = 0;
                            }
                        }
                        break;

                    case 8:
                        // Logo for 40 frames, then the splash.
                        this.stateTimer++;
                        if (this.stateTimer >= 40) {
                            this.stateTimer = 0;
                            this.gameState = 7;
                        }
                        break;

                    case 9:
                        // Counts frames; the right soft key exits only after 10.
                        this.stateTimer++;
                        break;

                    default:
                        break;

                } // endswitch





                // Frames are padded to 29 ms; an update that takes longer is not shortened.
                this.frameTime = System.currentTimeMillis() - this.frameStartTime;
                if (this.frameTime < 29L) {
                    Thread.sleep(29L - this.frameTime);
                } // endif

                // The repaint is requested after the wait.
                this.repaint();
            } catch (Exception e) {
                e.printStackTrace();
            } //end try...catch
        }//end while

    }//END run()



    /**
     * Sub-state 4 hit test. A ball can be hit only if its colour is still 0 or more, it has left
     * the first segment (segment > 0), it lies within ballSize + 4 of the shot's row shotY, and it
     * overlaps shotX by half a ball on either side. Removing the front ball, the last ball or an
     * inner ball each takes a different path.
     */
    private void checkDaggerHit() {
        int collisionX = 0;

        int collisionIndex;

        for (collisionIndex = 0; collisionIndex < this.ballCount; collisionIndex++) {
            // Clearing shotFired after a hit makes this test fail for every later index, so one
            // shot removes at most one ball.
            if (this.ballColors[collisionIndex] >= 0 && this.balls[collisionIndex].segment > 0 && this.shotFired == true && Math.abs(this.balls[collisionIndex].y - this.shotY) < this.ballSize + 4) {
                collisionX = this.shotY;
                if (this.shotX + (this.ballSize >> 1) >= this.balls[collisionIndex].x && this.shotX <= this.balls[collisionIndex].x + (this.ballSize >> 1)) {

                    this.aimedIndex = collisionIndex;
                    this.stateTimer = 0;
                    // Front hit: the first ball is removed from the arrays at once.
                    if (this.aimedIndex == 0) {
                        this.showBurst = true;
                        this.dropPoints = null;
                        this.dropPoints = new Point[1];
                        System.arraycopy(this.balls, 0, this.dropPoints, 0, 1);
                        ++this.daggerHits;
                        // The arrays are rebuilt at 180 entries without the front ball. ballColors
                        // is shifted the same way so the two arrays stay index-aligned. If one
                        // ball was left, both become empty and ballCount becomes 0.
                        this.remainingBalls = new Point[this.ballCount - 1];
                        System.arraycopy(this.balls, 1, this.remainingBalls, 0, this.ballCount - 1);
                        this.tempColors = new int[this.ballCount - 1];
                        System.arraycopy(this.ballColors, 1, this.tempColors, 0, this.ballCount - 1);
                        this.balls = null;
                        this.balls = new Point[180];
                        System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
                        this.ballCount = this.remainingBalls.length;
                        this.ballColors = null;
                        this.ballColors = new int[180];
                        System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
                        this.ballCount = this.remainingBalls.length;
                        this.remainingBalls = null;
                        this.tempColors = null;


                        // nextBallColor is taken from a random remaining ball, so its colour
                        // always exists on the chain. This is skipped when the chain is empty, so
                        // the modulo never divides by zero.
                        if (this.ballCount != 0) {
                            this.nextBallColor = (byte)this.ballColors[Math.abs(this.random.nextInt()) % this.ballCount];
                        } //endif


                        if (this.ballCount == 0) {
                            this.stopMusic();
                            this.gameState = 1;
                        } //endif

                        // The dagger effect ends after 4 removals.
                        if (this.daggerHits >= 4) {
                            this.bonusTimer = 0;
                            this.effectRunning = false;
                            this.daggerShot = false;
                            this.stateTimer = 0;
                            this.adjustSpacing();
                            this.playState = 1;
                        } //endif



                    } else if (this.aimedIndex == this.ballCount - 1) {
                        // Last-ball hit: the last ball is cut off the end.
                        this.showBurst = true;
                        this.dropPoints = null;
                        this.dropPoints = new Point[1];
                        System.arraycopy(this.balls, this.ballCount - 1, this.dropPoints, 0, 1);
                        ++this.daggerHits;
                        this.remainingBalls = new Point[this.ballCount - 1];
                        System.arraycopy(this.balls, 0, this.remainingBalls, 0, this.ballCount - 1);
                        this.balls = null;
                        this.balls = new Point[180];
                        System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
                        this.tempColors = new int[this.ballCount - 1];
                        System.arraycopy(this.ballColors, 0, this.tempColors, 0, this.ballCount - 1);
                        this.ballColors = null;
                        this.ballColors = new int[180];
                        System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
                        this.ballCount = this.remainingBalls.length;
                        this.remainingBalls = null;
                        this.tempColors = null;


                        if (this.ballCount != 0) {
                            this.nextBallColor = (byte)this.ballColors[Math.abs(this.random.nextInt()) % this.ballCount];
                        } //endif


                        if (this.ballCount == 0) {
                            this.stopMusic();
                            this.gameState = 1;
                        } //endif


                        if (this.daggerHits >= 4) {
                            this.bonusTimer = 0;
                            this.effectRunning = false;
                            this.daggerShot = false;
                            this.stateTimer = 0;
                            this.adjustSpacing();
                            this.playState = 1;
                        } //endif


                    } else if (this.aimedIndex != -1) {
                        // An inner ball is only marked here, not removed. slideChain closes the
                        // gap over popCount * 4 frames and then compacts the arrays. The head is
                        // 0..aimedIndex - 1 and the tail starts at aimedIndex + 1.
                        this.showBurst = true;
                        this.dropPoints = null;
                        this.dropPoints = new Point[1];
                        System.arraycopy(this.balls, this.aimedIndex, this.dropPoints, 0, 1);
                        ++this.daggerHits;
                        this.slideTailStart = this.aimedIndex + 1;
                        this.slideTailCount = this.ballCount - this.slideTailStart;
                        this.slideHeadEnd = this.aimedIndex - 1;
                        this.ballColors[this.aimedIndex] = -1;
                        this.popCount = 1;
                        this.stateTimer = 0;
                        this.playState = 10;
                    } //endif



                    // The shot is spent whether or not the dagger run goes on.
                    this.daggerShot = false;
                    this.shotFired = false;
                } else if (collisionX != 0) {
                    this.shotY = collisionX;
                } //endif




            } //endif
        } //endfor




    }





    /**
     * Sub-state 10. The balls before the gap (0..slideHeadEnd) slide back along the path until the
     * removed balls' space is closed, then the arrays are compacted. The removed balls are the
     * ones marked -1, at slideTailStart - popCount up to slideTailStart - 1.
     */
    private void slideChain() {

        ++this.stateTimer;


        // Each frame moves the head ballSize / 4 steps, and the slide lasts popCount * 4 frames,
        // so the head travels about popCount * ballSize. For example, with ballSize 28 and
        // popCount 3, it makes 12 frames of 7 steps, 84 in all. The frame after that runs the
        // compaction.
        if (this.stateTimer < (this.popCount << 2) + 1) {
            for (int cycle = 0; cycle < this.ballSize / 4; ++cycle) {
                for (int chainIndex = 0; chainIndex <= this.slideHeadEnd; ++chainIndex) {
                    // position along the current path segment; sin/cos are scaled by 2^14
                    --this.balls[chainIndex].step;
                    this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * cos(this.pathAngles[this.balls[chainIndex].segment]) >> 14);
                    this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * sin(this.pathAngles[this.balls[chainIndex].segment]) >> 14);
                    if (this.balls[chainIndex].step <= 0) {
                        --this.balls[chainIndex].segment;
                        if (this.balls[chainIndex].segment < 0) {
                            this.playState = 1;
                            this.balls[chainIndex].segment = 0;
                            this.balls[chainIndex].step = 0;
                        } else {
                            this.balls[chainIndex].step = this.segmentLengths[this.balls[chainIndex].segment];
                            this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * cos(this.pathAngles[this.balls[chainIndex].segment]) >> 14);
                            this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * sin(this.pathAngles[this.balls[chainIndex].segment]) >> 14);
                        }
                    }
                }
            }
        } else {
            this.stateTimer = 0;
            // The new chain is the head plus the tail, with the marked balls dropped. For example,
            // with ballCount 10 and the ball at index 4 hit, slideHeadEnd is 3, slideTailStart is 5
            // and slideTailCount is 5, so the new length is 3 + 5 + 1 = 9.
            this.remainingBalls = new Point[this.slideHeadEnd + this.slideTailCount + 1];
            System.arraycopy(this.balls, 0, this.remainingBalls, 0, this.slideHeadEnd + 1);
            System.arraycopy(this.balls, this.slideTailStart, this.remainingBalls, this.slideHeadEnd + 1, this.slideTailCount);
            this.tempColors = new int[this.slideHeadEnd + this.slideTailCount + 1];
            System.arraycopy(this.ballColors, 0, this.tempColors, 0, this.slideHeadEnd + 1);
            System.arraycopy(this.ballColors, this.slideTailStart, this.tempColors, this.slideHeadEnd + 1, this.slideTailCount);
            this.balls = null;
            this.balls = new Point[180];
            System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
            this.ballColors = null;
            this.ballColors = new int[180];
            System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
            this.ballCount = this.remainingBalls.length;
            this.remainingBalls = null;
            this.tempColors = null;

            if (this.ballCount != 0) {
                this.nextBallColor = (byte)this.ballColors[Math.abs(this.random.nextInt()) % this.ballCount];
            }

            if (this.ballCount == 0) {
                this.stopMusic();
                this.gameState = 1;
            } //endif


            // Spacing is corrected first, because splitChain checks colours where the head now
            // meets the tail (index slideHeadEnd + 1). That check can start another slide, so clears
            // can chain.
            this.adjustSpacing();
            this.splitChain(this.slideHeadEnd + 1);
        } //endif

    }





    /**
     * Looks for a same-colour run through insertIndex. Only balls with segment > 0 are counted; balls
     * still on the first segment are passed over without ending the scan. A run needs at least one
     * match on the left and chainLength >= 2, which means three or more balls of one colour
     * including insertIndex.
     */
    private void splitChain(int insertIndex) {
        try {

            int rightCount = 0;
            int leftCount = 0;
            int chainLength = 0;

            // Counts equal pairs going back along the chain from insertIndex.
            for (int n = insertIndex; n < this.ballCount - 1; n++) {

                if (this.balls[n].segment > 0) {
                    if (this.ballColors[n] == this.ballColors[n + 1]) {
                        rightCount++;
                    } else {
                        break;
                    } //endif
                } //endif

            } // endfor


            // Then counts equal pairs toward the front.
            for (int n = insertIndex; n > 0; n--) {

                if (this.balls[n].segment > 0) {
                    if (this.ballColors[n] == this.ballColors[n - 1]) {
                        leftCount++;
                    } else {
                        break;
                    } //endif
                } //endif
            } // endfor


            chainLength = rightCount + leftCount;


            if (leftCount > 0 && chainLength >= 2) { // Matched Chain


                this.matchesAfter = rightCount + 1;
                this.matchesBefore = leftCount;
                this.gapStart = insertIndex;
                // This is the index just past the right end of the run. If it is below
                // ballCount, balls follow the run and the gap must be closed by sliding.
                // Otherwise the run reaches the last ball and can simply be cut off.
                this.gapEnd = this.gapStart + rightCount + 1;


                if (this.gapEnd < this.ballCount) { // match inside the chain: close the gap

                    // matchesAfter drops back to the plain right-hand count for the slide.
                    this.matchesAfter--;
                    this.slideTailStart = this.gapEnd;
                    this.slideTailCount = this.ballCount - this.slideTailStart;
                    this.slideHeadEnd = this.gapStart - leftCount - 1;

                    // Marks chainLength + 1 balls, from gapStart - leftCount to gapStart +
                    // rightCount. popCount is set to that same count, so slideChain moves the
                    // head back by that many ball widths.
                    for (int n = this.gapStart - leftCount; n <= this.gapStart + rightCount; n++) {
                        this.ballColors[n] = -1;
                    } //endfor


                    this.showBurst = true;
                    this.dropPoints = null;
                    this.dropPoints = new Point[chainLength + 1];
                    System.arraycopy(this.balls, this.gapStart - leftCount, this.dropPoints, 0, this.dropPoints.length);
                    this.stateTimer = 0;
                    this.popCount = chainLength + 1;
                    this.playState = 10;
                } else { // match reaches the end of the chain

                    this.showBurst = true;
                    this.dropPoints = null;
                    this.dropPoints = new Point[chainLength + 1];
                    // The run is the last chainLength + 1 balls. For example, with ballCount 8
                    // and insertIndex 6, leftCount 2 and rightCount 1, indices 4..7 go and 4 balls
                    // stay.
                    System.arraycopy(this.balls, this.ballCount - chainLength - 1, this.dropPoints, 0, chainLength + 1);
                    // A run cut from the end counts toward the dagger's 4 removals as well.
                    ++this.daggerHits;
                    this.ballCount = this.ballCount - chainLength - 1;
                    this.remainingBalls = new Point[this.ballCount];
                    System.arraycopy(this.balls, 0, this.remainingBalls, 0, this.ballCount);
                    this.balls = null;
                    this.balls = new Point[180];
                    System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
                    this.tempColors = new int[this.ballCount];
                    System.arraycopy(this.ballColors, 0, this.tempColors, 0, this.ballCount);
                    this.ballColors = null;
                    this.ballColors = new int[180];
                    System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
                    this.matchesBefore = 0;
                    this.matchesAfter = 0;
                    // Back to the dagger state.
                    this.playState = 4;
                    this.headEnd = 0;
                    this.gapEnd = 0;

                    if (this.ballCount != 0) {
                        this.nextBallColor = (byte)this.ballColors[Math.abs(this.random.nextInt()) % this.ballCount];
                    } //endif


                    if (this.ballCount == 0) {
                        this.stopMusic();
                        this.gameState = 1;
                    } //endif

                    if (this.daggerHits >= 4) {
                        this.bonusTimer = 0;
                        this.effectRunning = false;
                        this.daggerShot = false;
                        this.stateTimer = 0;
                        this.adjustSpacing();
                        this.playState = 1;
                    } //endif

                } //endif


            } else {

                if (this.ballCount != 0) {
                    this.nextBallColor = (byte)this.ballColors[Math.abs(this.random.nextInt()) % this.ballCount];
                } // endif


                this.stateTimer = 0;
                this.popCount = 0;
                // No run: the dagger state resumes, or ends if 4 hits are used.
                this.playState = 4;
                this.headEnd = 0;
                this.gapEnd = 0;
                this.slideTailStart = 0;
                this.slideTailCount = 0;
                this.slideHeadEnd = 0;
                this.matchesBefore = 0;
                this.matchesAfter = 0;

                if (this.daggerHits >= 4) {
                    this.bonusTimer = 0;
                    this.effectRunning = false;
                    this.daggerShot = false;
                    this.stateTimer = 0;
                    this.adjustSpacing();
                    this.playState = 1;
                } //endif


            } //endif


        } catch (Exception e) {
            e.printStackTrace();
        } //end try...catch
    }





    /**
     * playState 5: the chain runs off the end of the path at 8 steps per frame, twice the normal
     * speed. When every ball has gone past the last segment, a life is lost.
     */
    private void advanceChain() {

        for (int cycle = 0; cycle < 8; cycle++) {
            for (int chainIndex = this.stateTimer; chainIndex < this.ballCount; chainIndex++) {
                // Balls past the last segment are tested before the path arrays are indexed,
                // because their segment is out of range. Each one met advances stateTimer, and later
                // cycles begin their scan there.
                if (this.balls[chainIndex].segment > this.segmentLengths.length - 1) {
                    this.stateTimer++;

                    // Once stateTimer reaches ballCount the run is over. lives drops by
                    // one: above zero leads to gameState 3, zero or less to gameState 5.
                    if (this.stateTimer == this.ballCount) {
                        this.lives--;

                        if (this.lives > 0) {
                            this.vibrate();
                            this.stopMusic();
                            this.gameState = 3;
                        } else {
                            this.vibrate();
                            this.stopMusic();
                            this.gameState = 5;
                        } //endif

                        this.stateTimer = 0;

                        return;
                    } //endif

                } else {
                    // Balls still on the path move one step as in advanceBalls; a ball that leaves
                    // the last segment keeps its out-of-range segment and is counted on a later
                    // pass.
                    this.balls[chainIndex].step++;
                    this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * this.cos(this.pathAngles[this.balls[chainIndex].segment]) >> 14);
                    this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * this.sin(this.pathAngles[this.balls[chainIndex].segment]) >> 14);

                    if (this.balls[chainIndex].step >= this.segmentLengths[this.balls[chainIndex].segment]) {
                        this.balls[chainIndex].segment++;

                        if (this.balls[chainIndex].segment <= this.segmentLengths.length - 1) {
                            this.balls[chainIndex].step = 0;
                            this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * this.cos(this.pathAngles[this.balls[chainIndex].segment]) >> 14);
                            this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].segment] + (this.balls[chainIndex].step * this.sin(this.pathAngles[this.balls[chainIndex].segment]) >> 14);
                        } //endif

                    } //endif

                } //endif

            } //endfor


        } // endfor





    }





    /**
     * Pulls each ball from index 1 on to exactly ballSize from the ball in front by moving it step
     * by step along the path: too far moves it forward and too close moves it back. Balls are
     * corrected front to back, so each one is measured against its predecessor's corrected
     * position.
     */
    private void adjustSpacing() {
        for (int ballIndex = 1; ballIndex < this.ballCount; ++ballIndex) {
            int distanceBetweenBalls;
            // The gap is measured along the straight line between the two balls with
            // scaledDistance.
            if ((distanceBetweenBalls = this.scaledDistance(this.balls[ballIndex].x, this.balls[ballIndex].y, this.balls[ballIndex - 1].x, this.balls[ballIndex - 1].y, this.angleBetween(this.balls[ballIndex].x, this.balls[ballIndex].y, this.balls[ballIndex - 1].x, this.balls[ballIndex - 1].y))) > this.ballSize) {
                // One path step for each unit of excess. For example, a distance of 31 with
                // ballSize 28 gives 3 steps with step increasing.
                for (int n = 0; n < distanceBetweenBalls - this.ballSize; n++) {
                    this.balls[ballIndex].step++;
                    this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.cos(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                    this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.sin(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                    if (this.balls[ballIndex].step >= this.segmentLengths[this.balls[ballIndex].segment]) {
                        this.balls[ballIndex].segment++;
                        // A ball pushed past the last segment switches to sub-state 5
                        // (advanceChain) and is pushed no further. Its segment is then left one past
                        // the last index.
                        if (this.balls[ballIndex].segment > this.segmentLengths.length - 1) {
                            this.ballShot = false;
                            this.playState = 5;
                            this.stateTimer = 0;
                            break;
                        } else {
                            this.balls[ballIndex].step = 0;
                            this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.cos(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                            this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.sin(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                        } //endif

                    } //endif

                } //endfor


            } else if (distanceBetweenBalls < this.ballSize) {
                // Too close: one step back per missing unit; a distance of 25 gives 3 steps back.
                for (int n = 0; n < Math.abs(distanceBetweenBalls - this.ballSize); n++) {
                    this.balls[ballIndex].step--;
                    this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.cos(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                    this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.sin(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                    // Backing out of segment 0 clamps the ball there and cancels any running
                    // effect.
                    if (this.balls[ballIndex].step <= 0) {
                        this.balls[ballIndex].segment--;
                        if (this.balls[ballIndex].segment < 0) {
                            this.playState = 1;
                            this.effectRunning = false;
                            this.bonusTimer = 0;
                            this.balls[ballIndex].segment = 0;
                            this.balls[ballIndex].step = 0;
                        } else {
                            this.balls[ballIndex].step = this.segmentLengths[this.balls[ballIndex].segment];
                            this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.cos(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                            this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].segment] + (this.balls[ballIndex].step * this.sin(this.pathAngles[this.balls[ballIndex].segment]) >> 14);
                        } //endif

                    } //endif

                } //endfor


            } //endif

        } // endfor
    }

    /**
     * Draws the current screen: clears the whole canvas, moves the origin to the centred logical
     * area shifted by scrollX, then draws per gameState. Anchor 20 is Graphics.TOP | LEFT and 3 is
     * HCENTER | VCENTER. Exceptions are printed and the frame is left as drawn so far.
     */
    public final void paint(Graphics g) {
        try {
            // Nothing is drawn until the game thread exists.
            if (gameThread != null) {
                g.setColor(6049121);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // After both translations, logical x scrollX appears at the left edge, so draws
                // meant to stay on screen add scrollX.
                g.translate(offsetX, offsetY);
                g.translate( -scrollX, 0);
                // setClip replaces the clip rather than intersecting it. That is why each band
                // below sets its own window and the full view is set again afterwards. logicalHeight
                // is passed here as the clip height.
                g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                switch (gameState) {
                    case 0:
                    case 9:
                        // Play and state 9 share the game view; the falling icon is drawn on top
                        // of it.
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        // powerUpType indexes featureIcons, so -1 means there is no picture and the
                        // bonus is skipped.
                        if (bonusActive && powerUpType != -1) {
                            g.drawImage(featureShadowImage, bonusX + 2, bonusY - 18, 20);
                            g.drawImage(featureIcons[powerUpType], bonusX, bonusY, 20);
                        }
                        if (gameState == 9) {
                        }
                        break;

                    case 1:
                        // While the burst plays the board is drawn with bursts; afterwards the
                        // board is drawn with a text band.
                        if (showBurst) {
                            paintGame(g);
                            paintSparkles(g);
                        } else {
                            paintGame(g);
                            g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                            // Clip and draw offset cut one 28-pixel band out of gameTextImage. Clip top
                            // 158 minus draw y 130 shows rows 28 to 55. The same pattern reads
                            // rows 112, 140 and 168 in state 3 and rows 56 and 84 in state 4.
                            g.setClip(scrollX + 166, 158, logicalWidth, 28);
                            g.drawImage(gameTextImage, scrollX + 166, 130, 20);
                        }
                        break;

                    case 2:
                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        // Level map: the map and a marker for each unlocked level at levelTable
                        // columns 7 and 8.
                        g.drawImage(levelMapImage, scrollX + 0, 0, 20);
                        // Markers run from 0 to highestLevel inclusive. The selected one is drawn
                        // only while frameTick is 12 to 15, so it blinks. All others always show
                        // marker 0.
                        for (int i = 0; i < highestLevel + 1; i++) {
                            if (i == selectedIndex) {
                                // 选中项闪烁
                                if (frameTick >= 12 && frameTick <= 15) {
                                    g.drawImage(levelMarkerImages[1], scrollX + levelTable[i][7], levelTable[i][8], 20);
                                }
                            } else {
                                g.drawImage(levelMarkerImages[0], scrollX + levelTable[i][7], levelTable[i][8], 20);
                            }
                        }
                        // The touch prompt blinks with stateTimer 5-9.
                        if (stateTimer >= 5 && stateTimer <= 9) {
                            g.drawImage(touchImage, scrollX + 182, 155, 20);
                        }
                        break;

                    case 3:
                        // Continue prompt over the board: two small buttons and three text bands.
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        // The option for optionIndex 0 sits at x 182. Any other selection swaps
                        // the two images.
                        if (optionIndex == 0) {
                            g.drawImage(smallBoxImages[0], scrollX + 182, 178, 20);
                            g.drawImage(smallBoxImages[1], scrollX + 362, 178, 20);
                        } else {
                            g.drawImage(smallBoxImages[0], scrollX + 362, 178, 20);
                            g.drawImage(smallBoxImages[1], scrollX + 182, 178, 20);
                        }
                        g.setClip(scrollX + 170, 118, logicalWidth, 28);
                        g.drawImage(gameTextImage, scrollX + 170, 6, 20);
                        g.setClip(scrollX + 80, 194, logicalWidth, 28);
                        g.drawImage(gameTextImage, scrollX + 80, 54, 20);
                        g.setClip(scrollX + 258, 194, logicalWidth, 28);
                        g.drawImage(gameTextImage, scrollX + 258, 26, 20);
                        break;

                    case 4:
                        // Pause prompt over the board.
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        g.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                        // Two buttons 70 pixels apart. Only the one matching optionIndex uses
                        // boxImages[0].
                        for (int i = 0; i < 2; i++) {
                            if (optionIndex == i) {
                                g.drawImage(boxImages[0], scrollX + 208, 110 + i * 70, 20);
                            } else {
                                g.drawImage(boxImages[1], scrollX + 208, 110 + i * 70, 20);
                            }
                        }
                        g.setClip(scrollX + 166, 128, logicalWidth, 28);
                        g.drawImage(gameTextImage, scrollX + 166, 72, 20);
                        g.setClip(scrollX + 166, 198, logicalWidth, 28);
                        g.drawImage(gameTextImage, scrollX + 166, 114, 20);
                        break;

                    case 5:
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        g.drawImage(thanksImage, scrollX + 114, 142, 20);
                        break;

                    case 6:
                        // Menu: background and title, then the page for subState, the decoration
                        // and the bottom-right button.
                        paintBackground(g);
                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        g.drawImage(titleImage, scrollX + 193, 6, 20);

                        switch (subState) {
                            case 0:
                                g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                                // menuItemCount 5 lays out five buttons and any other value six. All
                                // are drawn unselected first, then the selectedIndex one is drawn
                                // over, so an index out of range highlights nothing.
                                if (menuItemCount == 5) {
                                    g.drawImage(boxImages[1], scrollX + 216, 68, 20);
                                    g.drawImage(boxImages[1], scrollX + 60, 158, 20);
                                    g.drawImage(boxImages[1], scrollX + 365, 158, 20);
                                    g.drawImage(boxImages[1], scrollX + 90, 248, 20);
                                    g.drawImage(boxImages[1], scrollX + 335, 248, 20);

                                    g.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                                    switch (selectedIndex) {
                                        case 0:
                                            g.drawImage(boxImages[0], scrollX + 216, 68, 20);
                                            break;

                                        case 1:
                                            g.drawImage(boxImages[0], scrollX + 60, 158, 20);
                                            break;

                                        case 2:
                                            g.drawImage(boxImages[0], scrollX + 365, 158, 20);
                                            break;

                                        case 3:
                                            g.drawImage(boxImages[0], scrollX + 90, 248, 20);
                                            break;

                                        case 4:
                                            g.drawImage(boxImages[0], scrollX + 335, 248, 20);
                                            break;
                                    }
                                    g.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

                                    // These are 24-pixel labels from menuTextImage. 88 - 64 shows
                                    // the band at row 24, 178 - 130 row 48, 178 - 106 row 72, 268
                                    // - 172 row 96 and 268 - 148 row 120.
                                    g.setClip(scrollX + 240, 88, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 240, 64, 20);
                                    g.setClip(scrollX + 382, 178, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 382, 130, 20);
                                    g.setClip(scrollX + 82, 178, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 82, 106, 20);
                                    g.setClip(scrollX + 112, 268, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 112, 172, 20);
                                    g.setClip(scrollX + 362, 268, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 362, 148, 20);
                                } else {
                                    g.drawImage(boxImages[1], scrollX + 31, 68, 20);
                                    g.drawImage(boxImages[1], scrollX + 396, 68, 20);
                                    g.drawImage(boxImages[1], scrollX + 60, 158, 20);
                                    g.drawImage(boxImages[1], scrollX + 365, 158, 20);
                                    g.drawImage(boxImages[1], scrollX + 90, 248, 20);
                                    g.drawImage(boxImages[1], scrollX + 335, 248, 20);

                                    g.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                                    switch (selectedIndex) {
                                        case 0:
                                            g.drawImage(boxImages[0], scrollX + 31, 68, 20);
                                            break;

                                        case 1:
                                            g.drawImage(boxImages[0], scrollX + 396, 68, 20);
                                            break;

                                        case 2:
                                            g.drawImage(boxImages[0], scrollX + 60, 158, 20);
                                            break;

                                        case 3:
                                            g.drawImage(boxImages[0], scrollX + 365, 158, 20);
                                            break;

                                        case 4:
                                            g.drawImage(boxImages[0], scrollX + 90, 248, 20);
                                            break;

                                        case 5:
                                            g.drawImage(boxImages[0], scrollX + 335, 248, 20);
                                            break;
                                    }
                                    g.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

                                    g.setClip(scrollX + 52, 88, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 52, 88, 20);
                                    g.setClip(scrollX + 419, 88, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 419, 64, 20);
                                    g.setClip(scrollX + 82, 178, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 82, 106, 20);
                                    g.setClip(scrollX + 382, 178, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 382, 130, 20);
                                    g.setClip(scrollX + 112, 268, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 112, 172, 20);
                                    g.setClip(scrollX + 362, 268, 186, 24);
                                    g.drawImage(menuTextImage, scrollX + 362, 148, 20);
                                }
                                break;

                            case 1:
                                g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                                // The second copy, 249 pixels to the right, is a mirror image of
                                // the first.
                                menuBarSprite.setTransform(Sprite.TRANS_NONE);
                                menuBarSprite.setPosition(scrollX + 73, 60);
                                menuBarSprite.paint(g);
                                menuBarSprite.setTransform(Sprite.TRANS_MIRROR);
                                menuBarSprite.setPosition(scrollX + 73 + 249, 60);
                                menuBarSprite.paint(g);

                                g.setClip(scrollX + 224, 84, 186, 24);
                                g.drawImage(menuTextImage, scrollX + 224, 12, 20);

                                g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                                // Settings rows are drawn shifted 140 right and 34 down; the shift
                                // is undone at the end of this page.
                                g.translate(140, 34);
                                for (int i = 0; i < 3; i++) {
                                    g.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                                    if (i != optionIndex) {
                                        // Three rows 60 pixels apart; the row matching optionIndex
                                        // uses the selected image.
                                        g.drawImage(smallBoxImages[1], scrollX + 230, 80 + i * 60, 20);
                                    } else {
                                        g.drawImage(smallBoxImages[0], scrollX + 230, 80 + i * 60, 20);
                                    }
                                }

                                // 更多 g.drawImage 固定坐标
                                g.setClip(scrollX + 28, 100, 160, 24);
                                // The left labels read settingsTextImage rows 0, 24 and 96, found as clip
                                // top minus draw y.
                                g.drawImage(settingsTextImage, scrollX + 28, 100, 20);
                                g.setClip(scrollX + 28, 160, 160, 24);
                                g.drawImage(settingsTextImage, scrollX + 28, 136, 20);
                                g.setClip(scrollX + 28, 220, 160, 24);
                                g.drawImage(settingsTextImage, scrollX + 28, 124, 20);

                                // 右侧三个重绘
                                g.setClip(scrollX + 196, 100, 160, 24);
                                // Each toggle shows the settingsTextImage band at row 72 when false and
                                // row 48 when true. For example, 100 - (100 - 72 + 24) = 48.
                                g.drawImage(settingsTextImage, scrollX + 196, 100 - 72 + (soundEnabled ? 24 : 0), 20);

                                g.setClip(scrollX + 196, 160, 160, 24);
                                g.drawImage(settingsTextImage, scrollX + 196, 160 - 72 + (vibrationEnabled ? 24 : 0), 20);

                                g.setClip(scrollX + 196, 220, 160, 24);
                                g.drawImage(settingsTextImage, scrollX + 196, 220 - 72 + (tracerOn ? 24 : 0), 20);

                                g.translate( -140,  -34);
                                break;

                            case 2:
                                g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                                menuBarSprite.setTransform(Sprite.TRANS_NONE);
                                menuBarSprite.setPosition(scrollX + 73, 60);
                                menuBarSprite.paint(g);
                                menuBarSprite.setTransform(Sprite.TRANS_MIRROR);
                                menuBarSprite.setPosition(scrollX + 73 + 249, 60);
                                menuBarSprite.paint(g);

                                g.setClip(scrollX + 224, 84, 186, 24);
                                g.drawImage(menuTextImage, scrollX + 224, 36, 20);

                                g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                                // Scores are drawn 46 pixels lower, undone after: five rows 30
                                // apart, names at x 238 and scores at 386.
                                g.translate(0, 46);
                                g.setColor(0);
                                for (int i = 0; i < 5; i++) {
                                    drawText(highScoreNames[i], g, scrollX + 238, 92 + i * 30, 0, logicalWidth, 0);
                                    drawText(String.valueOf(highScores[i]), g, scrollX + 386, 92 + i * 30, 0, logicalWidth, 0);
                                }
                                g.translate(0,  -46);
                                break;

                            case 3:
                                g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                                menuBarSprite.setTransform(Sprite.TRANS_NONE);
                                menuBarSprite.setPosition(scrollX + 73, 60);
                                menuBarSprite.paint(g);
                                menuBarSprite.setTransform(Sprite.TRANS_MIRROR);
                                menuBarSprite.setPosition(scrollX + 73 + 249, 60);
                                menuBarSprite.paint(g);

                                // 滚动条
                                g.setColor(4465156);
                                g.fillRect(529, 80, 2, 220);
                                g.setColor(0);
                                // The scroll knob moves 5 pixels per step of optionIndex, while
                                // the text moves 22.
                                g.drawImage(helpScrollImage, 521, 85 + optionIndex * 5, 20);

                                // The help text is clipped to a 198-pixel window and moves up 22
                                // pixels per optionIndex step.
                                g.setClip(scrollX + 120, 84, logicalWidth, 198);
                                drawText(textLines[0], g, scrollX + 120, 84 - optionIndex * 22, 0, logicalWidth - 120, 0);
                                g.setClip(scrollX, 0, logicalWidth, logicalHeight);

                                // textEndPos falls 22 per step, and each threshold is 66 (three
                                // steps) below the one before. So picture k first shows at
                                // optionIndex 4 + 3k, near y 228 (316 - 4 * 22 = 228 for the
                                // first), and then rises 22 per step with the text.
                                // featureIcons needs at least nine entries here.
                                int textEndPos = 84 - optionIndex * 22;
                                g.setClip(scrollX + 174, 84, logicalWidth, 198);
                                if (textEndPos <= -4) {g.drawImage(featureIcons[1], scrollX + 384, 316 - optionIndex * 22, 20);} 
                                if (textEndPos <= -70) {g.drawImage(featureIcons[0], scrollX + 384, 382 - optionIndex * 22, 20);} 
                                if (textEndPos <= -136) {g.drawImage(featureIcons[2], scrollX + 384, 448 - optionIndex * 22, 20);} 
                                if (textEndPos <= -202) {g.drawImage(featureIcons[4], scrollX + 384, 514 - optionIndex * 22, 20);} 
                                if (textEndPos <= -268) {g.drawImage(featureIcons[3], scrollX + 384, 580 - optionIndex * 22, 20);} 
                                if (textEndPos <= -334) {g.drawImage(featureIcons[6], scrollX + 384, 646 - optionIndex * 22, 20);} 
                                if (textEndPos <= -400) {g.drawImage(featureIcons[7], scrollX + 384, 712 - optionIndex * 22, 20);} 
                                if (textEndPos <= -466) {g.drawImage(featureIcons[8], scrollX + 384, 778 - optionIndex * 22, 20);} 

                                g.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                                break;

                            case 4:
                                int texty = 64;
                                // About page: the images are centred by width, e.g. (640 - 113) >>
                                // 1 = 263, plus 2.
                                g.drawImage(versionImage, scrollX + (logicalWidth - 113 >> 1) + 2, texty, 20);
                                texty += 61;
                                g.drawImage(developerImage, scrollX + (logicalWidth - 130 >> 1) + 2, texty, 20);
                                texty += 20;
                                g.drawImage(aboutImage, scrollX + (logicalWidth - 173 >> 1), texty, 20);
                                break;
                        }

                        // The 30 menu sprites are drawn over the page.
                        paintTopSprites(g);

                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        g.drawImage(sandImage, scrollX + 189, 328, 20);
                        g.drawImage(sandImage, scrollX + 280, 333, 20);
                        g.drawImage(sandImage, scrollX + 362, 324, 20);
                        g.drawImage(sandImage, scrollX + 538, 330, 20);
                        g.drawImage(edgeTopImage, scrollX - 12, logicalHeight - 148, 20);
                        g.drawImage(edgeBottomImage, scrollX - 9, logicalHeight - 75, 20);
                        g.drawImage(edgeTopImage, scrollX + 582, logicalHeight - 148, 20);
                        g.drawImage(edgeBottomImage, scrollX + 582, logicalHeight - 75, 20);

                        // Exit button on the main page, back button on the sub-pages.
                        if (subState == 0) {
                            g.drawImage(buttonImages[0], scrollX + (logicalWidth - 62), logicalHeight - 59, 20);
                        } else {
                            g.drawImage(buttonImages[1], scrollX + (logicalWidth - 62), logicalHeight - 59, 20);
                        }
                        break;

                    case 7:
                        paintBackground(g);
                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        // Splash: the title picture, the decoration and the blinking touch prompt.
                        g.drawImage(splashImage, scrollX + 142, 20, 20);
                        g.drawImage(liteImage, scrollX + 490, 220, 20);
                        paintSprites(g);

                        g.setClip(scrollX, 0, logicalWidth, logicalHeight);
                        g.drawImage(sandImage, scrollX + 189, 328, 20);
                        g.drawImage(sandImage, scrollX + 280, 333, 20);
                        g.drawImage(sandImage, scrollX + 362, 324, 20);
                        g.drawImage(sandImage, scrollX + 538, 330, 20);
                        g.drawImage(edgeTopImage, scrollX - 12, logicalHeight - 148, 20);
                        g.drawImage(edgeBottomImage, scrollX - 9, logicalHeight - 75, 20);
                        g.drawImage(edgeTopImage, scrollX + 582, logicalHeight - 148, 20);
                        g.drawImage(edgeBottomImage, scrollX + 582, logicalHeight - 75, 20);
                        if (stateTimer >= 5 && stateTimer <= 9) {g.drawImage(touchImage, scrollX + 182, logicalHeight - 100, 20);} 
                        break;

                    case 8:
                        // Logo over a filled logical area: a 300-wide image at x (640 - 300) >> 1
                        // = 170 and y (360 - 185) >> 1 = 87.
                        g.setColor(16777215);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(logoImage, scrollX + (logicalWidth - 300 >> 1), logicalHeight - 185 >> 1, 20);
                        break;
                }
                g.translate(scrollX, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the play board in layers, each covering the last: background, score bar, ground for
     * levels 0-7, back decoration, path bubbles, front decoration, start marker and chain, the
     * shot or loaded ball, arrows, next-ball preview, bursts and twinkle.
     */
    private final void paintGame(Graphics graphics) {
        if (levelIndex <= 7) {
            graphics.drawImage(backgroundImages[0], 0, 0, 20);
        } else if (levelIndex >= 8 && levelIndex <= 13) {
            // Backgrounds for levels 8 and up are drawn 80 pixels to the right.
            graphics.drawImage(backgroundImages[1], 0 + 80, 0, 20);
        } else {
            graphics.drawImage(backgroundImages[2], 0 + 80, 0, 20);
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

        // Top bar: score label at 92, lives label at 450, then the digits.
        graphics.drawImage(scoreImage, scrollX + 92, 2, 20);
        graphics.drawImage(lifeImage, scrollX + 450, 2, 20);

        paintScore(graphics);
        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
        switch (levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

                // Ground pieces are drawn only for levels 0-7.
                graphics.drawImage(sandImage, scrollX + 189, 328, 20);
                graphics.drawImage(sandImage, scrollX + 280, 333, 20);
                graphics.drawImage(sandImage, scrollX + 362, 324, 20);
                graphics.drawImage(sandImage, scrollX + 538, 330, 20);

                graphics.drawImage(edgeTopImage, scrollX - 12 + 80, logicalHeight - 148, 20);
                graphics.drawImage(edgeBottomImage, scrollX - 9 + 80, logicalHeight - 75, 20);

                graphics.drawImage(edgeTopImage, scrollX + 582 - 80, logicalHeight - 148, 20);
                graphics.drawImage(edgeBottomImage, scrollX + 582 - 80, logicalHeight - 75, 20);
                break;
            default:
                break;
        }

        paintSpritesInView(graphics);

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
        paintPathDots(graphics);

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
        paintFrontSprites(graphics);

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
        switch (playState) {
            case 0:
                // setColor takes a 0xRRGGBB value. This circle sits behind the 62 px frame placed
                // at levelTable columns 5 and 6.
                graphics.setColor(469560);
                graphics.fillArc(levelTable[levelIndex][5] + 6, levelTable[levelIndex][6] + 6, 50, 50, 0, 360);
                if (animFrame < 5) {

                    graphics.setClip(levelTable[levelIndex][5], levelTable[levelIndex][6], 62, 62);
                    // The marker strip has 62-pixel frames; animFrame 0-4 picks one during the
                    // intro, and frame 4 holds afterwards.
                    graphics.drawImage(spriteImages[8], levelTable[levelIndex][5] - animFrame * 62, levelTable[levelIndex][6], 20);
                } else {
                    graphics.setClip(levelTable[levelIndex][5], levelTable[levelIndex][6], 62, 62);
                    graphics.drawImage(spriteImages[8], levelTable[levelIndex][5] - 62 * 4, levelTable[levelIndex][6], 20);
                }

                graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                // Only balls with a positive segment are drawn. State 0 counts up to rollInSpeed, and
                // the later states count up to ballCount.
                for (int i = 0; i < rollInSpeed; ++i) {
                    if (balls[i].segment > 0) {
                        // Anchor 3 centres each ball image on its path point.
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 13:
            case 14:
                graphics.setColor(469560);
                graphics.fillArc(levelTable[levelIndex][5] + 6, levelTable[levelIndex][6] + 6, 50, 50, 0, 360);

                graphics.setClip(levelTable[levelIndex][5], levelTable[levelIndex][6], 62, 62);
                graphics.drawImage(spriteImages[8], levelTable[levelIndex][5] - 62 * 4, levelTable[levelIndex][6], 20);
                graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                for (int i = 0; i < ballCount; ++i) {
                    if (balls[i].segment > 0) {
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                // The aim guide is an icon at tracerY and a white line from just below it down to
                // 48 px above the bottom edge.
                if (tracerOn) {
                    graphics.drawImage(iconImages[3], shooterX + 14, tracerY - 4, 20);
                    graphics.setColor(16777215);
                    graphics.setStrokeStyle(Graphics.DOTTED);
                    graphics.drawLine(shooterX + 21, tracerY + 4, shooterX + 21, logicalHeight - 48);
                }
                break;
            case 5:
                graphics.setColor(469560);
                graphics.fillArc(levelTable[levelIndex][5] + 6, levelTable[levelIndex][6] + 6, 50, 50, 0, 360);

                graphics.setClip(levelTable[levelIndex][5], levelTable[levelIndex][6], 62, 62);
                graphics.drawImage(spriteImages[8], levelTable[levelIndex][5] - 62 * 4, levelTable[levelIndex][6], 20);
                graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                if (gameState != 3) {
                    // Balls before stateTimer have already left the path and are not drawn.
                    for (int i = stateTimer; i < ballCount; ++i) {
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                break;
            case 9:
            case 10:
            case 12:
                graphics.setColor(469560);
                graphics.fillArc(levelTable[levelIndex][5] + 6, levelTable[levelIndex][6] + 6, 50, 50, 0, 360);

                graphics.setClip(levelTable[levelIndex][5], levelTable[levelIndex][6], 62, 62);
                graphics.drawImage(spriteImages[8], levelTable[levelIndex][5] - 62 * 4, levelTable[levelIndex][6], 20);
                graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
                // drawn back to front; -1 marks an empty slot
                for (int i = ballCount - 1; i >= 0; --i) {
                    if (ballColors[i] != -1 && balls[i].segment > 0) {
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                if (tracerOn) {
                    graphics.drawImage(iconImages[3], shooterX + 7, tracerY - 4, 20);
                    graphics.setColor(16777215);
                    graphics.setStrokeStyle(Graphics.DOTTED);
                    graphics.drawLine(shooterX + 14, tracerY + 4, shooterX + 14, logicalHeight - 48);
                }
                break;
            default:
                break;
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

        // While shotFired, the ball is drawn at its moving position shotX, shotY, and colored
        // balls get a shadow 12 px lower. Otherwise it waits at the launcher beside shooterX.
        if (shotFired) {
            switch (playState) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                    // Normal shots in flight get a shadow.
                    graphics.drawImage(ballShadowImage, shotX + 1, shotY + 12, 3);
                    graphics.drawImage(ballImages[shotBallColor], shotX, shotY, 3);
                    break;
                case 11:
                    graphics.drawImage(iconImages[2], shotX, shotY, 3);
                    break;
                case 13:
                    graphics.drawImage(iconImages[0], shotX, shotY, 3);
                    break;
                case 4:
                    graphics.drawImage(iconImages[1], shotX, shotY - 4, 3);
            }
        } else {
            if (!shotFired) {
                switch (playState) {
                    case 1:
                    case 2:
                    case 3:
                        // The loaded ball is drawn at the shooter's launch point.
                        graphics.drawImage(ballImages[loadedBallColor], shooterX + 22, logicalHeight - 54, 3);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        // During an insert the ball is drawn where the hit parked it.
                        graphics.drawImage(ballImages[shotBallColor], shotX, shotY, 3);
                        break;
                    case 11:
                        graphics.drawImage(iconImages[2], shooterX + 22, logicalHeight - 62, 3);
                        break;
                    case 13:
                        graphics.drawImage(iconImages[0], shooterX + 22, logicalHeight - 62, 3);
                        break;
                    case 4:
                        graphics.drawImage(iconImages[1], shooterX + 22, logicalHeight - 64, 3);
                }
            }
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

        graphics.drawImage(leftArrowImage, scrollX + 0, 0, 20);
        graphics.drawImage(rightArrowImage, scrollX + (logicalWidth - 80), 0, 20);

        if (!shotFired) {
            switch (playState) {
                case 1:
                case 2:
                case 3:
                    // Preview of the next colour, shown only while nothing is in flight.
                    graphics.drawImage(nextBallImages[nextBallColor], scrollX + 599, 60, 3);
                    break;
            }
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

        if (showBurst) {
            paintSparkles(graphics);
        }
        if (twinkling) {
            paintTwinkle(graphics);
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);
    }

    /**
     * Background index 0, used for the menu and the splash.
     */
    private final void paintBackground(Graphics graphics) {
        graphics.drawImage(backgroundImages[0], 0, 0, 20);
    }

    /**
     * Splash decoration: indexes 0-21 except types 2 and 3, then 25 and up; indexes 22-24 are not
     * drawn. It needs at least 22 sprites.
     */
    private final void paintSprites(Graphics graphics) {
        try {
            int i;
            for (i = 0; i <= 21; ++i) {
                if (sprites[i].type != 2 && sprites[i].type != 3) {
                    graphics.setClip(scrollX + sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);

                    // Each sheet is a horizontal strip of frames as wide as the sprite. The clip
                    // shows one frame, picked by the frameSequences entry for the sprite's type and
                    // frame.
                    graphics.drawImage(spriteImages[sprites[i].type], scrollX + sprites[i].x - sprites[i].width * frameSequences[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
                }
            }

            for (i = 25; i < spriteCount; ++i) {
                graphics.setClip(scrollX + sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);
                graphics.drawImage(spriteImages[sprites[i].type], scrollX + sprites[i].x - sprites[i].width * frameSequences[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu decoration: draws exactly the first 30 sprites, the count buildMenuSprites makes.
     */
    private final void paintTopSprites(Graphics graphics) {
        for (int i = 0; i < 30; ++i) {
            graphics.setClip(scrollX + sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);
            graphics.drawImage(spriteImages[sprites[i].type], scrollX + sprites[i].x - sprites[i].width * frameSequences[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
        }
    }

    /**
     * Back layer: types up to 17, except the front-layer types 0, 1, 7, 10, 11, 16 and 17, when x
     * is within the visible range. Positions are not offset by scrollX here.
     */
    private final void paintSpritesInView(Graphics graphics) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i].type <= 17
                    && sprites[i].type != 0
                    && sprites[i].type != 1
                    && sprites[i].type != 7
                    && sprites[i].type != 10
                    && sprites[i].type != 11
                    && sprites[i].type != 16
                    && sprites[i].type != 17) {
                if (sprites[i].x >= scrollX - 40 && sprites[i].x <= scrollX + logicalWidth) {
                    graphics.setClip(sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);

                    graphics.drawImage(spriteImages[sprites[i].type], sprites[i].x - sprites[i].width * frameSequences[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
                }
            }
        }

    }

    /**
     * Front layer: types 0, 1, 7, 10, 11, 16 and 17, then the shooter sprite. The | operator
     * evaluates every comparison and gives the same result as ||.
     */
    private final void paintFrontSprites(Graphics graphics) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i].type <= 17) {
                if (sprites[i].type == 0 | sprites[i].type == 1 | sprites[i].type == 7 | sprites[i].type == 10 | sprites[i].type == 11 | sprites[i].type == 16 | sprites[i].type == 17) {
                    if (sprites[i].x >= scrollX - 30 && sprites[i].x <= scrollX + logicalWidth) {

                        graphics.setClip(sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);
                        graphics.drawImage(spriteImages[sprites[i].type], sprites[i].x - sprites[i].width * frameSequences[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
                    }
                }
            } else if (!crabShooting && sprites[i].type == 18) {

                // Types 18 and 19 ignore their own x and follow shooterX. crabShooting decides which
                // of the two is drawn.
                graphics.setClip(shooterX - 4, sprites[i].y, sprites[i].width, sprites[i].height);

                graphics.drawImage(spriteImages[18], shooterX - 4 - sprites[i].width * frameSequences[18][sprites[i].frame], sprites[i].y, 20);
            } else if (crabShooting && sprites[i].type == 19) {

                graphics.setClip(shooterX, sprites[i].y, sprites[i].width, sprites[i].height);

                graphics.drawImage(spriteImages[19], shooterX - sprites[i].width * frameSequences[19][sprites[i].frame], sprites[i].y, 20);
            }
        }

    }

    /**
     * Bubbles for stored path points within the visible x range, centred by anchor 3.
     */
    private final void paintPathDots(Graphics graphics) {
        for (int i = 0; i < pathDotCount; ++i) {
            if (pathDotX[i] >= scrollX && pathDotX[i] <= scrollX + logicalWidth) {
                graphics.drawImage(bubbleImage, pathDotX[i], pathDotY[i], 3);
            }
        }

    }

    // Draws the displayScore digit by digit from a strip of 15 px wide digit frames.
    private final void paintScore(Graphics graphics) {

        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

        int remaining = displayScore;

        if (displayScore == 0) {

            graphics.setClip(scrollX + 214, 3, 15, 18);

            graphics.drawImage(numberImage, scrollX + 214, 3, 20);
        } else {
            // Digits go right to left, 15 pixels apart from x 214. For 190: digit 0 at 214, then
            // digit 9 with the strip at 214 - (1 + 9) * 15 = 64 so frame 9 lands at 199, then
            // digit 1 at 184; drawing stops once remaining is 0.
            for (int position = 0; position < 10; ++position) {
                int digit = remaining % 10;
                if (remaining != 0) {
                    remaining /= 10;

                    graphics.setClip(scrollX + 214 - position * 15, 3, 15, 18);

                    graphics.drawImage(numberImage, scrollX + 214 - (position + digit) * 15, 3, 20);
                }
            }
        }

        // One frame of the same digit strip shows lives at the right of the top bar.
        graphics.setClip(scrollX + 534, 3, 15, 18);
        // The life count is a single frame of the digit strip: 5 lives draws the strip at 534 -
        // 75.
        graphics.drawImage(numberImage, scrollX + 534 - lives * 15, 3, 20);
    }

    /**
     * dropPoints must be set whenever showBurst is, since it is read here without a check.
     */
    private final void paintSparkles(Graphics graphics) {
        for (int i = 0; i < dropPoints.length; ++i) {
            graphics.setClip(dropPoints[i].x - 38, dropPoints[i].y - 32, 64, 64);
            // Each drop point shows frame blastFrame of a strip of 64 px frames, offset so the frame
            // sits around the point.
            graphics.drawImage(blastImage, dropPoints[i].x - 38 - blastFrame * 64, dropPoints[i].y - 32, 20);
        }
    }

    /**
     * Four copies of the twinkle frame around the shooter: right, left, above and below.
     */
    private final void paintTwinkle(Graphics graphics) {
        graphics.setClip(scrollX + 0, 0, logicalWidth, logicalHeight);

        graphics.setClip(shooterX + 6, logicalHeight - 62, 56, 46);
        graphics.drawImage(twinkleImage, shooterX + 6 - 56 * blinkStep, logicalHeight - 62, 20);

        graphics.setClip(shooterX - 16, logicalHeight - 62, 56, 46);
        graphics.drawImage(twinkleImage, shooterX - 16 - 56 * blinkStep, logicalHeight - 62, 20);

        graphics.setClip(shooterX, logicalHeight - 82, 56, 46);
        graphics.drawImage(twinkleImage, shooterX - 56 * blinkStep, logicalHeight - 82, 20);

        graphics.setClip(shooterX, logicalHeight - 42, 56, 46);
        graphics.drawImage(twinkleImage, shooterX - 56 * blinkStep, logicalHeight - 42, 20);
    }

    private final void updateCamera() {
        // Keeps the shooter centered while clamping the view to the level. With a 640 wide view
        // and a 1000 wide level, shooterX 700 is past 680, so scrollX stops at 360.
        if (shooterX < logicalWidth >> 1) {
            scrollX = 0;
        } else if (shooterX > levelTable[levelIndex][2] - (logicalWidth >> 1)) {
            scrollX = levelTable[levelIndex][2] - logicalWidth;
        } else {
            scrollX = shooterX - (logicalWidth >> 1);
        }
    }

    private final void updateShooter() {
        if (repeatKey == 1) {
            // The bound is checked before the 28 px step, so shooterX can end up to 27 px beyond it
            // on either side.
            if (shooterX > 88) {
                shooterX -= 28;
            }
        } else if (repeatKey == 2) {
            // The right limit is the level width minus 134.
            if (shooterX < levelTable[levelIndex][2] - 134) {
                shooterX += 28;
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        switch (gameState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                break;
            case 6:
                if (subState == 3) {
                    if (y > 77 && y < 297) {
                        if (x > 515) {
                            // pressY holds the y of the press, set in pointerPressed. It
                            // does not move while dragging, so every drag event sends another key
                            // for as long as the finger stays above or below that point. Right of
                            // x 515, moving up sends KEY_NUM2 and moving down sends KEY_NUM8. On
                            // the left side the mapping is reversed.
                            if (pressY > y) {
                                keyPressed(KEY_NUM2);
                            } else {
                                keyPressed(KEY_NUM8);
                            }
                        } else if (pressY > y) {
                            keyPressed(KEY_NUM8);
                        } else {
                            keyPressed(KEY_NUM2);
                        }
                    }
                }
        }
    }

    /**
     * Maps touches to keys or selections per gameState. Coordinates are compared as received.
     */
    public final void pointerPressed(int x, int y) {
        switch (this.gameState) {
            case 0:
                // Play: a 100-wide column on each side, split into three 120-high bands. Top-left
                // sends code 7 (pause), top-right swaps the balls, the middle bands fire, the
                // bottom bands move left or right, and the centre strip fires.
                if (x > 0 && x < 100 && y > 0 && y < 120) {
                    this.keyPressed(7);
                } else if (x > 540 && x < logicalWidth && y > 0 && y < 120) {
                    this.keyPressed(KEY_NUM2);
                } else if (x > 0 && x < 100 && y > 120 && y < 240) {
                    this.keyPressed(KEY_NUM5);
                } else if (x > 540 && x < logicalWidth && y > 120 && y < 240) {
                    this.keyPressed(KEY_NUM5);
                } else if (x > 0 && x < 100 && y > 240 && y < logicalHeight) {
                    this.keyPressed(KEY_NUM4);
                } else if (x > 540 && x < logicalWidth && y > 240 && y < logicalHeight) {
                    this.keyPressed(KEY_NUM6);
                } else if (x > 100 && x < 540 && y > 0 && y < logicalHeight) {
                    this.keyPressed(KEY_NUM5);
                }
                break;
            case 1:
            case 5:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                break;
            case 2:
                byte tappedLevel;
                // Level map: a 54-pixel box starting 15 left of and above each marker. Only levels
                // 0-2 are tested; anything else keeps the current selection.
                if (x >= this.levelTable[0][7] - 15 && y > this.levelTable[0][8] - 15 && x <= this.levelTable[0][7] - 15 + 54 && y <= this.levelTable[0][8] - 15 + 54) {
                    tappedLevel = 0;
                } else if (x >= this.levelTable[1][7] - 15 && y > this.levelTable[1][8] - 15 && x <= this.levelTable[1][7] - 15 + 54 && y <= this.levelTable[1][8] - 15 + 54) {
                    tappedLevel = 1;
                } else if (x >= this.levelTable[2][7] - 15 && y > this.levelTable[2][8] - 15 && x <= this.levelTable[2][7] - 15 + 54 && y <= this.levelTable[2][8] - 15 + 54) {
                    tappedLevel = 2;
                } else {
                    tappedLevel = this.selectedIndex;
                }

                // A level is taken only if it is unlocked. levelPressed marks a valid press, and
                // pointerReleased confirms only when it is set. A value of -1 is never taken.
                if (tappedLevel != -1 && this.highestLevel >= tappedLevel) {
                    this.selectedIndex = tappedLevel;
                    this.levelPressed = true;
                }
                break;
            case 3:
                // Continue prompt: the two buttons select option 0 or 1; pointerReleased confirms.
                if (x >= 188 && y >= 185 && x <= 278 && y <= 235) {
                    this.optionIndex = 0;
                } else if (x >= 370 && y >= 185 && x <= 456 && y <= 235) {
                    this.optionIndex = 1;
                }
                break;
            case 4:
                if (x >= 215 && x <= 428 && y >= 118 && y <= 238) {
                    // Pause prompt: (y - 118) / 70 gives 0 for y 118-187 and 1 for 188-238.
                    this.optionIndex = (byte) ((y - 118) / 70);
                }
                break;
            case 6:
                // The bottom-right 90 by 50 button acts as the right soft key.
                if (x > this.scrollX + (logicalWidth - 90) && x < this.scrollX + logicalWidth && y > logicalHeight - 50 && y < logicalHeight) {
                    this.keyPressed(7);
                } else if (this.subState == 3) {
                    this.pressY = y;
                }

                if (this.subState == 0) {
                    // menuItemCount 5 uses a five-button layout, and any other value uses six. These
                    // rectangles must match the ones in pointerReleased, which confirms the
                    // choice.
                    if (this.menuItemCount == 5) {
                        if (x >= 216 && y >= 68 && x <= 441 && y <= 129) {
                            this.selectedIndex = 0;
                        } else if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                            this.selectedIndex = 1;
                        } else if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                            this.selectedIndex = 2;
                        } else if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                            this.selectedIndex = 3;
                        } else if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                            this.selectedIndex = 4;
                        }
                    } else {
                        // Six-item layout; break leaves the switch as soon as one button matches.
                        if (x >= 31 && y >= 68 && x <= 256 && y <= 129) {
                            this.selectedIndex = 0;
                            break;
                        }

                        if (x >= 369 && y >= 68 && x <= 621 && y <= 129) {
                            this.selectedIndex = 1;
                            break;
                        }

                        if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                            this.selectedIndex = 2;
                            break;
                        }

                        if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                            this.selectedIndex = 3;
                            break;
                        }

                        if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                            this.selectedIndex = 4;
                            break;
                        }

                        if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                            this.selectedIndex = 5;
                        }
                    }
                } else if (this.subState == 1) {
                    if (x >= 380 && x <= 466 && y >= 120 && y <= 290) {
                        // Settings rows: (y - 120) / 60 gives 0-2 across y 120-290.
                        this.optionIndex = (byte) ((y - 120) / 60);
                    }
                }
                break;
            case 7:
                break;
            case 9:
                if (x > this.scrollX + (logicalWidth - 90) && x < this.scrollX + logicalWidth && y > logicalHeight - 50 && y < logicalHeight) {
                    this.keyPressed(7);
                }
                break;
        }
    }

    /**
     * Confirms on release by sending KEY_NUM5 where the press selected something; in play it stops
     * held movement.
     */
    public final void pointerReleased(int x, int y) {
        switch (this.gameState) {
            case 0:
                this.repeatKey = 0;
                break;
            case 2:
                if (this.highestLevel >= this.selectedIndex && this.levelPressed) {
                    this.keyPressed(KEY_NUM5);
                }
                break;
            case 3:
                if (x >= 188 && y >= 185 && x <= 278 && y <= 235) {
                    this.keyPressed(KEY_NUM5);
                } else if (x >= 370 && y >= 185 && x <= 456 && y <= 235) {
                    this.keyPressed(KEY_NUM5);
                }
                break;
            case 4:
                if (x >= 215 && x <= 428 && y >= 118 && y <= 238) {
                    this.keyPressed(KEY_NUM5);
                }
                break;
            case 1:
            case 5:
            default:
                break;
            case 6:
                if (this.subState == 0) {
                    if (this.menuItemCount == 5) {
                        if (x >= 216 && y >= 68 && x <= 441 && y <= 129) {
                            this.keyPressed(KEY_NUM5);
                        } else if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                            this.keyPressed(KEY_NUM5);
                        } else if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                            this.keyPressed(KEY_NUM5);
                        } else if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                            this.keyPressed(KEY_NUM5);
                        } else if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                            this.keyPressed(KEY_NUM5);
                        }
                    } else if (x >= 31 && y >= 68 && x <= 256 && y <= 129) {
                        this.keyPressed(KEY_NUM5);
                    } else if (x >= 369 && y >= 68 && x <= 621 && y <= 129) {
                        this.keyPressed(KEY_NUM5);
                    } else if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                        this.keyPressed(KEY_NUM5);
                    } else if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                        this.keyPressed(KEY_NUM5);
                    } else if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                        this.keyPressed(KEY_NUM5);
                    } else if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                        this.keyPressed(KEY_NUM5);
                    }
                } else if (this.subState == 1) {
                    if (x >= 380 && x <= 466 && y >= 120 && y <= 290) {
                        this.keyPressed(KEY_NUM5);
                    }
                }
                break;
            case 7:
                // Any release on the splash sends KEY_NUM5; in state 8 keyPressed has no KEY_NUM5
                // case, so nothing happens there.
                this.keyPressed(KEY_NUM5);
                break;
            case 8:
                this.keyPressed(KEY_NUM5);
        }
    }

    /**
     * Central input handler; the pointer handlers and the game actions all end up here as key
     * codes.
     */
    public final void keyPressed(int keyCode) {
        // Codes are compared by absolute value, so negative forms of 6, 21, 7 and 22 match as
        // well.
        if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
            // left soft key
            switch (gameState) {
                case 0:
                    // In play this key skips to the next level, wrapping from 19 to 0.
                    if (levelIndex < 19) {
                        levelIndex++;
                        loadLevel(levelIndex);
                    } else {
                        levelIndex = 0;
                        loadLevel(levelIndex);
                    }
                    break;

                case 6:
                    // On the main menu page it selects the highlighted button.
                    if (subState != 1 && subState != 2 && subState != 3 && subState != 4) {
                        chooseMenuItem();
                    }
                    break;
            }
            repeatKey = 0;
        } else if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
            // right soft key
            switch (gameState) {
                case 0:
                    // In play the right key opens the pause prompt.
                    optionIndex = 0;
                    stopMusic();
                    buildLevelSprites(levelIndex);
                    gameState = 4;
                    break;

                case 6:
                    if (subState == 0) {
                        // On the main page it stops the game loop and exits; on the sub-pages it
                        // returns to the main page.
                        gameThread = null;
                        midlet.exitApplication();
                    } else {
                        subState = 0;
                        selectedIndex = 0;
                        textLines = null;
                    }
                    break;

                case 9:
                    if (stateTimer > 10) {
                        midlet.exitApplication();
                    }
                    break;
            }
            repeatKey = 0;
        } else if (keyCode == KEY_NUM4) {
            // Left and right set repeatKey so the shooter keeps moving until the key is released.
            repeatKey = 1;
            switch (gameState) {
                case 3:
                    // Continue prompt: left and right toggle between the two options.
                    optionIndex = (byte) (1 - optionIndex);
                    break;

                case 6:
                    if (subState == 1) {
                        if (optionIndex == 0) {
                            // Settings: left or right toggles the selected row and saves.
                            soundEnabled = !soundEnabled;
                        } else if (optionIndex == 1) {
                            vibrationEnabled = !vibrationEnabled;
                        } else {
                            tracerOn = !tracerOn;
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
                            tracerOn = !tracerOn;
                        }
                        saveSettings();
                    }
                    break;
            }
        } else if (keyCode == KEY_NUM2) {
            switch (gameState) {
                case 0:
                    // Swaps the current and next ball, except when playState is 13.
                    if (playState != 13) {
                        byte temp = loadedBallColor;
                        loadedBallColor = nextBallColor;
                        nextBallColor = temp;
                    }
                    break;

                case 2:
                    // Level map: up moves the selection toward 0 and stops there.
                    selectedIndex += selectedIndex > 0 ? -1 : 0;
                    break;

                case 4:
                    optionIndex = (byte) (1 - optionIndex);
                    break;

                case 6:
                    if (subState == 0) {
                        // The menu wraps: from 0, (0 - 1 + 5) % 5 = 4.
                        selectedIndex = (byte) ((selectedIndex - 1 + menuItemCount) % menuItemCount);
                    } else if (subState == 1) {
                        optionIndex = (byte) ((optionIndex - 1 + 3) % 3);
                    } else if (subState == 3) {
                        // Help scrolling stops at 0.
                        optionIndex -= optionIndex == 0 ? 0 : 1;
                    }
                    break;
            }
            repeatKey = 0;
        } else if (keyCode == KEY_NUM8) {
            switch (gameState) {
                case 2:
                    // Level map: down stops at highestLevel.
                    selectedIndex += selectedIndex < highestLevel ? 1 : 0;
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
                        // Help scrolling stops at 34.
                        optionIndex += optionIndex == 34 ? 0 : 1;
                    }
                    break;
            }
            repeatKey = 0;
        } else if (keyCode == KEY_NUM5) {
            switch (gameState) {
                case 0:
                    // Firing is allowed only when the chain is in a shooting state and nothing is
                    // in flight.
                    if ((playState == 1 || playState == 2 || playState == 3
                            || playState == 4 || playState == 11 || playState == 13)
                            && !shotFired) {
                        shotBallColor = loadedBallColor;
                        loadedBallColor = nextBallColor;
                        // With no colours left, nextBallColor keeps its old value. This also keeps the
                        // modulo from dividing by zero.
                        if (ballCount != 0) {
                            nextBallColor = (byte) ballColors[Math.abs(random.nextInt()) % ballCount];
                        }
                        // The shot starts 22 pixels right of shooterX and 54 pixels above the bottom
                        // of the logical area.
                        shotX = shooterX + 22;
                        shotY = logicalHeight - 54;
                        shotFired = true;
                        crabShooting = true;
                        // The shot kind follows the state: normal ball, dagger or blast.
                        // playStates 2 and 3 keep the ballShot set when the effect started, and 13
                        // is tested by checkColorHit every frame.
                        if (playState == 1) {
                            ballShot = true;
                        } else if (playState == 4) {
                            daggerShot = true;
                        } else if (playState == 11) {
                            blastShot = true;
                        }
                    }
                    break;

                case 2:
                    // Level map: loads the chosen level and starts play with music.
                    levelIndex = selectedIndex;
                    loadLevel(levelIndex);
                    selectedIndex = 0;
                    frameTick = 0;
                    stateTimer = 0;
                    playMusic();
                    gameState = 0;
                    break;

                case 3:
                    // Continue prompt: 0 reloads the level and plays on; 1 ends the game.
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
                    // Pause prompt: 0 resumes; 1 opens the six-item menu.
                    if (optionIndex == 0) {
                        playMusic();
                        buildLevelSprites(levelIndex);
                        gameState = 0;
                    } else {
                        buildMenuSprites();
                        menuItemCount = 6;
                        frameTick = 0;
                        stateTimer = 0;
                        stopMusic();
                        gameState = 6;
                    }
                    break;

                case 6:
                    // On sub-pages only the settings page reacts to fire, toggling the selected
                    // row.
                    if (subState == 1 || subState == 2 || subState == 3 || subState == 4) {
                        if (subState == 1) {
                            if (optionIndex == 0) {
                                soundEnabled = !soundEnabled;
                            } else if (optionIndex == 1) {
                                vibrationEnabled = !vibrationEnabled;
                            } else {
                                tracerOn = !tracerOn;
                            }
                            saveSettings();
                        }
                    } else {
                        chooseMenuItem();
                    }
                    break;

                case 7:
                    // Splash to menu; the splash picture is released.
                    splashImage = null;
                    stateTimer = 0;
                    frameTick = 0;
                    optionIndex = 0;
                    buildMenuSprites();
                    stopMusic();
                    gameState = 6;
                    break;
            }
            repeatKey = 0;
        } else {
            // Other keys go through their game action and re-enter as number keys.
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
        // Any release stops held movement.
        repeatKey = 0;
    }

    public final void keyRepeated(int keyCode) {
        // Repeats are passed on only while a movement key is held, so only left and right repeat.
        if (repeatKey != 0) {
            keyPressed(keyCode);
        }
    }

    public final void sizeChanged(int width, int height) {
        // Recentres the logical area on the new size.
        screenWidth = width;
        screenHeight = height;
        offsetX = (width - logicalWidth) >> 1;
        offsetY = (height - logicalHeight) >> 1;
    }

    // ── showNotify / hideNotify ───────────────────────────────────────────
    public final void showNotify() {
    }

    public final void hideNotify() {
        // When hidden during play the game goes to the pause prompt and the music stops.
        if (gameState == 0 || gameState == 4) {
            gameState = 4;
            stopMusic();
        }
        if (gameState == 6) {
            stopMusic();
        }
    }

    /**
     * Draws text with the bitmap font, wrapping at spaces and newlines so no line passes maxWidth,
     * 22 pixels per line. align 0 is left, 1 is centred within maxWidth and any other value
     * right-aligns to x. The caller's clip is restored after each glyph and at the end.
     */
    private void drawText(String text, Graphics g, int x, int y, int fontIndex, int maxWidth, int align) {
        char[] chars = text.toCharArray();
        int lineEnd = -1;
        // The caller's clip is saved so each glyph can be clipped and the clip then restored.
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
                if (i == chars.length || chars[i] == '\n') {
                    lineWidth += wordWidth;
                    lineEnd = i;
                    break;
                }
                if (chars[i] == ' ') {
                    lineWidth += wordWidth;
                    lineEnd = i;
                    // A space ends a word and counts 3 pixels toward the next one.
                    wordWidth = 3;
                } else if (chars[i] > ' ' && chars[i] <= '}') {
                    // Only characters from '!' to '}' have widths; other characters add nothing.
                    wordWidth += charWidths[fontIndex][chars[i] - 33];
                }
                i++;
            }
            // A word wider than maxWidth has no break before it: the line runs on to its end.
            if (lineEnd < lineStart) {
                while (i < chars.length && chars[i] != ' ' && chars[i] != '\n') {
                    i++;
                }
                lineEnd = i;
            }
            int lineX;
            if (align == 0) {
                lineX = x;
            } else if (align == 1) {
                lineX = x + (maxWidth - lineWidth >> 1);
            } else {
                lineX = x - lineWidth;
            }
            // Drawing stops at lineEnd, the break that fit.
            for (int charIdx = lineStart; charIdx < lineEnd; charIdx++) {
                int fontSym = chars[charIdx] - 33;
                if (chars[charIdx] <= ' ') {
                    lineX += 3; // space character width
                } else if (chars[charIdx] <= '}') {
                    // clipRect narrows the saved clip to one glyph cell.
                    g.clipRect(lineX, y, charWidths[fontIndex][fontSym], fontCellSize[fontIndex][1]);
                    // Shifts the sheet so the glyph's cell sits at lineX, y: for 'B', symbol 33,
                    // column 2 and row 1, the sheet is drawn 36 left and 20 up with font 0.
                    g.drawImage(fontImages[fontIndex], lineX - (fontSym >> 4) * fontCellSize[fontIndex][0], y - (fontSym & 0xf) * fontCellSize[fontIndex][1], 20);
                    lineX += charWidths[fontIndex][fontSym] + 1;
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // The next line starts 22 pixels lower; lineStart moves past the break.
            y += 22;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // ── TextBox and high score ───────────────────────────────────────────

    private void showNameInput() {
        // The box accepts up to 10 characters of any kind.
        if (nameBox == null) {
            nameBox = new TextBox("Enter Your Name", "", 10, TextField.ANY);
            okCommand = new Command("OK", Command.OK, 1);
            cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
            nameBox.addCommand(okCommand);
            nameBox.addCommand(cancelCommand);
            nameBox.setCommandListener(this);
        }

        // The box replaces the canvas until one of its commands returns.
        Display.getDisplay(midlet).setCurrent(nameBox);
    }

    /**
     * OK with a non-empty name stores the score and returns to the five-item menu; an empty name
     * leaves the box open. Cancel returns without storing.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            String name = nameBox.getString();
            if (name != null && name.length() > 0) {
                playerName = name;

                nameBox.removeCommand(okCommand);
                nameBox.removeCommand(cancelCommand);
                okCommand = null;
                cancelCommand = null;
                nameBox = null;

                insertHighScore();
                saveHighScores();

                menuItemCount = 5;
                buildMenuSprites();
                stopMusic();
                gameState = 6;
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else if (c == cancelCommand) {
            nameBox.removeCommand(okCommand);
            nameBox.removeCommand(cancelCommand);
            okCommand = null;
            cancelCommand = null;
            nameBox = null;

            menuItemCount = 5;
            buildMenuSprites();
            stopMusic();
            gameState = 6;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * A score above the fifth entry opens the name box; otherwise the menu is set up at once.
     * gameState 6 is set either way.
     */
    private void checkHighScore(int score) {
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

    /**
     * Puts the new score in the last slot and moves it up while it beats the entry above.
     * 500,400,300,200,100 with 350 becomes 500,400,350,300,200.
     */
    private void insertHighScore() {
        if (newScore > highScores[4]) {
            highScores[4] = newScore;
            highScoreNames[4] = playerName;
            // Move the new entry up while it beats the one above
            for (int i = 4; i > 0; i--) {
                if (highScores[i] > highScores[i - 1]) {
                    highScores[i] = highScores[i - 1];
                    highScoreNames[i] = highScoreNames[i - 1];
                    highScores[i - 1] = newScore;
                    highScoreNames[i - 1] = playerName;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Reads the five score records, or creates them with score 0 and the name " - ". Any failure
     * leaves the defaults.
     */
    private void loadHighScores() {

        int i;
        try {
            recordStore = RecordStore.openRecordStore("ANGLEBALLSCORE", true);
            byte[] recData;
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
                // Record IDs 1-5 map to indexes 0-4, read from the highest ID down.
                for (i = recordStore.getNextRecordID() - 1; i > 0; i--) {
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

    /**
     * Writes each entry over its record, IDs 1-5; these records must exist, and loadHighScores
     * creates them.
     */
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

                recordStore.setRecord(i, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    // ── Settings persistence ─────────────────────────────────────────────
    private void loadSettings() {
        // Record 1 holds sound and then vibration as booleans; a new store gets the current
        // values.
        try {

            RecordStore setting = RecordStore.openRecordStore("ANGLEBALLSETTINGS", true);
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
                byte setData[] = setting.getRecord(1);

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
            // Overwrites record 1 with the two flags; tracerOn is not written.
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
            setting.closeRecordStore();

        } catch (Exception e) {
        }

    }

    /**
     * Only a higher level is stored.
     */
    private void updateHighestLevel(int point) {
        if (point > highestLevel) {
            highestLevel = point;
            saveHighestLevel();
        }
    }

    /**
     * Reads record 1, or creates it with 0; errors are printed and leave 0.
     */
    private void loadHighestLevel() {
        try {
            recordStore = RecordStore.openRecordStore("ANGLEBALLLEVEL", true);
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
                byte b[] = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 0, b.length));
                highestLevel = in.readInt();
                in.close();
            }
            recordStore.closeRecordStore();

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ERROR get level : ").append(e).toString());
        }

    }

    /**
     * Overwrites record 1 with highestLevel; the record is created by loadHighestLevel.
     */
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
            recordStore.closeRecordStore();

        } catch (Exception e) {
        }

    }

    /**
     * Music plays only with sound on; the player is created once and loops without end (loop count
     * -1).
     */
    private void playMusic() {
        try {
            if (soundEnabled) {
                if (music == null) {
                    music = Manager.createPlayer(getClass().getResourceAsStream("/res/underwater.wav"),
                    "audio/x-wav");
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

    /**
     * Stops only a started player, so repeated calls do nothing.
     */
    private void stopMusic() {
        try {
            if (music != null && music.getState() == Player.STARTED) {
                music.stop();
            }
        } catch (Exception e) {
            System.out.println("Exception at stop music");
        }
    }

    /**
     * A 300 ms vibration, only when enabled.
     */
    private void vibrate() {
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(300);
        }
    }

    /**
     * cos(a) = sin(90 - a), and sin folds negative angles: cos(270) = sin(-180) = sin(180) = 0.
     */
    private int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Angles are folded into 0-360 and read from the quarter table by quadrant: sin(200) =
     * -sineTable[20] = -5604. 360 is read as sineTable[0] = 0.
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

    /**
     * Direction in whole degrees from (x1,y1) to (x2,y2), measured from +x toward +y. The ratio of
     * the shorter to the longer side is matched in tanTable, then folded by quadrant. From (0,0)
     * to (100,50) the ratio is 512, and the first entry not below it is 27, so the result is 27.
     */
    private int angleBetween(int x1, int y1, int x2, int y2) {
        int a = Math.abs(x2 - x1);
        int b = Math.abs(y2 - y1);
        int abRatio = 0;

        // ratio of the shorter to the longer side, scaled by 1024
        if (a != 0 && b != 0) {
            abRatio = a < b ? (a << 10) / b : (b << 10) / a;
        }

        int angle;
        // A zero ratio means one side is 0: angle 0, turned into 90 below when the x side is the
        // shorter.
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
                while (abRatio > tanTable[angle]) {
                    angle++;
                }
        }

        // When x is the shorter side the table angle is measured from the y axis, so it becomes 90
        // minus that angle.
        if (a < b) {
            angle = 90 - angle;
        }

        if (x2 < x1) {
            angle = 180 - angle;
        }
        if (y2 < y1) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Length along a direction: the larger of the x and y components divided by the cosine or
     * sine, both scaled by 2^14. Angles 45-134 and 225-314 use y and sin; the rest use x and cos
     * through sin(90 - angle). From (0,0) to (30,40) the angle is 53 and the length (40 << 14) /
     * 13085 = 50.
     */
    private int scaledDistance(int x1, int y1, int x2, int y2, int angle) {
        int quadrant = ((angle + 45) % 360) / 90;
        if (quadrant != 0 && quadrant != 2) {
            return Math.abs(((y2 - y1) << 14) / sin(angle));
        }
        return Math.abs(((x2 - x1) << 14) / sin(90 - angle));
    }

	/** fills the level path segments for the current level index */
	private void loadPoints() {
		// Every level's first row is a straight 1000-unit lead-in, such as (112,-920) to (112,80)
		// for level 0; the chain is laid out along it, and balls on segment 0 are not drawn in
		// normal play. In level 0 each later row starts where the one before ends.
		try {
			switch (levelIndex) {
				// Level 0's lead-in comes down from above.
				case 0:
					this.pathSegments = new int[][]{
							{112, -920, 112, 80},
							{112, 80, 142, 107},
							{142, 107, 174, 112},
							{174, 112, 197, 83},
							{197, 83, 220, 47},
							{220, 47, 255, 41},
							{255, 41, 284, 82},
							{284, 82, 310, 113},
							{310, 113, 346, 107},
							{346, 107, 372, 56},
							{372, 56, 399, 35},
							{399, 35, 431, 52},
							{431, 52, 460, 98},
							{460, 98, 495, 120},
							{495, 120, 516, 140},
							{516, 140, 513, 172},
							{513, 172, 459, 215},
							{459, 215, 426, 262},
							{426, 262, 404, 274},
							{404, 274, 377, 256},
							{377, 256, 342, 203},
							{342, 203, 311, 194},
							{311, 194, 284, 235},
							{284, 235, 257, 267},
							{257, 267, 219, 260},
							{219, 260, 190, 209},
							{190, 209, 153, 199},
							{153, 199, 122, 222},
							{122, 222, 122, 269}
					};
					break;
				// Level 1's lead-in also comes from above.
				case 1:
					this.pathSegments = new int[][]{
							{478, -821, 478, 179},
							{478, 179, 449, 211},
							{449, 211, 411, 233},
							{411, 233, 367, 250},
							{367, 250, 323, 256},
							{323, 256, 268, 253},
							{268, 253, 224, 237},
							{224, 237, 191, 214},
							{191, 214, 171, 187},
							{171, 187, 160, 153},
							{160, 153, 169, 117},
							{169, 117, 191, 85},
							{191, 85, 226, 60},
							{226, 60, 249, 53},
							{249, 53, 283, 50},
							{283, 50, 321, 55},
							{321, 55, 360, 71},
							{360, 71, 385, 99},
							{385, 99, 392, 134},
							{392, 134, 372, 168},
							{372, 168, 341, 187},
							{341, 187, 313, 194},
							{313, 194, 271, 185},
							{271, 185, 251, 170},
							{251, 170, 243, 153},
							{243, 153, 247, 132},
							{247, 132, 259, 119},
							{259, 119, 282, 114},
							{282, 114, 296, 121},
							{296, 121, 297, 142},
							{297, 142, 309, 156},
							{309, 156, 331, 153},
							{331, 153, 349, 132},
							{349, 132, 344, 111},
							{344, 111, 327, 97},
							{327, 97, 306, 84},
							{306, 84, 280, 81},
							{280, 81, 245, 89},
							{245, 89, 221, 101},
							{221, 101, 205, 127},
							{205, 127, 204, 151},
							{204, 151, 211, 178},
							{211, 178, 234, 199},
							{234, 199, 261, 213},
							{261, 213, 289, 221},
							{289, 221, 317, 223},
							{317, 223, 347, 217},
							{347, 217, 379, 203},
							{379, 203, 407, 183},
							{407, 183, 424, 159},
							{424, 159, 433, 129},
							{433, 129, 425, 98},
							{425, 98, 415, 79}
					};
					break;
				// Level 2's lead-in comes from the left.
				case 2:
					this.pathSegments = new int[][]{
							{-880, 171, 120, 171},
							{120, 171, 197, 169},
							{197, 169, 223, 164},
							{223, 164, 237, 157},
							{237, 157, 247, 133},
							{247, 133, 255, 104},
							{255, 104, 274, 69},
							{274, 69, 305, 46},
							{305, 46, 349, 35},
							{349, 35, 403, 34},
							{403, 34, 465, 55},
							{465, 55, 503, 95},
							{503, 95, 512, 133},
							{512, 133, 504, 151},
							{504, 151, 481, 149},
							{481, 149, 461, 105},
							{461, 105, 425, 77},
							{425, 77, 358, 67},
							{358, 67, 308, 93},
							{308, 93, 293, 128},
							{293, 128, 304, 159},
							{304, 159, 331, 165},
							{331, 165, 354, 148},
							{354, 148, 361, 127},
							{361, 127, 378, 113},
							{378, 113, 398, 117},
							{398, 117, 403, 171},
							{403, 171, 396, 192},
							{396, 192, 382, 203},
							{382, 203, 249, 205},
							{249, 205, 227, 209},
							{227, 209, 213, 223},
							{213, 223, 215, 245},
							{215, 245, 240, 259},
							{240, 259, 482, 259}
					};
					break;
				// Level 3's lead-in comes up from below.
				case 3:
					this.pathSegments = new int[][]{
							{131, 1231, 131, 231},
							{131, 231, 296, 53},
							{296, 53, 308, 39},
							{308, 39, 325, 44},
							{325, 44, 493, 214},
							{493, 214, 507, 233},
							{507, 233, 486, 249},
							{486, 249, 463, 237},
							{463, 237, 338, 106},
							{338, 106, 327, 92},
							{327, 92, 307, 100},
							{307, 100, 193, 221},
							{193, 221, 175, 235},
							{175, 235, 183, 249},
							{183, 249, 199, 250},
							{199, 250, 219, 237},
							{219, 237, 304, 151},
							{304, 151, 315, 135},
							{315, 135, 331, 143},
							{331, 143, 419, 238},
							{419, 238, 406, 261}
					};
					break;
				// Level 4's lead-in comes from the right.
				case 4:
					this.pathSegments = new int[][]{
							{1430, 41, 430, 41},
							{430, 41, 186, 41},
							{186, 41, 140, 53},
							{140, 53, 127, 74},
							{127, 74, 148, 101},
							{148, 101, 460, 99},
							{460, 99, 498, 104},
							{498, 104, 516, 129},
							{516, 129, 497, 155},
							{497, 155, 168, 156},
							{168, 156, 141, 167},
							{141, 167, 131, 191},
							{131, 191, 153, 215},
							{153, 215, 472, 213},
							{472, 213, 506, 225},
							{506, 225, 514, 250},
							{514, 250, 497, 270},
							{497, 270, 210, 273}
					};
					break;
				// Level 5's lead-in comes from the right.
				case 5:
					this.pathSegments = new int[][]{
							{1302, 92, 302, 92},
							{302, 92, 295, 59},
							{295, 59, 264, 37},
							{264, 37, 168, 37},
							{168, 37, 131, 62},
							{131, 62, 125, 94},
							{125, 94, 152, 114},
							{152, 114, 210, 122},
							{210, 122, 240, 142},
							{240, 142, 237, 176},
							{237, 176, 219, 195},
							{219, 195, 173, 200},
							{173, 200, 144, 214},
							{144, 214, 135, 244},
							{135, 244, 160, 264},
							{160, 264, 275, 266},
							{275, 266, 296, 233},
							{296, 233, 295, 197},
							{295, 197, 313, 176},
							{313, 176, 343, 184},
							{343, 184, 351, 241},
							{351, 241, 365, 265},
							{365, 265, 481, 268},
							{481, 268, 501, 239},
							{501, 239, 499, 212},
							{499, 212, 445, 198},
							{445, 198, 407, 180},
							{407, 180, 398, 146},
							{398, 146, 433, 121},
							{433, 121, 496, 114},
							{496, 114, 516, 84},
							{516, 84, 498, 49},
							{498, 49, 367, 44}
					};
					break;
				// Level 6's lead-in comes from the left.
				case 6:
					this.pathSegments = new int[][]{
							{-850, 254, 150, 254},
							{150, 254, 230, 254},
							{230, 254, 249, 252},
							{249, 252, 266, 242},
							{266, 242, 277, 226},
							{277, 226, 275, 205},
							{275, 205, 259, 190},
							{259, 190, 240, 184},
							{240, 184, 217, 179},
							{217, 179, 200, 167},
							{200, 167, 195, 144},
							{195, 144, 201, 126},
							{201, 126, 218, 115},
							{218, 115, 237, 110},
							{237, 110, 257, 105},
							{257, 105, 271, 92},
							{271, 92, 277, 73},
							{277, 73, 284, 55},
							{284, 55, 305, 41},
							{305, 41, 329, 40},
							{329, 40, 350, 53},
							{350, 53, 359, 75},
							{359, 75, 366, 94},
							{366, 94, 392, 110},
							{392, 110, 420, 114},
							{420, 114, 438, 128},
							{438, 128, 443, 149},
							{443, 149, 433, 167},
							{433, 167, 412, 180},
							{412, 180, 382, 187},
							{382, 187, 363, 204},
							{363, 204, 362, 231},
							{362, 231, 378, 249},
							{378, 249, 411, 254},
							{411, 254, 484, 254}
					};
					break;
				// Level 7's lead-in comes from the right.
				case 7:
					this.pathSegments = new int[][]{
							{1235, 241, 235, 241},
							{235, 241, 163, 242},
							{163, 242, 138, 236},
							{138, 236, 122, 219},
							{122, 219, 135, 201},
							{135, 201, 227, 198},
							{227, 198, 255, 188},
							{255, 188, 255, 163},
							{255, 163, 157, 156},
							{157, 156, 130, 143},
							{130, 143, 124, 117},
							{124, 117, 142, 101},
							{142, 101, 166, 97},
							{166, 97, 260, 67},
							{260, 67, 343, 63},
							{343, 63, 440, 84},
							{440, 84, 461, 93},
							{461, 93, 500, 97},
							{500, 97, 517, 114},
							{517, 114, 510, 147},
							{510, 147, 421, 152},
							{421, 152, 387, 162},
							{387, 162, 381, 182},
							{381, 182, 401, 198},
							{401, 198, 486, 198},
							{486, 198, 513, 205},
							{513, 205, 515, 229},
							{515, 229, 499, 242},
							{499, 242, 386, 243}
					};
					break;
				// Level 8's lead-in comes from the left.
				case 8:
					this.pathSegments = new int[][]{
							{-852, 71, 148, 71},
							{148, 71, 471, 70},
							{471, 70, 498, 69},
							{498, 69, 518, 82},
							{518, 82, 519, 147},
							{519, 147, 508, 165},
							{508, 165, 482, 167},
							{482, 167, 445, 131},
							{445, 131, 429, 116},
							{429, 116, 407, 123},
							{407, 123, 383, 147},
							{383, 147, 369, 159},
							{369, 159, 333, 125},
							{333, 125, 310, 113},
							{310, 113, 280, 144},
							{280, 144, 263, 157},
							{263, 157, 229, 128},
							{229, 128, 206, 113},
							{206, 113, 161, 155},
							{161, 155, 135, 169},
							{135, 169, 124, 183},
							{124, 183, 140, 198},
							{140, 198, 480, 198},
							{480, 198, 507, 197},
							{507, 197, 522, 222},
							{522, 222, 516, 247},
							{516, 247, 194, 250}
					};
					break;
				// Level 9's lead-in comes from the left.
				case 9:
					this.pathSegments = new int[][]{
							{-881, 236, 119, 236},
							{119, 236, 177, 237},
							{177, 237, 193, 231},
							{193, 231, 194, 222},
							{194, 222, 158, 170},
							{158, 170, 158, 155},
							{158, 155, 166, 146},
							{166, 146, 217, 140},
							{217, 140, 227, 146},
							{227, 146, 263, 226},
							{263, 226, 277, 237},
							{277, 237, 295, 238},
							{295, 238, 306, 229},
							{306, 229, 261, 90},
							{261, 90, 264, 78},
							{264, 78, 273, 69},
							{273, 69, 326, 63},
							{326, 63, 340, 68},
							{340, 68, 347, 82},
							{347, 82, 382, 230},
							{382, 230, 392, 238},
							{392, 238, 421, 239},
							{421, 239, 435, 229},
							{435, 229, 397, 48},
							{397, 48, 404, 38},
							{404, 38, 415, 34},
							{415, 34, 453, 31},
							{453, 31, 465, 39},
							{465, 39, 506, 234}
					};
					break;
				// Level 10's lead-in comes from the right.
				case 10:
					this.pathSegments = new int[][]{
							{1529, 68, 529, 68},
							{529, 68, 181, 68},
							{181, 68, 145, 70},
							{145, 70, 120, 89},
							{120, 89, 127, 132},
							{127, 132, 192, 194},
							{192, 194, 250, 215},
							{250, 215, 303, 213},
							{303, 213, 325, 189},
							{325, 189, 322, 159},
							{322, 159, 293, 145},
							{293, 145, 225, 147},
							{225, 147, 199, 143},
							{199, 143, 181, 131},
							{181, 131, 195, 112},
							{195, 112, 475, 111},
							{475, 111, 507, 116},
							{507, 116, 517, 133},
							{517, 133, 503, 154},
							{503, 154, 409, 155},
							{409, 155, 372, 164},
							{372, 164, 380, 192},
							{380, 192, 407, 197},
							{407, 197, 491, 194},
							{491, 194, 514, 209},
							{514, 209, 511, 241},
							{511, 241, 489, 251},
							{489, 251, 212, 250}
					};
					break;
				// Level 11's lead-in comes from above.
				case 11:
					this.pathSegments = new int[][]{
							{230, -936, 230, 64},
							{230, 64, 144, 125},
							{144, 125, 127, 139},
							{127, 139, 120, 159},
							{120, 159, 180, 216},
							{180, 216, 286, 250},
							{286, 250, 422, 249},
							{422, 249, 485, 228},
							{485, 228, 518, 191},
							{518, 191, 518, 148},
							{518, 148, 489, 112},
							{489, 112, 466, 101},
							{466, 101, 442, 114},
							{442, 114, 464, 149},
							{464, 149, 462, 185},
							{462, 185, 409, 214},
							{409, 214, 309, 214},
							{309, 214, 235, 196},
							{235, 196, 195, 169},
							{195, 169, 182, 157},
							{182, 157, 232, 110},
							{232, 110, 253, 100},
							{253, 100, 282, 109},
							{282, 109, 265, 139},
							{265, 139, 261, 155},
							{261, 155, 333, 181},
							{333, 181, 404, 177},
							{404, 177, 416, 169},
							{416, 169, 373, 116},
							{373, 116, 366, 101},
							{366, 101, 376, 86},
							{376, 86, 499, 67}
					};
					break;
				// Level 12's lead-in comes from above.
				case 12:
					this.pathSegments = new int[][]{
							{440, -926, 440, 74},
							{440, 74, 456, 85},
							{456, 85, 472, 114},
							{472, 114, 477, 147},
							{477, 147, 453, 197},
							{453, 197, 409, 238},
							{409, 238, 366, 257},
							{366, 257, 314, 261},
							{314, 261, 262, 256},
							{262, 256, 205, 223},
							{205, 223, 181, 193},
							{181, 193, 166, 161},
							{166, 161, 175, 111},
							{175, 111, 204, 82},
							{204, 82, 243, 61},
							{243, 61, 289, 49},
							{289, 49, 341, 52},
							{341, 52, 386, 69},
							{386, 69, 418, 92},
							{418, 92, 432, 121},
							{432, 121, 432, 155},
							{432, 155, 417, 188},
							{417, 188, 385, 215},
							{385, 215, 341, 233},
							{341, 233, 291, 231},
							{291, 231, 247, 210},
							{247, 210, 220, 185},
							{220, 185, 211, 155},
							{211, 155, 219, 119},
							{219, 119, 247, 92},
							{247, 92, 289, 78},
							{289, 78, 337, 81},
							{337, 81, 374, 104},
							{374, 104, 397, 135},
							{397, 135, 392, 167},
							{392, 167, 328, 196}
					};
					break;
				// Level 13's lead-in comes from above.
				case 13:
					this.pathSegments = new int[][]{
							{453, -781, 453, 219},
							{453, 219, 405, 237},
							{405, 237, 359, 251},
							{359, 251, 311, 257},
							{311, 257, 261, 253},
							{261, 253, 215, 238},
							{215, 238, 183, 209},
							{183, 209, 169, 175},
							{169, 175, 171, 144},
							{171, 144, 181, 114},
							{181, 114, 205, 84},
							{205, 84, 239, 61},
							{239, 61, 288, 47},
							{288, 47, 340, 45},
							{340, 45, 393, 53},
							{393, 53, 434, 66},
							{434, 66, 467, 89},
							{467, 89, 471, 124},
							{471, 124, 444, 168},
							{444, 168, 397, 203},
							{397, 203, 356, 224},
							{356, 224, 303, 234},
							{303, 234, 255, 225},
							{255, 225, 221, 197},
							{221, 197, 213, 165},
							{213, 165, 220, 132},
							{220, 132, 242, 103},
							{242, 103, 273, 80},
							{273, 80, 318, 69},
							{318, 69, 372, 73},
							{372, 73, 415, 93},
							{415, 93, 426, 118},
							{426, 118, 413, 149},
							{413, 149, 385, 176},
							{385, 176, 345, 197},
							{345, 197, 295, 197},
							{295, 197, 271, 186},
							{271, 186, 265, 167},
							{265, 167, 287, 141},
							{287, 141, 334, 119}
					};
					break;
				// Level 14's lead-in comes from the right.
				case 14:
					this.pathSegments = new int[][]{
							{1514, 99, 514, 99},
							{514, 99, 471, 75},
							{471, 75, 430, 59},
							{430, 59, 387, 53},
							{387, 53, 317, 50},
							{317, 50, 248, 46},
							{248, 46, 205, 52},
							{205, 52, 180, 57},
							{180, 57, 157, 67},
							{157, 67, 153, 84},
							{153, 84, 179, 105},
							{179, 105, 221, 118},
							{221, 118, 265, 112},
							{265, 112, 330, 96},
							{330, 96, 372, 84},
							{372, 84, 412, 89},
							{412, 89, 448, 105},
							{448, 105, 462, 118},
							{462, 118, 462, 135},
							{462, 135, 454, 152},
							{454, 152, 411, 146},
							{411, 146, 348, 135},
							{348, 135, 278, 136},
							{278, 136, 213, 139},
							{213, 139, 188, 142},
							{188, 142, 169, 150},
							{169, 150, 168, 169},
							{168, 169, 185, 193},
							{185, 193, 226, 207},
							{226, 207, 272, 209},
							{272, 209, 335, 191},
							{335, 191, 394, 177},
							{394, 177, 439, 186},
							{439, 186, 470, 202},
							{470, 202, 475, 221},
							{475, 221, 446, 243},
							{446, 243, 382, 249},
							{382, 249, 267, 248},
							{267, 248, 192, 230},
							{192, 230, 108, 187}
					};
					break;
				// Level 15's lead-in comes from the left.
				case 15:
					this.pathSegments = new int[][]{
							{-865, 55, 135, 55},
							{135, 55, 229, 54},
							{229, 54, 256, 57},
							{256, 57, 278, 68},
							{278, 68, 287, 90},
							{287, 90, 275, 112},
							{275, 112, 251, 117},
							{251, 117, 177, 116},
							{177, 116, 151, 121},
							{151, 121, 128, 139},
							{128, 139, 131, 169},
							{131, 169, 154, 191},
							{154, 191, 280, 192},
							{280, 192, 309, 179},
							{309, 179, 328, 153},
							{328, 153, 326, 82},
							{326, 82, 339, 61},
							{339, 61, 357, 50},
							{357, 50, 381, 58},
							{381, 58, 385, 136},
							{385, 136, 399, 161},
							{399, 161, 424, 172},
							{424, 172, 447, 155},
							{447, 155, 450, 86},
							{450, 86, 461, 65},
							{461, 65, 488, 55},
							{488, 55, 509, 72},
							{509, 72, 513, 185},
							{513, 185, 496, 214},
							{496, 214, 473, 230},
							{473, 230, 242, 229}
					};
					break;
				// Level 16's lead-in comes from the left.
				case 16:
					this.pathSegments = new int[][]{
							{-868, 50, 132, 50},
							{132, 50, 257, 50},
							{257, 50, 283, 51},
							{283, 51, 296, 69},
							{296, 69, 288, 92},
							{288, 92, 159, 92},
							{159, 92, 131, 101},
							{131, 101, 117, 123},
							{117, 123, 135, 149},
							{135, 149, 251, 151},
							{251, 151, 277, 156},
							{277, 156, 293, 178},
							{293, 178, 278, 205},
							{278, 205, 202, 207},
							{202, 207, 176, 229},
							{176, 229, 183, 257},
							{183, 257, 207, 269},
							{207, 269, 431, 271},
							{431, 271, 457, 259},
							{457, 259, 467, 237},
							{467, 237, 452, 216},
							{452, 216, 393, 213},
							{393, 213, 363, 207},
							{363, 207, 341, 189},
							{341, 189, 354, 163},
							{354, 163, 475, 156},
							{475, 156, 506, 145},
							{506, 145, 519, 123},
							{519, 123, 507, 100},
							{507, 100, 369, 97},
							{369, 97, 350, 87},
							{350, 87, 339, 73},
							{339, 73, 352, 51},
							{352, 51, 507, 50}
					};
					break;
				// Level 17's lead-in comes from above.
				case 17:
					this.pathSegments = new int[][]{
							{523, -961, 523, 39},
							{523, 39, 520, 78},
							{520, 78, 509, 98},
							{509, 98, 479, 91},
							{479, 91, 449, 57},
							{449, 57, 425, 42},
							{425, 42, 391, 63},
							{391, 63, 371, 79},
							{371, 79, 349, 75},
							{349, 75, 324, 45},
							{324, 45, 301, 39},
							{301, 39, 273, 65},
							{273, 65, 261, 81},
							{261, 81, 243, 85},
							{243, 85, 215, 53},
							{215, 53, 192, 41},
							{192, 41, 149, 81},
							{149, 81, 127, 91},
							{127, 91, 109, 105},
							{109, 105, 121, 131},
							{121, 131, 485, 133},
							{485, 133, 513, 135},
							{513, 135, 527, 154},
							{527, 154, 504, 175},
							{504, 175, 155, 175},
							{155, 175, 129, 174},
							{129, 174, 109, 181},
							{109, 181, 116, 203},
							{116, 203, 141, 214},
							{141, 214, 173, 249},
							{173, 249, 199, 264},
							{199, 264, 230, 231},
							{230, 231, 253, 221},
							{253, 221, 286, 252},
							{286, 252, 310, 265},
							{310, 265, 343, 228},
							{343, 228, 365, 219},
							{365, 219, 402, 253},
							{402, 253, 425, 263},
							{425, 263, 449, 241},
							{449, 241, 474, 213},
							{474, 213, 497, 205},
							{497, 205, 518, 214},
							{518, 214, 519, 271}
					};
					break;
				// Level 18's lead-in comes from the right.
				case 18:
					this.pathSegments = new int[][]{
							{1252, 44, 252, 44},
							{252, 44, 191, 52},
							{191, 52, 145, 82},
							{145, 82, 120, 129},
							{120, 129, 132, 178},
							{132, 178, 174, 219},
							{174, 219, 230, 234},
							{230, 234, 283, 223},
							{283, 223, 333, 179},
							{333, 179, 378, 149},
							{378, 149, 413, 145},
							{413, 145, 442, 158},
							{442, 158, 463, 169},
							{463, 169, 471, 137},
							{471, 137, 446, 93},
							{446, 93, 400, 77},
							{400, 77, 346, 88},
							{346, 88, 315, 128},
							{315, 128, 289, 170},
							{289, 170, 253, 196},
							{253, 196, 200, 190},
							{200, 190, 169, 167},
							{169, 167, 159, 138},
							{159, 138, 169, 111},
							{169, 111, 214, 85},
							{214, 85, 264, 87},
							{264, 87, 299, 85},
							{299, 85, 337, 60},
							{337, 60, 389, 46},
							{389, 46, 448, 55},
							{448, 55, 498, 97},
							{498, 97, 508, 147},
							{508, 147, 483, 202},
							{483, 202, 396, 239}
					};
					break;
				// Level 19's lead-in comes from the left.
				case 19:
					this.pathSegments = new int[][]{
							{-635, 50, 365, 50},
							{365, 50, 472, 97},
							{472, 97, 513, 138},
							{513, 138, 514, 173},
							{514, 173, 482, 210},
							{482, 210, 420, 229},
							{420, 229, 353, 235},
							{353, 235, 282, 231},
							{282, 231, 190, 211},
							{190, 211, 134, 173},
							{134, 173, 123, 138},
							{123, 138, 143, 106},
							{143, 106, 175, 80},
							{175, 80, 230, 65},
							{230, 65, 296, 69},
							{296, 69, 376, 89},
							{376, 89, 449, 130},
							{449, 130, 466, 150},
							{466, 150, 456, 184},
							{456, 184, 412, 204},
							{412, 204, 335, 211},
							{335, 211, 227, 194},
							{227, 194, 169, 162},
							{169, 162, 162, 134},
							{162, 134, 188, 103},
							{188, 103, 238, 91},
							{238, 91, 316, 99},
							{316, 99, 395, 140}
					};
					break;
				// Any index outside 0 to 19 assigns nothing. pathSegments then keeps the previously
				// loaded path, or its initial value if no level was loaded yet.
				default:
					break;
			}
		} catch (Exception f) {
			// The exception is only printed, not rethrown. pathSegments is assigned only after the
			// whole array literal is built, so a failure leaves the earlier path in place, never a
			// partial one.
			f.printStackTrace();
		}
	}
}
