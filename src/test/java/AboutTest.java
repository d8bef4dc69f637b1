import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AboutTest extends PhoneTest
{
    @Test
    public void aboutShowsTheVersionTheDeveloperAndTheAboutPicture() throws Exception
    {
        toMenu();
        for (int i = 0; i < 4; i++)
            key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertEquals(4, game.subState);
        Image frame = paint();
        assertEquals("version", 0xc8c8c8, pixel(frame, 320, 100));
        assertEquals("developer", 0xc8c8c8, pixel(frame, 320, 135));
        assertEquals("about", 0x96bee6, pixel(frame, 320, 200));
        key(-7);
        assertEquals(0, game.subState);
    }
}
