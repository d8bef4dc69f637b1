import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public AquaBlastLiteMidlet midlet;
    public Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int lineHeight;
    public long frameStartTime;
    public long frameTime;
    public Random random;
    public byte gameState;
    public Image[] frameImages;
    public Image[] iconImages;
    public Image backgroundImage;
    public Image frogImage;
    public Image ballImage;
    public Image pathImage;
    public Image holeImage;
    public Image titleImage;
    public Image menuImage;
    public Image panelImage;
    public Image digitImage;
    public Image heartImage;
    public Image bonusImage;
    public Image laserImage;
    public Image fireImage;
    public Image arrowImage;
    public Image cursorImage;
    public Image logoImage;
    public Image levelImage;
    public Image gameOverImage;
    public Image helpImage;
    public byte selectedIndex = 0;
    public byte animFrame2;
    public byte displayDigits = 5;
    public byte health;
    public byte actionType;
    public byte levelIndex;
    public byte currentBallType;
    public byte ballSize = 28;
    public byte aimDelay;
    public byte ballCount2;
    public byte gameState2;
    public byte animFrame3;
    public byte blinkStep;
    public byte blinkTick;
    public int[] pathAngles;
    public int[] segmentLengths;
    public int[] baseX;
    public int[] baseY;
    public int ballX;
    public int bubbleCount;
    public int aimX;
    public int aimAngle;
    public int bonus;
    public int chainStart;
    public int anchorIndex;
    public int ballsRemaining;
    public int comboCount2;
    public int dropFrames;
    public int stateTimer;
    public int displayScore = 0;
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
    public int spriteCount;
    public int animFrame;
    /**
     * Chain balls in order, with bubbleCount of the 180 slots in use. In each Point, vx is the
     * index into pathAngles, baseX, baseY and segmentLengths, vy is the distance along that
     * segment, and x and y are the screen position worked out from those two.
     */
    public Point[] balls;
    public Point[] remainingBalls;
    /**
     * Runs parallel to balls, so index i describes the same ball in both. A value of -1 marks a
     * ball that has been hit and is waiting for slideChain to close the gap; handleShotHit only
     * tests balls whose value is 0 or more.
     */
    public int[] ballColors;
    public int[] tempColors;
    public Point[] dropPoints;
    public Sprite[] sprites;
    public boolean isPaused;
    public boolean chainActive;
    public boolean bonusActive;
    public boolean actionPending;
    public boolean dialogOpen;
    public boolean gameOver;
    public boolean aiming;
    public boolean extraOption;
    public boolean boostActive;
    public boolean fallingActive;
    public boolean effectsActive;
    public boolean blinking;
   
/**
 * Game loop. It runs until gameThread is set to some other thread or to null. Each pass updates
 * one frame, waits out the rest of a 29 ms budget and then repaints.
 */
public final void run() {

        Thread thread = Thread.currentThread();

        while (this.gameThread == thread) {
            this.frameStartTime = System.currentTimeMillis();
            try {


                // Runs every frame whatever gameState is.
                this.updateEnemies();

                switch (this.gameState) {


                    case 0: // in play

                        this.updateShooter();


                        if (this.extraOption) {
                            this.updateTick();
                        } //endif


                        // The shot rises ballSize + 4 per frame, which is 32 when ballSize is 28.
                        // It only starts moving once the last chain ball has left the first
                        // segment or is at least ballSize + 8 along it, or once the chain is
                        // empty.
                        if (this.gameState2 != -1 && this.gameState2 != 0 && (this.bubbleCount <= 0 || this.balls[this.bubbleCount - 1].vx != 0 || this.balls[this.bubbleCount - 1].vy >= this.ballSize + 8) && this.isPaused == true) {
                            this.aimAngle = (this.aimAngle - (this.ballSize + 4));
                            // Off the top of the screen: the shot resets to screenWidth - 54 and
                            // every shot mode is cleared. Sub-state 13 also goes straight back to
                            // 1.
                            if (this.aimAngle < -(this.ballSize + 4)) {
                                this.aimAngle = GameScreen.screenWidth - 54;
                                this.isPaused = false;
                                this.chainActive = false;
                                this.aiming = false;
                                this.boostActive = false;




                                if (this.gameState2 == 13) {
                                    this.isPaused = false;
                                    this.actionPending = false;
                                    this.bonusTimer = 0;
                                    this.gameState2 = 1;
                                } //endif

                            } //endif


                        } //endif




                        if (this.isPaused == true && this.chainActive == true) {

                            // The break skips the sub-state switch, the bonus, the blinking and
                            // the effects for this frame when checkShotHit has moved away from
                            // sub-states 1, 2 and 3.
                            if (this.gameState2 != 4 && this.gameState2 != 11 && this.gameState2 != 13 && this.gameState2 != 14 && this.aimAngle > 0) {
                                this.checkShotHit();

                                if (this.gameState2 != 1 && this.gameState2 != 2 && this.gameState2 != 3) {
                                    break;
                                } //endif

                            } //endif

                        } //endif





                        if (this.isPaused == true && this.aiming == true && this.gameState2 == 4) {

                            if (this.gameState2 != 10) {
                                this.handleShotHit();



                                // Sub-state 10 was just entered. The break leaves slideChain to
                                // start on the next frame.
                                if (this.gameState2 == 10) {
                                    break;
                                } //endif

                            } //endif

                        } //endif






                        if (this.isPaused == true && this.boostActive == true && this.gameState2 == 11) {
                            this.checkSideHit();
                        } //endif




                        switch (this.gameState2) {

                            // Intro: animFrame advances every 4 frames. From 0 it reaches 5 after
                            // 20 frames, and finishIntro runs on the frame after that.
                            case 0:

                                if (this.animFrame < 5) {
                                    this.animFrame3++;
                                    if (this.animFrame3 % 4 == 0) {
                                        this.animFrame++;
                                        this.animFrame3 = 0;
                                    } //endif

                                } else {
                                    this.finishIntro();
                                } //endif

                                break;


                            case 1:

                                // A caught bonus applies its effect. Types 1, 2, 3, 6 and 7 start
                                // a shot-driven sub-state from screenWidth - 42. Types 0, 4, 5 and
                                // 8 only set a flag or a counter and stay in sub-state 1.
                                if (this.actionPending == true) {
                                    if (this.actionType == 0) {

                                        this.dialogOpen = true;
                                        this.dropCounter = 0;
                                        this.actionPending = false;
                                        this.bonusTimer = 0;

                                    } else if (this.actionType == 1) {

                                        this.bonusTimer = 0;
                                        this.isPaused = false;
                                        this.chainActive = true;
                                        this.aimAngle = GameScreen.screenWidth - 42;
                                        this.gameState2 = 2;

                                    } else if (this.actionType == 2) {

                                        this.bonusTimer = 0;
                                        this.isPaused = false;
                                        this.chainActive = true;
                                        this.aimAngle = GameScreen.screenWidth - 42;
                                        this.gameState2 = 3;

                                    } else if (this.actionType == 3) {

                                        this.bonusTimer = 0;
                                        this.clearCount = 0;
                                        this.aimedIndex = -1;
                                        this.aiming = true;
                                        this.isPaused = false;
                                        this.aimAngle = GameScreen.screenWidth - 42;
                                        this.gameState2 = 4;

                                    } else if (this.actionType == 4) {

                                        this.gameOver = true;
                                        this.actionPending = false;
                                        this.bonusTimer = 0;

                                    } else if (this.actionType == 5) {

                                        this.extraOption = true;
                                        this.actionPending = false;
                                        this.bonusTimer = 0;

                                    } else if (this.actionType == 6) {

                                        this.bonusTimer = 0;
                                        this.stateTimer = 0;
                                        this.boostActive = true;
                                        this.isPaused = false;
                                        this.aimAngle = GameScreen.screenWidth - 42;
                                        this.gameState2 = 11;
                                    } else if (this.actionType == 7) {

                                        this.bonusTimer = 0;
                                        this.isPaused = false;
                                        this.aimAngle = GameScreen.screenWidth - 42;
                                        this.gameState2 = 13;
                                    } else if (this.actionType == 8) {

                                        this.displayDigits++;
                                        this.actionPending = false;
                                        this.bonusTimer = 0;
                                    } //endif

                                } //endif


                                if (this.dialogOpen == true) {

                                    this.dropCounter++;
                                    this.bonusTimer++;

                                    // bonusTimer & 63 is zero every 64th frame, so this effect
                                    // lasts 64 frames and ends with a respacing.
                                    if ((this.bonusTimer & 63) == 0) {
                                        this.bonusTimer = 0;
                                        this.dropCounter = 0;
                                        this.adjustSpacing();
                                        this.dialogOpen = false;
                                    } //endif

                                    // The chain moves every second frame while this runs, instead
                                    // of 4 steps every frame.
                                    if ((this.dropCounter & 1) == 0) {
                                        this.moveBalls();
                                        this.dropCounter = 0;
                                    } //endif

                                    break;
                                } //endif






                                // For 64 frames the chain does not move. The break skips the 4
                                // moveBalls steps below.
                                if (this.gameOver == true) {

                                    this.bonusTimer++;




                                    if ((this.bonusTimer & 63) == 0) {
                                        this.bonusTimer = 0;
                                        this.adjustSpacing();
                                        this.gameOver = false;
                                    } //endif


                                    break;
                                } //endif


                                for (int n = 0; n < 4; n++) {
                                    this.moveBalls();
                                } //endfor

                                break;


                            case 2:

                                this.dropCount++;

                                // Sub-states 2 and 3 last 91 frames and then respace the chain and
                                // return to sub-state 1.
                                if (this.dropCount > 90) {
                                    this.dropCount = 0;
                                    this.actionPending = false;
                                    this.adjustSpacing();
                                    this.gameState2 = 1;
                                } //endif


                                for (int n = 0; n < 4; n++) {
                                    this.computeAimY();
                                } //endfor

                                break;


                            case 3:

                                this.dropCount++;

                                if (this.dropCount > 90) {
                                    this.dropCount = 0;
                                    this.actionPending = false;
                                    this.adjustSpacing();
                                    this.gameState2 = 1;
                                } //endif


                                for (int n = 0; n < 4; n++) {

                                    // Checked on every step, so nothing moves once the state has
                                    // left 3. This includes the frame on which the 91-frame timer
                                    // runs out.
                                    if (this.gameState2 == 3) {
                                        this.moveBalls();
                                    } //endif

                                } //endfor


                                break;




                            case 4:

                                for (int n = 0; n < 4; n++) {
                                    this.moveBalls();
                                } //endfor

                                break;

                            case 5:

                                this.advanceChain();
                                break;

                            case 6:

                                this.insertBallAtFront();
                                break;

                            case 7:

                                this.insertBallAfterHit();
                                break;

                            case 8:

                                this.insertBallAfterHitSlow();
                                break;

                            case 9:

                                this.updateFallingStep();
                                break;

                            case 10:
                                this.slideChain();
                                break;

                            case 11:

                                for (int n = 0; n < 4; n++) {
                                    this.moveBalls();
                                } //endfor

                                break;


                            case 12:

                                this.checkCeilingHit();
                                break;

                            case 13:

                                for (int n = 0; n < 4; n++) {
                                    this.moveBalls();
                                } //endfor

                                this.updateLaser();
                                break;


                            case 14:

                                this.stateTimer++;


                                // countMatchRun runs on the first frame and resolveMatch 4 frames
                                // later.
                                if (this.stateTimer == 1) {
                                    this.countMatchRun();
                                } //endif




                                if (this.stateTimer == 5) {
                                    this.resolveMatch();
                                } //endif



                                break;

                        } //endswitch



                        if (this.gameState2 != 5) {
                            if (this.bonusActive == true) {
                                // The bonus falls 19 per frame. It is caught when its 35-wide box
                                // overlaps a 55-wide box at ballX, whose top edge is at y 306.
                                this.bonusY += 19;
                                if (this.bonusX + 35 > this.ballX && this.bonusX < this.ballX + 55 && this.bonusY + 35 > 306 && this.bonusY < 306 + 55) {
                                    this.bonusActive = false;
                                    this.actionPending = true;
                                    this.blinking = true;
                                    // The caught bonus takes its effect type from health.
                                    this.actionType = this.health;
                                } //endif

                                if (this.bonusY > GameScreen.screenWidth) {
                                    this.bonusActive = false;
                                } //endif

                            } //endif

                        } else {
                            this.bonusActive = false;
                        } //endif




                        // Nine blink steps of 2 frames each, so about 18 frames.
                        if (this.blinking == true) {
                            this.blinkTick++;
                            if (this.blinkTick % 2 == 0) {
                                this.blinkStep++;
                                if (this.blinkStep > 8) {
                                    this.blinkStep = 0;
                                    this.blinking = false;
                                } //endif
                                this.blinkTick = 0;
                            } //endif

                        } //endif


                        if (this.fallingActive == true) {
                            this.aimDelay++;
                            // Lasts 11 frames here. In gameState 1 the counter advances every 3
                            // frames, so it lasts about 33 frames there.
                            if (this.aimDelay > 10) {
                                this.fallingActive = false;
                                this.aimDelay = 0;
                            } //endif

                        } //endif


                        // Only type 19 sprites advance. Any sprite reaching its frameCount rewinds
                        // and turns effects off for all sprites.
                        if (this.effectsActive == true) {
                            for (int n = 0; n < this.spriteCount; n++) {
                                if (this.sprites[n].type == 19) {
                                    this.sprites[n].frame++;
                                } //endif
                                if (this.sprites[n].frame >= this.sprites[n].frameCount) {
                                    this.sprites[n].frame = 0;
                                    this.effectsActive = false;
                                } //endif
                            } // endfor
                        } //endif


                        break;


                    case 1: // level won

                        this.updateCamera();

                        if (this.fallingActive == true) {
                            this.ballCount2++;
                            if (this.ballCount2 == 3) {
                                this.ballCount2 = 0;
                                this.aimDelay++;
                                if (this.aimDelay > 10) {
                                    this.fallingActive = false;
                                    this.aimDelay = 0;
                                } //endif
                            } //endif
                        } //endif





                        // Levels 0 to 2. After 61 frames the next level is loaded and shown in
                        // gameState 2. Finishing level 2 goes to gameState 5.
                        if (this.levelIndex < 2) {
                            this.stateTimer++;
                            if (this.stateTimer > 60) {
                                this.levelIndex++;
                                this.updateLevel(this.levelIndex);
                                this.selectedIndex = this.levelIndex;
                                this.gameState = 2;
                            } //endif
                        } else {
                            this.stopMusic();
                            this.stateTimer = 0;
                            this.gameState = 5;
                        } //endif

                        break;


                    case 2: // Next-Level



                        // animFrame3 cycles 0..17. stateTimer advances on even values and wraps to
                        // stay within 0..9.
                        this.animFrame3++;

                        if (this.animFrame3 > 17) {
                            this.animFrame3 = 0;
                        } //endif



                        if ((this.animFrame3 & 1) == 0) {
                            this.stateTimer++;
                            if (this.stateTimer % 10 == 0) {
                                this.stateTimer = 0;
                            } //endif
                        } //endif


                        break;


                    case 5: // game finished

                        this.stateTimer++;
                        // checkHighScore runs again every 61 frames for as long as gameState stays
                        // 5.
                        if (this.stateTimer > 60) {
                            this.checkHighScore(this.displayScore);
                            this.stateTimer = 0;
                        } // endif


                        break;


                    case 6:

                        this.stateTimer++;


                        // animFrame3 cycles 0..2, one step every 5 frames.
                        if (this.stateTimer % 5 == 0) {
                            this.animFrame3++;
                            this.stateTimer = 0;
                            if (this.animFrame3 > 2) {
                                this.animFrame3 = 0;
                            } // endif

                        } //endif



                        break;


                    case 7:


                        this.animFrame2++;
                        if ((this.animFrame2 & 1) == 0) {
                            this.animFrame2 = 0;
                            this.stateTimer++;
                            if (this.stateTimer % 10 == 0) {
                                this.stateTimer = 0;
                            }
                        }
                        break;

                    case 8:
                        this.stateTimer++;
                        // After 40 frames this goes to gameState 7.
                        if (this.stateTimer >= 40) {
                            this.stateTimer = 0;
                            this.gameState = 7;
                        }
                        break;

                    case 9:
                        this.stateTimer++;
                        break;

                    default:
                        break;

                } // endswitch





                // Frames shorter than 29 ms sleep off the rest, which gives at most about 34
                // frames per second. Longer frames are not caught up.
                this.frameTime = System.currentTimeMillis() - this.frameStartTime;
                if (this.frameTime < 29L) {
                    Thread.sleep(29L - this.frameTime);
                } // endif

                this.repaint();
            } catch (Exception e) {
                e.printStackTrace();
            } //end try...catch
        }//end while

    }//END run()



    /**
     * Sub-state 4 hit test. A ball can be hit only if its colour is still 0 or more, it has left
     * the first segment (vx > 0), it lies within ballSize + 4 of the shot's row aimAngle, and it
     * overlaps aimX by half a ball on either side. Removing the front ball, the last ball or an
     * inner ball each takes a different path.
     */
    private void handleShotHit() {
        int collisionX = 0;

        int collisionIndex;

        for (collisionIndex = 0; collisionIndex < this.bubbleCount; collisionIndex++) {
            // Clearing isPaused after a hit makes this test fail for every later index, so one
            // shot removes at most one ball.
            if (this.ballColors[collisionIndex] >= 0 && this.balls[collisionIndex].vx > 0 && this.isPaused == true && Math.abs(this.balls[collisionIndex].y - this.aimAngle) < this.ballSize + 4) {
                collisionX = this.aimAngle;
                if (this.aimX + (this.ballSize >> 1) >= this.balls[collisionIndex].x && this.aimX <= this.balls[collisionIndex].x + (this.ballSize >> 1)) {

                    this.aimedIndex = collisionIndex;
                    this.stateTimer = 0;
                    if (this.aimedIndex == 0) {
                        this.fallingActive = true;
                        this.dropPoints = null;
                        this.dropPoints = new Point[1];
                        System.arraycopy(this.balls, 0, this.dropPoints, 0, 1);
                        ++this.clearCount;
                        // The arrays are rebuilt at 180 entries without the front ball. ballColors
                        // is shifted the same way so the two arrays stay index-aligned. If one
                        // ball was left, both become empty and bubbleCount becomes 0.
                        this.remainingBalls = new Point[this.bubbleCount - 1];
                        System.arraycopy(this.balls, 1, this.remainingBalls, 0, this.bubbleCount - 1);
                        this.tempColors = new int[this.bubbleCount - 1];
                        System.arraycopy(this.ballColors, 1, this.tempColors, 0, this.bubbleCount - 1);
                        this.balls = null;
                        this.balls = new Point[180];
                        System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
                        this.bubbleCount = this.remainingBalls.length;
                        this.ballColors = null;
                        this.ballColors = new int[180];
                        System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
                        this.bubbleCount = this.remainingBalls.length;
                        this.remainingBalls = null;
                        this.tempColors = null;


                        // currentBallType is taken from a random remaining ball, so its colour
                        // always exists on the chain. This is skipped when the chain is empty, so
                        // the modulo never divides by zero.
                        if (this.bubbleCount != 0) {
                            int random = Math.abs(this.random.nextInt()) % this.bubbleCount;
                            this.currentBallType = (byte)this.ballColors[random];
                        } //endif


                        // An empty chain means the level is won.
                        if (this.bubbleCount == 0) {
                            this.stopMusic();
                            this.gameState = 1;
                        } //endif

                        // Four removals end the current action. The chain is respaced and the loop
                        // goes back to normal play in sub-state 1.
                        if (this.clearCount >= 4) {
                            this.bonusTimer = 0;
                            this.actionPending = false;
                            this.aiming = false;
                            this.stateTimer = 0;
                            this.adjustSpacing();
                            this.gameState2 = 1;
                        } //endif



                    } else if (this.aimedIndex == this.bubbleCount - 1) {
                        this.fallingActive = true;
                        this.dropPoints = null;
                        this.dropPoints = new Point[1];
                        System.arraycopy(this.balls, this.bubbleCount - 1, this.dropPoints, 0, 1);
                        ++this.clearCount;
                        this.remainingBalls = new Point[this.bubbleCount - 1];
                        System.arraycopy(this.balls, 0, this.remainingBalls, 0, this.bubbleCount - 1);
                        this.balls = null;
                        this.balls = new Point[180];
                        System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
                        this.tempColors = new int[this.bubbleCount - 1];
                        System.arraycopy(this.ballColors, 0, this.tempColors, 0, this.bubbleCount - 1);
                        this.ballColors = null;
                        this.ballColors = new int[180];
                        System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
                        this.bubbleCount = this.remainingBalls.length;
                        this.remainingBalls = null;
                        this.tempColors = null;


                        if (this.bubbleCount != 0) {
                            int random = Math.abs(this.random.nextInt()) % this.bubbleCount;
                            this.currentBallType = (byte)this.ballColors[random];
                        } //endif


                        if (this.bubbleCount == 0) {
                            this.stopMusic();
                            this.gameState = 1;
                        } //endif


                        if (this.clearCount >= 4) {
                            this.bonusTimer = 0;
                            this.actionPending = false;
                            this.aiming = false;
                            this.stateTimer = 0;
                            this.adjustSpacing();
                            this.gameState2 = 1;
                        } //endif


                    } else if (this.aimedIndex != -1) {
                        // An inner ball is only marked here, not removed. slideChain closes the
                        // gap over dropFrames * 4 frames and then compacts the arrays. The head is
                        // 0..aimedIndex - 1 and the tail starts at aimedIndex + 1.
                        this.fallingActive = true;
                        this.dropPoints = null;
                        this.dropPoints = new Point[1];
                        System.arraycopy(this.balls, this.aimedIndex, this.dropPoints, 0, 1);
                        ++this.clearCount;
                        this.clearedCount = this.aimedIndex + 1;
                        this.dropCount2 = this.bubbleCount - this.clearedCount;
                        this.bonusFrame = this.aimedIndex - 1;
                        this.ballColors[this.aimedIndex] = -1;
                        this.dropFrames = 1;
                        this.stateTimer = 0;
                        this.gameState2 = 10;
                    } //endif



                    this.aiming = false;
                    this.isPaused = false;
                } else if (collisionX != 0) {
                    this.aimAngle = collisionX;
                } //endif




            } //endif
        } //endfor




    }





    /**
     * Sub-state 10. The balls before the gap (0..bonusFrame) slide back along the path until the
     * removed balls' space is closed, then the arrays are compacted. The removed balls are the
     * ones marked -1, at clearedCount - dropFrames up to clearedCount - 1.
     */
    private void slideChain() {

        ++this.stateTimer;


        // Each frame moves the head ballSize / 4 steps, and the slide lasts dropFrames * 4 frames,
        // so the head travels about dropFrames * ballSize. For example, with ballSize 28 and
        // dropFrames 3, it makes 12 frames of 7 steps, 84 in all. The frame after that runs the
        // compaction.
        if (this.stateTimer < (this.dropFrames << 2) + 1) {
            for (int cycle = 0; cycle < this.ballSize / 4; ++cycle) {
                for (int chainIndex = 0; chainIndex <= this.bonusFrame; ++chainIndex) {
                    // position along the current path segment; sin/cos are scaled by 2^14
                    --this.balls[chainIndex].vy;
                    this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * cos(this.pathAngles[this.balls[chainIndex].vx]) >> 14);
                    this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * sin(this.pathAngles[this.balls[chainIndex].vx]) >> 14);
                    // Crossing back past the start of a segment moves the ball to the end of the
                    // previous segment. Going back past segment 0 clamps the ball to the path
                    // start and returns to sub-state 1.
                    if (this.balls[chainIndex].vy <= 0) {
                        --this.balls[chainIndex].vx;
                        if (this.balls[chainIndex].vx < 0) {
                            this.gameState2 = 1;
                            this.balls[chainIndex].vx = 0;
                            this.balls[chainIndex].vy = 0;
                        } else {
                            this.balls[chainIndex].vy = this.segmentLengths[this.balls[chainIndex].vx];
                            this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * cos(this.pathAngles[this.balls[chainIndex].vx]) >> 14);
                            this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * sin(this.pathAngles[this.balls[chainIndex].vx]) >> 14);
                        }
                    }
                }
            }
        } else {
            this.stateTimer = 0;
            // The new chain is the head plus the tail, with the marked balls dropped. For example,
            // with bubbleCount 10 and the ball at index 4 hit, bonusFrame is 3, clearedCount is 5
            // and dropCount2 is 5, so the new length is 3 + 5 + 1 = 9.
            this.remainingBalls = new Point[this.bonusFrame + this.dropCount2 + 1];
            System.arraycopy(this.balls, 0, this.remainingBalls, 0, this.bonusFrame + 1);
            System.arraycopy(this.balls, this.clearedCount, this.remainingBalls, this.bonusFrame + 1, this.dropCount2);
            this.tempColors = new int[this.bonusFrame + this.dropCount2 + 1];
            System.arraycopy(this.ballColors, 0, this.tempColors, 0, this.bonusFrame + 1);
            System.arraycopy(this.ballColors, this.clearedCount, this.tempColors, this.bonusFrame + 1, this.dropCount2);
            this.balls = null;
            this.balls = new Point[180];
            System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
            this.ballColors = null;
            this.ballColors = new int[180];
            System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
            this.bubbleCount = this.remainingBalls.length;
            this.remainingBalls = null;
            this.tempColors = null;

            if (this.bubbleCount != 0) {
                int randomIndex = Math.abs(this.random.nextInt()) % this.bubbleCount;
                this.currentBallType = (byte)this.ballColors[randomIndex];
            }

            if (this.bubbleCount == 0) {
                this.stopMusic();
                this.gameState = 1;
            } //endif


            // Spacing is corrected first, because splitChain checks colours where the head now
            // meets the tail (index bonusFrame + 1). That check can start another slide, so clears
            // can chain.
            this.adjustSpacing();
            this.splitChain(this.bonusFrame + 1);
        } //endif

    }





    /**
     * Looks for a same-colour run through insertIndex. Only balls with vx > 0 are counted; balls
     * still on the first segment are passed over without ending the scan. A run needs at least one
     * match on the left and chainLength >= 2, which means three or more balls of one colour
     * including insertIndex.
     */
    private void splitChain(int insertIndex) {
        try {

            int rightCount = 0;
            int leftCount = 0;
            int chainLength = 0;

            for (int n = insertIndex; n < this.bubbleCount - 1; n++) {

                if (this.balls[n].vx > 0) {
                    if (this.ballColors[n] == this.ballColors[n + 1]) {
                        rightCount++;
                    } else {
                        break;
                    } //endif
                } //endif

            } // endfor


            for (int n = insertIndex; n > 0; n--) {

                if (this.balls[n].vx > 0) {
                    if (this.ballColors[n] == this.ballColors[n - 1]) {
                        leftCount++;
                    } else {
                        break;
                    } //endif
                } //endif
            } // endfor


            chainLength = rightCount + leftCount;


            if (leftCount > 0 && chainLength >= 2) { // Matched Chain


                this.bonus = rightCount + 1;
                this.chainStart = leftCount;
                this.anchorIndex = insertIndex;
                // This is the index just past the right end of the run. If it is below
                // bubbleCount, balls follow the run and the gap must be closed by sliding.
                // Otherwise the run reaches the last ball and can simply be cut off.
                this.ballsRemaining = this.anchorIndex + rightCount + 1;


                if (this.ballsRemaining < this.bubbleCount) { // match inside the chain: close the gap

                    this.bonus--;
                    this.clearedCount = this.ballsRemaining;
                    this.dropCount2 = this.bubbleCount - this.clearedCount;
                    this.bonusFrame = this.anchorIndex - leftCount - 1;

                    // Marks chainLength + 1 balls, from anchorIndex - leftCount to anchorIndex +
                    // rightCount. dropFrames is set to that same count, so slideChain moves the
                    // head back by that many ball widths.
                    for (int n = this.anchorIndex - leftCount; n <= this.anchorIndex + rightCount; n++) {
                        this.ballColors[n] = -1;
                    } //endfor


                    this.fallingActive = true;
                    this.dropPoints = null;
                    this.dropPoints = new Point[chainLength];
                    System.arraycopy(this.balls, this.anchorIndex - leftCount, this.dropPoints, 0, this.dropPoints.length);
                    this.stateTimer = 0;
                    this.dropFrames = chainLength + 1;
                    this.gameState2 = 10;
                } else { // match reaches the end of the chain

                    this.fallingActive = true;
                    this.dropPoints = null;
                    this.dropPoints = new Point[chainLength + 1];
                    // The run is the last chainLength + 1 balls. For example, with bubbleCount 8
                    // and insertIndex 6, leftCount 2 and rightCount 1, indices 4..7 go and 4 balls
                    // stay.
                    System.arraycopy(this.balls, this.bubbleCount - chainLength - 1, this.dropPoints, 0, chainLength + 1);
                    ++this.clearCount;
                    this.bubbleCount = this.bubbleCount - chainLength - 1;
                    this.remainingBalls = new Point[this.bubbleCount];
                    System.arraycopy(this.balls, 0, this.remainingBalls, 0, this.bubbleCount);
                    this.balls = null;
                    this.balls = new Point[180];
                    System.arraycopy(this.remainingBalls, 0, this.balls, 0, this.remainingBalls.length);
                    this.tempColors = new int[this.bubbleCount];
                    System.arraycopy(this.ballColors, 0, this.tempColors, 0, this.bubbleCount);
                    this.ballColors = null;
                    this.ballColors = new int[180];
                    System.arraycopy(this.tempColors, 0, this.ballColors, 0, this.tempColors.length);
                    this.chainStart = 0;
                    this.bonus = 0;
                    this.gameState2 = 4;
                    this.comboCount2 = 0;
                    this.ballsRemaining = 0;

                    if (this.bubbleCount != 0) {
                        int random = Math.abs(this.random.nextInt()) % this.bubbleCount;
                        this.currentBallType = (byte)this.ballColors[random];
                    } //endif


                    if (this.bubbleCount == 0) {
                        this.stopMusic();
                        this.gameState = 1;
                    } //endif

                    if (this.clearCount >= 4) {
                        this.bonusTimer = 0;
                        this.actionPending = false;
                        this.aiming = false;
                        this.stateTimer = 0;
                        this.adjustSpacing();
                        this.gameState2 = 1;
                    } //endif

                } //endif


            } else {

                if (this.bubbleCount != 0) {
                    int random = Math.abs(this.random.nextInt()) % this.bubbleCount;
                    this.currentBallType = (byte)this.ballColors[random];
                } // endif


                this.stateTimer = 0;
                this.dropFrames = 0;
                this.gameState2 = 4;
                this.comboCount2 = 0;
                this.ballsRemaining = 0;
                this.clearedCount = 0;
                this.dropCount2 = 0;
                this.bonusFrame = 0;
                this.chainStart = 0;
                this.bonus = 0;

                if (this.clearCount >= 4) {
                    this.bonusTimer = 0;
                    this.actionPending = false;
                    this.aiming = false;
                    this.stateTimer = 0;
                    this.adjustSpacing();
                    this.gameState2 = 1;
                } //endif


            } //endif


        } catch (Exception e) {
            e.printStackTrace();
        } //end try...catch
    }





    /**
     * Sub-state 5, entered when adjustSpacing pushes a ball past the last segment. Every ball from
     * stateTimer onward moves forward 8 steps per frame.
     */
    private void advanceChain() {

        for (int cycle = 0; cycle < 8; cycle++) {
            for (int chainIndex = this.stateTimer; chainIndex < this.bubbleCount; chainIndex++) {
                // Balls past the last segment are tested before the path arrays are indexed,
                // because their vx is out of range. Each one met advances stateTimer, and later
                // cycles begin their scan there.
                if (this.balls[chainIndex].vx > this.segmentLengths.length - 1) {
                    this.stateTimer++;

                    // Once stateTimer reaches bubbleCount the run is over. displayDigits drops by
                    // one: above zero leads to gameState 3, zero or less to gameState 5.
                    if (this.stateTimer == this.bubbleCount) {
                        this.displayDigits--;

                        if (this.displayDigits > 0) {
                            this.vibrate2();
                            this.stopMusic();
                            this.gameState = 3;
                        } else {
                            this.vibrate2();
                            this.stopMusic();
                            this.gameState = 5;
                        } //endif

                        this.stateTimer = 0;

                        return;
                    } //endif

                } else {
                    this.balls[chainIndex].vy++;
                    this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * this.cos(this.pathAngles[this.balls[chainIndex].vx]) >> 14);
                    this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * this.sin(this.pathAngles[this.balls[chainIndex].vx]) >> 14);

                    if (this.balls[chainIndex].vy >= this.segmentLengths[this.balls[chainIndex].vx]) {
                        this.balls[chainIndex].vx++;

                        if (this.balls[chainIndex].vx <= this.segmentLengths.length - 1) {
                            this.balls[chainIndex].vy = 0;
                            this.balls[chainIndex].x = this.baseX[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * this.cos(this.pathAngles[this.balls[chainIndex].vx]) >> 14);
                            this.balls[chainIndex].y = this.baseY[this.balls[chainIndex].vx] + (this.balls[chainIndex].vy * this.sin(this.pathAngles[this.balls[chainIndex].vx]) >> 14);
                        } //endif

                    } //endif

                } //endif

            } //endfor


        } // endfor





    }





    /**
     * Walks the chain from index 1 and moves each ball along the path until its distance to the
     * ball before it equals ballSize. Ball 0 is never moved here. Each ball is measured against
     * one that has already been adjusted, so one pass respaces the whole chain.
     */
    private void adjustSpacing() {
        for (int ballIndex = 1; ballIndex < this.bubbleCount; ++ballIndex) {
            int distanceBetweenBalls;
            if ((distanceBetweenBalls = this.scaledDistance(this.balls[ballIndex].x, this.balls[ballIndex].y, this.balls[ballIndex - 1].x, this.balls[ballIndex - 1].y, this.angleBetween(this.balls[ballIndex].x, this.balls[ballIndex].y, this.balls[ballIndex - 1].x, this.balls[ballIndex - 1].y))) > this.ballSize) {
                // One path step for each unit of excess. For example, a distance of 31 with
                // ballSize 28 gives 3 steps with vy increasing.
                for (int n = 0; n < distanceBetweenBalls - this.ballSize; n++) {
                    this.balls[ballIndex].vy++;
                    this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.cos(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                    this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.sin(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                    if (this.balls[ballIndex].vy >= this.segmentLengths[this.balls[ballIndex].vx]) {
                        this.balls[ballIndex].vx++;
                        // A ball pushed past the last segment switches to sub-state 5
                        // (advanceChain). Its vx is then left one past the last index.
                        if (this.balls[ballIndex].vx > this.segmentLengths.length - 1) {
                            this.chainActive = false;
                            this.gameState2 = 5;
                            this.stateTimer = 0;
                        } else {
                            this.balls[ballIndex].vy = 0;
                            this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.cos(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                            this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.sin(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                        } //endif

                    } //endif

                } //endfor


            } else if (distanceBetweenBalls < this.ballSize) {
                for (int n = 0; n < Math.abs(distanceBetweenBalls - this.ballSize); n++) {
                    this.balls[ballIndex].vy--;
                    this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.cos(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                    this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.sin(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                    if (this.balls[ballIndex].vy <= 0) {
                        this.balls[ballIndex].vx--;
                        // Pulled back past the start of segment 0: the ball is clamped to the path
                        // start and any pending action is cancelled.
                        if (this.balls[ballIndex].vx < 0) {
                            this.gameState2 = 1;
                            this.actionPending = false;
                            this.bonusTimer = 0;
                            this.balls[ballIndex].vx = 0;
                            this.balls[ballIndex].vy = 0;
                        } else {
                            this.balls[ballIndex].vy = this.segmentLengths[this.balls[ballIndex].vx];
                            this.balls[ballIndex].x = this.baseX[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.cos(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                            this.balls[ballIndex].y = this.baseY[this.balls[ballIndex].vx] + (this.balls[ballIndex].vy * this.sin(this.pathAngles[this.balls[ballIndex].vx]) >> 14);
                        } //endif

                    } //endif

                } //endfor


            } //endif

        } // endfor
    }


} //end class
