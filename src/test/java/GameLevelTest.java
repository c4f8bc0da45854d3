/*
 * Drives Actor and GameLevel together on hand-built maps, unit tables and scripts, with no canvas
 * or game thread. Before each test the unit and tile tables are read from byte streams. Each test
 * then lays out a map with world, which also restarts the cell pool and places the actors. It
 * either moves actors directly and runs ticks through settle, or loads scripts with scripts and
 * runs them with GameLevel.runScript.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Actor and GameLevel as the game joins them, on small streams written here. Heights: floor tops
 * at 40, a step at 60, a wall at 80. Kinds: 0 player (height 30, steps 20), 1 box (20, pushable),
 * 2 guard (30, no steps).
 */
public class GameLevelTest
{
    /**
     * Puts an int count ahead of the bytes, the layout readUnitStats is fed here.
     */
    static DataInputStream stream(byte data[]) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.write(data);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Before
    public void tables() throws IOException
    {
        // Three groups of six bytes, one per kind in the order the class comment lists; kinds 0 to
        // 2 in world pick from them.
        GameLevel.readUnitStats(stream(new byte[] {
            30, 20, 4, 0, 1, 0,   20, 0, 4, 4, 1, 0,   30, 0, 6, 0, 1, 0 }));
        // Tiles: 0 floor, 1 wall, 2 step; parts: floor 40, wall 40, step 20 (no images).
        GameCanvas.chapterNumber = 1;
        GameLevel.imageSets[0] = new Image[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written by hand rather than with stream, since the tile data is two blocks in a row: an
        // int 0 followed by twelve bytes, then an int 18 followed by eighteen bytes.
        out.writeInt(0);
        out.write(new byte[] { 3, 0, 1, 0, 0, 2, 0, 1, 0, 2, 0, 2 });
        out.writeInt(18);
        out.write(new byte[] { -1, 0, 0, 40, 1, 0, -1, 0, 0, 40, 1, 0, -1, 0, 0, 20, 1, 0 });
        GameLevel.readTiles(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** Lays out the map and puts the actors (kind, col, row, height) in their cells. */
    static void world(String rows[], int... actors)
    {
        GameLevel.mapWidth = rows[0].length();
        GameLevel.mapHeight = rows.length;
        GameLevel.mapCells = new byte[GameLevel.mapWidth * GameLevel.mapHeight];
        // Width comes from the first row, so every row must be that long; '.' becomes 0, 'W' 1,
        // 'S' 2, and any other character, such as a space, becomes -1, the empty cell later tests
        // use.
        for(int i = 0; i < GameLevel.mapCells.length; i++)
            GameLevel.mapCells[i] = (byte)".WS".indexOf(rows[i / GameLevel.mapWidth]
                                                        .charAt(i % GameLevel.mapWidth));
        GameLevel.cellCount = 0;
        GameLevel.actors = new Actor[actors.length / 4];
        Actor.frameSets = new byte[][] { { 0, 0, 0, 0 } };
        for(int id = 0; id < GameLevel.actors.length; id++)
        {
            Actor actor = GameLevel.actors[id] = new Actor();
            // Each group of four varargs gives kind, column, row and height; init takes them as
            // column, row, height, id, kind, and the index occupyCell returns becomes the actor's
            // one occupied cell.
            actor.init(actors[id * 4 + 1], actors[id * 4 + 2], actors[id * 4 + 3], id, actors[id * 4]);
            actor.occupants = new byte[] {
                (byte)GameLevel.occupyCell(id, actor.col + actor.row * GameLevel.mapWidth) };
        }
    }

    static Actor actor(int id)
    {
        return GameLevel.actors[id];
    }

    /** Runs ticks until every actor is idle. */
    static void settle()
    {
        // Forty ticks is taken as enough for any single move, push or jump here to finish.
        for(int tick = 0; tick < 40; tick++)
            GameLevel.updateUnits();
    }

    static Cell cellAt(int col, int row)
    {
        int i = GameLevel.findCell(col + row * GameLevel.mapWidth);
        return i < 0 ? null : GameLevel.cells[i];
    }

    static final String ROOM[] = {
        "WWWWWW",
        "W....W",
        "W..S.W",
        "W....W",
        "WWWWWW" };

    @Test
    public void anActorMovingIsListedInBothCellsAndHandsTheOldOneBack()
    {
        world(ROOM, 0, 1, 1, 40);
        // Forward from the starting facing is row + 1; mid-move the player is listed in both cells
        // and index 1 + 2 * 6 = 13 holds -2, and once settled the old cell is handed back and its
        // floor tile 0 returns.
        assertTrue(actor(0).tryMove(4));
        assertEquals(0, cellAt(1, 1).occupants.items[0]);
        assertEquals(0, cellAt(1, 2).occupants.items[0]);
        assertEquals(-2, GameLevel.mapCells[1 + 2 * 6]);
        settle();
        assertEquals(2, actor(0).row);
        assertEquals(null, cellAt(1, 1));
        assertEquals(0, GameLevel.mapCells[1 + 1 * 6]);
        assertEquals(1, cellAt(1, 2).occupants.count);
    }

    @Test
    public void wallsAndTheEdgeBlockAStepRaisesAndALedgeFalls()
    {
        world(ROOM, 0, 2, 1, 40);
        // Turning left from facing 0 gives 3, which steps along column - 1; one step reaches
        // column 1, where the wall at column 0 blocks.
        actor(0).turn(true);
        assertEquals(3, actor(0).facing);
        actor(0).tryMove(4);
        settle();
        assertFalse(actor(0).tryMove(4));
        assertEquals(-999, actor(0).blockingAt(-1, 1, 3));
        // An empty cell gives nothing to stand on.
        GameLevel.mapCells[2 + 6] = -1;
        assertEquals(-999, actor(0).blockingAt(2, 1, 1));
        GameLevel.mapCells[2 + 6] = 0;
        // Backwards is column + 1, twice, then row + 1 up the step.
        actor(0).tryMove(5);
        settle();
        actor(0).tryMove(5);
        settle();
        actor(0).turn(false);
        // Facing 0 again from column 3, the player climbs the step at (3, 2) to 60 (floor 40 plus
        // step 20), then drops to the floor at (3, 3) and 40.
        actor(0).tryMove(4);
        settle();
        assertEquals(2, actor(0).row);
        assertEquals(60, actor(0).offset);
        actor(0).tryMove(4);
        settle();
        assertEquals(3, actor(0).row);
        assertEquals(40, actor(0).offset);
    }

    @Test
    public void aStepTooHighBlocks()
    {
        world(ROOM, 2, 3, 1, 40);
        // The guard at (3, 1) faces row + 1 toward the step, and with no step allowance the rise
        // of 20 stops it.
        assertFalse(actor(0).tryMove(4));
    }

    @Test
    public void aPushMovesTheBoxAheadAndABoxThatCannotMoveIsClimbed()
    {
        // The player pushes the box from column 2 to 4 in two moves; with the wall at column 5
        // behind it the box cannot move, so the third move climbs it to 40 + 20 = 60.
        world(new String[] { "W....W" }, 0, 1, 0, 40, 1, 2, 0, 40);
        actor(0).turn(false);
        for(int i = 0; i < 2; i++)
        {
            assertTrue(actor(0).tryMove(4));
            settle();
        }
        assertEquals(3, actor(0).col);
        assertEquals(4, actor(1).col);
        assertEquals(40, actor(0).offset);
        assertTrue(actor(0).tryMove(4));
        settle();
        assertEquals(4, actor(0).col);
        assertEquals(4, actor(1).col);
        assertEquals(60, actor(0).offset);
        // The guard, with no step allowance, pushes a box but cannot climb one that cannot move.
        world(new String[] { "W...W" }, 2, 1, 0, 40, 1, 2, 0, 40);
        actor(0).turn(false);
        assertTrue(actor(0).tryMove(4));
        settle();
        assertFalse(actor(0).tryMove(4));
    }

    @Test
    public void aJumpRisesAndGravityBringsItDown()
    {
        world(ROOM, 0, 1, 1, 40);
        assertTrue(actor(0).tryMove(6));
        // One update lifts the offset above 40; busy back at 0 shows the jump has fully ended.
        actor(0).update();
        assertTrue(actor(0).offset > 40);
        settle();
        assertEquals(40, actor(0).offset);
        assertEquals(0, actor(0).busy);
    }

    /** Loads the scripts, each started by 0 and its number, with the operand counts given. */
    static void scripts(byte code[]) throws IOException
    {
        byte lengths[] = new byte[78];
        // Pairs of opcode and operand count fill a table indexed by opcode; opcodes left out keep
        // 0, so 9, 10 and 24 take no operands while 14 takes two.
        int counts[] = { 1, 2, 2, 2, 5, 3, 13, 2, 14, 2, 15, 2, 22, 2, 31, 1, 47, 2, 67, 3 };
        for(int i = 0; i < counts.length; i += 2)
            lengths[counts[i]] = (byte)counts[i + 1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.write(new byte[] { 1, 1, 0, 0, 0, 0 });
        out.writeInt(78);
        out.write(lengths);
        out.writeInt(code.length);
        out.write(code);
        GameLevel.resizeScripts(0);
        GameLevel.readScripts(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void conditionsChooseTheThenOrTheElseLines() throws IOException
    {
        world(ROOM, 0, 1, 1, 40);
        // Script 0 loads register 1, then runs two blocks shaped 22, 9, then-line, 24, else-line,
        // 10; with these operands the first condition holds and writes 1 to register 2, the second
        // fails and writes 2 to register 3, and pc ends past the last line.
        scripts(new byte[] { 0, 0,
            14, 1, 5,   15, 1, 1,
            22, 1, 6,   9,   14, 2, 1,   24,   14, 2, 2,   10,
            22, 1, 7,   9,   14, 3, 1,   24,   14, 3, 2,   10 });
        GameLevel.runScript(0, GameLevel.scripts[0]);
        assertEquals(1, GameData.registers[2]);
        assertEquals(2, GameData.registers[3]);
        assertEquals(GameLevel.scripts[0].code.length, GameLevel.scripts[0].pc);
    }

    @Test
    public void aPathIsWalkedWaypointByWaypointThenTheScriptGoesOn() throws IOException
    {
        world(ROOM, 0, 1, 1, 40);
        // One path whose waypoints are (4, 1) then (4, 3), as the column and row checks show; the
        // opcode 1 line holds the script until the walk ends, so register 4 stays 0 at the first
        // waypoint and reads 9 after.
        Actor.paths = new byte[][] { { 4, 1, 4, 3 } };
        scripts(new byte[] { 0, 0,   1, 0, 0,   14, 4, 9 });
        GameData.registers[4] = 0;
        actor(0).pending.add(0, 0);
        for(int tick = 0; tick < 40 && actor(0).col < 4; tick++)
            GameLevel.updateUnits();
        assertEquals(4, actor(0).col);
        assertEquals(1, actor(0).row);
        assertEquals(0, GameData.registers[4]);
        settle();
        assertEquals(3, actor(0).row);
        assertEquals(0, actor(0).facing);
        assertEquals(9, GameData.registers[4]);
    }

    @Test
    public void scriptsAreHandedToActorsAndTakenOff() throws IOException
    {
        world(ROOM, 0, 1, 1, 40, 2, 4, 3, 40);
        // Script 0 hands script 1 to actor 1 and twice to the player; the player gets one copy,
        // script 2 of kind 1, and script 1's opcode 47 line takes it off again.
        scripts(new byte[] { 0, 0,   2, 1, 1,   2, 0, 1,   2, 0, 1,
                             0, 1,   47, 0, 1 });
        GameLevel.runScript(0, GameLevel.scripts[0]);
        // The second actor gets script 1; the player gets its own copy, once.
        assertEquals(1, actor(1).pending.count);
        assertEquals(1, actor(1).pending.items[0]);
        assertEquals(1, actor(0).pending.count);
        assertEquals(2, actor(0).pending.items[0]);
        assertEquals(1, GameLevel.scripts[2].kind);
        GameLevel.runScript(0, GameLevel.scripts[1]);
        assertEquals(0, actor(0).pending.count);
    }

    @Test
    public void theGuardSeesAlongItsFacingUntilAWallIsBetween() throws IOException
    {
        world(new String[] { "......" }, 0, 0, 0, 40, 2, 4, 0, 40);
        actor(1).facing = 3;
        // The guard at column 4 faces 3, toward the player at column 0; register 5 is cleared,
        // register 6 gets 4, and the opcode 67 condition sets register 5 to 1 when it holds.
        scripts(new byte[] { 0, 0,   14, 5, 0,   14, 6, 4,   67, 1, 0, 6,   9,   14, 5, 1,   10 });
        GameLevel.runScript(1, GameLevel.scripts[0]);
        assertEquals(1, GameData.registers[5]);
        // Facing away, it sees nothing.
        actor(1).facing = 1;
        // Setting pc back to 0 runs the script afresh for the next check.
        GameLevel.scripts[0].pc = 0;
        GameLevel.runScript(1, GameLevel.scripts[0]);
        assertEquals(0, GameData.registers[5]);
        GameLevel.mapCells[2] = 1;
        actor(1).facing = 3;
        GameLevel.scripts[0].pc = 0;
        GameLevel.runScript(1, GameLevel.scripts[0]);
        assertEquals(0, GameData.registers[5]);
        // An empty cell between hides nothing, along a row or along a column.
        GameLevel.mapCells[2] = -1;
        GameLevel.scripts[0].pc = 0;
        GameLevel.runScript(1, GameLevel.scripts[0]);
        assertEquals(1, GameData.registers[5]);
        // A one-column map whose space row becomes -1, with the guard at row 4 facing 2 toward the
        // player at row 0.
        world(new String[] { ".", ".", " ", ".", "." }, 0, 0, 0, 40, 2, 0, 4, 40);
        actor(1).facing = 2;
        GameData.registers[5] = 0;
        GameLevel.scripts[0].pc = 0;
        GameLevel.runScript(1, GameLevel.scripts[0]);
        assertEquals(1, GameData.registers[5]);
    }

    @Test
    public void aTileChangeUnderAnActorWaitsInItsCellAndTheTriggerIsSet() throws IOException
    {
        world(ROOM, 0, 1, 1, 40);
        // Opcode 5 writes a tile at a column and row: (1, 1) is the player's pooled cell, so
        // mapCells keeps -2 and tile 2 waits in the cell until releaseTiles writes it back, while
        // free (2, 1) becomes 1 at once; opcode 13 sets activeTrigger to 7.
        scripts(new byte[] { 0, 0,   5, 1, 1, 2,   5, 2, 1, 1,   13, 7, 1 });
        GameLevel.runScript(0, GameLevel.scripts[0]);
        assertEquals(1, GameLevel.mapCells[2 + 6]);
        assertEquals(-2, GameLevel.mapCells[1 + 6]);
        assertEquals(7, GameLevel.activeTrigger);
        actor(0).releaseTiles();
        assertEquals(2, GameLevel.mapCells[1 + 6]);
    }
}
