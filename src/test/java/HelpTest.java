/*
 * Opens the fourth menu entry (subState 3), whose text lines begin with a power-ups heading. It
 * checks that key scrolling keeps optionIndex between 0 and 34. An upward drag scrolls back at x
 * 520 but forward at x 300. A picture's top edge is drawn at the row the scroll position predicts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends PhoneTest
{
    @Test
    public void theRulesScrollWithKeysOrDragsBetween0And34BesideTheirPictures() throws Exception
    {
        toMenu();
        for (int i = 0; i < 3; i++)
            key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertEquals(3, game.subState);
        assertTrue(GameScreen.textLines[0].contains("Power ups"));
        key(GameScreen.KEY_NUM2);
        assertEquals("the top stops the scroll", 0, game.optionIndex);
        for (int i = 0; i < 40; i++)
            key(GameScreen.KEY_NUM8);
        assertEquals("the end stops it", 34, game.optionIndex);

        game.pointerPressed(520, 200);
        game.pointerDragged(520, 150);
        assertEquals("up on the scroll bar scrolls back", 33, game.optionIndex);
        game.pointerPressed(300, 200);
        game.pointerDragged(300, 150);
        assertEquals("up on the text scrolls on", 34, game.optionIndex);

        // At line 22 the Color picture has just come in beside its text, at 712 - 22 * 22 = 228:
        // 66 below the Fire blast picture, as all the pictures are.
        for (int i = 0; i < 12; i++)
            key(GameScreen.KEY_NUM2);
        awaitPixel("the Color picture", 390, 228, 0xc8c8c8);
        assertNotEquals(0xc8c8c8, pixel(paint(), 390, 227));

        key(-7);
        assertEquals(0, game.subState);
        // Leaving the help screen clears the static text lines.
        assertNull(GameScreen.textLines);
    }
}
