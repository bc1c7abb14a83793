/*
 * Stops the run loop and calls each loader directly: five string groups, fourteen sprite images,
 * the lookup tables and sound bank 0. It then checks that every expected entry is filled and each
 * table has its expected size.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Every resource reads through the game's own loaders without running off its file. */
public class ResourcesTest extends GameHarness {
    @Test
    public void everyStringFrameTableAndSoundLoads() {
        // The loaders fill the static arrays the run loop uses, so the loop is ended first.
        stopRunLoop();
        for (int group = 0; group < 5; group++) {
            MainCanvas.loadStrings(group);
        }
        for (int id = 0; id < 158; id++) {
            assertNotNull("string " + id, MainCanvas.strings[id]);
        }
        for (int image = 0; image < 14; image++) {
            MainCanvas.loadSprite(image);
        }
        for (int frame = 0; frame < 114; frame++) {
            // Turn 0 selects the unturned copy of each frame.
            assertNotNull("frame " + frame, MainCanvas.images[MainCanvas.findFrameIndex(frame, 0)]);
        }
        // Frame 89 has its three turned copies; frame 86 is the strip of 11-pixel digit cells.
        for (int turn = 1; turn < 4; turn++) {
            assertNotNull(MainCanvas.images[MainCanvas.findFrameIndex(89, turn)]);
        }
        // The strip must split into whole cells; a 110-pixel width, for example, gives 10.
        assertEquals(0, MainCanvas.getFrameWidth(86) % 11);
        MainCanvas.loadLookupTables();
        assertEquals(256, MainCanvas.lookupShort.length);
        assertEquals(440 / 4, MainCanvas.aiProfiles.length);
        assertEquals(104 / 4, MainCanvas.itemsB.length);
        assertEquals(20, MainCanvas.actionAnims.length);
        for (int state = 0; state < 5; state++) {
            // Each of the five states takes four entries; a used state (nonzero first entry) needs
            // a positive fourth.
            if (MainCanvas.actionAnims[state << 2] != 0) {
                assertTrue(MainCanvas.actionAnims[(state << 2) + 3] > 0);
            }
        }
        MainCanvas.loadSoundBank(0);
        assertTrue(MainCanvas.soundLoaded[0]);
    }
}
