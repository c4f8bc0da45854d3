/*
 * Checks that exiting from the menu saves progress as record 1 in the SilverFin store, and that a
 * new canvas started with other values loads the saved level instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit and a new start, in a run of their own because exit ends the MIDlet. */
public class ProgressTest
{
    @BeforeClass
    public static void start()
    {
        GameTest.startTheMidlet();
    }

    @Test
    public void exitSavesProgressAndANewStartContinuesThere() throws Exception
    {
        Actor[] old = GameLevel.actors;
        GameTest.place(8, 8);
        GameTest.awaitLoad(old, 1, 1);
        GameCanvas.handleMenuCommand(0);
        // Passing false means the store must already exist, so the command above must have created
        // it.
        RecordStore store = RecordStore.openRecordStore("SilverFin", false);
        assertArrayEquals(new byte[] { 1, 1 }, store.getRecord(1));
        store.closeRecordStore();

        // These values differ from the saved {1, 1}, so reaching level 1, 1 proves the saved
        // record was read.
        GameCanvas.chapterNumber = 2;
        GameCanvas.roundNumber = 0;
        old = GameLevel.actors;
        new GameCanvas(GameTest.midlet).start();
        GameTest.awaitLoad(old, 1, 1);
        assertEquals(5, GameTest.tile(6, 8));
    }
}
