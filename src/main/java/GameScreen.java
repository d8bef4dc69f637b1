import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public AquaBlastLiteMidlet midlet;
    public Thread gameThread;

    public static int logicalWidth;
    public static int screenWidth;
    public static int offsetX;
    public static int offsetY;

    public static int screenWidth2;
    public static int screenHeight;
    public static int screenMode;

    public long frameStartTime;
    public long frameTime;
    public Random random;

    public byte gameState;
    public byte repeatKey = 0;

    public Image splashImage;
    public Image[] backgroundImages;
    public Image bubbleImage;

    public Image[] ballImages;
    public Image[] backgroundImages2;
    public Image[] ballImages2;
    public Image edgeBottomImage;
    public Image edgeTopImage;
    public Image bumperImage;
    public Image[] featureIcons;
    public Image[] iconImages;
    public Image blastImage;
    public Image[] fontImages;
    public Image menuTextImage;
    public Image backgroundImage;
    public Image backgroundImage2;
    public Image arrowImage;
    public Image bubbleImage2;
    public Image cannonImage;
    public Image backgroundImage3;
    public Image[] cursorImages;
    public Image logoImage;
    public Image aboutImage;
    public Image arrowImage2;
    public Image[] boxImages;
    public Image comboImage;
    public Image[] smallBoxImages;
    public Image ceilingImage;
    public Image ballShadowImage;
    public Image bonusImage;
    public Image arrowImage3;
    public Image rightArrowImage;

    public Image badgeImage;
    public Image bufferImage;
    public Sprite animatedSprite;
    public Image captionImage;
    public Image[] buttonImages;
    public Image bannerImage2;
    public Image bannerImage;

    /**
     * Quarter-wave table of 91 entries, one per degree from 0 to 90, scaled so 1.0 is 16384 (1 <<
     * 14). Entry 30 is 8192, half of full scale. This matches the >> 14 in updatePath.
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
     * 46 rising entries from 0 to 1024 (1 << 10).
     */
    public final short[] easeTable = new short[]{
        0, 18, 36, 54, 72, 90, 108, 126,
        144, 162, 181, 199, 218, 236, 255, 274,
        294, 313, 333, 353, 373, 393, 414, 435,
        456, 477, 499, 522, 544, 568, 591, 615,
        640, 665, 691, 717, 744, 772, 800, 829,
        859, 890, 922, 955, 989, 1024
    };

    /**
     * Parallel to highScores; both hold five entries, and the same index pairs a name with its
     * score.
     */
    public String[] highScoreNames = new String[]{" - ", " - ", " - ", " - ", " - "};
    public int[] highScores = new int[]{0, 0, 0, 0, 0};

    public TextBox nameBox;
    public Command okCommand;
    public Command backCommand;
    public String playerName;
    public int menuSelection;
    public RecordStore recordStore;

    public byte menuMode = 5;
    public byte selectedIndex = 0;
    public byte subState;
    public byte animFrame2;
    public byte displayDigits = 5;
    public byte health;
    public byte actionType;
    public byte levelIndex;
    public byte ballCount;
    public byte currentBallType;
    public byte comboCount;
    /**
     * Also the number of path steps between stored points in updatePath.
     */
    public byte ballSize = 28;
    public byte aimDelay;
    public byte ballCount2;
    public byte gameState2;
    public byte animFrame3;
    public byte blinkStep;
    public byte blinkTick;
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
    public int displayScore = 0;
    public int shotLimit = 150;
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
    public int ceilingY = 290;
    public int matchCount;
    public int lastHitIndex = 0;
    public int spriteCount;
    public int animFrame;
    public int itemCount;
    public int pathIndex;
    public int ballTypeCount;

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
    public boolean extraOption;
    public boolean boostActive;
    public boolean fallingActive;
    public boolean effectsActive;
    public boolean blinking;
    public boolean isBlinking;
    public boolean isDragging;
    public boolean isPlayingIntro;

    /**
     * Two rows of 96 entries each, with the last two entries of each row zero.
     */
    public static final byte[][] ballWidthTable = new byte[][]{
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
    public final byte[][] ballBounds = new byte[][]{
        {18, 20},
        {14, 16}
    };
    /**
     * 20 rows of nine values; the third value in every row is 640, the logical width.
     */
    public int[][] levelRects = new int[][]{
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
    public static String[] textLines;

    public Player music;
    public int[][] gridCells;
    /**
     * 22 rows of differing lengths, each holding small non-negative indices.
     */
    public byte[][] curvePatterns = new byte[][]{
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

    public GameScreen(AquaBlastLiteMidlet midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth2 = getWidth();
        screenHeight = getHeight();
        logicalWidth = 640;
        screenWidth = 360;
        // Centres the 640-wide logical area. Subtraction binds before >>, so an 800-pixel screen
        // gives (800 - 640) >> 1 = 80. A narrower screen gives a negative offset, and the
        // arithmetic shift rounds it down.
        offsetX = screenWidth2 - logicalWidth >> 1;
        // The 360 held in screenWidth is taken from the height here, centring the logical area
        // vertically.
        offsetY = screenHeight - screenWidth >> 1;
        random = new Random();
        loadSettings();
        loadScores();
        initLevels();
        // Only these two images load before the game thread starts, and any failure is ignored, so
        // either may stay null. Only slot 0 of backgroundImages is filled.
        try {
            backgroundImages = new Image[3];
            backgroundImages[0] = Image.createImage("/res/bgStrip0.png");

            logoImage = Image.createImage("/res/logo.png");

        } catch (Exception e) {
        }
        stateTimer = 0;
        // The state is set before the game thread starts, so the first frame sees it. The rest of
        // the images are still loading on another thread at that point.
        gameState = 8;
        loadAssets();
        startGameThread();
    }

    private void loadAssets() {
        // Loading runs on its own thread, so every image field below stays null until its line has
        // run. The game thread must tolerate nulls in the meantime.
        new Thread(new Runnable() {
            public final void run() {
                try {
                    backgroundImage3 = Image.createImage("/res/levelMap.png");
                    splashImage = Image.createImage("/res/splash.png");
                    // Only slots 0 to 9 and 18 to 21 are filled; slots 10 to 17 stay null.
                    ballImages2 = new Image[22];
                    ballImages2[7] = Image.createImage("/res/endPlace.png");
                    ballImages2[8] = Image.createImage("/res/startPlace.png");
                    ballImages2[4] = Image.createImage("/res/coral1.png");
                    ballImages2[5] = Image.createImage("/res/coral2.png");
                    ballImages2[6] = Image.createImage("/res/coral3.png");
                    ballImages2[18] = Image.createImage("/res/crabWalk.png");
                    ballImages2[19] = Image.createImage("/res/crabShoot.png");
                    ballImages2[0] = Image.createImage("/res/fish1.png");
                    ballImages2[1] = Image.createImage("/res/fish2.png");
                    ballImages2[2] = Image.createImage("/res/fish3.png");
                    ballImages2[3] = Image.createImage("/res/fish4.png");
                    ballImages2[9] = Image.createImage("/res/bubbles.png");
                    ballImages2[20] = Image.createImage("/res/fish13.png");
                    ballImages2[21] = Image.createImage("/res/fish14.png");
                    bubbleImage = Image.createImage("/res/bubble.png");
                    edgeBottomImage = Image.createImage("/res/plants.png");
                    edgeTopImage = Image.createImage("/res/plants1.png");
                    Image.createImage("/res/rocks.png");
                    bumperImage = Image.createImage("/res/sand.png");
                    ballImages = new Image[5];
                    backgroundImages2 = new Image[5];
                    for (int i = 4; i >= 0; --i) {
                        ballImages[i] = Image.createImage(new StringBuffer().append("/res/ball").append(i).append(".png").toString());
                        backgroundImages2[i] = Image.createImage(new StringBuffer().append("/res/nball").append(i).append(".png").toString());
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
                    backgroundImage2 = Image.createImage("/res/number.png");
                    arrowImage = Image.createImage("/res/life.png");
                    bubbleImage2 = Image.createImage("/res/score.png");
                    fontImages = new Image[1];
                    fontImages[0] = Image.createImage("/res/fontWhite.png");
                    blastImage = Image.createImage("/res/blast.png");
                    menuTextImage = Image.createImage("/res/menuText.png");
                    backgroundImage = Image.createImage("/res/settingsText.png");
                    cannonImage = Image.createImage("/res/gameText.png");
                    Image.createImage("/res/icon.png");
                    cursorImages = new Image[2];
                    cursorImages[0] = Image.createImage("/res/levelMapBall.png");
                    cursorImages[1] = Image.createImage("/res/levelMapBall1.png");
                    aboutImage = Image.createImage("/res/aboutnwm.png");
                    arrowImage2 = Image.createImage("/res/develop.png");
                    boxImages = new Image[2];
                    boxImages[0] = Image.createImage("/res/box1.png");
                    boxImages[1] = Image.createImage("/res/box2.png");
                    comboImage = Image.createImage("/res/title.png");
                    smallBoxImages = new Image[2];
                    smallBoxImages[0] = Image.createImage("/res/smallBox1.png");
                    smallBoxImages[1] = Image.createImage("/res/smallBox2.png");
                    ceilingImage = Image.createImage("/res/twinkle.png");
                    ballShadowImage = Image.createImage("/res/ballShadow.png");
                    bonusImage = Image.createImage("/res/featureShadow.png");
                    arrowImage3 = Image.createImage("/res/left.png");
                    rightArrowImage = Image.createImage("/res/right.png");
                    badgeImage = Image.createImage("/res/touch.png");
                    bufferImage = Image.createImage("/res/helpScroll.png");
                    // Frame size is 249 by 264, so the menuBar image must divide into whole frames
                    // of that size.
                    animatedSprite = new Sprite(Image.createImage("/res/menuBar.png"), 249, 264);
                    new Sprite(Image.createImage("/res/gameBar.png"), 176, 218);
                    captionImage = Image.createImage("/res/version.png");
                    buttonImages = new Image[2];
                    buttonImages[0] = Image.createImage("/res/btnExit.png");
                    buttonImages[1] = Image.createImage("/res/btnBack.png");
                    bannerImage2 = Image.createImage("/res/thanks.png");
                    bannerImage = Image.createImage("/res/lite.png");
                    // Runs last, after every image it might draw from has been assigned.
                    buildLevelSprites((byte)0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void updateMenu() {
        // Menu mode 5 offers five entries, 0 to 4. The other mode has an extra entry 0 and shifts
        // the rest down by one. An index out of range changes nothing.
        if (menuMode == 5) {
            switch (selectedIndex) {
                case 0: {
                    // A new game resets the level and score before loadLevel, so the load sees
                    // level 0.
                    selectedIndex = 0;
                    subState = 0;
                    levelIndex = 0;
                    displayScore = 0;
                    loadLevel(levelIndex);
                    displayDigits = 5;
                    animFrame2 = 0;
                    gameState = 2;
                    break;
                }
                case 1: {
                    subState = 1;
                    animFrame2 = 0;
                    break;
                }
                case 2: {
                    subState = 2;
                    break;
                }
                case 3: {
                    subState = 3;
                    animFrame2 = 0;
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
                // Continues from the current levelIndex and keeps displayScore, unlike a new game.
                buildLevelSprites(levelIndex);
                gameState = 4;
                animFrame2 = 0;
                subState = 0;
                break;
            }
            case 1: {
                selectedIndex = 0;
                subState = 0;
                levelIndex = 0;
                displayScore = 0;
                loadLevel(levelIndex);
                displayDigits = 5;
                animFrame2 = 0;
                gameState = 2;
                break;
            }
            case 2: {
                subState = 1;
                animFrame2 = 0;
                break;
            }
            case 3: {
                subState = 2;
                break;
            }
            case 4: {
                subState = 3;
                animFrame2 = 0;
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
    private void updatePath() {
        // vx holds the current segment index and vy the distance along it. The walk starts at
        // segment 1, so baseX[0] and baseY[0] are never read here.
        this.launchPoint.x = this.baseX[1];
        this.launchPoint.y = this.baseY[1];
        this.launchPoint.vy = 0;
        this.launchPoint.vx = 1;
        int index = 0;
        // Decrementing pass keeps it below 1, so this loop runs until the path runs out and pass
        // is set to 10; any other exit leaves it looping forever.
        for (int pass = 0; pass < 1; --pass) {
            int step = 0;
            while (step < this.ballSize) {
                ++this.launchPoint.vy;
                // Position is the segment start plus distance times a 14-bit fixed-point cosine,
                // shifted back by 14. At 28 steps along a segment whose cosine is 16384, x moves
                // 28 units.
                this.launchPoint.x = this.baseX[this.launchPoint.vx] + (this.launchPoint.vy * this.cos(this.pathAngles[this.launchPoint.vx]) >> 14);
                this.launchPoint.y = this.baseY[this.launchPoint.vx] + (this.launchPoint.vy * this.sin(this.pathAngles[this.launchPoint.vx]) >> 14);
                // Reaching the segment length jumps to the next segment's base point and restarts
                // the distance at 0. Any leftover step is not carried over.
                if (this.launchPoint.vy >= this.segmentLengths[this.launchPoint.vx]) {
                    ++this.launchPoint.vx;
                    // Past the last segment the inner loop breaks before resetting vy, so the
                    // point recorded below is the end of the final segment, even when fewer than
                    // ballSize steps were taken.
                    if (this.launchPoint.vx > this.segmentLengths.length - 1) {
                        pass = 10;
                        break;
                    }
                    this.launchPoint.vy = 0;
                    this.launchPoint.x = this.baseX[this.launchPoint.vx];
                    this.launchPoint.y = this.baseY[this.launchPoint.vx];
                }
                ++step;
            }
            // The first point is stored after a full ballSize steps, not at the start point.
            // bubbleStateA and bubbleStateB must hold one entry per ballSize steps of path, plus
            // one, or this overflows.
            this.bubbleStateA[index] = this.launchPoint.x;
            this.bubbleStateB[index++] = this.launchPoint.y;
            // itemCount ends as the number of stored points, including the final path-end point.
            this.itemCount = index;
        }
    }

}
