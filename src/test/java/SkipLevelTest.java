/*
 * Presses the left soft key (-6) during a level and checks that the next level's chain loads and
 * rolls in, and that skipping past level 19 wraps to level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkipLevelTest extends PhoneTest
{
    @Test
    public void theLeftSoftKeyLoadsTheNextLevelAndAfterTheLastTheFirst() throws Exception
    {
        startLevel();
        key(-6);
        assertEquals(1, game.levelIndex);
        assertEquals(0, game.gameState);
        assertEquals("the new chain rolls in", 0, game.playState);
        // Column 4 of a level's row in levelTable gives its ball count.
        assertEquals(game.levelTable[1][4], game.ballCount);
        await("level 1 to roll in", () -> game.playState == 1);

        game.levelIndex = 19;
        key(-6);
        assertEquals(0, game.levelIndex);
        assertEquals(game.levelTable[0][4], game.ballCount);
    }
}
