/*
 * Checks the five-entry high-score table kept in the ANGLEBALLSCORE record store. Scores reach it
 * through gameState 5, either by winning level 2 or through endWith. endWith freezes the game
 * thread, sets the score and state, and resumes until state 6. A score that qualifies shows
 * nameBox, and enter submits its text with the OK command. The last test builds a second
 * GameScreen to check that the table is read back when the screen is constructed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest extends PhoneTest
{
    private static Display display()
    {
        return Display.getDisplay(midlet);
    }

    /** The game ends (state 5) with this score, as at the end of the lite game. */
    private static void endWith(int score) throws Exception
    {
        // The thread is frozen so that it cannot act on a score and state that are only half set.
        freeze();
        game.displayScore = score;
        game.stateTimer = 0;
        game.gameState = 5;
        resume();
        await("the high score check", () -> game.gameState == 6);
    }

    private static void enter(String name)
    {
        game.nameBox.setString(name);
        game.commandAction(game.okCommand, game.nameBox);
    }

    @Test
    public void theTableShowsAndAScoreAboveTheFifthIsNamedAndSaved() throws Exception
    {
        toMenu();
        key(GameScreen.KEY_NUM8);
        key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertEquals(2, game.subState);
        // A fresh in-memory store starts with five placeholder entries, one record each.
        assertArrayEquals(new String[] {" - ", " - ", " - ", " - ", " - "}, game.highScoreNames);
        RecordStore store = RecordStore.openRecordStore("ANGLEBALLSCORE", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();
        key(-7);

        startLevel();
        // Two presses of -6 skip levels 0 and 1, the same key freshLevel uses to skip a level.
        key(-6);
        key(-6);
        await("level 2", () -> game.levelIndex == 2 && game.playState == 1);
        winLevel();
        await("the name box", () -> display().getCurrent() == game.nameBox);
        int score = game.displayScore;
        enter("");
        assertSame("an empty name keeps the box open", game.nameBox, display().getCurrent());
        enter("ANNA");
        assertEquals(score, game.highScores[0]);
        assertEquals("ANNA", game.highScoreNames[0]);
        assertEquals(6, game.gameState);
        await("the menu", () -> display().getCurrent() == game);

        store = RecordStore.openRecordStore("ANGLEBALLSCORE", false);
        // Record 1 holds the top entry as an int score followed by a UTF name.
        DataInputStream first = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(score, first.readInt());
        assertEquals("ANNA", first.readUTF());
        store.closeRecordStore();
    }

    @Test
    public void aTieStaysBehindTheOlderEntryCancelOrALowScoreEntersNothingAndTheTableIsRead() throws Exception
    {
        toMenu();
        endWith(900);
        enter("OLD");
        endWith(900);
        // With equal scores, the newer entry goes below the older one, at index 1.
        enter("NEW");
        assertEquals("OLD", game.highScoreNames[0]);
        assertEquals("NEW", game.highScoreNames[1]);
        assertEquals(900, game.highScores[1]);

        endWith(800);
        // Cancelling keeps 800 out of the table, so index 1 still holds 900.
        game.commandAction(game.cancelCommand, game.nameBox);
        await("the menu", () -> display().getCurrent() == game);
        assertEquals(900, game.highScores[1]);
        assertEquals("OLD", game.highScoreNames[0]);

        endWith(game.highScores[4]);
        assertSame("a score not above the fifth asks for no name", game, display().getCurrent());

        GameScreen restarted = new GameScreen(midlet);
        // Setting gameThread to null stops the thread the constructor started, as freeze relies
        // on, so only the table the constructor read is compared.
        restarted.gameThread = null;
        assertArrayEquals(game.highScores, restarted.highScores);
        assertArrayEquals(game.highScoreNames, restarted.highScoreNames);
    }
}
