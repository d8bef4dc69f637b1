/*
 * Checks start-up: the logo (state 8), then the title (state 7) whose scenery sprites move, then
 * on a centre tap the main menu (state 6) with five items.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PhoneTest
{
    @Test
    public void logoThenMovingTitleThenMenuOnATap() throws Exception
    {
        assertEquals("the logo shows first", 8, game.gameState);
        await("the title", () -> game.gameState == 7);
        await("the scenery", () -> game.sprites != null);
        int x = game.sprites[0].x;
        await("the scenery to move", () -> game.sprites[0].x != x);
        tap(320, 180);
        await("the main menu", () -> game.gameState == 6);
        assertEquals(5, game.menuItemCount);
    }
}
