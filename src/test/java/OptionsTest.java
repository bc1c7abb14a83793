import static org.junit.Assert.*;

import org.junit.Test;

/** Options: the sound gauge and vibration, kept in the ropt record. */
public class OptionsTest extends GameHarness {
    @Test
    public void soundGaugeAndVibrationAreSavedAndComeBack() {
        toMainMenu(false);
        // The prompt was answered without sound, so byte 0 starts at 0.
        assertEquals(0, MainCanvas.saveData[0]);
        select(4);
        select(6);
        // Fire on the gauge toggles between off and full; right and left step by 8 and wrap.
        assertEquals(64, MainCanvas.saveData[2]);
        // Fire from off goes to full, 64, and turns sound on.
        assertEquals(1, MainCanvas.saveData[0]);
        // Right from 64 wraps to 0, and sound turns off with it.
        press(RIGHT, "the gauge to wrap to 0", () -> MainCanvas.saveData[2] == 0);
        assertEquals(0, MainCanvas.saveData[0]);
        press(LEFT, "the gauge to wrap to 64", () -> MainCanvas.saveData[2] == 64);
        press(LEFT, "the gauge at 56", () -> MainCanvas.saveData[2] == 56);

        select(8);
        // Item 8 turns vibration off; it is 1 by default.
        assertEquals(0, MainCanvas.saveData[1]);
        // The record is already written once the menu is left.
        byte[] saved = MainCanvas.readRecord("ropt");
        assertEquals(56, saved[2]);
        assertEquals(0, saved[1]);

        // A restart reads the record back: the volume waits in currentMode for the sound prompt.
        MainCanvas.loadOptions();
        assertEquals(56, MainCanvas.savedVolume);
        assertEquals(0, MainCanvas.saveData[1]);

        // A record of the wrong length gives the defaults.
        MainCanvas.writeRecord("ropt", new byte[3]);
        MainCanvas.loadOptions();
        // The defaults fill all 35 bytes, with vibration on.
        assertEquals(35, MainCanvas.saveData.length);
        assertEquals(1, MainCanvas.saveData[1]);
    }
}
