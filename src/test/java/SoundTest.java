import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound: events start their MMAPI players while sound is on. The emulator's volume control keeps
 * no level, so the volume is followed up to its call.
 */
public class SoundTest extends GameHarness {
    @Test
    public void eventsStartPlayersOnlyWithSoundOnAtTheVolume() {
        toMainMenu(true);
        for (int player = 0; player < 11; player++) {
            // All 11 players exist once the main menu is up, before any event plays.
            assertNotNull(MainCanvas.players[player]);
        }
        // The title's sound 4 plays on player 0.
        assertEquals(Player.STARTED, MainCanvas.players[0].getState());

        select(4);
        // Fire on the gauge turns the sound off: no event starts a player.
        select(6);
        assertEquals(0, MainCanvas.saveData[0]);
        // Sound 9 goes to player 5.
        MainCanvas.playSound(9, 128, 1);
        assertNotEquals(Player.STARTED, MainCanvas.players[5].getState());
        press(RIGHT, "the gauge at 8", () -> MainCanvas.saveData[2] == 8);
        // Only the control's class can be compared, since the emulator's control reports no level
        // back.
        assertSame(MainCanvas.players[10].getControl("VolumeControl").getClass(), MainCanvas.volumeControl.getClass());
        MainCanvas.playSound(9, 128, 1);
        assertEquals(Player.STARTED, MainCanvas.players[5].getState());
    }
}
