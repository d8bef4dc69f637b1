/*
 * Each test skips to a fresh level and waits until the whole chain is on the path. It then calls
 * fireAt with an arrangement that runs while the game thread is frozen: recolouring the chain,
 * loading a colour and setting Stop so the target stays in place. watchShot records every
 * playState the shot passes through. The assertions check which insertion or removal state
 * appeared, and the resulting ballCount, colours and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

/** The rules of a shot meeting the chain, on a chain that the Stop flag holds still. */
public class ChainRulesTest extends PhoneTest
{
    /** Records the shot's states (playState) until the next shot can be fired. */
    private static BitSet watchShot() throws Exception
    {
        BitSet seen = new BitSet();
        await("the shot to be dealt with", () -> {
            seen.set(game.playState);
            // Stops once the shooter is reloaded and play is back in state 1, but only after some
            // state of 6 or above has been seen. nextSetBit(6) returns -1 when none has been seen,
            // so the moment before the shot is handled does not count.
            return !game.shotFired && game.playState == 1 && seen.nextSetBit(6) > 0;
        });
        return seen;
    }

    @Test
    public void aShotGoesInAtTheHeadTheTailOrTheMiddle() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        // colourChain(4) uses only colours 0 to 3, so a loaded 4 matches nothing and each hit only
        // adds a ball.
        Arrangement noMatch = h -> {
            colourChain(4);
            game.loadedBallColor = 4;
            stopChain();
        };
        int n = game.ballCount;
        fireAt(0, 0, noMatch);
        assertTrue("a head hit goes through state 8", watchShot().get(8));
        assertEquals(n + 1, game.ballCount);
        assertEquals(4, game.ballColors[0]);

        // With first equal to last, the tail ball is the only possible target.
        int last = game.ballCount - 1;
        fireAt(last, last, noMatch);
        assertTrue("a tail hit goes through state 7", watchShot().get(7));
        assertEquals(n + 2, game.ballCount);
        assertEquals(4, game.ballColors[last + 1]);

        // Targets from 1 to ballCount-2 keep both ends of the chain out of reach.
        int h = fireAt(1, game.ballCount - 2, noMatch);
        assertTrue("a hit in the middle goes through state 6", watchShot().get(6));
        assertEquals(n + 3, game.ballCount);
        assertEquals("the shot stands behind the ball it hit", 4, game.ballColors[h + 1]);
        // Only one 4 remains because each arrangement recolours the whole chain, wiping the colour
        // of the earlier shots.
        assertEquals(1, colourCount(4));
    }

    @Test
    public void threeOfAColourGoScoreAndTheGapCloses() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        int n = game.ballCount;
        int score = game.displayScore;
        fireAt(2, n - 4, h -> {
            colourChain(3);
            // In a chain of 0, 1, 2, balls h and h+1 become 4, and the shot of 4 landing beside
            // them makes a run of three. The range 2 to n-4 leaves room on both sides.
            game.ballColors[h] = game.ballColors[h + 1] = 4;
            game.loadedBallColor = 4;
            stopChain();
        });
        BitSet seen = watchShot();
        assertTrue("the run is blanked and the gap closes (state 9)", seen.get(9));
        assertEquals("25 for each of the two matches beside the shot", score + 50, game.displayScore);
        // The shot adds one ball and the run removes three; for example, 20 balls become 18.
        assertEquals(n + 1 - 3, game.ballCount);
        assertEquals(0, colourCount(4));
        // No slot with colour -1 is left once the gap has closed.
        assertEquals(0, colourCount(-1));
    }

    @Test
    public void joinedEndsOfTheSameColourGoToo() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        int n = game.ballCount;
        int score = game.displayScore;
        fireAt(2, n - 4, h -> {
            colourChain(3);
            // colourChain(3) never uses colour 3. The two 3s before h and the one 3 after h+1
            // therefore meet as a run of three only once the 4s between them are gone.
            game.ballColors[h - 2] = game.ballColors[h - 1] = game.ballColors[h + 2] = 3;
            game.ballColors[h] = game.ballColors[h + 1] = 4;
            game.loadedBallColor = 4;
            stopChain();
        });
        // The first run scores 50 and the joined run of three a further 75. Waiting for the score
        // lets both removals finish before watchShot runs.
        await("both runs to go", () -> game.displayScore == score + 50 + 75);
        watchShot();
        assertEquals("the joined run scores 25 a ball", score + 125, game.displayScore);
        // Three 4s and three 3s go, leaving n+1-6 balls.
        assertEquals(n + 1 - 6, game.ballCount);
        assertEquals(0, colourCount(3));
    }

    @Test
    public void aRunAtTheTailIsCutAtOnce() throws Exception
    {
        freshLevel();
        awaitWholeChainOnPath();
        int n = game.ballCount;
        int last = n - 1;
        fireAt(last, last, h -> {
            colourChain(3);
            // h is the tail, so h-1, h and the shot make three 4s at the end of the chain.
            game.ballColors[h - 1] = game.ballColors[h] = 4;
            game.loadedBallColor = 4;
            stopChain();
        });
        BitSet seen = watchShot();
        assertFalse("no gap to close", seen.get(9));
        // The shot adds one ball and the run removes three: n+1-3.
        assertEquals(n - 2, game.ballCount);
        // There is one drop point for each of the two balls and the shot.
        assertTrue("the cut balls and the shot burst", game.dropPoints.length == 3);
        assertEquals(0, colourCount(4));
    }
}
