import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Balls move along a path of straight segments, each given by a start point, an angle and a length
 * in steps. Lower indices are further along the path, so index 0 is the head and ballCount - 1 is
 * the tail.
 */
public final class GameScreen   extends GameCanvas 
                                implements Runnable, CommandListener 
{
    public AquaBlastLiteMidlet midlet;
    public Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetY;
    public static int scrollX;
    public Random random;
    public byte levelDone;
    public Image[] ballImages;
    public Image[] effectImages;
    public Image backgroundImage;
    public Image frogImage;
    public Image pathImage;
    public Image holeImage;
    public Image panelImage;
    public Image bonusImage;
    public Image pauseImage;
    public Image dangerImage;
    public byte powerUpType;
    public byte levelIndex;
    public byte nextBallColor;
    public byte shotBallColor;
    /**
     * Half of this (14) is the horizontal hit tolerance and also the step offset used when
     * inserting between two balls.
     */
    public byte ballSize = 28;
    public byte introStep;
    public byte introSpeed;
    public byte playState;
    public byte introPhase;
    public byte introTick;
    public int[] segmentAngles;
    public int[] segmentLengths;
    public int[] segmentStartX;
    public int[] segmentStartY;
    public int ballCount;
    public int shotX;
    public int shotY;
    public int hitIndex;
    public int insertX;
    public int insertY;
    public int insertSegment;
    public int insertStep;
    public int matchesAfter;
    public int matchesBefore;
    public int gapStart;
    public int gapEnd;
    public int tailCount;
    public int headCount;
    public int popCount;
    public int stateTimer;
    public int score = 0;
    /**
     * Score at which the next power-up drops; each drop raises it by 150.
     */
    public int nextBonusScore = 150;
    public int bonusX;
    public int bonusY;
    public int bonusTimer;
    public int bonusFrame;
    public int matchCount;
    public int moverCount;
    /**
     * balls and ballColors are parallel, so slot i of both describes the same ball and every shift
     * or removal must update both. removeMatches reallocates them at 180 slots, so ballCount must
     * stay below 180 for an insertion to fit.
     */
    public ChainBall[] balls;
    public ChainBall[] ballsTemp;
    /**
     * A colour of -1 marks a popped slot; checkShotHit ignores such slots.
     */
    public int[] ballColors;
    public int[] ballColorsTemp;
    public ChainBall[] poppedBalls;
    public Mover[] movers;
    public boolean shotFired;
    public boolean shotInFlight;
    public boolean bonusActive;
    public boolean effectRunning;
    public boolean effectStarting;
    public boolean effectEnding;
    public boolean specialPowerUpAvailable;
    public boolean effectVisible;
    public boolean showPopped;

    // Moves the background objects; each kind walks off one side and respawns on the other
    private void updateMovers()
    {
        // Any exception ends this frame's mover update without notice.
        try {
            for (int i = 0; i < moverCount; i++) {
                // Kinds come in pairs, and the even kind of each pair moves left 2 pixels per
                // frame. Past x = -45 it turns into its right-moving partner. The partner turns
                // back past levelRects[levelIndex][2] + 40.
                if (movers[i].kind == 0) {
                    if (movers[i].x < -45) {
                        int abs = Math.abs(random.nextInt());
                        // Math.abs(nextInt()) % 280 normally gives 0..279, so y lands in 30..309.
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = -45;
                        movers[i].kind = 1;
                        // The size is set on every turn because some pairs (20/21, 16/17) use a
                        // different size for each direction.
                        movers[i].width = 24;
                        movers[i].height = 19;
                    } else {
                        movers[i].x -= 2;
                    }
                } else if (movers[i].kind == 1) {
                    if (movers[i].x > levelRects[levelIndex][2] + 40) {
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = levelRects[levelIndex][2] + 40;
                        movers[i].kind = 0;
                        movers[i].width = 24;
                        movers[i].height = 19;
                    } else {
                        movers[i].x += 2;
                    }
                } else if (movers[i].kind == 20) {
                    if (movers[i].x < -45) {
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = -45;
                        movers[i].kind = 21;
                        movers[i].width = 15;
                        movers[i].height = 12;
                    } else {
                        movers[i].x -= 2;
                    }
                } else if (movers[i].kind == 21) {
                    if (movers[i].x > levelRects[levelIndex][2] + 40) {
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = levelRects[levelIndex][2] + 40;
                        movers[i].kind = 20;
                        movers[i].width = 18;
                        movers[i].height = 11;
                    } else {
                        movers[i].x += 2;
                    }
                } else if (movers[i].kind == 2) {
                    if (movers[i].x < -45) {
                        // This pair uses fixed bands instead. Entering from the left puts y in
                        // 88..151, and entering from the right puts it in 175..209.
                        movers[i].y = 88 + Math.abs(random.nextInt() % 64);
                        movers[i].x = -45;
                        movers[i].kind = 3;
                    } else {
                        movers[i].x -= 2;
                    }
                } else if (movers[i].kind == 3) {
                    if (movers[i].x > levelRects[levelIndex][2] + 40) {
                        movers[i].y = 175 + Math.abs(random.nextInt() % 35);
                        movers[i].x = levelRects[levelIndex][2] + 40;
                        movers[i].kind = 2;
                    } else {
                        movers[i].x += 2;
                    }
                } else if (movers[i].kind == 9) {
                    // Kind 9 rises 1 pixel per frame instead of crossing sideways. Above y 10 it
                    // reappears at x 0..levelRects[levelIndex][2] - 41 and y 30..279. A width of
                    // exactly 40 makes the modulo divide by zero, which the catch swallows.
                    if (movers[i].y < 10) {
                        movers[i].x = Math.abs(random.nextInt() % (levelRects[levelIndex][2] - 40));
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 250;
                    } else {
                        movers[i].y--;
                    }
                } else if (movers[i].kind == 10) {
                    if (movers[i].x < -45) {
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = -45;
                        movers[i].kind = 11;
                    } else {
                        movers[i].x -= 2;
                    }
                } else if (movers[i].kind == 11) {
                    if (movers[i].x > levelRects[levelIndex][2] + 40) {
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = levelRects[levelIndex][2] + 40;
                        movers[i].kind = 10;
                    } else {
                        movers[i].x += 2;
                    }
                } else if (movers[i].kind == 12) {
                    if (movers[i].x < -45) {
                        // Bands for 12/13 are 73..110 from the left and 223..255 from the right.
                        movers[i].y = 73 + Math.abs(random.nextInt() % 38);
                        movers[i].x = -45;
                        movers[i].kind = 13;
                    } else {
                        movers[i].x -= 2;
                    }
                } else if (movers[i].kind == 13) {
                    if (movers[i].x > levelRects[levelIndex][2] + 40) {
                        movers[i].y = 223 + Math.abs(random.nextInt() % 33);
                        movers[i].x = levelRects[levelIndex][2] + 40;
                        movers[i].kind = 12;
                    } else {
                        movers[i].x += 2;
                    }
                } else if (movers[i].kind == 14) {
                    if (movers[i].x < -45) {
                        // Bands for 14/15 are 36..77 from the left and 215..250 from the right.
                        movers[i].y = 36 + Math.abs(random.nextInt() % 42);
                        movers[i].x = -45;
                        movers[i].kind = 15;
                    } else {
                        movers[i].x -= 2;
                    }
                } else if (movers[i].kind == 15) {
                    if (movers[i].x > levelRects[levelIndex][2] + 40) {
                        movers[i].y = 215 + Math.abs(random.nextInt() % 36);
                        movers[i].x = levelRects[levelIndex][2] + 40;
                        movers[i].kind = 14;
                    } else {
                        movers[i].x += 2;
                    }
                } else if (movers[i].kind == 16) {
                    if (movers[i].x < -45) {
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = -45;
                        movers[i].kind = 17;
                        movers[i].width = 18;
                        movers[i].height = 11;
                    } else {
                        movers[i].x -= 2;
                    }
                } else if (movers[i].kind == 17) {
                    if (movers[i].x > levelRects[levelIndex][2] + 40) {
                        int abs = Math.abs(random.nextInt());
                        movers[i].y = 30 + abs % 280;
                        movers[i].x = levelRects[levelIndex][2] + 40;
                        movers[i].kind = 16;
                        movers[i].width = 15;
                        movers[i].height = 15;
                    } else {
                        movers[i].x += 2;
                    }
                }
                // Kind 19 keeps its frame; every other kind cycles through 0..frameCount-1.
                if (movers[i].kind != 19) {
                    movers[i].frame++;
                    if (movers[i].frame >= movers[i].frameCount) {
                        movers[i].frame = 0;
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
        // introSpeed grows by one on every even tick, and each unit advances the chain 4 steps, so
        // the roll-in speeds up.
        introTick++;
        if ((introTick & 1) == 0) {
            introSpeed++;
        }
        // The reset happens before the move loop, so tick 16 moves nothing. Over ticks 1..15,
        // introSpeed runs 0,1,1,2,2,...,7,7, which totals 56, or 224 steps.
        if (introTick == 16) {
            playState = 1;
            stateTimer = 0;
            introTick = 0;
            introStep = 0;
            introSpeed = 0;
            introPhase = 0;
        }
        for (int i = 0; i < introSpeed; i++) {
            for (int i1 = 0; i1 < 4; i1++) {
                advanceBalls();
            }
        }
    }

    // Moves every ball one step along the path; positions use 14-bit fixed-point trig
    private void advanceBalls()
    {
        try {
            for (byte b1 = 0; b1 < ballCount; b1++) {
                balls[b1].step++;
                // cosFixed and sinFixed are scaled by 2^14, so step * value >> 14 gives pixels.
                // For example, step 20 at a value of 8192 (0.5) gives 10.
                balls[b1].x = segmentStartX[balls[b1].segment] + (balls[b1].step * cosFixed(segmentAngles[balls[b1].segment]) >> 14);
                balls[b1].y = segmentStartY[balls[b1].segment] + (balls[b1].step * sinFixed(segmentAngles[balls[b1].segment]) >> 14);
                // A ball that reaches the segment length restarts at step 0 of the next segment.
                // Passing the last segment stops the shot and sets state 5.
                if (balls[b1].step >= segmentLengths[balls[b1].segment]) {
                    balls[b1].segment++;
                    if (balls[b1].segment > segmentLengths.length - 1) {
                        shotInFlight = false;
                        playState = 5;
                        stateTimer = 0;
                    } else {
                        balls[b1].step = 0;
                        balls[b1].x = segmentStartX[balls[b1].segment] + (balls[b1].step * cosFixed(segmentAngles[balls[b1].segment]) >> 14);
                        balls[b1].y = segmentStartY[balls[b1].segment] + (balls[b1].step * sinFixed(segmentAngles[balls[b1].segment]) >> 14);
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
        int i = 0;
        for (int i1 = 0; i1 < ballCount; i1++) {
            // Only live balls (colour >= 0) past the first segment can be hit. The shot must be
            // within ballSize + 2 (30) pixels vertically and half a ball (14) horizontally.
            if (ballColors[i1] >= 0 && balls[i1].segment > 0 && Math.abs(balls[i1].y - shotY) < ballSize + 2) {
                int savedShotY = shotY;
                if (shotX + (ballSize >> 1) >= balls[i1].x && shotX <= balls[i1].x + (ballSize >> 1)) {
                    hitIndex = i1;
                    stateTimer = 0;
                    byte insertSteps;
                    // Head and tail hits insert at the hit ball's own spot. A middle hit inserts
                    // 14 steps ahead of ball hitIndex + 1, which puts the new ball between it and
                    // hitIndex. A one-ball chain takes the head branch because index 0 is tested
                    // first.
                    if (hitIndex == 0) {
                        insertStep = balls[hitIndex].step;
                        insertSegment = balls[hitIndex].segment;
                        insertX = segmentStartX[insertSegment] + (insertStep * cosFixed(segmentAngles[insertSegment]) >> 14);
                        insertY = segmentStartY[insertSegment] + (insertStep * sinFixed(segmentAngles[insertSegment]) >> 14);
                        stateTimer = 0;
                        insertSteps = 0;
                    } else if (hitIndex == ballCount - 1) {
                        insertStep = balls[hitIndex].step;
                        insertSegment = balls[hitIndex].segment;
                        insertX = segmentStartX[insertSegment] + (insertStep * cosFixed(segmentAngles[insertSegment]) >> 14);
                        insertY = segmentStartY[insertSegment] + (insertStep * sinFixed(segmentAngles[insertSegment]) >> 14);
                        stateTimer = 0;
                        insertSteps = 0;
                    } else {
                        insertStep = balls[hitIndex + 1].step;
                        insertSegment = balls[hitIndex + 1].segment;
                        stateTimer = 0;
                        insertSteps = (byte) (ballSize >> 1);
                    }
                    // The insert point is walked forward step by step so it crosses into the next
                    // segment the way a moving ball does. Running past the last segment sets state
                    // 5 and holds the point on the final segment.
                    for (int i2 = 0; i2 < insertSteps; i2++) {
                        insertStep++;
                        insertX = segmentStartX[insertSegment] + (insertStep * cosFixed(segmentAngles[insertSegment]) >> 14);
                        insertY = segmentStartY[insertSegment] + (insertStep * sinFixed(segmentAngles[insertSegment]) >> 14);
                        if (insertStep >= segmentLengths[insertSegment]) {
                            insertSegment++;
                            if (insertSegment > segmentLengths.length - 1) {
                                playState = 5;
                                stateTimer = 0;
                                insertSegment = segmentLengths.length - 1;
                            } else {
                                insertStep = 0;
                                insertX = segmentStartX[insertSegment] + (insertStep * cosFixed(segmentAngles[insertSegment]) >> 14);
                                insertY = segmentStartY[insertSegment] + (insertStep * sinFixed(segmentAngles[insertSegment]) >> 14);
                            }
                        }
                    }
                    // The shot drops below the hit ball by 28, 34 or 36 pixels, and the state
                    // becomes 8 (head), 7 (tail) or 6 (middle).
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
                    shotInFlight = false;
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
        // Six ticks pull every ball back 4 steps each, 24 in all, while the shot rises 2 pixels
        // per tick. The seventh tick does the insertion.
        stateTimer++;
        if (stateTimer == 7) {
            stateTimer = 0;
            // ballCount is raised first, so ballCount - 1 is the old count and the whole chain
            // moves up one slot. System.arraycopy handles the overlapping ranges as if through a
            // temporary copy.
            ballCount++;
            System.arraycopy(ballColors, 0, ballColors, 1, ballCount - 1);
            System.arraycopy(balls, 0, balls, 1, ballCount - 1);
            ballColors[hitIndex] = shotBallColor;
            balls[hitIndex] = new ChainBall(insertX, insertY);
            balls[hitIndex].segment = insertSegment;
            balls[hitIndex].step = insertStep;
            shotInFlight = false;
            shotFired = false;
            prepareNextShot();
            playState = 14;
            return;
        }
        shotY -= 2;
        for (int i = 0; i < 4; i++) {
            for (int i1 = 0; i1 < ballCount; i1++) {
                balls[i1].step--;
                balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                // Reaching step 0 moves the ball to the end of the previous segment. On segment 0
                // it is held at step 0 and state 1 is set.
                if (balls[i1].step <= 0) {
                    balls[i1].segment--;
                    if (balls[i1].segment < 0) {
                        playState = 1;
                        balls[i1].segment = 0;
                        balls[i1].step = 0;
                    } else {
                        balls[i1].step = segmentLengths[balls[i1].segment];
                        balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
        }
    }

    // Inserts the shot ball after the hit index, opening a gap between both halves of the chain
    private void insertInMiddle()
    {
        // Only two ticks move balls here. Each tick moves balls up to hitIndex 6 steps forward and
        // the rest 6 steps back, opening a 24-step gap, while the shot rises 4 pixels per tick.
        stateTimer++;
        if (stateTimer == 3) {
            stateTimer = 0;
            ballCount++;
            // ballCount is raised first, and everything after hitIndex moves up one slot so the
            // new ball takes hitIndex + 1.
            System.arraycopy(ballColors, hitIndex + 1, ballColors, hitIndex + 2, ballCount - hitIndex - 1);
            System.arraycopy(balls, hitIndex + 1, balls, hitIndex + 2, ballCount - hitIndex - 1);
            ballColors[hitIndex + 1] = shotBallColor;
            balls[hitIndex + 1] = new ChainBall(insertX, insertY);
            balls[hitIndex + 1].segment = insertSegment;
            balls[hitIndex + 1].step = insertStep;
            shotFired = false;
            prepareNextShot();
            playState = 14;
            return;
        }
        shotY -= 4;
        for (int i = 0; i < 6; i++) {
            for (int i1 = 0; i1 <= hitIndex; i1++) {
                balls[i1].step++;
                balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                if (balls[i1].step >= segmentLengths[balls[i1].segment]) {
                    balls[i1].segment++;
                    // A leading ball pushed off the last segment sets state 5 and stays on the
                    // final segment.
                    if (balls[i1].segment > segmentLengths.length - 1) {
                        playState = 5;
                        stateTimer = 0;
                        balls[i1].segment = segmentLengths.length - 1;
                    } else {
                        balls[i1].step = 0;
                        balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
            for (int i1 = hitIndex + 1; i1 < ballCount; i1++) {
                balls[i1].step--;
                balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                if (balls[i1].step <= 0) {
                    balls[i1].segment--;
                    if (balls[i1].segment < 0) {
                        playState = 1;
                        balls[i1].segment = 0;
                        balls[i1].step = 0;
                    } else {
                        balls[i1].step = segmentLengths[balls[i1].segment];
                        balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
        }
    }

    // Appends the shot ball after the last ball, pushing the chain forward
    private void insertAtTail()
    {
        // Six ticks push balls 0..hitIndex forward 4 steps each, 24 in all. No array shift is
        // needed because the new ball goes into the free slot after the tail.
        stateTimer++;
        if (stateTimer == 7) {
            stateTimer = 0;
            ballCount++;
            ballColors[hitIndex + 1] = shotBallColor;
            balls[hitIndex + 1] = new ChainBall(insertX, insertY);
            balls[hitIndex + 1].segment = insertSegment;
            balls[hitIndex + 1].step = insertStep;
            shotFired = false;
            prepareNextShot();
            playState = 14;
            return;
        }
        shotY -= 2;
        for (int i = 0; i < 4; i++) {
            for (int i1 = 0; i1 <= hitIndex; i1++) {
                balls[i1].step++;
                balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                if (balls[i1].step >= segmentLengths[balls[i1].segment]) {
                    balls[i1].segment++;
                    if (balls[i1].segment > segmentLengths.length - 1) {
                        playState = 5;
                        stateTimer = 0;
                        balls[i1].segment = segmentLengths.length - 1;
                    } else {
                        balls[i1].step = 0;
                        balls[i1].x = segmentStartX[balls[i1].segment] + (balls[i1].step * cosFixed(segmentAngles[balls[i1].segment]) >> 14);
                        balls[i1].y = segmentStartY[balls[i1].segment] + (balls[i1].step * sinFixed(segmentAngles[balls[i1].segment]) >> 14);
                    }
                }
            }
        }
    }

    // Removes the matched run of balls, scores it and may spawn a power-up
    private void removeMatches()
    {
        // A head run is cut off at once, a run reaching the tail is trimmed at once, and any other
        // run is blanked in place and moved to state 9.
        if (hitIndex == 0) {
            // Each counted match is worth 25 points. For example, score 140 plus 2 matches reaches
            // 190 and drops a power-up, moving the threshold to 300.
            score += matchCount * 25;
            if (score >= nextBonusScore && !bonusActive && !effectRunning && !effectStarting && !effectEnding && playState != 5 && ballCount != 0) {
                nextBonusScore += 150;
                // Types come from 0..7 with 5 remapped to 7, so 7 comes up 2 times in 8 and 5
                // never does.
                powerUpType = (byte) Math.abs(random.nextInt() % 8);
                if (powerUpType == 5) {
                    powerUpType = 7;
                }
                // Type 8 replaces the roll only while the flag is set, only on odd levels 1..19,
                // and only with fewer than 8 balls. Taking it clears the flag.
                if (specialPowerUpAvailable && (levelIndex == 1 || levelIndex == 3 || levelIndex == 5 || levelIndex == 7 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13
                        || levelIndex == 15 || levelIndex == 17 || levelIndex == 19) && ballCount < 8) {
                    powerUpType = 8;
                    specialPowerUpAvailable = false;
                }
                bonusActive = true;
                // The power-up starts above the screen (y -20) at an x between scrollX + 100 and
                // scrollX + 449.
                bonusX = scrollX + 100 + Math.abs(random.nextInt() % 350);
                bonusY = -20;
            }
            headCount = 0;
            // Slots 0..matchCount are removed. For example, matchCount 2 removes slots 0..2, and
            // old slot 3 becomes the new head.
            gapEnd = hitIndex + matchCount + 1;
            tailCount = ballCount - gapEnd;
            showPopped = true;
            poppedBalls = null;
            poppedBalls = new ChainBall[gapEnd - 1];
            System.arraycopy(balls, 0, poppedBalls, 0, gapEnd - 1);
            ballsTemp = new ChainBall[tailCount];
            System.arraycopy(balls, gapEnd, ballsTemp, 0, tailCount);
            ballColorsTemp = new int[tailCount];
            System.arraycopy(ballColors, gapEnd, ballColorsTemp, 0, tailCount);
            balls = null;
            // Fresh 180-slot arrays keep the capacity fixed after a removal.
            balls = new ChainBall[180];
            System.arraycopy(ballsTemp, 0, balls, 0, ballsTemp.length);
            ballCount = ballsTemp.length;
            ballColors = null;
            ballColors = new int[180];
            System.arraycopy(ballColorsTemp, 0, ballColors, 0, ballColorsTemp.length);
            ballCount = ballsTemp.length;
            ballsTemp = null;
            ballColorsTemp = null;
            headCount = 0;
            gapEnd = 0;
            matchesBefore = 0;
            matchesAfter = 0;
            // The next colour is taken from a ball still in the chain.
            if (ballCount != 0) {
                int i = Math.abs(random.nextInt()) % ballCount;
                nextBallColor = (byte) ballColors[i];
            }
            // An empty chain completes the level.
            if (ballCount == 0) {
                onChainCleared();
                levelDone = 1;
            }
            prepareNextShot();
            playState = 1;
            if (playState == 12) {
                bonusTimer = 0;
                effectRunning = false;
                effectVisible = false;
                stateTimer = 0;
                prepareNextShot();
                playState = 1;
                return;
            }
        } else {
            score += matchCount * 25;
            if (score >= nextBonusScore && !bonusActive && !effectRunning && !effectStarting && !effectEnding && playState != 5 && ballCount != 0) {
                nextBonusScore += 150;
                powerUpType = (byte) Math.abs(random.nextInt() % 8);
                if (powerUpType == 5) {
                    powerUpType = 7;
                }
                if (specialPowerUpAvailable && (levelIndex == 1 || levelIndex == 3 || levelIndex == 5 || levelIndex == 7 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13
                        || levelIndex == 15 || levelIndex == 17 || levelIndex == 19) && ballCount < 8) {
                    powerUpType = 8;
                    specialPowerUpAvailable = false;
                }
                bonusActive = true;
                bonusX = scrollX + 100 + Math.abs(random.nextInt() % 350);
                bonusY = -20;
            }
            // For example, with hitIndex 4, matchesBefore 1 and matchesAfter 1, the run is slots
            // 4..6 and gapEnd is 7.
            gapStart = hitIndex + 1;
            gapEnd = hitIndex + 1 + matchesAfter + 1;
            // When the run reaches the end of the chain, the last matchCount + 1 balls are cut off
            // and no gap is left.
            if (gapEnd >= ballCount) {
                showPopped = true;
                poppedBalls = null;
                poppedBalls = new ChainBall[matchCount];
                System.arraycopy(balls, ballCount - matchCount - 1, poppedBalls, 0, matchCount);
                ballCount = ballCount - matchCount - 1;
                ballsTemp = new ChainBall[ballCount];
                System.arraycopy(balls, 0, ballsTemp, 0, ballCount);
                balls = null;
                balls = new ChainBall[180];
                System.arraycopy(ballsTemp, 0, balls, 0, ballsTemp.length);
                ballColorsTemp = new int[ballCount];
                System.arraycopy(ballColors, 0, ballColorsTemp, 0, ballCount);
                ballColors = null;
                ballColors = new int[180];
                System.arraycopy(ballColorsTemp, 0, ballColors, 0, ballColorsTemp.length);
                if (ballCount != 0) {
                    int i = Math.abs(random.nextInt()) % ballCount;
                    nextBallColor = (byte) ballColors[i];
                }
                if (ballCount == 0) {
                    onChainCleared();
                    levelDone = 1;
                }
                matchesBefore = 0;
                matchesAfter = 0;
                matchCount = 0;
                stateTimer = 0;
                prepareNextShot();
                playState = 1;
                return;
            }
            tailCount = ballCount - gapEnd;
            headCount = gapStart - matchesBefore - 1;
            // Mark the matched balls as empty slots
            for (int i = hitIndex + 1 - matchesBefore; i <= hitIndex + 1 + matchesAfter; i++) {
                ballColors[i] = -1;
            }
            showPopped = true;
            poppedBalls = null;
            poppedBalls = new ChainBall[matchCount];
            System.arraycopy(balls, hitIndex + 1 - matchesBefore, poppedBalls, 0, poppedBalls.length);
            popCount = matchCount + 1;
            stateTimer = 0;
            playState = 9;
        }
    }

    // Counts same-coloured balls around the inserted ball; two or more make a match
    private void checkMatches()
    {
        // A head insertion counts from slot 0; otherwise counting starts at the inserted ball,
        // hitIndex + 1.
        if (hitIndex == 0) {
            int frontMatches;
            // A count of at least 2 is a match. Only matchCount is set here, and playState is left
            // as it is.
            if ((frontMatches = countHeadMatches()) >= 2) {
                matchCount = frontMatches;
                return;
            }
            // With no match, the counters are cleared, the next shot is loaded and the state
            // returns to 1.
            popCount = 0;
            stateTimer = 0;
            prepareNextShot();
            playState = 1;
            return;
        }
        int matches;
        if ((matches = countMatchesFrom(hitIndex + 1)) >= 2) {
            matchCount = matches;
            return;
        }
        matchesBefore = 0;
        matchesAfter = 0;
        popCount = 0;
        stateTimer = 0;
        prepareNextShot();
        playState = 1;
    }
}
