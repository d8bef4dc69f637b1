/*
 * Turns sound on with 4 on the settings screen, starts a level, and waits for the player's media
 * time to fall below its previous reading, which shows that the music started over.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest extends PhoneTest
{
    @Test
    public void withTheSoundOnTheMusicLoopsInPlay() throws Exception
    {
        toMenu();
        key(GameScreen.KEY_NUM8);
        key(FIVE);
        key(GameScreen.KEY_NUM4);
        assertTrue(game.soundEnabled);
        key(-7);
        startLevel();
        assertNotNull(game.music);
        long[] last = {game.music.getMediaTime()};
        await("the half-second tune to play and start over", () -> {
            long time = game.music.getMediaTime();
            boolean over = time < last[0];
            last[0] = time;
            return over;
        });
    }
}
