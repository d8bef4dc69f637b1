/*
 * Resizes to 800 by 480 and checks that the 640 by 360 play area is centred, at offsets (800 −
 * 640) / 2 = 80 and (480 − 360) / 2 = 60, inside a border, and that 640 by 360 gives no offset.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenSizeTest extends PhoneTest
{
    @Test
    public void aNewSizeCentresThe640By360Area() throws Exception
    {
        toMenu();
        game.sizeChanged(800, 480);
        assertEquals(80, GameScreen.offsetX);
        assertEquals(60, GameScreen.offsetY);
        Image frame = paint();
        assertEquals("the logical area's first pixel", 0x102848, pixel(frame, 0, 0));
        assertEquals("the border around it", 6049121, pixel(frame, -1, -1));
        game.sizeChanged(640, 360);
        assertEquals(0, GameScreen.offsetX);
        assertEquals(0, GameScreen.offsetY);
    }
}
