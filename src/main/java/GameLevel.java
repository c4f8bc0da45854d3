/*
 * Loads level data from resource streams into static tables, keeps a pool of cells for map
 * positions where units stand, draws the isometric map with units placed between tile parts, and
 * interprets byte-coded scripts that move units, test conditions and steer the camera. Loading
 * runs in order: readUnitStats and readTiles fill the current chapter's tables, and readScripts
 * reads frame sets, operand lengths and script code. loadLevel then reads one round's map, actors,
 * paths and script code, and measures tile heights from those tables. At a position where units
 * stand, the tile byte moves into a Cell and the map byte becomes -2. render and the sight test in
 * runScript use that marker to find the cell and its units, which are kept sorted by height.
 * runScript resumes each script from its saved pc and shares GameData.registers, the camera fields
 * and actor state with every other script, while render reads the same camera fields each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel
{
  /**
   * Used here only as the class whose resources loadLevel opens, so it must be set before
   * loadLevel runs.
   */
  public static GameCanvas canvas;
  /**
   * Units of the current round; an index into this array is the unit id stored in cells, pending
   * lists and script operands.
   */
  public static Actor[] actors;
  /**
   * Indexed by script id; readScriptCode and opcode 2 grow it one entry at a time, and pending
   * lists store indices into it.
   */
  public static GameData[] scripts;
  /**
   * Per-chapter caches with index chapterNumber - 1, here and in tileComponentSets, tileOffsetSets
   * and tileTableSets; readTiles fills them and points images, tileTable, tileComponents and
   * tileOffsets at the current chapter's entries.
   */
  public static Image[][] imageSets;
  public static Image[] images;
  private static Image[] frames;
  /**
   * Six-byte part records: byte 0 is an image index into images (negative means the part has
   * height but no image), bytes 1 and 2 are x and y drawing offsets, and byte 3 is the unsigned
   * height the part adds.
   */
  public static byte[] tileTable;
  /**
   * For each tile type, the tileTable record numbers of its parts, stacked from the bottom up.
   */
  public static byte[][] tileComponents;
  /**
   * Base height of each tile type, already scaled by 3/2; a tile's full height is this plus byte 3
   * of every one of its parts.
   */
  public static byte[] tileOffsets;
  public static byte[][][] tileComponentSets;
  public static byte[][] tileOffsetSets;
  public static byte[][] tileTableSets;
  /**
   * A fixed pool of 128 cells keeps every cell index within 0 to 127, so it fits the signed bytes
   * held in Actor.occupants. A slot whose position is negative is free.
   */
  public static Cell[] cells;
  /**
   * Size of the used prefix of cells, which also counts freed slots below the top; findCell and
   * occupyCell scan only this prefix.
   */
  public static int cellCount;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * mapCells delta for one step along a screen row in render: column + 1 and row - 1 give +1 -
   * mapWidth.
   */
  private static int cellStepX;
  private static int cellStepY;
  /**
   * Row-major tile bytes, index col + row * mapWidth. 255 (-1) is empty, and 254 (-2) marks a
   * position whose tile has moved into a Cell because units stand there.
   */
  public static byte[] mapCells;
  /**
   * Three bytes per unit frame: the x offset, the y offset, and a y shift added to the frames
   * drawn after it. 261 entries cover the 87 slots of frames.
   */
  private static byte[] frameOffsets;
  /**
   * Operand count for each opcode, which readScriptCode uses to find where a line ends.
   */
  private static byte[] scriptLengths;
  /**
   * The actor the camera follows, or a negative value to use cameraX, cameraY and cameraZ.
   */
  public static int focusUnit;
  /**
   * Free camera position in twentieths of a cell: cameraX / 20 is the column and cameraX % 20 the
   * offset into it. cameraY works the same way for rows, and cameraZ is a height.
   */
  public static int cameraX;
  public static int cameraY;
  public static int cameraZ;
  public static int activeTrigger;
  /**
   * Set by loadLevel from the tallest tile; render adds it to its row count.
   */
  private static int maxDepth;
  /**
   * The actor running the current script, so operand 254 can refer to it. It holds a meaningful
   * value only while runScript runs.
   */
  private static int selfIndex;
  private static Actor currentUnit;
  /** One generator for every roll of opcode 66, so rolls close in time still differ. */
  private static final Random random = new Random();
  
  /**
   * Three chapter slots and 128 ready Cell objects are created once. scripts starts empty so
   * appendScript can grow it.
   */
  static
  {
    scripts = new GameData[0];
    imageSets = new Image[3][];
    tileComponentSets = new byte[3][][];
    tileOffsetSets = new byte[3][];
    tileTableSets = new byte[3][];
    cells = new Cell[128];
    cellCount = 0;
    activeTrigger = -1;
    
    int i = cells.length;
    while (--i >= 0) {
      cells[i] = new Cell();
    }
  }
  
  /**
   * Scans the used prefix from the top down and returns the first slot whose position matches, or
   * -1. render and the sight test pay this scan for every held position they meet.
   */
  public static final int findCell(int pos)
  {
    int i = cellCount;
    while (--i >= 0) {
      if (cells[i].position == pos) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Adds unitID to the occupant list of the cell at pos and returns the cell's slot, or -1 if the
   * unit is already listed there. A position without a cell first takes a freed slot below
   * cellCount, and otherwise the next slot at the top.
   */
  public static final int occupyCell(int unitID, int pos)
  {
    int cell = findCell(pos);
    boolean reused;
    
    if (cell < 0)
    {
      reused = false;
      
      int iCell = cellCount;
      while (--iCell >= 0) {
        if (cells[iCell].position < 0)
        {
          cell = iCell;
          // init receives the map byte before it is overwritten below, so releaseCell can put it
          // back later.
          cells[cell].init(cell, pos, mapCells[pos]);
          reused = true;
          break;
        }
      }
      if (!reused)
      {
        cell = cellCount++;
        cells[cell].init(cell, pos, mapCells[pos]);
      }
      mapCells[pos] = -2;
    }
    currentUnit = actors[unitID];
    int unitOffset = currentUnit.offset;
    // Byte 0 of the unit's six-byte stats record is its height, so offset + height is the unit's
    // top.
    byte size = Actor.unitStats[currentUnit.kind * 6 + 0];
    int index = cells[cell].occupants.count;
    
    // keep occupants sorted so that lower units are drawn first
    int occuID = index;
    // Scanning from the end and overwriting index leaves the earliest slot that qualifies. For
    // example, occupants with tops 10 and 30 and a newcomer with top 20 give index 1, so the order
    // becomes 10, 20, 30.
    while (--occuID >= 0)
    {
      int occupant = cells[cell].occupants.items[occuID];
      if (occupant == unitID) {
        return -1;
      }
      int occuOffset = actors[occupant].offset;
      // With equal bottoms, the newcomer goes in front of an occupant without flag 0x8 that lies
      // further along the column or row, so that occupant draws after it.
      if (occuOffset == unitOffset)
      {
        if (((actors[occupant].flags & 0x8) == 0) && (
          (actors[occupant].col > currentUnit.col) || (actors[occupant].row > currentUnit.row))) {
          index = occuID;
        }
      }
      else if (occuOffset + Actor.unitStats[actors[occupant].kind * 6 + 0] > unitOffset + size) {
        index = occuID;
      }
    }
    cells[cell].occupants.add(unitID, index);
    
    return cell;
  }
  
  /**
   * Writes the tile saved in the cell back to the map and frees the slot. Only freeing the top
   * slot shrinks cellCount; a lower freed slot keeps position -1 inside the prefix until
   * occupyCell reuses it.
   */
  public static final void releaseCell(int cellID)
  {
    mapCells[cells[cellID].position] = cells[cellID].tile;
    cells[cellID].position = -1;
    if (cellID == cellCount - 1) {
      cellCount -= 1;
    }
  }
  
  /**
   * Keeps the first length scripts and drops the rest. length must not exceed scripts.length,
   * since every kept slot is copied from the old array.
   */
  public static final void resizeScripts(int length)
  {
    GameData[] old = scripts;
    scripts = new GameData[length];
    
    int i = length;
    while (--i >= 0) {
      scripts[i] = old[i];
    }
    if (actors != null)
    {
      i = actors.length;
      while (--i >= 0) {
        // Pending lists hold indices into scripts that may no longer exist, so every list is
        // emptied.
        actors[i].pending = new IntList(0);
      }
    }
    System.gc();
  }
  
  /**
   * Grows scripts by exactly one slot and stores script at the new last index, scripts.length - 1,
   * which callers read back as its id. Each call copies the whole array.
   */
  private static final void appendScript(GameData script)
  {
    int newLength = scripts.length;
    GameData[] old = scripts;
    newLength++;
    scripts = new GameData[newLength];
    
    int i = 0;
    for (; i < newLength - 1; i++) {
      scripts[i] = old[i];
    }
    scripts[(newLength - 1)] = script;
  }
  
  /**
   * Reads a frame set into frames from slot start on and returns its frame count, which a caller
   * can add to start. The first int is a byte count of 4-byte records: x offset, y offset, a flag
   * byte whose bit 0 marks a frame decoded from earlier data, and the y shift. For example, start
   * 10 and a size int of 12 give 3 frames in slots 10 to 12 and frameOffsets 30 to 38.
   */
  public static final int loadFrameSet(DataInputStream stream, int start)
    throws IOException
  {
    int size = stream.readInt() / 4;
    // Both buffers are allocated on first use and kept for later sets.
    if (frameOffsets == null)
    {
      frameOffsets = new byte[261];
      frames = new Image[87];
    }
    // A set whose first slot is already filled counts as loaded; in that case only the size int is
    // consumed from the stream.
    if (frames[start] == null)
    {
      boolean[] mirrored = new boolean[size];
      
      int frame = start;
      for (int frameID = 0; frameID < size; frameID++)
      {
        frameOffsets[(frame * 3)] = stream.readByte();
        frameOffsets[(frame * 3 + 1)] = stream.readByte();
        if ((stream.readByte() & 0x1) != 0) {
          mirrored[frameID] = true;
        }
        frameOffsets[(frame * 3 + 2)] = stream.readByte();
        frame++;
      }

      // The shared PNG parts must be read before buildPng builds any frame.
      GameCanvas.readPngParts(stream);
      
      // flagged frames are derived from the last PNG data read
      byte[] temp = new byte[0];
      for (int i = 0; i < size; i++)
      {
        System.gc();
        if (mirrored[i]) {
          frames[(start + i)] = GameCanvas.decodeImage(temp);
        } else {
          // An unflagged frame consumes one PNG from the stream and leaves its bytes in temp for
          // any flagged frames that follow.
          frames[(start + i)] = Image.createImage(temp = GameCanvas.buildPng(stream), 0, temp.length);
        }
      }
    }
    System.gc();
    
    return size;
  }
  
  /**
   * Reads the six-byte per-kind stats table. The byte count is rounded down to a multiple of 6, so
   * 20 becomes 18, and only that many bytes are read.
   */
  public static final void readUnitStats(DataInputStream stream)
    throws IOException
  {
    Actor.unitStats = new byte[(stream.readInt() / 6) * 6];
    stream.readFully(Actor.unitStats);
    System.gc();
  }
  
  /**
   * Loads the tile set of chapter GameCanvas.chapterNumber, which must be 1 to 3, and makes it
   * current. Heights and part lists are read on every call, but images are built, and the PNG data
   * after the table consumed, only when the chapter has none yet. It must run before loadLevel,
   * which sums tile heights from the current tables.
   */
  public static final void readTiles(DataInputStream stream)
    throws IOException
  {
    // Section size; its value goes unused.
    int size = stream.readInt();
    
    // The tile type count is a single unsigned byte, so at most 255 types.
    int tileCount = stream.read();
    
    int chapter = GameCanvas.chapterNumber - 1;
    tileComponentSets[chapter] = new byte[tileCount][];
    tileOffsetSets[chapter] = new byte[tileCount];
    
    for (int tile = 0; tile < tileCount; tile++)
    {
      tileOffsetSets[chapter][tile] = stream.readByte();
      // Base heights are scaled by 3/2. For example, 10 becomes 15. Values above 85 wrap negative in
      // the byte cast.
      tileOffsetSets[chapter][tile] = ((byte)(tileOffsetSets[chapter][tile] * 3 >> 1));
      // Number of parts in this tile, each a record number into the table read next.
      size = stream.read();
      tileComponentSets[chapter][tile] = new byte[size];
      stream.readFully(tileComponentSets[chapter][tile]);
    }
    size = stream.readInt();
    
    // Rounded down to whole six-byte records, and any remainder is left unread.
    tileTableSets[chapter] = new byte[size / 6 * 6];
    stream.readFully(tileTableSets[chapter]);
    
    if (imageSets[chapter] == null)
    {
      GameCanvas.readPngParts(stream);
      
      // The image count is one more than the largest byte 0 among the records. Byte 0 is compared
      // signed, so a negative value (no image) never raises it; bytes 0, 3, -1 and 2 give 4
      // images.
      int record = size / 6;
      int imageCount = 0;
      while (--record >= 0) {
        if (tileTableSets[chapter][(record * 6 + 0)] >= imageCount) {
          imageCount = tileTableSets[chapter][(record * 6 + 0)];
        }
      }
      imageCount++;
      
      imageSets[chapter] = new Image[imageCount];
      System.gc();
      
      byte[] temp;
      for (int i = 0; i < imageCount; i++)
      {
        temp = GameCanvas.buildPng(stream);
        imageSets[chapter][i] = Image.createImage(temp, 0, temp.length);
        System.gc();
      }
    }
    // The aliases switch on every call, cached or not, because render, loadLevel and the scripts
    // read only them.
    images = imageSets[chapter];
    tileTable = tileTableSets[chapter];
    tileComponents = tileComponentSets[chapter];
    tileOffsets = tileOffsetSets[chapter];
  }
  
  /**
   * Reads frame sets, then the operand count of each opcode, then script code. scriptLengths must
   * be in place before readScriptCode uses it to split lines.
   */
  public static final void readScripts(DataInputStream stream)
    throws IOException
  {
    // The section size goes unused; the single byte after it is the frame set count.
    int size = stream.readInt();
    size = stream.read();
    Actor.frameSets = new byte[size][];
    for (int set = 0; set < size; set++)
    {
      // The length byte counts four-byte groups, so a value of 5 reads 20 bytes.
      Actor.frameSets[set] = new byte[stream.read() << 2];
      stream.readFully(Actor.frameSets[set]);
    }
    size = stream.readInt();
    scriptLengths = new byte[size];
    stream.readFully(scriptLengths);
    
    readScriptCode(stream);
  }
  
  /**
   * Splits a block of code into lines and appends them to scripts. Byte 0 of each line is its
   * opcode, followed by scriptLengths[opcode] operands. Lines that come before the first opcode 0
   * join the last existing script, so when scripts is empty the block must start with opcode 0.
   */
  public static final void readScriptCode(DataInputStream stream)
    throws IOException
  {
    int length = stream.readInt();
    int current = scripts.length - 1;
    
    // length is a byte count, not a line count. read advances once per byte read, including the
    // opcode-0 kind byte and every operand.
    for (int read = 0; read < length; read++)
    {
      int type = stream.readByte();
      byte[] line;
      if (type == 0)
      {
        // opcode 0 starts a new script
        line = new byte[1];
        type = stream.readByte();
        read++;
        // The byte after opcode 0 becomes the script's kind, which opcodes 2, 47 and 70 read.
        appendScript(new GameData(type));
        current++;
        
        line[0] = 0;
        scripts[current].addLine(line);
      }
      else
      {
        // For example, scriptLengths[14] = 2 gives the 3-byte line {14, register, value}, and read
        // advances by 3 in all.
        line = new byte[(scriptLengths[type] & 0xFF) + 1];
        line[0] = ((byte)type);
        for (int j = 1; j < line.length; j++)
        {
          line[j] = stream.readByte();
          read++;
        }
        scripts[current].addLine(line);
      }
    }
    System.gc();
  }
  
  /**
   * Loads round roundNumber of the level file, 0 being the first: map, actors, paths and script
   * code. It needs the current tables from readTiles to measure heights, and it appends its
   * scripts after those already loaded. The old map, actors and paths are released and collected
   * first, so their memory is free before the new ones are allocated.
   */
  public static final void loadLevel(String filename, int roundNumber)
    throws IOException
  {
    mapCells = null;
    actors = null;
    Actor.paths = null;
    System.gc();
    
    DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(filename));
    
    int size = stream.readInt();
    // Each earlier round is skipped as four sections. The script section carries two length ints
    // and the skip uses the second, the same one readScriptCode reads.
    for (int i = roundNumber; i > 0; i--)
    {
      size = stream.readInt();
      stream.skipBytes(size);
      size = stream.readInt();
      stream.skipBytes(size);
      size = stream.readInt();
      stream.skipBytes(size);
      size = stream.readInt();
      size = stream.readInt();
      stream.skipBytes(size);
    }
    // Map section: a size int, then width and height as unsigned bytes, so each is at most 255.
    size = stream.readInt();
    mapWidth = stream.read();
    mapHeight = stream.read();
    
    cellStepX = (-mapWidth + 1);
    cellStepY = (mapWidth * 6 + mapWidth - 6);
    
    mapCells = new byte[mapWidth * mapHeight];
    stream.readFully(mapCells);
    
    maxDepth = -999;
    // Tile height in 10-pixel units plus 2, so a full height of 35 gives (35 - 1) / 10 + 2 = 5.
    // Bytes 254 and 255 are skipped. If every position holds one of those, maxDepth stays -999 and
    // render's row loop does not run.
    int i = mapCells.length;
    while (--i >= 0)
    {
      int tile = mapCells[i] & 0xFF;
      if (tile < 254)
      {
        int offset = tileOffsets[tile];
        int iTile = tileComponents[tile].length;
        while (--iTile >= 0) {
          offset += (tileTable[((tileComponents[tile][iTile] & 0xFF) * 6 + 3)] & 0xFF);
        }
        int index = (offset - 1) / 10 + 2;
        if (index > maxDepth) {
          maxDepth = index;
        }
      }
    }
    // Four bytes per actor: kind, column, row, and a signed height scaled by 3/2 like tile base
    // heights, so -4 becomes -6.
    size = stream.readInt();
    actors = new Actor[size / 4];
    for (int id = 0; id < actors.length; id++)
    {
      int kind = stream.read();
      int col = stream.read();
      int row = stream.read();
      int offset = stream.readByte() * 3 >> 1;
      actors[id] = new Actor();
      actors[id].init(col, row, offset, id, kind);
    }
    // Resetting the count discards the previous level's cells; their objects are reinitialised
    // when reused.
    cellCount = 0;
    
    // Each actor enters the cell at its start position. Slot indices stay below 128, so the byte
    // cast keeps them non-negative, while a -1 from occupyCell stays -1 and leaves occupants
    // unset.
    int actorID = actors.length;
    while (--actorID >= 0)
    {
      currentUnit = actors[actorID];
      byte cell = (byte)occupyCell(actorID, currentUnit.col + currentUnit.row * mapWidth);
      if (cell >= 0) {
        currentUnit.occupants = new byte[] { cell };
      }
    }
    // Paths section: a count byte, then for each path a length byte that counts column-row byte
    // pairs.
    size = stream.readInt();
    int count = stream.read();
    Actor.paths = new byte[count][];
    for (int id = 0; id < count; id++)
    {
      Actor.paths[id] = new byte[stream.read() << 1];
      stream.readFully(Actor.paths[id]);
    }
    // First of the script section's two ints, skipped; readScriptCode reads the second as its byte
    // length.
    size = stream.readInt();
    
    readScriptCode(stream);
    
    stream.close();
    System.gc();
  }
  
  /**
   * Advances every actor once, from the last index to the first.
   */
  public static final void updateUnits()
  {
    int instance = actors.length;
    while (--instance >= 0) {
      actors[instance].update();
    }
  }
  
  /**
   * Draws one frame of the isometric map onto a 176 by 201 area. Cells are visited in screen rows
   * of equal col + row; each row lies 10 pixels below the last and rows alternate between 6 and 7
   * cells, so later rows overdraw earlier ones. Within a row, plain tiles are drawn first with
   * their parts stacked upward, and then the held cells, where tile parts and unit frames are
   * interleaved by height.
   */
  public static final void render(Graphics g)
  {
    g.setColor(0xFF000000);
    g.fillRect(0, 0, 176, 201);
    
    int mapX;
    int mapY;
    int z;
    int fracColX;
    int fracRowY;
    // The view centre is either the free camera, or a focus unit's cell and sub-cell progress at
    // the height of that unit's top. A unit's progressY is its progress along columns and
    // progressX along rows, the same pairing opcodes 41 to 43 use when they copy a unit into
    // cameraX and cameraY.
    if (focusUnit < 0)
    {
      mapX = cameraX / 20;
      mapY = cameraY / 20;
      z = cameraZ;
      fracColX = cameraX % 20;
      fracRowY = cameraY % 20;
    }
    else
    {
      currentUnit = actors[focusUnit];
      mapX = currentUnit.col;
      mapY = currentUnit.row;
      z = currentUnit.offset + Actor.unitStats[(currentUnit.kind * 6 + 0)];
      fracColX = currentUnit.progressY;
      fracRowY = currentUnit.progressX;
    }
    // Projection used throughout: one column moves a point 20 right and 10 down, and one row moves
    // it 20 left and 10 down. The camera's sub-cell offset shifts the scene the opposite way.
    int px = -fracColX + fracRowY;
    int py = -fracColX - fracRowY >> 1;
    
    // range is the height rounded up to whole cells, plus one, so z = 35 gives 3. Starting range
    // cells further back on both axes pushes the scene down 20 pixels per cell, and screenY takes
    // back the rounding and the extra cell. For z = 35 the net shift is 60 - 5 - 20 = 35, exactly
    // z.
    int range = (z + 20 - 1) / 20;
    range++;
    
    int mapID = (mapY - 3 - range) * mapWidth + (mapX - 8 - range);
    int rowCells = 6;
    int screenX = px - 32;
    int screenY = py - 10 - (20 - z % 20) % 20 - 20;
    // Enough 10-pixel rows to cover the screen height plus the tallest tile, so tiles whose base
    // lies below the screen still show their tops.
    int i = maxDepth + 21 + 3;
    int colID = mapX - 8 - range;
    int rowID = mapY - 3 - range;
    while (--i >= 0)
    {
      int rowStartCol = colID;
      int rowStartRow = rowID;
      
      // occupied cells are queued and drawn after the plain tiles of this row
      int[] drawingQueue = new int[rowCells];
      int drawingCount = 0;
      int rowStartX = screenX;
      
      int j = rowCells;
      while (--j >= 0)
      {
        if ((rowID >= 0) && (rowID < mapHeight) && (colID >= 0) && (colID < mapWidth))
        {
          int tile = mapCells[mapID];
          if (tile == -2)
          {
            // Packs the map index into bits 0 to 15 and column + 128 and row + 128 into the two
            // bytes above. For example, index 300 at column 12, row 5 gives 300 + (140 << 16) +
            // (133 << 24); the byte masks below recover 12 and 5 even though the top byte makes
            // the int negative.
            drawingQueue[drawingCount] = (mapID + (colID + 128 << 16) + (rowID + 128 << 24));
            drawingCount++;
          }
          else if ((tile != -1) && (screenX > -40) && (screenX < 176)) {
            int type = tile & 0xFF;
            int count = tileComponents[type].length;
            // row starts at minus the base height, and each part subtracts its own height before
            // it is drawn, so every part sits at its own top.
            int row = -tileOffsets[type];
            for (int l = 0; l < count; l++)
            {
              int index = (tileComponents[type][l] & 0xFF) * 6;
              int delta = tileTable[(index + 3)] & 0xFF;
              byte frame = tileTable[(index + 0)];
              row -= delta;
              if (frame >= 0)
              {
                int topY = screenY + row + tileTable[(index + 2)];
                // Parts lying wholly below the screen, or more than their height plus 20 above it,
                // are skipped.
                if ((topY < 201) && (topY > -delta - 20)) {
                  g.drawImage(images[frame], screenX + tileTable[(index + 1)], topY, Graphics.TOP | Graphics.LEFT);
                }
              }
            }
          }
        }
        // One cell along the screen row: column + 1 and row - 1, which is 40 pixels to the right
        // at the same height.
        mapID += cellStepX;
        screenX += 40;
        colID++;
        rowID--;
      }
      for (int k = 0; k < drawingCount; k++)
      {
        int cellData = drawingQueue[k];
        
        int cellCol = (cellData >> 16 & 0xFF) - 128;
        int cellRow = (cellData >> 24 & 0xFF) - 128;
        int position = cellData & 0xFFFF;
        
        // Along a row each column step adds 40 pixels, so a queued cell's x follows from its
        // column alone.
        int offsetX = rowStartX + (cellCol - rowStartCol) * 40;
        if ((offsetX > -40) && (offsetX < 176))
        {
          int cellID = findCell(position);
          if (cellID >= 0)
          {
            Cell cell = cells[cellID];
            int type = cell.tile & 0xFF;
            
            // drawnParts and offset are shared by all occupants of the cell; offset is the height
            // reached by the parts drawn so far.
            int drawnParts = 0;
            int partCount = tileComponents[type].length;
            
            int offset = tileOffsets[type];
            // Occupants are sorted by occupyCell from lowest top upward. drawnParts carries across
            // occupants, so each tile part is drawn once, between the units it lies above and
            // below.
            for (int n = 0; n < cell.occupants.count; n++)
            {
              int occupant = cell.occupants.items[n];
              currentUnit = actors[occupant];
              
              int unitOffset = currentUnit.offset;
              int fracCol = currentUnit.progressY;
              int fracRow = currentUnit.progressX;
              int firstFrame = currentUnit.frameSel[0] & 0xFF;
              byte size = Actor.unitStats[(currentUnit.kind * 6 + 0)];
              // draw the tile parts below the unit's top
              for (int part = drawnParts; part < partCount; part++)
              {
                int compIndex = (tileComponents[type][part] & 0xFF) * 6;
                int delta = tileTable[(compIndex + 3)] & 0xFF;
                byte frame = tileTable[(compIndex + 0)];
                // Stops at the first part whose top would reach the unit's top; that part and the
                // ones above wait for a later unit or the final loop.
                if (offset + delta >= unitOffset + size) {
                  break;
                }
                drawnParts++;
                offset += delta;
                if (frame >= 0)
                {
                  int partY = screenY - offset + tileTable[(compIndex + 2)];
                  if ((partY < 201) && (partY >= -delta - 20)) {
                    g.drawImage(images[frame], offsetX + tileTable[(compIndex + 1)], partY, Graphics.TOP | Graphics.LEFT);
                  }
                }
              }
              // A first frame of 255 hides the unit, though the tile parts below its top have
              // already been drawn.
              if (firstFrame != 255)
              {
                // Equals (cellCol + cellRow) minus the unit's col + row, so it is 0 only for a
                // cell on the unit's own screen row.
                int distance = cellCol - currentUnit.row + cellRow - currentUnit.col;
                
                int colBack = 0;
                int rowBack = 0;
                boolean drawHere = false;
                // A unit between two cells is drawn only from the cell off its own screen row,
                // pulled back one cell along its moving axis: one row back is 20 right and 10 up,
                // and one column back is 20 left and 10 up. A standing unit is drawn only on its
                // own screen row.
                if (fracRow != 0)
                {
                  if (distance != 0)
                  {
                    rowBack = 1;
                    drawHere = true;
                  }
                }
                else if (fracCol != 0)
                {
                  if (distance != 0)
                  {
                    colBack = 1;
                    drawHere = true;
                  }
                }
                else if (distance == 0) {
                  drawHere = true;
                }
                if (drawHere)
                {
                  int unitX = fracCol - fracRow - (colBack - rowBack) * 20;
                  
                  int unitY = fracCol + fracRow >> 1;
                  unitY -= (colBack + rowBack) * 10;
                  
                  unitY -= unitOffset;
                  
                  // Frames of frameSel are drawn from the last to the first. Each frame's y offset
                  // is subtracted from unitY before it is drawn and stays subtracted, so frames
                  // stack upward, and each frame's third byte is added to frameShift for the
                  // frames drawn after it.
                  int frameShift = 0;
                  int k1 = currentUnit.frameSel.length;
                  while (--k1 >= 0)
                  {
                    int frame = currentUnit.frameSel[k1] & 0xFF;
                    int record = frame * 3;
                    
                    int frameY = frameOffsets[(record + 1)];
                    unitY -= frameY;
                    if (screenY + unitY < 201) {
                      if (screenY + unitY >= -frameY - 20) {
                        g.drawImage(frames[frame], offsetX + unitX + frameOffsets[(record + 0)], frameShift + screenY + unitY, Graphics.TOP | Graphics.LEFT);
                      }
                    }
                    frameShift += frameOffsets[(record + 2)];
                  }
                }
              }
            }
            // Parts higher than every occupant's top are drawn last, above all the units.
            for (int part = drawnParts; part < partCount; part++)
            {
              int compIndex = (tileComponents[type][part] & 0xFF) * 6;
              
              int delta = tileTable[(compIndex + 3)] & 0xFF;
              offset += delta;
              byte frame = tileTable[(compIndex + 0)];
              if (frame >= 0)
              {
                int partY = screenY - offset + tileTable[(compIndex + 2)];
                if ((partY < 201) && (partY >= -delta - 20)) {
                  g.drawImage(images[frame], offsetX + tileTable[(compIndex + 1)], partY, Graphics.TOP | Graphics.LEFT);
                }
              }
            }
          }
        }
      }
      int nextScreenX = rowStartX + rowCells * 40;
      // After a 6-cell row the next row starts at (rowStartCol, rowStartRow + 1). After a 7-cell
      // row it starts at (rowStartCol + 1, rowStartRow). Either way the start moves half a tile
      // down the screen, matching the screenY += 10 below.
      colID = rowStartCol + rowCells - 6;
      rowID = rowStartRow - rowCells + 6 + 1;
      
      // rows alternate between 6 and 7 cells
      rowCells = 13 - rowCells;
      
      mapID += cellStepY;
      // nextScreenX - 260 works out to rowStartX - 20 after a 6-cell row and rowStartX + 20 after
      // a 7-cell row, which is the x of the next row's first cell under the projection.
      screenX = nextScreenX - 260;
      screenY += 10;
    }
  }
  
  /**
   * Runs script for actor instance until a line leaves pc unchanged, pc turns negative, or pc
   * passes the last line; later calls resume from the saved pc. Waiting lines such as paths,
   * walks, delays and pans return without advancing and run again on the next call. A failing
   * condition sets state to 1; while state is not 0, only opcodes 9, 10 and 24 run, tracking
   * nested blocks in depth, and all other lines are passed over.
   */
  public static final void runScript(int instance, GameData script)
  {
    selfIndex = instance;
    
    int length = script.code.length;
    // pc 0 means start from scratch. Line 0 is the one-byte placeholder that readScriptCode adds
    // for opcode 0, so execution begins at line 1.
    if (script.pc == 0)
    {
      script.depth = 0;
      script.counter = -1;
      script.state = 0;
      script.pc += 1;
    }
    int oldPC = 0;
    // pc is at least 1 here, so the first line always runs.
    while ((script.pc >= 0) && (script.pc != oldPC) && (script.pc < length))
    {
      oldPC = script.pc;
      byte[] line = script.code[oldPC];
      
      int cmd = line[0] & 0xFF;
      // while a condition failed, only block markers are evaluated
      if ((script.state != 0) && (cmd != 10) && (cmd != 24) && (cmd != 9))
      {
        // State 4 pauses the script: unless the line is opcode 9, 10 or 24, it is neither run nor
        // passed, and every call ends at the same pc until opcode 52 sets state 0.
        if (script.state != 4) {
          script.pc += 1;
        }
        continue;
      }
      switch (cmd)
      {
      // Opcode 1 walks the actor through the waypoints of Actor.paths[path]. runScript never
      // counts steps down, and a new leg starts only when steps is 0. On entry, negative steps
      // become 0 and any other value becomes 1.
      case 1: 
      {
        int path = line[1] & 0xFF;
        int start = line[2] & 0xFF;
        if (script.counter == -1)
        {
          if (actors[instance].steps < 0) {
            actors[instance].steps = 0;
          } else {
            actors[instance].steps = 1;
          }
          script.counter = 0;
        }
        if (actors[instance].steps == 0)
        {
          // Waypoints are visited starting at start and wrapping. For example, with 4 pairs
          // and a start of 2 the order is 2, 3, 0, 1. The column is matched before the row.
          int waypoint = (start + script.counter) % (Actor.paths[path].length >> 1);
          byte colDest = Actor.paths[path][(waypoint << 1)];
          byte rowDest = Actor.paths[path][((waypoint << 1) + 1)];
          
          // Columns are matched first, then rows. Facing 3 is decreasing column, 1 increasing
          // column, 2 decreasing row and 0 increasing row, and steps is set to the remaining
          // distance. A refused move sets steps to 0, so the same leg is tried again on the next
          // call.
          if (colDest - actors[instance].col < 0)
          {
            actors[instance].facing = 3;
            actors[instance].steps = (actors[instance].col - colDest);
            if (!actors[instance].tryMove(4)) {
              actors[instance].steps = 0;
            }
          }
          else if (colDest - actors[instance].col > 0)
          {
            actors[instance].facing = 1;
            actors[instance].steps = (colDest - actors[instance].col);
            if (!actors[instance].tryMove(4)) {
              actors[instance].steps = 0;
            }
          }
          else if (rowDest - actors[instance].row < 0)
          {
            actors[instance].facing = 2;
            actors[instance].steps = (actors[instance].row - rowDest);
            if (!actors[instance].tryMove(4)) {
              actors[instance].steps = 0;
            }
          }
          else if (rowDest - actors[instance].row > 0)
          {
            actors[instance].facing = 0;
            actors[instance].steps = (rowDest - actors[instance].row);
            if (!actors[instance].tryMove(4)) {
              actors[instance].steps = 0;
            }
          }
          else
          {
            // Only an arrival advances counter, so a blocked actor stays on the same waypoint.
            script.counter += 1;
          }
          // Once every pair has been reached, the line ends and steps returns to -1; the path does
          // not loop.
          if (script.counter >= Actor.paths[path].length >> 1)
          {
            script.pc += 1;
            script.counter = -1;
            actors[instance].steps = -1;
          }
          else
          {
            actors[instance].updateFrames();
          }
        }
        break;
      }
      // Opcode 2 queues script scriptID on actor actorID. It looks for a script whose kind equals
      // scriptID in every actor's pending list. If actorID already has one, nothing is queued. If
      // only other actors have one, a new GameData sharing the same code array is appended and
      // queued, so it keeps its own progress. Otherwise the script itself is queued and its pc is
      // reset to 0.
      case 2: 
      {
        int actorID = resolveOperand(line[1]);
        int scriptID = resolveOperand(line[2]);
        boolean held = false;
        
        int other = actors.length;
        while (--other >= 0)
        {
          int i = actors[other].pending.count;
          while (--i >= 0) {
            if (scripts[actors[other].pending.items[i]].kind == scriptID)
            {
              if (other == actorID) {
                actorID = -1;
              }
              held = true;
              // break leaves only this actor's list; the outer loop still checks the remaining
              // actors.
              break;
            }
          }
        }
        if (actorID >= 0) {
          if (held)
          {
            // the script is already running elsewhere, give this actor its own copy
            GameData copy = new GameData(scriptID);
            copy.code = scripts[scriptID].code;
            appendScript(copy);
            actors[actorID].pending.add(scripts.length - 1, actors[actorID].pending.count);
          }
          else
          {
            actors[actorID].pending.add(scriptID, actors[actorID].pending.count);
            scripts[scriptID].pc = 0;
          }
        }
        script.pc += 1;
        break;
      }
      case 3: 
      {
        int actorID = resolveOperand(line[1]);
        actors[actorID].releaseTiles();
        script.pc += 1;
        break;
      }
      // Opcode 5 sets the tile at column line[1], row line[2]. At a held position the new tile
      // goes into the cell, so the map byte stays -2 and releaseCell later restores the new tile.
      case 5: 
      {
        int col = line[1] & 0xFF;
        int pos = (line[2] & 0xFF) * mapWidth + col;
        if (mapCells[pos] == -2) {
          cells[findCell(pos)].tile = line[3];
        } else {
          mapCells[pos] = line[3];
        }
        script.pc += 1;
        break;
      }
      case 6: 
      {
        int targetID = resolveOperand(line[1]);
        GameData.registers[255] = ((byte)actors[instance].findNearby(1, targetID));
        script.pc += 1;
        break;
      }
      case 8: 
        script.pc += 1;
        break;
      // Opcode 9 opens a block. While state is 0 it does nothing; while skipping it adds a level
      // of depth. For a failed condition followed by 9, lines, 24, lines, 10: state is 1, then 9
      // makes depth 1 and state 2, and 24 brings depth back to 0, clears state and runs the else
      // part.
      case 9: 
        if (script.state != 0)
        {
          script.depth += 1;
          script.state = 2;
        }
        script.pc += 1;
        break;
      // Opcode 10 closes a block. It takes back a level only in states 2 and 3, then clears state
      // once depth is 0. A failed condition with no block after it (state 1, depth 0) is also
      // cleared by the next 10.
      case 10: 
        if ((script.state == 2) || (script.state == 3)) {
          script.depth -= 1;
        }
        if (script.depth == 0) {
          script.state = 0;
        } else {
          script.state = 2;
        }
        script.pc += 1;
        break;
      // Condition opcodes only ever set state to 1, so with several in a row, all must pass for
      // the lines after them to run.
      case 11: 
      {
        int actorID = resolveOperand(line[1]);
        if (actors[actorID].findNearby(1, line[2] & 0xFF) < 0) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      case 12: 
        if (actors[instance].findNearby(2, line[1] & 0xFF) < 0) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      // Opcode 13 with line[2] = 1 sets activeTrigger to line[1]; any other value sets it to -1.
      case 13: 
        if (line[2] == 1) {
          activeTrigger = line[1] & 0xFF;
        } else {
          activeTrigger = -1;
        }
        script.pc += 1;
        break;
      // Opcode 14 stores a signed literal; unlike 15 and 16, its value byte does not go through
      // resolveOperand.
      case 14: 
        GameData.registers[(line[1] & 0xFF)] = line[2];
        script.pc += 1;
        break;
      // Register arithmetic wraps in a byte, so 120 plus 10 stores -126. The operand is resolved,
      // so 254 adds the running actor's index and 255 adds register 255.
      case 15: 
      {
        int varValue = resolveOperand(line[2]);
        GameData.registers[(line[1] & 0xFF)] += varValue;
        script.pc += 1;
        break;
      }
      case 16: 
      {
        int varValue = resolveOperand(line[2]);
        GameData.registers[(line[1] & 0xFF)] -= varValue;
        script.pc += 1;
        break;
      }
      case 17: 
      {
        // Opcode 17 sets animation slot line[2] to line[3] on every actor of kind line[1],
        // restarts that slot's timer and refreshes the frames.
        int kind = line[1] & 0xFF;
        int i = actors.length;
        while (--i >= 0) {
          if (actors[i].kind == kind)
          {
            actors[i].frameIdx[line[2]] = line[3];
            actors[i].frameTimer[line[2]] = 0;
            actors[i].updateFrames();
          }
        }
        script.pc += 1;
        break;
      }
      // Opcode 19 walks the actor line[3] steps in direction line[2], calling tryMove on each call
      // while steps is positive. The count is set only at the start of the line, and only if the
      // actor is not already moving; otherwise the line follows the current move to its end. A
      // count of 0 ends the line at once.
      case 19: 
      {
        int actorID = resolveOperand(line[1]);
        if ((script.counter == -1) && (actors[actorID].steps <= 0))
        {
          script.counter = 0;
          actors[actorID].steps = (line[3] & 0xFF);
        }
        if (actors[actorID].steps > 0) {
          actors[actorID].tryMove(line[2]);
        }
        if (actors[actorID].steps == 0)
        {
          script.pc += 1;
          script.counter = -1;
          actors[actorID].steps = -1;
        }
        break;
      }
      case 20: 
      {
        int actorID = resolveOperand(line[1]);
        actors[actorID].turn(line[2] == 0);
        script.pc += 1;
        break;
      }
      case 21: 
        if (actors[instance].findNearby(0, line[1] & 0xFF) < 0) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      // Opcode 22 passes when the register equals the value. A value byte of 255 means register
      // 255, so the literal -1 can never be compared; opcodes 25, 26 and 69 follow the same rule.
      case 22: 
      {
        byte varValue = line[2];
        if ((varValue & 0xFF) == 255) {
          varValue = GameData.registers[255];
        }
        if (GameData.registers[(line[1] & 0xFF)] != varValue) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      // Opcode 23 sets the timer at index slot * 2 + busy to value * 4, so slot 1 with busy 1
      // writes index 3, and value 3 stores 12. The byte cast turns values from 32 upward negative.
      case 23: 
      {
        int actorID = resolveOperand(line[1]);
        actors[actorID].frameTimer[(line[2] << 1) + actors[actorID].busy] = ((byte)(line[3] << 2));
        actors[actorID].updateFrames();
        script.pc += 1;
        break;
      }
      // Opcode 24 marks the else branch. After a skipped branch at depth 1 (state 2), it returns
      // to depth 0 and runs the else part. Reached while running (state 0), it skips the else part
      // at depth 1 in state 3, which the closing 10 ends. Inside a deeper skip it goes on
      // skipping.
      case 24: 
        if (script.state == 2) {
          script.depth -= 1;
        }
        if ((script.depth == 0) && (script.state == 2))
        {
          script.state = 0;
        }
        else
        {
          script.depth += 1;
          script.state = 3;
        }
        script.pc += 1;
        break;
      // Opcode 25 passes only when the register is greater than the value, and opcode 26 only when
      // it is less; both compare signed bytes.
      case 25: 
      {
        byte amount = line[2];
        if ((amount & 0xFF) == 255) {
          amount = GameData.registers[255];
        }
        if (GameData.registers[(line[1] & 0xFF)] <= amount) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      case 26: 
      {
        byte amount = line[2];
        if ((amount & 0xFF) == 255) {
          amount = GameData.registers[255];
        }
        if (GameData.registers[(line[1] & 0xFF)] >= amount) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      case 27: 
        script.pc += 1;
        break;
      // Opcode 28 stores findAhead's result for the running actor in register 255, or fails the
      // condition and leaves register 255 as it was.
      case 28: 
      {
        int found = actors[instance].findAhead(1, line[1] & 0xFF);
        if (found >= 0) {
          GameData.registers[255] = ((byte)found);
        } else {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      case 29: 
      {
        int actorID = resolveOperand(line[1]);
        int newFlag = resolveOperand(line[2]);
        actors[actorID].flags = newFlag;
        script.pc += 1;
        break;
      }
      // Opcode 30 passes when timer 0 equals the value times 4, both read unsigned, matching the
      // way opcode 23 stores timers.
      case 30: 
      {
        int actorID = resolveOperand(line[1]);
        if ((actors[actorID].frameTimer[0] & 0xFF) != (line[2] & 0xFF) << 2) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      case 31: 
        script.pc += 1;
        GameCanvas.handleMenuCommand(line[1] & 0xFF);
        break;
      // Opcode 32 ends the script: pc -1 stops the loop and becomes 0 below, so the next call
      // starts over with cleared state.
      case 32: 
        script.pc = -1;
        break;
      // Opcode 33 waits. The first call loads counter from the operand, and every call, the first
      // included, takes one off. A value of 3 finishes on the third call and goes on to the next
      // line in that same call; a value of 0 passes at once.
      case 33: 
        if (script.counter == -1) {
          script.counter = resolveOperand(line[1]);
        }
        if (script.counter > 0) {
          script.counter -= 1;
        }
        if (script.counter == 0)
        {
          script.pc += 1;
          script.counter = -1;
        }
        break;
      // Opcode 35 does what opcode 28 does, but for any actor and with search mode 2.
      case 35: 
      {
        int actorID = resolveOperand(line[1]);
        int found = actors[actorID].findAhead(2, line[2] & 0xFF);
        if (found >= 0) {
          GameData.registers[255] = ((byte)found);
        } else {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      // Opcode 36 passes when the actor faces the literal direction line[2], in the codes that
      // opcode 1 uses.
      case 36: 
      {
        int actorID = resolveOperand(line[1]);
        if (actors[actorID].facing != line[2]) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      // Opcodes 37 and 38 store the given actor's column or row minus the running actor's, so a
      // target two columns to the left gives -2.
      case 37: 
      {
        int actorID = resolveOperand(line[1]);
        GameData.registers[(line[2] & 0xFF)] = ((byte)(actors[actorID].col - actors[instance].col));
        script.pc += 1;
        break;
      }
      case 38: 
      {
        int actorID = resolveOperand(line[1]);
        GameData.registers[(line[2] & 0xFF)] = ((byte)(actors[actorID].row - actors[instance].row));
        script.pc += 1;
        break;
      }
      // Opcode 39 copies register line[1] into register line[2]. A source of 254 copies the
      // running actor's index instead, and 255 reads register 255 directly.
      case 39: 
      {
        int source = line[1] & 0xFF;
        if (source == 254) {
          GameData.registers[(line[2] & 0xFF)] = ((byte)instance);
        } else {
          GameData.registers[(line[2] & 0xFF)] = GameData.registers[source];
        }
        script.pc += 1;
        break;
      }
      // Opcode 40 sets facing from an operand and refreshes the frames only when the facing
      // changes.
      case 40: 
      {
        int actorID = resolveOperand(line[1]);
        int direction = resolveOperand(line[2]);
        if (actors[actorID].facing != direction)
        {
          actors[actorID].facing = direction;
          actors[actorID].updateFrames();
        }
        script.pc += 1;
        break;
      }
      // Opcode 41 makes the camera follow a unit. On detaching, the free camera takes the unit's
      // column, row and sub-cell position, with its offset as the height.
      case 41: 
      {
        int unitID = resolveOperand(line[1]);
        // 253 detaches the camera from any unit
        if (unitID == 253)
        {
          if (focusUnit >= 0)
          {
            cameraX = (actors[focusUnit].col * 20 + actors[focusUnit].progressY);
            cameraY = (actors[focusUnit].row * 20 + actors[focusUnit].progressX);
            cameraZ = actors[focusUnit].offset;
          }
          focusUnit = -1;
        }
        else
        {
          focusUnit = unitID;
        }
        script.pc += 1;
        break;
      }
      // Opcode 42 pans the free camera toward a unit, re-reading the unit's position on every call
      // so a moving unit is followed. Each call moves every axis by 20 * speed >> 4, so speed 16
      // moves one cell a call and speed 8 half a cell. An axis that would pass its target stops on
      // it, and the line ends once all three axes match; with speed 0 it ends only if the camera
      // is already there.
      case 42: 
      {
        int speed = line[2] & 0xFF;
        int unitID = resolveOperand(line[1]);
        // The first call takes the camera over from the focus unit, if there is one, the same way
        // opcode 41 does.
        if (script.counter == -1)
        {
          script.counter = 0;
          if (focusUnit >= 0)
          {
            cameraX = (actors[focusUnit].col * 20 + actors[focusUnit].progressY);
            cameraY = (actors[focusUnit].row * 20 + actors[focusUnit].progressX);
            cameraZ = actors[focusUnit].offset;
          }
          focusUnit = -1;
        }
        int targetX = actors[unitID].col * 20 + actors[unitID].progressY;
        int targetY = actors[unitID].row * 20 + actors[unitID].progressX;
        int targetZ = actors[unitID].offset;
        boolean arrived = true;
        if (cameraX < targetX)
        {
          cameraX += 20 * speed >> 4;
          if (cameraX >= targetX) {
            cameraX = targetX;
          } else {
            arrived = false;
          }
        }
        else if (cameraX > targetX)
        {
          cameraX -= 20 * speed >> 4;
          if (cameraX <= targetX) {
            cameraX = targetX;
          } else {
            arrived = false;
          }
        }
        if (cameraY < targetY)
        {
          cameraY += 20 * speed >> 4;
          if (cameraY >= targetY) {
            cameraY = targetY;
          } else {
            arrived = false;
          }
        }
        else if (cameraY > targetY)
        {
          cameraY -= 20 * speed >> 4;
          if (cameraY <= targetY) {
            cameraY = targetY;
          } else {
            arrived = false;
          }
        }
        if (cameraZ < targetZ)
        {
          cameraZ += 20 * speed >> 4;
          if (cameraZ >= targetZ) {
            cameraZ = targetZ;
          } else {
            arrived = false;
          }
        }
        else if (cameraZ > targetZ)
        {
          cameraZ -= 20 * speed >> 4;
          if (cameraZ <= targetZ) {
            cameraZ = targetZ;
          } else {
            arrived = false;
          }
        }
        if (arrived)
        {
          script.counter = -1;
          script.pc += 1;
        }
        break;
      }
      // Opcode 43 pans the same way to a fixed cell; the column and row bytes are whole cells, and
      // the height is an unsigned byte.
      case 43: 
      {
        int targetX = (line[1] & 0xFF) * 20;
        int targetY = (line[2] & 0xFF) * 20;
        int targetZ = line[3] & 0xFF;
        int speed = line[4] & 0xFF;
        if (script.counter == -1)
        {
          script.counter = 0;
          if (focusUnit >= 0)
          {
            cameraX = (actors[focusUnit].col * 20 + actors[focusUnit].progressY);
            cameraY = (actors[focusUnit].row * 20 + actors[focusUnit].progressX);
            cameraZ = actors[focusUnit].offset;
          }
          focusUnit = -1;
        }
        boolean arrived = true;
        if (cameraX < targetX)
        {
          cameraX += 20 * speed >> 4;
          if (cameraX >= targetX) {
            cameraX = targetX;
          } else {
            arrived = false;
          }
        }
        else if (cameraX > targetX)
        {
          cameraX -= 20 * speed >> 4;
          if (cameraX <= targetX) {
            cameraX = targetX;
          } else {
            arrived = false;
          }
        }
        if (cameraY < targetY)
        {
          cameraY += 20 * speed >> 4;
          if (cameraY >= targetY) {
            cameraY = targetY;
          } else {
            arrived = false;
          }
        }
        else if (cameraY > targetY)
        {
          cameraY -= 20 * speed >> 4;
          if (cameraY <= targetY) {
            cameraY = targetY;
          } else {
            arrived = false;
          }
        }
        if (cameraZ < targetZ)
        {
          cameraZ += 20 * speed >> 4;
          if (cameraZ >= targetZ) {
            cameraZ = targetZ;
          } else {
            arrived = false;
          }
        }
        else if (cameraZ > targetZ)
        {
          cameraZ -= 20 * speed >> 4;
          if (cameraZ <= targetZ) {
            cameraZ = targetZ;
          } else {
            arrived = false;
          }
        }
        if (arrived)
        {
          script.counter = -1;
          script.pc += 1;
        }
        break;
      }
      // Opcode 45 sets one animation slot of one actor; unlike opcode 17, it does not refresh the
      // frames.
      case 45: 
      {
        int actorID = resolveOperand(line[1]);
        int set = resolveOperand(line[3]);
        actors[actorID].frameIdx[line[2]] = ((byte)set);
        actors[actorID].frameTimer[line[2]] = 0;
        script.pc += 1;
        break;
      }
      // Opcode 46 passes when the slot holds the given set; the set operand is resolved, so 255
      // compares with register 255.
      case 46: 
      {
        int actorID = resolveOperand(line[1]);
        int set = resolveOperand(line[3]);
        if (actors[actorID].frameIdx[line[2]] != set) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      // Opcode 47 removes one queued script of the given kind, the last match in the list, and
      // shifts the later entries down by one; any other matches stay.
      case 47: 
      {
        int actorID = resolveOperand(line[1]);
        int scriptKind = resolveOperand(line[2]);
        int i = actors[actorID].pending.count;
        while (--i >= 0) {
          if (scripts[actors[actorID].pending.items[i]].kind != scriptKind) {
            continue;
          }
          actors[actorID].pending.count -= 1;
          if (actors[actorID].pending.count - i > 0) {
            System.arraycopy(actors[actorID].pending.items, i + 1, actors[actorID].pending.items, i, actors[actorID].pending.count - i);
          }
          break;
        }
        script.pc += 1;
        break;
      }
      case 48: 
      {
        int actorID = resolveOperand(line[1]);
        actors[actorID].pending = new IntList(0);
        script.pc += 1;
        break;
      }
      // Opcode 49 cuts the actor's remaining steps to at most 1. A script of kind 3 also clears
      // busy.
      case 49: 
      {
        int actorID = resolveOperand(line[1]);
        if (actors[actorID].steps > 1) {
          actors[actorID].steps = 1;
        }
        if (script.kind == 3) {
          actors[actorID].busy = 0;
        }
        script.pc += 1;
        break;
      }
      // Opcode 50 enters the actor into the cell at its current position and makes that its only
      // cell, as loadLevel does at the start.
      case 50: 
      {
        int actorID = resolveOperand(line[1]);
        byte cell = (byte)occupyCell(actorID, actors[actorID].col + actors[actorID].row * mapWidth);
        if (cell >= 0) {
          actors[actorID].occupants = new byte[] { cell };
        }
        script.pc += 1;
        break;
      }
      // Opcodes 51 and 52 pause and resume the queued script at a slot in the actor's list by
      // setting its state to 4 or 0. Opcode 51 ignores a slot past the end; opcode 52 uses its
      // slot byte as it is.
      case 51: 
      {
        int actorID = resolveOperand(line[1]);
        int slot = resolveOperand(line[2]);
        if (slot < actors[actorID].pending.count) {
          scripts[actors[actorID].pending.items[slot]].state = 4;
        }
        script.pc += 1;
        break;
      }
      case 52: 
      {
        int actorID = resolveOperand(line[1]);
        scripts[actors[actorID].pending.items[(line[2] & 0xFF)]].state = 0;
        script.pc += 1;
        break;
      }
      // Opcode 58 starts a move without waiting for it: it sets steps, tries once, and fails the
      // condition if tryMove refuses.
      case 58: 
      {
        int actorID = resolveOperand(line[1]);
        actors[actorID].steps = (line[3] & 0xFF);
        if (!actors[actorID].tryMove(line[2])) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      // Opcodes 59, 60 and 64 store the column, row or kind as a byte, so values above 127 read
      // back negative.
      case 59: 
      {
        int actorID = resolveOperand(line[1]);
        GameData.registers[(line[2] & 0xFF)] = ((byte)actors[actorID].col);
        script.pc += 1;
        break;
      }
      case 60: 
      {
        int actorID = resolveOperand(line[1]);
        GameData.registers[(line[2] & 0xFF)] = ((byte)actors[actorID].row);
        script.pc += 1;
        break;
      }
      case 64: 
      {
        int actorID = resolveOperand(line[1]);
        GameData.registers[(line[2] & 0xFF)] = ((byte)actors[actorID].kind);
        script.pc += 1;
        break;
      }
      // Opcode 65 restarts the script within the same call. It clears state, sets pc to 1 and
      // resets oldPC, so the loop does not treat the jump as a stall.
      case 65: 
        script.depth = 0;
        script.counter = -1;
        script.state = 0;
        script.pc = 1;
        oldPC = 0;
        break;
      // Opcode 66 stores a random value from 0 to n - 1, where n is line[2] unsigned: the
      // remainder lies between -(n - 1) and n - 1, and Math.abs folds it. With n = 6 the result is
      // 0 to 5. n must not be 0, since the remainder would throw ArithmeticException.
      case 66: 
        GameData.registers[(line[1] & 0xFF)] = ((byte)Math.abs(random.nextInt() % (line[2] & 0xFF)));
        script.pc += 1;
        break;
      case 67: 
      {
        // line of sight check from one unit to another
        int viewerID = resolveOperand(line[1]);
        int targetID = resolveOperand(line[2]);
        // The sight range is read from the register named by line[3] and is not a literal.
        byte maxSight = GameData.registers[(line[3] & 0xFF)];
        currentUnit = actors[viewerID];
        int sx = currentUnit.col;
        int sy = currentUnit.row;
        // The sight line runs from the viewer's top to the target's top.
        int sz = currentUnit.offset + Actor.unitStats[(currentUnit.kind * 6 + 0)];
        int facing = currentUnit.facing;
        currentUnit = actors[targetID];
        int ax = currentUnit.col;
        int ay = currentUnit.row;
        int az = currentUnit.offset + Actor.unitStats[(currentUnit.kind * 6 + 0)];
        
        int dx = ax - sx;
        int dy = ay - sy;
        int dz = az - sz;
        boolean visible = false;
        // The target must lie straight ahead along the viewer's facing and within range. Either dx
        // or dy is then 0, so the walk below never moves on its minor axis.
        if (facing == 2) {
          if ((sx == ax) && (dy < 0) && (Math.abs(dy) <= maxSight)) {
            visible = true;
          }
        } else if (facing == 0) {
          if ((sx == ax) && (dy > 0) && (Math.abs(dy) <= maxSight)) {
            visible = true;
          }
        } else if (facing == 1) {
          if ((sy == ay) && (dx > 0) && (Math.abs(dx) <= maxSight)) {
            visible = true;
          }
        } else if ((facing == 3) && (sy == ay) && (dx < 0) && (Math.abs(dx) <= maxSight)) {
          visible = true;
        }
        // A failed test ends the line here with pc advanced; a pass leaves state at 0 unless the
        // walk sets it.
        if (!visible)
        {
          script.state = 1;
          script.pc += 1;
          break;
        }
        int distX;
        int stepX;
        if (dx >= 0)
        {
          distX = dx;
          stepX = 1;
        }
        else
        {
          distX = -dx;
          stepX = -1;
        }
        int distY;
        int stepY;
        if (dy >= 0)
        {
          distY = dy;
          stepY = mapWidth;
        }
        else
        {
          distY = -dy;
          stepY = -mapWidth;
        }
        int y = sy * mapWidth;
        int error = 0;
        // Integer line walk: the major axis steps every cell and the minor axis when the error
        // reaches the major distance. i runs from distance - 1 down to 1, so both end cells are
        // left out.
        if (distX >= distY)
        {
          int twiceMinor = distY << 1;
          int twiceMajor = distX << 1;
          int i = distX;
          while (--i > 0)
          {
            sx += stepX;
            error += twiceMinor;
            if (error >= distX)
            {
              error -= twiceMajor;
              y += stepY;
            }
            // limit is the sight line's height over this cell: az minus i / distX of the rise.
            // With a viewer top of 10, a target top of 40 and a distance of 3, the two cells
            // between get 20 and 30.
            int limit = az - i * dz / distX;
            int currentTile = mapCells[(sx + y)] & 0xFF;
            // A held position is tested through its cell. Any occupant without flag 0x8 whose top
            // rises above the line blocks it, and then the tile kept in the cell is tested like
            // any other.
            if (currentTile == 254)
            {
              int cellID = findCell(sx + y);
              int count = cells[cellID].occupants.count;
              for (int h = 0; h < count; h++)
              {
                currentUnit = actors[cells[cellID].occupants.items[h]];
                if (((currentUnit.flags & 0x8) == 0) && 
                  (currentUnit.offset + Actor.unitStats[(currentUnit.kind * 6 + 0)] > limit))
                {
                  script.state = 1;
                  break;
                }
              }
              currentTile = cells[cellID].tile & 0xFF;
            }
            // 255 is an empty cell, which has no tile to block the line.
            if (currentTile == 255) {
              continue;
            }
            // The line is blocked when the tile's full height, base plus every part, is above it.
            int height = tileOffsets[currentTile];
            int h = tileComponents[currentTile].length;
            while (--h >= 0) {
              height += (tileTable[((tileComponents[currentTile][h] & 0xFF) * 6 + 3)] & 0xFF);
            }
            if (height > limit)
            {
              script.state = 1;
              break;
            }
          }
        }
        else
        {
          // The same walk with rows as the major axis; y moves by whole map rows.
          int twiceMinor = distX << 1;
          int twiceMajor = distY << 1;
          int i = distY;
          while (--i > 0)
          {
            y += stepY;
            error += twiceMinor;
            if (error >= distY)
            {
              error -= twiceMajor;
              sx += stepX;
            }
            int limit = az - i * dz / distY;
            int currentTile = mapCells[(sx + y)] & 0xFF;
            if (currentTile == 254)
            {
              int cellID = findCell(sx + y);
              int count = cells[cellID].occupants.count;
              for (int h = 0; h < count; h++)
              {
                currentUnit = actors[cells[cellID].occupants.items[h]];
                if (((currentUnit.flags & 0x8) == 0) && 
                  (currentUnit.offset + Actor.unitStats[(currentUnit.kind * 6 + 0)] > limit))
                {
                  script.state = 1;
                  break;
                }
              }
              currentTile = cells[cellID].tile & 0xFF;
            }
            // 255 is an empty cell, which has no tile to block the line.
            if (currentTile == 255) {
              continue;
            }
            int height = tileOffsets[currentTile];
            int h = tileComponents[currentTile].length;
            while (--h >= 0) {
              height += (tileTable[((tileComponents[currentTile][h] & 0xFF) * 6 + 3)] & 0xFF);
            }
            if (height > limit)
            {
              script.state = 1;
              break;
            }
          }
        }
        script.pc += 1;
        break;
      }
      // Opcode 68 moves the free camera to a cell at once, with no panning, and detaches it from
      // any unit.
      case 68: 
        cameraX = (line[1] & 0xFF) * 20;
        cameraY = (line[2] & 0xFF) * 20;
        cameraZ = line[3] & 0xFF;
        focusUnit = -1;
        script.pc += 1;
        break;
      // Opcode 69 is the inverse of opcode 22: it fails when the register equals the value.
      case 69: 
      {
        byte varValue = line[2];
        if ((varValue & 0xFF) == 255) {
          varValue = GameData.registers[255];
        }
        if (GameData.registers[(line[1] & 0xFF)] == varValue) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      }
      // Opcode 70 puts the kind of the queued script at a slot into register 255, or -1 when the
      // slot is past the end; the slot byte is not resolved.
      case 70: 
      {
        int actorID = resolveOperand(line[1]);
        if (line[2] < actors[actorID].pending.count) {
          GameData.registers[255] = ((byte)scripts[actors[actorID].pending.items[line[2]]].kind);
        } else {
          GameData.registers[255] = -1;
        }
        script.pc += 1;
        break;
      }
      // Opcode 71 re-initialises the actor as the new kind at the same column, row, height and id.
      case 71: 
      {
        int actorID = resolveOperand(line[1]);
        int kind = resolveOperand(line[2]);
        actors[actorID].init(actors[actorID].col, actors[actorID].row, actors[actorID].offset, actors[actorID].id, kind);
        script.pc += 1;
        break;
      }
      // Opcode 72 copies an animation slot into register 255. Opcode 73 sets busy, which opcode 23
      // adds to its timer index.
      case 72: 
      {
        int actorID = resolveOperand(line[1]);
        GameData.registers[255] = actors[actorID].frameIdx[line[2]];
        script.pc += 1;
        break;
      }
      case 73: 
      {
        int actorID = resolveOperand(line[1]);
        actors[actorID].busy = line[2];
        script.pc += 1;
        break;
      }
      case 76: 
        if (actors[instance].findAhead(3, line[1] & 0xFF) < 0) {
          script.state = 1;
        }
        script.pc += 1;
        break;
      // Opcode 77 fails if any cell the actor holds contains more than one occupant.
      case 77: 
      {
        int actorID = resolveOperand(line[1]);
        int k = actors[actorID].occupants.length;
        while (--k >= 0) {
          if (cells[actors[actorID].occupants[k]].occupants.count > 1)
          {
            script.state = 1;
            break;
          }
        }
        script.pc += 1;
        break;
      }
      // An unknown opcode leaves pc as it is, so the call ends there and every later call stops at
      // the same line.
      default: 
        break;
      }
    }
    // Within this method only opcode 32 makes pc negative; storing 0 makes the next call reset
    // depth, counter and state.
    if (script.pc < 0) {
      script.pc = 0;
    }
  }
  
  /**
   * Turns an operand byte into a value: 255 reads register 255 as a signed byte, 254 gives the
   * actor running the script, and 0 to 253 stand for themselves. With register 255 holding -3,
   * operand 255 resolves to -3.
   */
  private static final int resolveOperand(int operand)
  {
    int id = operand & 0xFF;
    if (id == 255) {
      id = GameData.registers[255];
    } else if (id == 254) {
      id = selfIndex;
    }
    return id;
  }
  
}
