/*
 * Opens the fifth main-menu entry (four presses of 8, then 5), checks subState 4 and three pixels
 * painted there, then the -7 key returns subState to 0.
 */
import static org.junit.Assert.assertEquals;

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
        awaitPixel("version", 320, 100, 0xc8c8c8);
        awaitPixel("developer", 320, 135, 0xc8c8c8);
        awaitPixel("about", 320, 200, 0x96bee6);
        key(-7);
        assertEquals(0, game.subState);
    }
}
