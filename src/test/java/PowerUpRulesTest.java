/*
 * catchPowerUp freezes the game thread, sets powerUpType, and places an active bonus at the
 * shooter's x and y 250. It then resumes until the bonus is caught and its effect has run or play
 * has left state 1. Each test checks one type by its effect: the timed flags slowActive and
 * stopActive, counted by bonusTimer; playStates 2, 3, 4, 11 and 13; the tracer; and an extra life.
 * The first test instead earns a bonus from score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each power-up, caught as a drop sets it: falling onto the shooter with its type in powerUpType. */
public class PowerUpRulesTest extends PhoneTest
{
    private static void catchPowerUp(int type) throws Exception
    {
        await("the chain to roll", () -> game.playState == 1 && !game.shotFired);
        freeze();
        game.powerUpType = (byte) type;
        game.bonusActive = true;
        game.bonusX = game.shooterX;
        game.bonusY = 250;
        resume();
        await("the catch", () -> !game.bonusActive);
        // Waiting for either condition lets types that change playState and types that do not both
        // return here.
        await("the effect", () -> !game.effectRunning || game.playState != 1);
    }

    @Test
    public void aBonusFallsEvery150Points() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        int next = game.nextBonusScore;
        fireAt(0, game.ballCount - 1, h -> {
            // The score is set 10 below the threshold, so the run of 4s made by runAround crosses
            // it.
            game.displayScore = next - 10;
            runAround(h);
        });
        await("the bonus", () -> game.bonusActive);
        assertEquals(next + 150, game.nextBonusScore);
        // The dropped type must lie between 0 and 8 and must not be 5.
        assertTrue(game.powerUpType >= 0 && game.powerUpType <= 8 && game.powerUpType != 5);
    }

    @Test
    public void slowStopReverseAndForwardMoveTheChain() throws Exception
    {
        freshLevel();
        catchPowerUp(0);
        assertTrue("Slow", game.slowActive);
        int frames = game.bonusTimer;
        int steps = progress(0);
        await("20 frames", () -> game.bonusTimer >= frames + 20);
        // After 20 frames, the chain may have moved at most 20 / 2 + 1 = 11 steps.
        assertTrue("at most a step in two frames", progress(0) - steps <= (game.bonusTimer - frames) / 2 + 1);
        await("Slow to end", () -> !game.slowActive);

        catchPowerUp(4);
        assertTrue("Stop", game.stopActive);
        int stopped = progress(0);
        // stopChain also sets bonusTimer to 0, and here 20 counts frames since the Stop catch.
        await("20 frames", () -> game.bonusTimer >= 20);
        assertEquals(stopped, progress(0));
        await("Stop to end", () -> !game.stopActive);

        freshLevel();
        catchPowerUp(1);
        assertEquals("Reverse", 2, game.playState);
        int ahead = progress(0);
        await("20 frames", () -> game.rollTimer >= 20);
        assertTrue("the chain rolls back", progress(0) < ahead);
        await("Reverse to end", () -> game.playState == 1);

        freshLevel();
        catchPowerUp(2);
        assertEquals("Forward", 3, game.playState);
        int behind = progress(0);
        await("20 frames", () -> game.rollTimer >= 20);
        assertTrue("the chain rolls on", progress(0) > behind + 40);
        await("Forward to end", () -> game.playState == 1);
        assertFalse(game.effectRunning);
    }

    @Test
    public void hardHitTakesFourSingleBalls() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        catchPowerUp(3);
        assertEquals(4, game.playState);
        colourChain(4);
        int n = game.ballCount;
        // removed counts the balls taken by earlier shots, so each new shot may take at most one
        // more.
        for (int shots = 0; game.playState != 1; shots++) {
            assertTrue("four hits in 30 shots", shots < 30);
            int removed = n - game.ballCount;
            fireAt(0, game.ballCount - 1, h -> { });
            await("the dagger to land", () -> !game.shotFired && (game.playState == 4 || game.playState == 1));
            assertTrue("one ball a hit", n - game.ballCount - removed <= 1);
        }
        assertEquals(4, game.daggerHits);
        assertEquals(n - 4, game.ballCount);
    }

    @Test
    public void fireBlastTakesTwoAtAnEndOrThreeAndEndsItself() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        catchPowerUp(6);
        assertEquals(11, game.playState);
        colourChain(3);
        int n = game.ballCount;
        for (int shots = 0; game.playState == 11; shots++) {
            assertTrue("a blast in 30 shots", shots < 30);
            // Targets from 1 to ballCount-3 are tried; which end rule applies is decided
            // afterwards from hitIndex.
            fireAt(1, game.ballCount - 3, h -> { });
            await("the blast", () -> !game.shotFired);
        }
        await("the gap to close", () -> game.playState == 1);
        // A blast at index 0 or in the last two places takes 2 balls, and elsewhere 3. For
        // example, with n of 20 and hitIndex 18, 18 balls remain.
        boolean end = game.hitIndex == 0 || game.hitIndex >= n - 2;
        assertEquals(n - (end ? 2 : 3), game.ballCount);
        assertFalse("the blast ends itself", game.blastShot);
        assertFalse(game.effectRunning);
    }

    @Test
    public void colorRecoloursTheBallHitAndItsNeighbours() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        // colourChain(4) leaves no 4, so the catch and shot are repeated until a ball of colour 4
        // remains after the shot.
        do {
            catchPowerUp(7);
            assertEquals(13, game.playState);
            fireAt(1, game.ballCount - 2, h -> {
                colourChain(4);
                game.loadedBallColor = 4;
            });
            await("the shot to end", () -> game.playState == 1 && !game.shotFired);
        } while (colourCount(4) == 0);
        // hitIndex and its neighbours, clamped to the chain, must all be 4; with hitIndex 0, only
        // indices 0 and 1 are checked.
        for (int i = Math.max(0, game.hitIndex - 1); i <= Math.min(game.hitIndex + 1, game.ballCount - 1); i++)
            assertEquals(4, game.ballColors[i]);
    }

    @Test
    public void tracerFindsTheBallAboveAndLifeAddsOne() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        catchPowerUp(5);
        assertTrue(game.tracerOn);
        int h = -1;
        int aim = Integer.MIN_VALUE;
        freeze();
        // Takes the first ball, counting from index 0, that clearAim can reach.
        while (aim == Integer.MIN_VALUE)
            aim = clearAim(++h);
        game.shooterX = aim - 14;
        // The chain is stopped so that ball h stays in place while the tracer is measured.
        stopChain();
        resume();
        await("3 frames", () -> game.bonusTimer > 3);
        // The tracer ends at the bottom of ball h, its y plus ballSize.
        assertEquals(game.balls[h].y + game.ballSize, game.tracerY);

        int lives = game.lives;
        catchPowerUp(8);
        assertEquals(lives + 1, game.lives);
        // A nonzero sum of blinkStep and blinkTick shows that a blink has started.
        assertNotEquals(0, game.blinkStep + game.blinkTick);
    }
}
