/*
 * Leaves a level with score 300 and two lives through the pause screen's second entry. It then
 * picks the menu's second entry, which opens the level map with score, lives and level reset to 0,
 * 5 and 0. Level 0 then starts with its full chain and no music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NewGameTest extends PhoneTest
{
    @Test
    public void aNewGameResetsScoreAndLivesAndTheMapStartsLevelZero() throws Exception
    {
        startLevel();
        game.displayScore = 300;
        game.lives = 2;
        key(-7);
        key(GameScreen.KEY_NUM8);
        key(FIVE);
        await("the menu from the pause screen", () -> game.gameState == 6);
        key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertEquals("the level map", 2, game.gameState);
        assertEquals(0, game.displayScore);
        assertEquals(5, game.lives);
        assertEquals(0, game.levelIndex);
        key(GameScreen.KEY_NUM8);
        assertEquals("only level 0 is reached", 0, game.selectedIndex);
        key(FIVE);
        assertEquals(0, game.gameState);
        assertEquals(0, game.levelIndex);
        assertEquals(game.levelTable[0][4], game.ballCount);
        assertNull("no music with the sound off", game.music);
    }
}
