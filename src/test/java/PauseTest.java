/*
 * Checks three ways into the pause screen (gameState 4): the -7 key, hideNotify, and a tap near
 * the top left corner. From the pause screen, 5 or a tap on the first button resumes play. 8 then
 * 5 opens the six-entry menu (gameState 6), whose first entry returns to the pause screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends PhoneTest
{
    @Test
    public void theRightSoftKeyOrHidingPausesAndThePauseScreenResumesOrOpensTheSixEntryMenu() throws Exception
    {
        startLevel();
        key(-7);
        assertEquals(4, game.gameState);
        key(FIVE);
        assertEquals("yes resumes", 0, game.gameState);
        game.hideNotify();
        assertEquals("a hidden app pauses", 4, game.gameState);
        game.pointerPressed(300, 140);
        game.pointerReleased(300, 140);
        assertEquals("a tap on the first button resumes", 0, game.gameState);

        tap(50, 50);
        assertEquals("a tap on the top left corner pauses", 4, game.gameState);
        key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertEquals(6, game.gameState);
        assertEquals(6, game.menuItemCount);
        for (int i = 0; i < 6; i++)
            key(GameScreen.KEY_NUM8);
        assertEquals("six entries wrap", 0, game.selectedIndex);
        key(FIVE);
        assertEquals("Continue goes back to the pause screen", 4, game.gameState);
        key(FIVE);
        assertEquals(0, game.gameState);
    }
}
