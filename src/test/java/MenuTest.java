/*
 * Drives the five-entry main menu. 8 and 2 move the selection with wrap-around, and the Canvas
 * DOWN key code acts like 8. 5 opens the selected entry's sub-screen and -7 closes it. A pointer
 * press selects a button and its release opens it. A tap near the lower right corner stops the
 * game thread and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends PhoneTest
{
    @Test
    public void fiveEntriesWrapAKeyOrATapChoosesAndTheCornerExits() throws Exception
    {
        toMenu();
        assertEquals(5, game.menuItemCount);
        for (int i = 1; i <= 5; i++) {
            key(GameScreen.KEY_NUM8);
            // i % 5 brings the fifth press back to entry 0.
            assertEquals(i % 5, game.selectedIndex);
        }
        key(GameScreen.KEY_NUM2);
        assertEquals("up from the first entry wraps to the last", 4, game.selectedIndex);
        key(game.getKeyCode(Canvas.DOWN));
        assertEquals(0, game.selectedIndex);

        key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertEquals("5 on the second entry opens the settings", 1, game.subState);
        key(-7);
        assertEquals(0, game.subState);

        game.pointerPressed(400, 190);
        assertEquals("a press marks the High scores button", 2, game.selectedIndex);
        game.pointerReleased(400, 190);
        assertEquals("its release chooses it", 2, game.subState);
        key(-7);

        tap(600, 340);
        assertNull("the corner button exits", game.gameThread);
        await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
