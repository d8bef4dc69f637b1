/*
 * Lets the chain roll unhindered until it reaches the end of the path. With lives left, gameState
 * 3 offers a choice: 5 on the default option replays the level with a full chain, and 6 then 5
 * ends the game. With one life left, the game goes straight to state 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LifeLostTest extends PhoneTest
{
    private static void play() throws Exception
    {
        // All tests share one MIDlet, so a level already in play is reused rather than started
        // again.
        if (game.gameState != 0)
            startLevel();
    }

    @Test
    public void theChainAtTheEndTakesALifeAndYesReplaysTheLevel() throws Exception
    {
        play();
        int lives = game.lives;
        await("the chain at the end", () -> game.gameState == 3);
        assertEquals(lives - 1, game.lives);
        assertEquals(0, game.optionIndex);
        key(FIVE);
        assertEquals(0, game.gameState);
        assertEquals("the level starts again", 0, game.playState);
        assertEquals(game.levelTable[game.levelIndex][4], game.ballCount);
    }

    @Test
    public void noEndsTheGame() throws Exception
    {
        play();
        await("the chain at the end", () -> game.gameState == 3);
        key(GameScreen.KEY_NUM6);
        assertEquals(1, game.optionIndex);
        key(FIVE);
        assertEquals(5, game.gameState);
        await("the menu, no high score", () -> game.gameState == 6);
    }

    @Test
    public void withNoLifeLeftTheGameIsOver() throws Exception
    {
        play();
        game.lives = 1;
        await("the chain at the end", () -> game.gameState == 5 || game.gameState == 3);
        assertEquals(5, game.gameState);
        assertEquals(0, game.lives);
    }
}
