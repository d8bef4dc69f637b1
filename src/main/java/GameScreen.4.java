import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that drives balls along a path of straight segments, matches same-colour runs, drops
 * removed balls and spawns score bonuses. Ball arrays are always reallocated at capacity 180, so
 * bubbleCount must stay at or below 180.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public AquaBlastLiteMidlet midlet;
    public Thread gameThread;
    public static int logicalWidth;
    public static int screenWidth;
    public static int offsetY;
    public static int scrollX;
    public Random random;
    public byte gameState;
    public Image[] backgroundImages;
    public Image[] backgroundImages2;
    public Image backgroundImage;
    public Image backgroundImage2;
    public Image frameImage;
    public Image scoreImage;
    public Image inGameImage;
    public Image aboutImage;
    public Image arrowImage;
    public Image arrowImage2;
    public byte health;
    public byte levelIndex;
    public byte currentBallType;
    public byte comboCount;
    public byte ballSize = 28;
    public byte gameState2;
    public int[] pathAngles;
    public int[] segmentLengths;
    public int[] baseX;
    public int[] baseY;
    public int ballX;
    public int bubbleCount;
    public int aimX;
    public int aimAngle;
    public int hitIndex;
    public int bonus;
    public int chainStart;
    public int anchorIndex;
    public int ballsRemaining;
    public int comboTimer;
    public int comboCount2;
    public int dropFrames;
    public int stateTimer;
    public int displayScore = 0;
    /**
     * Score at which the next bonus spawns; it rises by 150 each time one spawns.
     */
    public int nextBonusScore = 150;
    public int bonusX;
    public int bonusY;
    public int bonusTimer;
    public int bonusFrame;
    /**
     * Aim line y position; 290 is the starting scan height used by computeAimY.
     */
    public int ceilingY = 290;
    /**
     * Each Point uses vx as the path segment index and vy as the distance still left to travel
     * along that segment, with x and y holding the derived screen position.
     */
    public Point[] balls;
    public Point[] remainingBalls;
    /**
     * A colour of -1 marks a ball already queued for removal; the hit tests skip such balls so
     * they cannot be hit twice.
     */
    public int[] ballColors;
    public int[] tempColors;
    public Point[] dropPoints;
    public boolean isPaused;
    public boolean bonusActive;
    public boolean actionPending;
    public boolean dialogOpen;
    public boolean gameOver;
    public boolean hasBonus;
    public boolean boostActive;
    public boolean fallingActive;

    /**
     * The counts add onto the current bonus and chainStart fields, so the result includes whatever
     * those fields held before the call.
     */
    private int countConnected(int index) {
        int total = 0;

        for (int i = index; i < bubbleCount - 1; i++) {
            if (balls[i].vx > 0) {
                if (ballColors[i] == ballColors[i + 1])
                    bonus++;
                else
                    break;
            }

        }

        for (int i = index; i > 0; i--) {
            if (balls[i].vx > 0) {
                if (ballColors[i] == ballColors[i - 1])
                    chainStart++;
                else
                    break;
            }
        }

        total = bonus + chainStart;

        return total;
    }

    /**
     * Counts matching neighbour pairs from the front of the track, stopping at the first mismatch.
     * Balls on segment 0 are ignored.
     */
    private int countChain() {
        int count = 0;

        for (int i = 0; i < bubbleCount - 1; i++) {
            if (balls[i].vx > 0) {
                if (ballColors[i] == ballColors[i + 1])
                    count++;
                else
                    return count;
            }
        }
        return count;
    }

    private void updateAnimation() {
        int index=0;
        // A negative comboCount2 means nothing lay in front of the removed run, so only the tail
        // starting at ballsRemaining is kept.
        if (comboCount2 < 0) {
            comboCount2 = 0;
            remainingBalls = new Point[comboTimer];
            System.arraycopy(balls, ballsRemaining, remainingBalls, 0, comboTimer);
            tempColors = new int[comboTimer];
            System.arraycopy(ballColors, ballsRemaining, tempColors, 0, comboTimer);
            balls = null;
            balls = new Point[180];
            System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
            bubbleCount = remainingBalls.length;
            ballColors = null;
            ballColors = new int[180];
            System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
            bubbleCount = remainingBalls.length;
            remainingBalls = null;
            tempColors = null;
            comboCount2 = 0;
            ballsRemaining = 0;
            chainStart = 0;
            bonus = 0;

            if (bubbleCount != 0) {
                // Picks the next shot type from a colour still present on the track.
                index = Math.abs(random.nextInt()) % bubbleCount;
                currentBallType = (byte) ballColors[index];
            }

            // With no balls left, the music stops and gameState becomes 1.
            if (bubbleCount == 0) {
                stopMusic();
                gameState = 1;
            }

            adjustSpacing();
            gameState2 = 1;

            if (gameState2 == 12) {
                bonusTimer = 0;
                actionPending = false;
                boostActive = false;
                stateTimer = 0;
                adjustSpacing();
                gameState2 = 1;
            }

            return;
        } else {
            stateTimer++;
            int index2 = 0;

            // Removal lasts (dropFrames << 2) + 1 frames. With a three-ball chain, dropFrames = 4
            // gives 17 frames.
            if (stateTimer >= (dropFrames << 2) + 1) {
                stateTimer = 0;
                // Rebuilds the track from the front part balls[0..comboCount2] and the tail
                // starting at ballsRemaining, closing the gap. The new length is comboCount2 +
                // comboTimer + 1.
                remainingBalls = new Point[comboCount2 + comboTimer + 1];
                System.arraycopy(balls, 0, remainingBalls, 0, comboCount2 + 1);
                System.arraycopy(balls, ballsRemaining, remainingBalls, comboCount2 + 1, comboTimer);
                tempColors = new int[comboCount2 + comboTimer + 1];
                System.arraycopy(ballColors, 0, tempColors, 0, comboCount2 + 1);
                System.arraycopy(ballColors, ballsRemaining, tempColors, comboCount2 + 1, comboTimer);
                balls = null;
                balls = new Point[180];
                System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
                ballColors = null;
                ballColors = new int[180];
                System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
                bubbleCount = remainingBalls.length;
                remainingBalls = null;
                tempColors = null;

                if (bubbleCount != 0) {
                    index2 = Math.abs(random.nextInt()) % bubbleCount;
                    currentBallType = (byte) ballColors[index2];
                }

                if (bubbleCount == 0) {
                    stopMusic();
                    gameState = 1;
                }

                adjustSpacing();
                // comboCount2 + 1 is now the first tail ball, right at the closed seam.
                // Re-checking there lets the joined ends form a follow-up chain.
                resolveShot(comboCount2 + 1);
                return;
            }

            // The front part is pulled back ballSize / 4 units per frame, which is 7 units with
            // ballSize 28.
            for (int j = 0; j < ballSize / 4; j++) {
                for (int i = 0; i <= comboCount2; i++) {
                    balls[i].vy--;

                    // position along the path segment, fixed point with 14 fractional bits
                    int baseXVal = baseX[balls[i].vx];
                    int cosVal = cos(pathAngles[balls[i].vx]);
                    // For example, with vy = 20 and a cosine of 8192 (half of 16384), x is baseX +
                    // 10.
                    balls[i].x = baseXVal + ((balls[i].vy * cosVal) >> 14);

                    int baseYVal = baseY[balls[i].vx];
                    int sinVal = sin(pathAngles[balls[i].vx]);
                    balls[i].y = baseYVal + ((balls[i].vy * sinVal) >> 14);

                    // Once a ball runs past the start of its segment, it moves to the previous
                    // segment at that segment's full length. A ball that passes segment 0 is
                    // parked at the path start and ends the move state.
                    if (balls[i].vy <= 0) {
                        balls[i].vx--;
                        if (balls[i].vx < 0) {
                            gameState2 = 1;
                            balls[i].vx = 0;
                            balls[i].vy = 0;
                        } else {
                            balls[i].vy = segmentLengths[balls[i].vx];
                            baseXVal = baseX[balls[i].vx];
                            cosVal = cos(pathAngles[balls[i].vx]);
                            balls[i].x = baseXVal + ((balls[i].vy * cosVal) >> 14);
                            baseYVal = baseY[balls[i].vx];
                            sinVal = sin(pathAngles[balls[i].vx]);
                            balls[i].y = baseYVal + ((balls[i].vy * sinVal) >> 14);
                        }
                    }
                }
            }
        }
    }

    private void resolveShot(int startIndex) {
        try {
            int index = 0;
            int countRight = 0;
            int countLeft = 0;
            int chainSize = 0;

            int i;

            // Balls still on segment 0 (vx == 0) neither count nor end the run; only a colour
            // mismatch on a ball past the first segment stops the scan.
            for (i = startIndex; i < bubbleCount - 1; i++) {
                if (balls[i].vx > 0) {
                    if (ballColors[i] == ballColors[i + 1])
                        countRight++;
                    else
                        break;
                }
            }

            for (i = startIndex; i > 0; i--) {
                if (balls[i].vx > 0) {
                    if (ballColors[i] == ballColors[i - 1])
                        countLeft++;
                    else
                        break;
                }
            }

            chainSize = countRight + countLeft;

            // countLeft > 0 and chainSize >= 2 together need at least three balls in a row. For
            // example, 1 left plus 1 right plus the shot ball scores 25 * 3 = 75.
            if (countLeft > 0 && chainSize >= 2) {
                displayScore += 25 * (chainSize + 1);

                if (displayScore >= nextBonusScore &&
                        !bonusActive &&
                        !actionPending &&
                        !dialogOpen &&
                        !gameOver &&
                        gameState2 != 5 &&
                        bubbleCount != 0) {

                    nextBonusScore += 150;

                    // Math.abs is applied after the modulo, giving 0..7. Value 5 is then remapped
                    // to 7, so bonus type 5 never appears.
                    index = Math.abs(random.nextInt() % 8);
                    health = (byte) index;

                    if (index == 5) {
                        health = 7;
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
                            // the bonus into type 8. This happens only once per hasBonus grant.
                            if (hasBonus && bubbleCount < 5) {
                                health = 8;
                                hasBonus = false;
                            }
                            break;
                    }

                    bonusActive = true;
                    // The bonus starts 20 pixels above the top edge, at a random x between scrollX
                    // + 100 and scrollX + 449.
                    index = Math.abs(random.nextInt() % 350);
                    bonusX = scrollX + 100 + index;
                    bonusY = -20;
                }

                bonus = countRight + 1;
                chainStart = countLeft;
                anchorIndex = startIndex;
                ballsRemaining = anchorIndex + bonus;

                // The chain reaches the tail, so no gap needs closing. The last chainSize + 1
                // balls are cut off directly and the removal animation is skipped.
                if (ballsRemaining >= bubbleCount) {


                    fallingActive = true;
                    dropPoints = null;
                    dropPoints = new Point[chainSize + 1];
                    System.arraycopy(balls, bubbleCount - chainSize - 1, dropPoints, 0, chainSize + 1);
                    bubbleCount = bubbleCount - chainSize - 1;
                    remainingBalls = new Point[bubbleCount];
                    System.arraycopy(balls, 0, remainingBalls, 0, bubbleCount);
                    balls = null;
                    balls = new Point[180];
                    System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
                    tempColors = new int[bubbleCount];
                    System.arraycopy(ballColors, 0, tempColors, 0, bubbleCount);
                    ballColors = null;
                    ballColors = new int[180];
                    System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);

                    chainStart = 0;
                    bonus = 0;
                    comboCount2 = 0;
                    ballsRemaining = 0;

                    if (bubbleCount != 0) {
                        int randomIndex = Math.abs(random.nextInt()) % bubbleCount;
                        currentBallType = (byte) ballColors[randomIndex];
                    }

                    if (bubbleCount == 0) {
                        stopMusic();
                        gameState = 1;
                    }
                    adjustSpacing();
                    gameState2 = 1;
                    return;
                }

                // bonus was countRight + 1 so that ballsRemaining points one past the chain's
                // right end; dropping the +1 here leaves bonus as the plain right-hand count.
                bonus--;
                comboTimer = bubbleCount - ballsRemaining;
                // Index of the last ball in front of the chain. This is -1 when the chain starts
                // at index 0, which sends updateAnimation down its tail-only branch.
                comboCount2 = anchorIndex - countLeft - 1;

                for (i = anchorIndex - countLeft; i <= anchorIndex + countRight; i++) {
                    ballColors[i] = -1;
                }

                fallingActive = true;

                dropPoints = null;
                // The chain's balls are copied out so they can be drawn falling while the gap
                // closes over the next frames.
                dropPoints = new Point[chainSize];
                System.arraycopy(balls, anchorIndex - countLeft, dropPoints, 0, dropPoints.length);

                stateTimer = 0;
                // A longer chain gets a longer removal animation, since the duration is built from
                // dropFrames.
                dropFrames = 1 + chainSize;
                gameState2 = 9;

            } else {

                if (bubbleCount != 0) {
                    int randomIndex = Math.abs(random.nextInt()) % bubbleCount;
                    currentBallType = (byte) ballColors[randomIndex];
                }

                stateTimer = 0;
                dropFrames = 0;
                adjustSpacing();
                gameState2 = 1;
                comboCount2 = 0;
                ballsRemaining = 0;
                chainStart = 0;
                bonus = 0;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepBubbles() {
        for (byte i = 0; i < bubbleCount; i++) {
            // Advancing stops once the tail ball is on segment 0 and fewer than ballSize + 4 units
            // from the path start.
            if (bubbleCount > 0 && balls[bubbleCount - 1].vx == 0 && balls[bubbleCount - 1].vy < ballSize + 4) {
                bonusTimer = 0;
                actionPending = false;
                gameState2 = 1;
            } else {
                balls[i].vy--;

                int baseXVal = baseX[balls[i].vx];
                int cosVal = cos(pathAngles[balls[i].vx]);
                balls[i].x = baseXVal + ((balls[i].vy * cosVal) >> 14);

                int baseYVal = baseY[balls[i].vx];
                int sinVal = sin(pathAngles[balls[i].vx]);
                balls[i].y = baseYVal + ((balls[i].vy * sinVal) >> 14);

                if (balls[i].vy <= 0) {
                    balls[i].vx--;

                    if (balls[i].vx < 0) {
                        gameState2 = 1;
                        actionPending = false;
                        bonusTimer = 0;
                        balls[i].vx = 0;
                        balls[i].vy = 0;
                    } else {
                        balls[i].vy = segmentLengths[balls[i].vx];

                        baseXVal = baseX[balls[i].vx];
                        cosVal = cos(pathAngles[balls[i].vx]);
                        balls[i].x = baseXVal + ((balls[i].vy * cosVal) >> 14);

                        baseYVal = baseY[balls[i].vx];
                        sinVal = sin(pathAngles[balls[i].vx]);
                        balls[i].y = baseYVal + ((balls[i].vy * sinVal) >> 14);
                    }
                }
            }
        }
    }

    /**
     * Scans upward from y = 290 in 4-pixel steps along the column at ballX + 14. The scan stops
     * below the first ball overlapping that column, or falls back to 280 when it reaches y = 20.
     */
    private void computeAimY() {
        ceilingY = 290;

        for (int k = 0; k < screenWidth; k++) {
            ceilingY -= 4;

            if (ceilingY <= 20) {
                ceilingY = 280;
                return;
            }

            for (int j = 0; j < bubbleCount; j++) {
                if ((ballX + 14) >= (balls[j].x - (ballSize >> 1)) &&
                        (ballX + 14) <= (balls[j].x + (ballSize >> 1)) &&
                        ceilingY < (balls[j].y + (ballSize >> 1))) {

                    // Setting k to screenWidth ends the outer scan as well as this inner loop.
                    k = screenWidth;
                    ceilingY = balls[j].y + ballSize;
                    break;
                }
            }
        }
    }

    private void checkCeilingHit() {
        int i = 0;

        for (i = 0; i < bubbleCount; i++) {

            // Only live balls past segment 0 whose y lies 1 to 31 pixels below aimAngle are
            // candidates.
            if (ballColors[i] < 0 || balls[i].vx <= 0 ||
                    balls[i].y - aimAngle <= 0 || balls[i].y - aimAngle >= 32) {
                continue;
            }
            int oldAimAngle = aimAngle;
            // aimAngle is moved tentatively to this ball's bottom edge and restored below if the
            // horizontal test misses. An old value of 0 is not restored.
            aimAngle = balls[i].y + ballSize;

            if (aimX + (ballSize >> 1) >= balls[i].x && aimX <= balls[i].x + (ballSize >> 1)) {
                hitIndex = i;
                stateTimer = 0;

                // Hitting the first ball removes the first two balls at once, without any removal
                // animation.
                if (hitIndex == 0) {
                    if (bubbleCount > 1) {
                        ballsRemaining = 2;
                        comboTimer = bubbleCount - ballsRemaining;

                        fallingActive = true;
                        dropPoints = null;
                        dropPoints = new Point[ballsRemaining];
                        System.arraycopy(balls, 0, dropPoints, 0, ballsRemaining);

                        remainingBalls = new Point[comboTimer];
                        System.arraycopy(balls, ballsRemaining, remainingBalls, 0, comboTimer);

                        tempColors = new int[comboTimer];
                        System.arraycopy(ballColors, ballsRemaining, tempColors, 0, comboTimer);

                        balls = null;
                        balls = new Point[180];
                        System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
                        bubbleCount = remainingBalls.length;

                        ballColors = null;
                        ballColors = new int[180];
                        System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
                        bubbleCount = remainingBalls.length;

                        remainingBalls = null;
                        tempColors = null;
                        comboCount2 = 0;
                        ballsRemaining = 0;
                        chainStart = 0;
                        bonus = 0;

                        if (bubbleCount != 0) {
                            int randomIndex = Math.abs(random.nextInt()) % bubbleCount;
                            currentBallType = (byte) ballColors[randomIndex];
                        }

                        if (bubbleCount == 0) {
                            stopMusic();
                            gameState = 1;
                        }

                        isPaused = false;
                        actionPending = false;
                        bonusTimer = 0;

                        stateTimer = 0;
                        adjustSpacing();
                        gameState2 = 1;
                    } else {
                        balls = null;
                        remainingBalls = null;
                        ballColors = null;
                        tempColors = null;
                        bubbleCount = 0;

                        if (bubbleCount != 0) {
                            int randomIndex = Math.abs(random.nextInt()) % bubbleCount;
                            currentBallType = (byte) ballColors[randomIndex];
                        }

                        if (bubbleCount == 0) {
                            stopMusic();
                            gameState = 1;
                        }

                        isPaused = false;
                        actionPending = false;
                        bonusTimer = 0;


                        stateTimer = 0;
                        adjustSpacing();
                        gameState2 = 1;
                    }
                } else if (hitIndex == bubbleCount - 1 || hitIndex == bubbleCount - 2) {
                    int dropCount;

                    // Hitting either of the last two balls cuts dropCount + 1 balls off the end.
                    // That is 2 balls when more than 2 remain, and otherwise the whole track.
                    if (bubbleCount > 2) {
                        dropCount = 1;
                    } else {
                        dropCount = bubbleCount - 1;
                    }

                    fallingActive = true;
                    dropPoints = null;
                    dropPoints = new Point[dropCount];
                    System.arraycopy(balls, bubbleCount - dropCount - 1, dropPoints, 0, dropCount);

                    bubbleCount = bubbleCount - dropCount - 1;
                    remainingBalls = new Point[bubbleCount];
                    System.arraycopy(balls, 0, remainingBalls, 0, bubbleCount);

                    balls = null;
                    balls = new Point[180];
                    System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);

                    tempColors = new int[bubbleCount];
                    System.arraycopy(ballColors, 0, tempColors, 0, bubbleCount);

                    ballColors = null;
                    ballColors = new int[180];
                    System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);

                    if (bubbleCount != 0) {
                        int randomIndex = Math.abs(random.nextInt()) % bubbleCount;
                        currentBallType = (byte) ballColors[randomIndex];
                    }

                    if (bubbleCount == 0) {
                        stopMusic();
                        gameState = 1;
                    }

                    isPaused = false;
                    actionPending = false;
                    bonusTimer = 0;


                    stateTimer = 0;
                    adjustSpacing();
                    gameState2 = 1;
                } else if (hitIndex != -1) {
                    // A middle hit queues three balls (hitIndex - 1 to hitIndex + 1) for animated
                    // removal. ballsRemaining points just past them and comboCount2 just before
                    // them, so hitIndex 1 gives -1.
                    ballsRemaining = hitIndex + 1 + 1;
                    comboTimer = bubbleCount - ballsRemaining;
                    comboCount2 = hitIndex - 1 - 1;

                    for (int j = hitIndex - 1; j <= hitIndex + 1; j++) {
                        ballColors[j] = -1;
                    }

                    fallingActive = true;
                    dropPoints = null;
                    dropPoints = new Point[3];
                    System.arraycopy(balls, hitIndex - 1, dropPoints, 0, dropPoints.length);

                    // Three balls give (3 << 2) + 1 = 13 frames of removal.
                    dropFrames = 3;
                    isPaused = false;
                    gameState2 = 12;
                    stateTimer = 0;
                    return;
                }
            } else if (oldAimAngle != 0) {
                aimAngle = oldAimAngle;
            }
        }
    }

    private void updateFallingStep() {
        stateTimer++;

        if (stateTimer >= (dropFrames << 2) + 1) {
            // Same gap-closing rebuild as in updateAnimation: keep balls[0..comboCount2] and the
            // comboTimer balls starting at ballsRemaining.
            remainingBalls = new Point[comboCount2 + comboTimer + 1];
            System.arraycopy(balls, 0, remainingBalls, 0, comboCount2 + 1);
            System.arraycopy(balls, ballsRemaining, remainingBalls, comboCount2 + 1, comboTimer);
            tempColors = new int[comboCount2 + comboTimer + 1];
            System.arraycopy(ballColors, 0, tempColors, 0, comboCount2 + 1);
            System.arraycopy(ballColors, ballsRemaining, tempColors, comboCount2 + 1, comboTimer);
            balls = null;
            balls = new Point[180];
            System.arraycopy(remainingBalls, 0, balls, 0, remainingBalls.length);
            ballColors = null;
            ballColors = new int[180];
            System.arraycopy(tempColors, 0, ballColors, 0, tempColors.length);
            bubbleCount = remainingBalls.length;
            remainingBalls = null;
            tempColors = null;
            if (bubbleCount != 0) {
                int index = Math.abs(random.nextInt()) % bubbleCount;
                currentBallType = (byte) ballColors[index];
            }

            if (bubbleCount == 0) {
                stopMusic();
                gameState = 1;
            }

            adjustSpacing();
            // Runs after adjustSpacing so that resolveShot sees the compacted indices. The boost
            // and pending-action flags are cleared only after this rechain.
            resolveShot(comboCount2 + 1);
            boostActive = false;
            actionPending = false;

        } else {

            for (int i = 0; i < ballSize / 4; i++) {
                for (int i2 = 0; i2 <= comboCount2; i2++) {
                    balls[i2].vy--;

                    int baseXVal = baseX[balls[i2].vx];
                    int cosVal = cos(pathAngles[balls[i2].vx]);
                    balls[i2].x = baseXVal + ((balls[i2].vy * cosVal) >> 14);

                    int baseYVal = baseY[balls[i2].vx];
                    int sinVal = sin(pathAngles[balls[i2].vx]);
                    balls[i2].y = baseYVal + ((balls[i2].vy * sinVal) >> 14);

                    if (balls[i2].vy <= 0) {
                        balls[i2].vx--;
                        if (balls[i2].vx < 0) {
                            gameState2 = 1;
                            balls[i2].vx = 0;
                            balls[i2].vy = 0;
                        } else {
                            balls[i2].vy = segmentLengths[balls[i2].vx];

                            baseXVal = baseX[balls[i2].vx];
                            cosVal = cos(pathAngles[balls[i2].vx]);
                            balls[i2].x = baseXVal + ((balls[i2].vy * cosVal) >> 14);

                            baseYVal = baseY[balls[i2].vx];
                            sinVal = sin(pathAngles[balls[i2].vx]);
                            balls[i2].y = baseYVal + ((balls[i2].vy * sinVal) >> 14);
                        }
                    }
                }
            }
        }
    }

    private void checkSideHit() {
        int i;
        for (i = 0; i < bubbleCount; i++) {

            if (ballColors[i] < 0 || balls[i].vx <= 0) {
                continue;
            }

            // Side hits use a looser vertical window of ballSize + 4 pixels on either side of
            // aimAngle.
            if (Math.abs(balls[i].y - aimAngle) < ballSize + 4) {
                int oldAimAngle = aimAngle;
                aimAngle = balls[i].y + ballSize;

                if (aimX + (ballSize >> 1) >= balls[i].x && aimX <= balls[i].x + (ballSize >> 1)) {
                    hitIndex = i;
                    stateTimer = 0;

                    if (hitIndex == 0) {
                        if (bubbleCount >= 2) {
                            // Hit balls are recoloured to comboCount instead of being removed: the
                            // hit ball and one neighbour at either end of the track, or both
                            // neighbours in the middle.
                            ballColors[0] = comboCount;
                            ballColors[1] = comboCount;
                        } else {
                            ballColors[0] = comboCount;
                        }

                        isPaused = false;
                        actionPending = false;
                        bonusTimer = 0;
                        gameState2 = 1;
                    } else if (hitIndex == bubbleCount - 1) {
                        if (bubbleCount >= 2) {
                            ballColors[bubbleCount - 1] = comboCount;
                            ballColors[bubbleCount - 2] = comboCount;
                        } else {
                            ballColors[0] = comboCount;
                        }

                        isPaused = false;
                        actionPending = false;
                        bonusTimer = 0;
                        gameState2 = 1;
                    } else if (hitIndex != -1) {
                        if (bubbleCount >= 3) {
                            ballColors[hitIndex - 1] = comboCount;
                            ballColors[hitIndex] = comboCount;
                            ballColors[hitIndex + 1] = comboCount;
                        }

                        isPaused = false;
                        actionPending = false;
                        bonusTimer = 0;
                        gameState2 = 1;
                    }

                    // The next shot type is drawn from a colour still on the track. An empty track
                    // ends the round instead.
                    if (bubbleCount != 0) {
                        int randomIndex = Math.abs(random.nextInt()) % bubbleCount;
                        currentBallType = (byte) ballColors[randomIndex];
                    }

                    if (bubbleCount == 0) {
                        stopMusic();
                        gameState = 1;
                    }

                    isPaused = false;
                    actionPending = false;
                    bonusTimer = 0;
                    gameState2 = 1;
                } else if (oldAimAngle != 0) {
                    aimAngle = oldAimAngle;
                }
            }
        }
    }
}
