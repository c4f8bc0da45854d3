/*
 * Plays the real game under MicroEmulator's headless host with the shipped data, steering it
 * through key presses, menu commands and direct calls made while holding the GameCanvas.class lock
 * that the game thread holds during each tick. One host is started for the whole class, and before
 * each test a chapter change reloads chapter 1, round 0. Because the game thread ticks on its own,
 * the tests wait on conditions with await rather than counting ticks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the emulator runs it: SilverFin started by MicroEmulator's Headless host, played
 * through its canvas's keys and commands, with the shipped data. Chapter 1, round 0 is this map
 * (col across, row down): player (1,1), guard patrolling (2,3)-(2,5), box (3,1), lever (8,4),
 * door (8,6), goal (8,8).
 */
public class GameTest
{
    static SilverFin midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void startTheMidlet()
    {
        // Keeps the record store in memory and loads the MIDlet through the system class loader,
        // so the test reads the same static GameLevel and GameCanvas state the game thread writes.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "SilverFin" });
        midlet = (SilverFin)MIDletBridge.getCurrentMIDlet();
        await(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
        // focusUnit is set to 0 by loadRound, so this waits out the first load.
        await(() -> GameLevel.actors != null && GameLevel.focusUnit == 0);
    }

    /** Each test starts on chapter 1, round 0, freshly loaded. */
    @Before
    public void firstRound()
    {
        Actor[] old = GameLevel.actors;
        synchronized(GameCanvas.class)
        {
            // No script may ask for another change in the same tick.
            for(int i = 0; i < old.length; i++)
                old[i].pending = new IntList(0);
            // Command 3 from chapter 3 wraps to 3 % 3 + 1 = 1 with round 0, and both writes happen
            // under the lock so no tick runs between them.
            GameCanvas.chapterNumber = 3;
            GameCanvas.handleMenuCommand(3);
        }
        awaitLoad(old, 1, 0);
    }

    static void await(BooleanSupplier condition)
    {
        // Each check runs under the lock so it never sees a tick half done; after ten seconds the
        // assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while(true)
        {
            synchronized(GameCanvas.class)
            {
                if(GameLevel.actors != null && condition.getAsBoolean())
                    return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    static void awaitLoad(Actor[] old, int chapter, int round)
    {
        // A replaced actors array plus a pending script on the player, which loadRound queues,
        // marks a finished reload.
        await(() -> GameLevel.actors != old && GameLevel.actors[0].pending.count > 0);
        assertEquals(chapter, GameCanvas.chapterNumber);
        assertEquals(round, GameCanvas.roundNumber);
    }

    static Actor player()
    {
        return GameLevel.actors[0];
    }

    static void press(int action)
    {
        canvas.keyPressed(canvas.getKeyCode(action));
        // The first wait can pass before any tick has read the key, so the pause spans several 50
        // ms ticks to let the move begin, and the second wait lets it finish.
        await(() -> player().busy == 0);
        try
        {
            Thread.sleep(200);
        }
        catch(InterruptedException e)
        {
        }
        await(() -> player().busy == 0);
    }

    /** Puts the player on a cell, as opcode 50 does. */
    static void place(int col, int row)
    {
        // Held so the game thread cannot tick while the player's cells are swapped.
        synchronized(GameCanvas.class)
        {
            Actor p = player();
            p.releaseTiles();
            p.col = col;
            p.row = row;
            p.occupants = new byte[] { (byte)GameLevel.occupyCell(0, col + row * GameLevel.mapWidth) };
        }
    }

    static int tile(int col, int row)
    {
        // Reads mapCells directly, so a cell an actor stands in shows -2 rather than its tile.
        return GameLevel.mapCells[col + row * GameLevel.mapWidth];
    }

    @Test
    public void startShowsTheRoundAndPlaysItsTune()
    {
        assertEquals(9, GameLevel.mapWidth);
        assertEquals(1, player().col);
        assertEquals(1, player().row);
        assertEquals(40, player().offset);
        assertEquals(5, tile(8, 6));
        // The round's start script pans the camera away and back, then hands out the patrol.
        await(() -> GameLevel.focusUnit < 0);
        await(() -> GameLevel.focusUnit == 0 && GameLevel.actors[1].pending.count == 1);
        await(() -> SoundManager.currentSound == 0);
        assertEquals(Player.STARTED, SoundManager.players[0].getState());
        // Two tunes asked for at once, neither held in a slot: each is prefetched into its own
        // slot, and only the later one plays.
        SoundManager.resetSlots();
        SoundManager.play(1, 0);
        SoundManager.play(2, 0);
        await(() -> SoundManager.slotNext == 2 && SoundManager.currentSound == 2);
        assertTrue(SoundManager.slots[0] != SoundManager.slots[1]);
        assertTrue(SoundManager.players[1].getState() != Player.STARTED);
        assertEquals(Player.STARTED, SoundManager.players[2].getState());
    }

    @Test
    public void keysTurnAndMoveThePlayer()
    {
        // UP moves forward along row + 1; after RIGHT then LEFT twice the facing is 3, DOWN goes
        // backward to column 2, and three UPs reach column 1 before the wall stops the rest.
        press(Canvas.UP);
        assertEquals(2, player().row);
        press(Canvas.RIGHT);
        assertEquals(1, player().facing);
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        assertEquals(3, player().facing);
        // Backwards from facing column - 1 is column + 1.
        press(Canvas.DOWN);
        assertEquals(2, player().col);
        // The wall at column 0 blocks.
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(1, player().col);
    }

    @Test
    public void fireJumpsAndGravityBringsThePlayerDown()
    {
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        await(() -> player().offset > 40);
        await(() -> player().offset == 40 && player().busy == 0);
    }

    @Test
    public void fireAtTheLeverOpensTheDoor()
    {
        // On the lever activeTrigger is set, so FIRE queues that trigger instead of jumping; the
        // door tile turns to floor and the offset stays 40.
        place(8, 4);
        await(() -> GameLevel.activeTrigger >= 0);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        await(() -> tile(8, 6) == 0);
        assertEquals(40, player().offset);
        // The door script takes itself off the player again.
        await(() -> player().pending.count == 2);
        press(Canvas.UP);
        press(Canvas.UP);
        // Two steps forward pass through the opened door to row 6, and leaving the lever clears
        // activeTrigger.
        assertEquals(6, player().row);
        assertEquals(-1, GameLevel.activeTrigger);
    }

    @Test
    public void theGoalLeadsToTheNextRoundAndChapter()
    {
        Actor[] old = GameLevel.actors;
        place(8, 8);
        awaitLoad(old, 1, 1);
        // Round 1 is round 0 turned over its diagonal: the door stands at (6, 8).
        assertEquals(5, tile(6, 8));
        old = GameLevel.actors;
        place(8, 8);
        // The goal of round 1 leads on to chapter 2, round 0.
        awaitLoad(old, 2, 0);
        assertEquals(5, tile(4, 4));
    }

    @Test
    public void aScriptsCommandsChangeRoundAndChapterAndChapterThreeLeadsToOne()
    {
        GameData script = new GameData(0);
        script.addLine(new byte[] { 0 });
        script.addLine(new byte[] { 31, 2 });
        Actor[] old = GameLevel.actors;
        synchronized(GameCanvas.class)
        {
            // Opcode 31 only records the change, and the tick applies it after updateUnits, so the
            // round number is still 0 inside the lock.
            GameLevel.runScript(0, script);
            // Nothing changes before the tick ends.
            assertEquals(0, GameCanvas.roundNumber);
        }
        awaitLoad(old, 1, 1);
        // Operand 3 asks for the next chapter; run from chapter 3 it wraps to chapter 1, round 0.
        script.code[1][1] = 3;
        script.pc = 0;
        old = GameLevel.actors;
        synchronized(GameCanvas.class)
        {
            GameCanvas.chapterNumber = 3;
            GameLevel.runScript(0, script);
        }
        awaitLoad(old, 1, 0);
    }

    @Test
    public void theGuardSeeingThePlayerRestartsTheRound()
    {
        // The guard walks column 2 between rows 3 and 5; row 7 is beyond the wall.
        place(2, 1);
        // The player starts in column 1, so getting back there shows the round restarted.
        await(() -> player().col == 1);
    }

    @Test
    public void restartPutsEverythingBack()
    {
        press(Canvas.UP);
        press(Canvas.UP);
        Actor[] old = GameLevel.actors;
        GameCanvas.handleMenuCommand(1);
        awaitLoad(old, 1, 0);
        assertEquals(1, player().row);
    }

    @Test
    public void buildPngPutsTheSharedChunksBackAndDecodeImageMirrors() throws Exception
    {
        int pixels[] = { 0xFFFF0000, 0xFF0000FF };
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(indexed(pixels), "png", png);
        byte whole[] = png.toByteArray();
        // Splits off the PLTE chunk, which follows IHDR, as the data files keep it.
        int plte = 33;
        // The PNG signature (8 bytes) and IHDR chunk (25) fill the first 33 bytes; a chunk's
        // length plus 12 for its length, type and CRC fields gives the whole chunk, here 6 palette
        // bytes + 12 = 18.
        int length = 12 + ((whole[plte + 2] & 0xFF) << 8 | whole[plte + 3] & 0xFF);
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(parts);
        out.writeInt(length);
        out.write(whole, plte, length);
        // The rest of the file is written without the PLTE chunk, its count being the whole length
        // less those 18 bytes.
        out.writeInt(whole.length - length);
        out.write(whole, 0, plte);
        out.write(whole, plte + length, whole.length - plte - length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(parts.toByteArray()));
        GameCanvas.readPngParts(in);
        byte built[] = GameCanvas.buildPng(in);
        assertArrayEquals(whole, built);

        int mirrored[] = new int[2];
        GameCanvas.decodeImage(built).getRGB(mirrored, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] { pixels[1], pixels[0] }, mirrored);
        assertEquals(2, Image.createImage(built, 0, built.length).getWidth());
    }

    static java.awt.image.BufferedImage indexed(int pixels[])
    {
        // Two palette entries, red at index 0 and blue at index 1, so the written PNG carries a
        // palette chunk.
        java.awt.image.IndexColorModel model = new java.awt.image.IndexColorModel(8, 2,
            new byte[] { -1, 0 }, new byte[] { 0, 0 }, new byte[] { 0, -1 });
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(2, 1,
            java.awt.image.BufferedImage.TYPE_BYTE_INDEXED, model);
        image.setRGB(0, 0, pixels[0]);
        image.setRGB(1, 0, pixels[1]);
        return image;
    }
}
