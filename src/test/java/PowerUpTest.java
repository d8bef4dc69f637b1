/*
 * Plays until the score passes 150 so a bonus falls, steers the shooter under it with the 4 or 6
 * key, and checks that the catch adds one life.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PowerUpTest extends PhoneTest
{
    @Test
    public void aBonusFallsAt150PointsAndTheShooterCatchesIt() throws Exception
    {
        startLevel();
        awaitWholeChainOnPath();
        int lives = game.lives;
        fireAt(0, game.ballCount - 1, h -> {
            game.displayScore = 140;
            runAround(h);
        });
        await("the bonus", () -> game.bonusActive);
        game.powerUpType = 8;
        int key = game.bonusX < game.shooterX ? GameScreen.KEY_NUM4 : GameScreen.KEY_NUM6;
        game.keyPressed(key);
        // The shooter counts as under the bonus from 35 to its left up to 15 to its right, and the
        // key stays held until it gets there.
        await("the shooter under it", () -> game.shooterX > game.bonusX - 35 && game.shooterX < game.bonusX + 15);
        game.keyReleased(key);
        await("the catch", () -> !game.bonusActive);
        await("an extra life", () -> game.lives == lives + 1);
    }
}
