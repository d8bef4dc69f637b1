/*
 * Plays through the lite game. Winning level 0 leads to the map (gameState 2) with level 1
 * reached, shown, and saved as an int in record 1 of ANGLEBALLLEVEL. The map limits key selection
 * and taps to reached levels, and a new GameScreen reads the saved level back. Winning level 2
 * ends the game in state 5 with a high-score prompt.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelWonTest extends PhoneTest
{
    private static int savedLevel() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("ANGLEBALLLEVEL", false);
        int level = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return level;
    }

    @Test
    public void anEmptyChainWinsTheNextLevelIsKeptAndTheThirdEndsTheLiteGame() throws Exception
    {
        startLevel();
        winLevel();
        await("the map", () -> game.gameState == 2);
        assertEquals(1, game.levelIndex);
        assertEquals("the map shows level 1", 1, game.selectedIndex);
        assertEquals(1, game.highestLevel);
        assertEquals(1, savedLevel());

        key(GameScreen.KEY_NUM2);
        key(GameScreen.KEY_NUM8);
        key(GameScreen.KEY_NUM8);
        assertEquals("8 stops at the highest level reached", 1, game.selectedIndex);
        // Columns 7 and 8 of a levelTable row give that level's point on the map, moved in by 10
        // for the tap.
        tap(game.levelTable[2][7] + 10, game.levelTable[2][8] + 10);
        assertEquals("level 2 is not reached yet", 2, game.gameState);
        tap(game.levelTable[1][7] + 10, game.levelTable[1][8] + 10);
        assertEquals("a tap on level 1 starts it", 0, game.gameState);
        assertEquals(1, game.levelIndex);

        GameScreen restarted = new GameScreen(midlet);
        // This instance's thread is stopped at once; only the level it loaded is read.
        restarted.gameThread = null;
        assertEquals("a restart keeps the highest level", 1, restarted.highestLevel);

        await("the roll-in", () -> game.playState == 1);
        winLevel();
        await("the map", () -> game.gameState == 2);
        key(FIVE);
        await("level 2", () -> game.gameState == 0 && game.playState == 1);
        winLevel();
        await("the end of the lite game", () -> game.gameState == 5);
        assertEquals(2, game.highestLevel);
        await("the high score check", () -> Display.getDisplay(midlet).getCurrent() == game.nameBox);
    }
}
