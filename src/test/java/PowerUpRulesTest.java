import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each power-up, caught as a drop sets it: falling onto the shooter with its type in health. */
public class PowerUpRulesTest extends PhoneTest
{
    private static void catchPowerUp(int type) throws Exception
    {
        await("the chain to roll", () -> game.gameState2 == 1 && !game.isPaused);
        freeze();
        game.health = (byte) type;
        game.bonusActive = true;
        game.bonusX = game.ballX;
        game.bonusY = 250;
        resume();
        await("the catch", () -> !game.bonusActive);
        await("the effect", () -> !game.actionPending || game.gameState2 != 1);
    }

    @Test
    public void aBonusFallsEvery150Points() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        int next = game.nextBonusScore;
        fireAt(0, game.bubbleCount - 1, h -> {
            game.displayScore = next - 10;
            runAround(h);
        });
        await("the bonus", () -> game.bonusActive);
        assertEquals(next + 150, game.nextBonusScore);
        assertTrue(game.health >= 0 && game.health <= 8 && game.health != 5);
    }

    @Test
    public void slowStopReverseAndForwardMoveTheChain() throws Exception
    {
        freshLevel();
        catchPowerUp(0);
        assertTrue("Slow", game.dialogOpen);
        int frames = game.bonusTimer;
        int steps = progress(0);
        await("20 frames", () -> game.bonusTimer >= frames + 20);
        assertTrue("at most a step in two frames", progress(0) - steps <= (game.bonusTimer - frames) / 2 + 1);
        await("Slow to end", () -> !game.dialogOpen);

        catchPowerUp(4);
        assertTrue("Stop", game.gameOver);
        int stopped = progress(0);
        await("20 frames", () -> game.bonusTimer >= 20);
        assertEquals(stopped, progress(0));
        await("Stop to end", () -> !game.gameOver);

        freshLevel();
        catchPowerUp(1);
        assertEquals("Reverse", 2, game.gameState2);
        int ahead = progress(0);
        await("20 frames", () -> game.dropCount >= 20);
        assertTrue("the chain rolls back", progress(0) < ahead);
        await("Reverse to end", () -> game.gameState2 == 1);

        freshLevel();
        catchPowerUp(2);
        assertEquals("Forward", 3, game.gameState2);
        int behind = progress(0);
        await("20 frames", () -> game.dropCount >= 20);
        assertTrue("the chain rolls on", progress(0) > behind + 40);
        await("Forward to end", () -> game.gameState2 == 1);
        assertFalse(game.actionPending);
    }

    @Test
    public void hardHitTakesFourSingleBalls() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        catchPowerUp(3);
        assertEquals(4, game.gameState2);
        colourChain(4);
        int n = game.bubbleCount;
        for (int shots = 0; game.gameState2 != 1; shots++) {
            assertTrue("four hits in 30 shots", shots < 30);
            int removed = n - game.bubbleCount;
            fireAt(0, game.bubbleCount - 1, h -> { });
            await("the dagger to land", () -> !game.isPaused && (game.gameState2 == 4 || game.gameState2 == 1));
            assertTrue("one ball a hit", n - game.bubbleCount - removed <= 1);
        }
        assertEquals(4, game.clearCount);
        assertEquals(n - 4, game.bubbleCount);
    }

    @Test
    public void fireBlastTakesTwoAtAnEndOrThreeAndEndsItself() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        catchPowerUp(6);
        assertEquals(11, game.gameState2);
        colourChain(3);
        int n = game.bubbleCount;
        for (int shots = 0; game.gameState2 == 11; shots++) {
            assertTrue("a blast in 30 shots", shots < 30);
            fireAt(1, game.bubbleCount - 3, h -> { });
            await("the blast", () -> !game.isPaused);
        }
        await("the gap to close", () -> game.gameState2 == 1);
        boolean end = game.hitIndex == 0 || game.hitIndex >= n - 2;
        assertEquals(n - (end ? 2 : 3), game.bubbleCount);
        assertFalse("the blast ends itself", game.boostActive);
        assertFalse(game.actionPending);
    }

    @Test
    public void colorRecoloursTheBallHitAndItsNeighbours() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        do {
            catchPowerUp(7);
            assertEquals(13, game.gameState2);
            fireAt(1, game.bubbleCount - 2, h -> {
                colourChain(4);
                game.ballCount = 4;
            });
            await("the shot to end", () -> game.gameState2 == 1 && !game.isPaused);
        } while (colourCount(4) == 0);
        for (int i = Math.max(0, game.hitIndex - 1); i <= Math.min(game.hitIndex + 1, game.bubbleCount - 1); i++)
            assertEquals(4, game.ballColors[i]);
    }

    @Test
    public void tracerFindsTheBallAboveAndLifeAddsOne() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        catchPowerUp(5);
        assertTrue(game.extraOption);
        int h = -1;
        int aim = Integer.MIN_VALUE;
        freeze();
        while (aim == Integer.MIN_VALUE)
            aim = clearAim(++h);
        game.ballX = aim - 14;
        stopChain();
        resume();
        await("3 frames", () -> game.bonusTimer > 3);
        assertEquals(game.balls[h].y + game.ballSize, game.ceilingY);

        int lives = game.displayDigits;
        catchPowerUp(8);
        assertEquals(lives + 1, game.displayDigits);
        assertNotEquals(0, game.blinkStep + game.blinkTick);
    }
}
