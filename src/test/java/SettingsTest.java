/*
 * Opens the settings from the menu, toggles sound, vibration and the tracer by key and the sound
 * again by touch, then reads the stored record and a newly built screen to check that only sound
 * and vibration persist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends PhoneTest
{
    @Test
    public void soundVibrationAndTracerToggleAndTheFirstTwoAreSavedAndReadAtStart() throws Exception
    {
        toMenu();
        key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertEquals(1, game.subState);
        key(GameScreen.KEY_NUM4);
        assertTrue("4 turns the sound on", game.soundEnabled);
        key(GameScreen.KEY_NUM8);
        key(GameScreen.KEY_NUM6);
        assertTrue("6 turns vibration on", game.vibrationEnabled);
        key(GameScreen.KEY_NUM8);
        key(FIVE);
        assertTrue("5 turns the tracer line on", game.tracerOn);
        // The press only selects the toggle under (420, 130) and the change comes on release, so
        // the sound that 4 turned on ends off.
        game.pointerPressed(420, 130);
        assertEquals("a press on the first toggle selects it", 0, game.optionIndex);
        game.pointerReleased(420, 130);
        assertFalse("and its release turns the sound off", game.soundEnabled);

        RecordStore store = RecordStore.openRecordStore("ANGLEBALLSETTINGS", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertFalse("sound", record.readBoolean());
        assertTrue("vibration", record.readBoolean());
        store.closeRecordStore();

        // The new screen must show the saved values merely from being constructed, with no key or
        // menu step.
        GameScreen restarted = new GameScreen(midlet);
        restarted.gameThread = null;
        assertFalse(restarted.soundEnabled);
        assertTrue(restarted.vibrationEnabled);
    }
}
