/*
 * Starts level 0 from the menu and checks one round of play. The chain rolls in (playState 0 to 1)
 * and advances. Holding 6 or pressing on the lower left moves the shooter, and 2 swaps the loaded
 * and next colours. A shot of an unmatched colour joins the chain, and the score and lives are
 * drawn at the top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends PhoneTest
{
    @Test
    public void theChainRollsInTheShooterMovesSwapsAndFiresAndTheShotGoesIn() throws Exception
    {
        toMenu();
        // 5 on the first menu entry, then 5 on the level map.
        key(FIVE);
        key(FIVE);
        await("play", () -> game.gameState == 0);
        assertEquals("the chain rolls in first", 0, game.playState);
        await("the roll-in", () -> game.playState == 1);
        int steps = progress(0);
        await("the chain to advance", () -> progress(0) > steps + 40);

        int x = game.shooterX;
        game.keyPressed(GameScreen.KEY_NUM6);
        // Waiting for 56 pixels of movement shows that the held key keeps moving the shooter.
        await("6 held to move the shooter twice", () -> game.shooterX >= x + 56);
        game.keyReleased(GameScreen.KEY_NUM6);
        game.pointerPressed(50, 300);
        await("a tap on the lower left to move it back", () -> game.shooterX < x + 56);
        game.pointerReleased(50, 300);

        byte loaded = game.loadedBallColor;
        byte next = game.nextBallColor;
        key(GameScreen.KEY_NUM2);
        assertEquals(next, game.loadedBallColor);
        assertEquals(loaded, game.nextBallColor);

        awaitWholeChainOnPath();
        int n = game.ballCount;
        fireAt(1, n - 2, h -> {
            // a colour that none of the balls around the hit has, so nothing matches
            int c = 0;
            // Balls h-1 to h+2 are the ones the shot can sit beside on either side of h. Counting
            // up from 0 to a colour none of them has means no run can form.
            while (c == game.ballColors[h - 1] || c == game.ballColors[h] || c == game.ballColors[h + 1]
                    || c == game.ballColors[h + 2])
                c++;
            game.loadedBallColor = (byte) c;
            stopChain();
        });
        assertTrue("5 fires", game.shotFired);
        // The shot leaves 22 to the right of shooterX, the same offset fireAt subtracts from its
        // aim.
        assertEquals(game.shooterX + 22, game.shotX);
        BitSet seen = new BitSet();
        await("the shot to go in", () -> {
            seen.set(game.playState);
            return game.playState == 1 && !game.shotFired;
        });
        // Either a middle insertion (state 6) or a tail insertion (state 7) is accepted.
        assertTrue(seen.get(6) || seen.get(7));
        assertEquals(n + 1, game.ballCount);

        game.displayScore = 307;
        Image frame = paint();
        assertEquals("the score's digits at the top", 0xf0f0f0, pixel(frame, 220, 10));
        assertEquals("the lives' digit beside them", 0xf0f0f0, pixel(frame, 540, 10));
    }
}
