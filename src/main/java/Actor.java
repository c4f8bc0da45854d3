/**
 * Moves one grid-based game character through a level held in static GameLevel tables, working out
 * its height from tile components and other actors. init reads the kind's six-byte record in
 * unitStats: vertical extent, the rise it can step onto, speed, default flags, animation slot
 * count and first frame. tryMove checks the next cell with blockingAt, occupies it and starts a
 * step. update drives each tick: while busy it calls advance, which moves progress toward the cell
 * edge and on arrival frees the old cell and chains further steps, and settle, which applies
 * support and gravity.
 */
public final class Actor
{
    /** Hahmotyyppien tiedot, kuusi tavua tyyppiä kohden. */
    public static byte unitStats[];
    /** Animaatioiden freimitaulukot. */
    public static byte frameSets[][];
    /** The round's walk paths: column and row pairs that opcode 1 walks through. */
    public static byte paths[][];
    /** Mitä kaakeleita hahmo peittää. */
    public byte occupants[];
    /** Hahmon sijainti. */
    public int col, row;
    /** Hahmon korkeus. */
    public int offset;
    /** Eteneminen ruudun sisällä ja nopeus kumpaankin suuntaan. */
    public int progressY, progressX, velY, velX;
    /** Pystysuuntainen nopeus. */
    public int velZ;
    /** Askeleiden määrä suunniteltuun määränpäähän. */
    public int steps;
    /** Hahmon suunta. */
    public int facing;
    /** Hahmon liikesuunta. */
    public int dir;
    /** Hahmon nopeus. */
    public int speed;
    /** Hahmotyyppi. */
    public int kind;
    /** Spesiaalit lipuksi. */
    public int flags;
    /** Nykyiset animaatiojoukot. */
    public byte frameIdx[];
    /**
     * Each animation slot owns two entries here and in frameIdx: the even one for idle and the odd
     * one for moving, chosen by busy as (slot<<1)+busy. Each entry is the position in its frame
     * set, advanced by 4 because sets store one entry per facing for each frame.
     */
    public byte frameTimer[];
    /** Nykyiset animaatiofreimit. */
    public byte frameSel[];
    /** Hahmon numero pelissä. */
    public int id;
    /** Onko hahmon edellinen liike vielä keskeneräinen. */
    public int busy;
    /** Tapahtumat joiden käsittely on tuleva. */
    public IntList pending = new IntList(0);

    // PUBLIC

    /** Asettaa alkuarvot liikesuunnalle, sijainnille, yms. */
    public final void init(int col, int row, int offset, int id, int kind)
    {
        this.col = col;
        this.row = row;

        this.offset = offset;
        this.kind = kind;

        // Each kind owns six bytes in unitStats from kind*6: [0] vertical extent, [1] largest rise
        // it can step onto, [2] speed, [3] default flags, [4] animation slot count, [5] first
        // frame number.
        int i = this.kind * 6;

        speed = unitStats[i+2];
        flags = unitStats[i+3];

        byte n = unitStats[i+4];

        this.id = id;
        facing = 0;

        // Both arrays get two entries per slot (idle and moving), while frameSel holds the single
        // resolved frame per slot.
        frameIdx = new byte[n<<1];
        frameTimer = new byte[n<<1];
        frameSel = new byte[n];

        // Entries start at zero, so every slot begins on frameSets[0] at its first frame.
        for(i = frameTimer.length; --i>=0; )
        {
            frameIdx[i]   = 0;
            frameTimer[i] = 0;
        }
        updateFrames();
        // -1 means no planned walk. advance decrements steps on each arrival, so -1 becomes -2 and
        // never hits the 0 that resets flags.
        steps = -1;
    }

    /** Kääntää hahmoa päin. */
    public final void turn(boolean left)
    {
        // Facing uses 0..3, numbered like the move directions. Adding 3 modulo 4 turns left
        // (facing 0 becomes 3) and adding 1 turns right. Frames are reselected because
        // updateFrames indexes frame sets by facing.
        if(left)
            facing = (facing + 3) & 3;
        else
            facing = (facing + 1) & 3;

        updateFrames();
    }

    /** Liikuttaa hahmoa päin. */
    public final boolean tryMove(int dir)
    {
        // Directions 0 to 3 step along the grid (0 row+1, 1 col+1, 2 row-1, 3 col-1). 4 and 5 are
        // forward and backward relative to facing, and 6 and 7 are vertical moves with no cell
        // change. Example: facing 1 with dir 5 becomes (1+2)&3 = 3.
        if(dir == 4)
            dir = facing;
        else
            if(dir == 5)
                dir = (facing + 2) & 3;

        // Jos ollaan menossa jo johonkin suuntaan ...
        if(busy == 1)
            return false;

        // For dirs 6 and 7 both offsets stay 0, so the actor's own cell is checked instead.
        int nextCol = 0, nextRow = 0;

        // Asetetaan col- ja row-siirtymä annetussa
        // suunnassa.
        switch(dir)
        {
            case 0:
                nextRow = 1;
                break;
            case 1:
                nextCol = 1;
                break;
            case 2:
                nextRow = -1;
                break;
            case 3:
                nextCol = -1;
                break;
        }

        // Tarkistetaan ollaanko menossa esteeseen.
        int height = blockingAt(col + nextCol, row + nextRow, dir);

        // -999 means no place to stand. Kinds with flag 0x20, which settle also exempts from
        // gravity, may still enter.
        if(height == -999
           && (flags & 0x20) == 0)
        {
            return false;
        }

        // Kind 0 cannot move sideways while in the air with velZ at most 14, which includes any
        // fall, onto a surface at or above its height.
        if(kind == 0 && velZ != 0 && velZ <= 14 && height >= offset)
            return false;

        byte index;

        // Määritetään mitä kaakelia sijaitaan seuraavaksi.
        switch(dir)
        {
            // occupants keeps cells ordered by position, with the smaller row or column first.
            // Moving up the grid puts the target after the current cell. occupants must already
            // hold the current cell, since occupants[0] is read. A negative index from occupyCell
            // leaves occupants as it was.
            case 0:
                index = (byte)GameLevel.occupyCell(id, col
                                          + (row + 1) * GameLevel.mapWidth);

                if(index >= 0)
                {
                    occupants = new byte[] {
                        occupants[0],
                        index
                    };
                }
                break;
            case 1:
                index = (byte)GameLevel.occupyCell(id, col + 1
                                          + row * GameLevel.mapWidth);

                if(index >= 0)
                {
                    occupants = new byte[] {
                        occupants[0],
                        index
                    };
                }
                break;
            case 2:
                // Moving down the grid changes row at once and starts progress at 20, so advance
                // counts back to 0 inside the new cell while the old cell stays second. Example:
                // at row 5, dir 2 sets row 4 and progressX 20.
                progressX = 20;
                --row;

                index = (byte)GameLevel.occupyCell(id, col
                                          + row * GameLevel.mapWidth);

                if(index >= 0)
                {
                    occupants = new byte[] {
                        index,
                        occupants[0]
                    };
                }
                break;
            case 3:
                progressY = 20;
                --col;

                index = (byte)GameLevel.occupyCell(id, col
                                          + row * GameLevel.mapWidth);

                if(index >= 0)
                {
                    occupants = new byte[] {
                        index,
                        occupants[0]
                    };
                }
                break;
        }
        // Alustetaan nopeutusarvot.
        velX = velY = 0;

        // Asetetaan nopeus annettuun suuntaan ...
        switch(dir)
        {
            // progressX tracks movement across rows (dirs 0 and 2) and progressY across columns
            // (dirs 1 and 3), while vertical moves set velZ. The sign follows the direction, and
            // advance uses it to choose its rounding.
            case 0:
                velX = speed;
                break;
            case 1:
                velY = speed;
                break;
            case 2:
                velX = -speed;
                break;
            case 3:
                velY = -speed;
                break;
            case 6:
                velZ = speed;
                break;
            case 7:
                velZ = -speed;
                break;
        }

        // busy 1 makes further tryMove calls fail until advance reaches the edge. It also selects
        // the odd, moving entries of the animation pairs.
        busy = 1;
        this.dir = dir;

        return true;
    }

    /** Vapauttaa hahmon käyttämät kaakelit. */
    public final void releaseTiles()
    {
        // Frees every occupied cell for this id and leaves occupants empty, so occupants must be
        // filled again before tryMove reads occupants[0].
        int i = occupants.length;
        while(--i>=0)
            GameLevel.cells[occupants[i]].release(id);
        occupants = new byte[0];
    }

    /** Kertoo mille korkeudelle voi kävellä missäkin mapin ruudussa. */
    public final int blockingAt(int nCol, int nRow, int dir)
    {
        // Tarkistetaan ettei ruutu ole kartan alueen ulkopuolella.
        if(nCol < 0 || nRow < 0 || nCol >= GameLevel.mapWidth
           || nRow >= GameLevel.mapHeight)
        {
            // Returns -999 when the cell cannot be entered or offers no surface; otherwise it
            // returns the offset the actor would stand at there.
            return -999;
        }
        int base = kind * 6;
        int cellIndex = nRow * GameLevel.mapWidth + nCol;

        // Luetaan tiedot tietystä ruudusta.
        byte t = GameLevel.mapCells[cellIndex];

        // Candidate standing height: it stays -999 until an actor or a tile component sets it. An
        // actor that sets it also skips the tile check below.
        int offset = -999;

        // -2 in mapCells marks a cell with an entry in GameLevel.cells, found by findCell. That
        // entry's tile and occupant list replace the map byte.
        if(t == -2)
        {
            int i = GameLevel.findCell(cellIndex);

            if(i >= 0)
            {
                Cell cell = GameLevel.cells[i];

                t = cell.tile;

                // Without flag 8, other occupants can block, be pushed or be stood on. With flag
                // 8, only the kind 10 rules in the next branch apply.
                if((flags & 8) == 0)
                {
                    // Occupants are scanned from the end, and each one that sets offset replaces
                    // the earlier value.
                    i = cell.occupants.count;

                    while(--i >= 0)
                    {
                        int id = cell.occupants.items[i];

                        if(id == this.id)
                            continue;

                        Actor actor = GameLevel.actors[id];

                        // Väistetäänkö ehkä jotain toista hahmoa?
                        int diff = this.offset - actor.offset;

                        // Together the two tests mean the height ranges overlap. diff > -own
                        // extent puts the other's bottom below this actor's top, and diff < the
                        // other's extent puts this actor's bottom below the other's top. Example:
                        // own offset 0 and extent 20, other at offset 10 gives diff -10, above
                        // -20. Occupants based at or above this actor's top are ignored.
                        if(diff > -unitStats[base])
                        {
                            if(diff < unitStats[actor.kind * 6])
                            {
                                // A flagged-8 other collides only with kinds other than 0, and
                                // with kind 7 only when the other is kind 10.
                                if((actor.flags & 8) == 0
                                   || kind != 0
                                      && (kind != 7 || actor.kind == 10))
                                {
                                    // Työnnetään hahmoa samaan suuntaan.
                                    if((actor.flags & 4) != 0 && kind != 7)
                                    {
                                        // The pushed actor takes this actor's speed so both move
                                        // in step. On success it keeps that speed and offset stays
                                        // unchanged, so the cell can be entered. On failure its
                                        // speed is restored and it becomes an obstacle whose top
                                        // must be within reach.
                                        int oldSpeed = actor.speed;

                                        actor.speed = speed;

                                        if(!actor.tryMove(dir))
                                        {
                                            actor.speed = oldSpeed;
                                            offset =
                                              actor.offset
                                              + unitStats[actor.kind * 6];

                                            // Blocked when the pushed actor's top is above own
                                            // offset plus the rise in unitStats[base+1].
                                            if(this.offset
                                                + unitStats[base + 1]
                                               < offset)
                                            {
                                                return -999;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // A non-pushable actor can be climbed when its top is at
                                        // most own offset plus the rise. Example: offset 0, rise
                                        // 10, and an actor at 0 with extent 10: 10 < 10 fails, so
                                        // the result is 10.
                                        if(this.offset
                                            + unitStats[base + 1]
                                          < actor.offset
                                            + unitStats[actor.kind * 6])
                                        {
                                            return -999;
                                        }
                                        offset = actor.offset
                                                 + unitStats[actor.kind * 6];
                                    }
                                }
                            }
                            else
                            {
                                // This actor is at or above the other's top, so that top becomes
                                // the standing height.
                                offset = actor.offset
                                         + unitStats[actor.kind * 6];
                            }
                        }
                    }
                }
                else if((flags & 8) != 0)
                {
                    i = cell.occupants.count;
                    while(--i >= 0)
                    {
                        int id = cell.occupants.items[i];

                        if(id == this.id)
                            continue;

                        Actor actor = GameLevel.actors[id];

                        // For kind 10, kinds 4 and 3 without flag 8 block. A kind 7 occupant is
                        // stood on when its top is within reach.
                        if(kind == 10
                           && (actor.kind == 4
                               || actor.kind == 3)
                           && (actor.flags & 8) == 0)
                        {
                            return -999;
                        }

                        if(kind == 10
                           && actor.kind == 7)
                        {
                            if(this.offset
                                + unitStats[base + 1]
                               < actor.offset
                                + unitStats[actor.kind * 6])
                            {
                                return -999;
                            }
                            offset = actor.offset
                                     + unitStats[actor.kind * 6];
                        }
                    }
                }
            }
        }
        // The byte is read unsigned, so table indexes run 0 to 255.
        int tile = t & 0xFF;

        // Tile geometry is used only when no actor set a height. 255 is an empty cell, which has
        // none.
        if(offset == -999 && tile != 255)
        {
            // height is the base of the current component: it starts at the tile's offset and
            // grows by each component's height. tileTable keeps six bytes per component: [3]
            // height, [4] slope kind, [5] direction.
            int count = GameLevel.tileComponents[tile].length;
            int height = GameLevel.tileOffsets[tile];

            // Käydään palikan osat läpi alhaalta ylöspäin.
            for(int k = 0; k < count; k++)
            {
                int comp = (GameLevel.tileComponents[tile][k] & 0xFF) * 6;
                int compHeight = GameLevel.tileTable[comp + 3] & 0xFF;
                byte slope = GameLevel.tileTable[comp + 4];

                // A component based at or above the actor's top is overhead, so the scan ends with
                // the height found so far, which may still be -999.
                if(height >= this.offset + unitStats[base])
                    return offset;

                // Slope -2 components only raise height for the ones above them.
                if(slope != -2)
                {
                    byte slopeDir = GameLevel.tileTable[comp + 5];

                    // A ramp (slope 0 or below, without bit 8) is entered at its base when walked
                    // in slopeDir or from at or above its top. From any other direction below its
                    // top, it counts as its full top.
                    if(slope > 0)
                    {
                        // Slope above 1 is a stair. Approached off its direction while below its
                        // top, it counts as its full top; otherwise only its first step,
                        // top/slope, is needed. Example: base 0, height 20, slope 2 gives 10 along
                        // slopeDir. Slope 1 always gives the full top.
                        if(slope > 1)
                        {
                            if(dir != slopeDir && this.offset < height + compHeight)
                                offset = height + compHeight;
                            else
                                offset = height + compHeight / slope;
                        }
                        else
                            offset = height + compHeight;
                    }
                    else if((slopeDir & 8) != 0)
                    {
                        // Bit 8 marks a diagonal piece whose direction is in the upper bits.
                        // Entering in that direction or the one before it modulo 4, or from at or
                        // above its top, stands on its base; otherwise offset keeps its previous
                        // value.
                        int diag = slopeDir >> 4;

                        if(dir == diag
                           || (dir + 1 & 3) == diag
                           || this.offset >= height + compHeight)
                        {
                            offset = height;
                        }
                    }
                    else if(dir != slopeDir && this.offset < height + compHeight)
                        offset = height + compHeight;
                    else
                        offset = height;

                    // Rejects a result above own offset plus the rise, or below own offset for a
                    // kind whose rise is 0, so such kinds can neither step up nor down. Example:
                    // offset 0, rise 10, result 20 gives 10 < 20, blocked.
                    if(offset < this.offset
                       && unitStats[base + 1] == 0
                       || this.offset
                          + unitStats[base + 1]
                         < offset)
                    {
                        return -999;
                    }
                }
                height += compHeight;
            }
            return offset;
        }
        // Reached when an actor set the height, or when the tile is 255; with no actor height, a
        // 255 tile gives -999.
        return offset;
    }

    /** Aktivoi hahmoa ajan kuluessa. */
    public final void advance()
    {
        int base = kind * 6;

        // Jos hahmo liikkuu sivusuunnassa ...
        if(velY != 0)
        {
              // Each tick moves progress to the next multiple of 20/velY, after rounding the
              // current step count with the ±10. With velY 5, progressY runs 0, 4, 8, 12, 16, 20,
              // so speed is the number of ticks per cell. With velY -5 from 20, Java's truncating
              // division gives 16, 12, 8, 4, 0.
              if(velY > 0)
              {
                  // Objektia liikutetaan oikealle.
                  progressY = (
                                (
                                  (progressY*velY+10)
                                / 20
                                + 1
                                ) * 20
                              )
                              / velY;
              }
              else
              {
                  // Objektia liikutetaan vasemmalle.
                  progressY = (
                                (
                                 (progressY*velY-10)
                                 / 20
                                 + 1
                                ) * 20
                              )
                              / velY;
              }
        }
        else
        {
              //..Muutoin pystysuoraan.
            if(velX != 0)
            {
                // Pystysuoraan ylös.
                if(velX > 0)
                {
                    // Objektia liikutetaan.
                    progressX = (
                                 (
                                  (
                                   progressX * velX
                                   + 10
                                  )
                                  / 20
                                  + 1
                                 ) * 20
                                )
                                / velX;
                }
                else
                {
                    // Objektia alaspäin.
                    progressX = (
                                  (
                                   (
                                    progressX*velX
                                    - 10
                                   )
                                  / 20
                                  + 1
                                  ) * 20
                                )
                                / velX;
                }
            }
            else
            {
                // Tai korkeussuunnassa.
                if(velZ != 0)
                {
                    // Vertical moves step offset the same way, but pick the rounding by the sign
                    // of offset*velZ rather than by velZ alone.
                    if(offset * velZ > 0)
                    {
                        offset = (
                                   (
                                    ((offset*velZ) + 10)
                                    / 20
                                    + 1
                                  ) * 20
                                 )
                                 / velZ;
                    }
                    else
                    {
                        offset = (
                                  (
                                   ((offset*velZ) - 10)
                                   / 20
                                   + 1
                                  ) * 20
                                 )
                                 / velZ;
                    }
                }
            }
        }

        // Ollaanko saavuttu suunniteltuun määränpäähän?
        if((dir != 6 && dir != 7)
            ? progressY % 20 == 0 && progressX % 20 == 0
            : offset % 20 == 0)
        {
            // Arrival is when both progress values sit on a multiple of 20, or offset does for
            // vertical moves. For grid moves that is 20 when going up the grid and 0 when going
            // down.
            byte index;

            // Vapautetaan entinen paikka johon ollaan
            // oltu.
            switch(dir)
            {
                // The cell being left is released. It is occupants[0] for dirs 0 and 1, whose row
                // or col only now advance, and occupants[1] for dirs 2 and 3, which changed row or
                // col in tryMove. Vertical moves release nothing.
                case 0:
                    index = occupants[0];
                    occupants = new byte[] { occupants[1] };
                    GameLevel.cells[index].release(id);

                    ++row;
                    break;
                case 1:
                    index = occupants[0];
                    occupants = new byte[] { occupants[1] };
                    GameLevel.cells[index].release(id);

                    ++col;
                    break;
                case 2:
                    index = occupants[1];
                    occupants = new byte[] { occupants[0] };
                    GameLevel.cells[index].release(id);

                    break;
                case 3:
                    index = occupants[1];
                    occupants = new byte[] { occupants[0] };
                    GameLevel.cells[index].release(id);
                    break;
            }

            // Progress restarts at 0, placing the actor at the start of its cell before settle
            // measures slopes.
            progressX = progressY = 0;

            // steps counts remaining planned cells; a value already at or below 0 just goes
            // further negative.
            --steps;

            // Jos tyyppi on animoituva .....
            if((flags & 1) != 0)
            {
                // .... käydään läpi kaikki animaatiofreimit.
                int i = (frameTimer.length + busy);
                // Starting at length+busy and stepping back by 2 visits only entries of parity
                // busy, here the odd moving ones. Each timer moves 4 ahead, one frame of four
                // facings, and wraps to 0 past the end of its set. Example: a set of 8 entries
                // cycles 0, 4, 0.
                while(true)
                {
                    i -= 2;
                    if(i < 0) break;
                    // Siirrytään nykyisestä freimiryhmästä seuraavaan.
                    frameTimer[i] += 4;

                    // Jos freimit loppuivat,
                    // aletaan taas alusta.
                    if((frameTimer[i] & 0xFF) >= frameSets[frameIdx[i]].length)
                        frameTimer[i] = 0;
                }
                // Päivitetään animaatiofreimit.
                updateFrames();
            }
            // busy is cleared first because tryMove refuses to start while busy is 1, and the
            // continued walk below calls it.
            busy = 0;

            settle();

            // Jatketaan suunnitelmien toteuttamista ..
            if(steps > 0 && !tryMove(dir))
                steps = 0;
            // When the walk ends, flags return to the kind's defaults unless flag 2 is set. A
            // failed continuation also ends the walk, by setting steps to 0.
            if(steps == 0 && (flags & 2) == 0)
                flags = unitStats[base+3];
        }
        else
        {
            // Jos hahmo on animoituva..
            if((flags & 1) != 0)
            {
                // .. käydään läpi kaikki animaatiofreimit.
                int i = (frameTimer.length + busy);
                // Between cells, the moving entries animate the same way.
                while(true)
                {
                    i -= 2;
                    if(i < 0) break;

                    // Siirrytään nyt freimiryhmästä seuraavaan.
                    frameTimer[i] += 4;

                    // Jos freimit loppuivat,
                    //aletaan taas alusta.
                    if((frameTimer[i] & 0xFF) >= frameSets[frameIdx[i]].length)
                        frameTimer[i] = 0;
                }
                // Päivitetään animaatiofreimit.
                updateFrames();
            }
        }
    }

    /** Valitsee animaatioleikkeistä oikeat freimit. */
    public final void updateFrames()
    {
        // For slot i the active entry is (i<<1)+busy; the frame is read from
        // frameSets[frameIdx[entry]] at facing plus the timer. A -1 hides the slot; any other
        // value is offset by unitStats[kind*6+5] into the kind's frames. Example: facing 2 with
        // timer 4 reads element 6.
        int i, f;
        // Käydään läpi kaikki animaatiofreimit.
        for(i = frameTimer.length>>1; --i>=0; )
        {
            // Saadaan select-arvoina tarvittavia freimejä kuvamatriisista.
            f = frameSets[frameIdx[(i<<1) + busy]][facing + (frameTimer[(i<<1)+busy] & 0xFF)];

            // Jos sellainen on olemassa ...
            if(f != -1)
            {
                // .. valitaan freimi hahmotyypin freimeistä.
                frameSel[i] = (byte)(unitStats[kind*6+5]+f);
            }
            else
            {
                frameSel[i] = -1;
            }
        }
    }

    /** Asettaa uuden tapahtuman käsittelylistalle. */
    public final void queueEvent(int script)
    {
        // Jos tapahtuma on kulunut loppuun ...
        if(GameLevel.scripts[script].pc
           == GameLevel.scripts[script].code.length)
        {
            // A script that has run to its end is rewound so it can be queued again.
            GameLevel.scripts[script].pc = 0;
        }
        // Lisäykset sallitaan vain alkuun ...
        if(GameLevel.scripts[script].pc == 0)
        {
            // Only a script at pc 0 is queued, so one mid-run is not added; new entries go at
            // position pending.count.
            pending.add(script, pending.count);
        }
    }

    /** Etsii hahmon edessä olevasta ruudusta palikkaa tai hahmoa. */
    public final int findAhead(int type, int index)
    {
        int base = kind * 6;
        int nextCol = col, nextRow = row;

        // The cell ahead follows facing, with the same direction numbering as tryMove.
        switch(facing)
        {
            case 0:
                ++nextRow;
                break;
            case 1:
                ++nextCol;
                break;
            case 2:
                --nextRow;
                break;
            case 3:
                --nextCol;
                break;
        }

        if(nextCol >= 0 && nextRow >= 0 && nextCol < GameLevel.mapWidth
           && nextRow < GameLevel.mapHeight)
        {
            int cellIndex = nextRow * GameLevel.mapWidth + nextCol;
            byte tile = GameLevel.mapCells[cellIndex];

            // type selects the search: 0 a component id in the tile, 1 an actor kind, 2 an actor
            // id, 3 the tile id. Tile matches return the cell index, actor matches the actor id,
            // and no match returns -1.
            switch(type)
            {
                case 0:
                    if(tile == -2)
                        tile = GameLevel.cells[GameLevel.findCell(cellIndex)].tile;

                    // tile is a signed byte here, so values 128 to 255 read as negative and are
                    // not searched.
                    if(tile >= 0)
                    {
                        int len = GameLevel.tileComponents[tile].length;

                        for(int k = 0; k < len; k++)
                        {
                            if((GameLevel.tileComponents[tile][k] & 0xFF) == index)
                                return cellIndex;
                        }
                    }
                    break;

                case 1:
                case 2:
                    // Only cells marked -2 are searched for actors.
                    if(tile == -2)
                    {
                        Cell cell = GameLevel.cells[GameLevel.findCell(cellIndex)];
                        int k = cell.occupants.count;

                        while(--k >= 0)
                        {
                            int actorId = cell.occupants.items[k];
                            Actor actor = GameLevel.actors[actorId];
                            // An actor counts when its bottom lies within this actor's span, or
                            // its top lies strictly inside it. Example: own offset 0 with extent
                            // 20 matches an actor based at 10 by its bottom, and one spanning -10
                            // to 5 by its top.
                            int top = actor.offset + unitStats[actor.kind * 6];

                            // Korkeusalueiden tulee olla päällekkäin.
                            if(offset <= actor.offset
                               && offset + unitStats[base] > actor.offset
                               || offset < top
                                  && offset + unitStats[base] > top)
                            {
                                if(type == 1 ? actor.kind == index
                                             : actorId == index)
                                {
                                    return actorId;
                                }
                            }
                        }
                    }
                    break;

                case 3:
                    if(tile == -2)
                        tile = GameLevel.cells[GameLevel.findCell(cellIndex)].tile;

                    if(tile == index)
                        return cellIndex;
                    break;
            }
            return -1;
        }
        return -1;
    }

    /** Kertoo voiko hahmon omasta ruudusta tehdä jotain. */
    public final int findNearby(int type, int index)
    {
        int base = kind * 6;

        // Luetaan ruudun laatta.
        int cellIndex = row * GameLevel.mapWidth + col;

        // Only the actor's own cell is searched, taken as occupants[0], and only when the map
        // marks it -2 and occupants is not empty.
        if(GameLevel.mapCells[cellIndex] == -2
           && occupants.length > 0)
        {
            Cell cell = GameLevel.cells[occupants[0]];
            switch(type)
            {
                case 0:
                    // A component matches only when its top equals this actor's offset exactly, so
                    // the actor stands on it. The scan stops at the first component based at or
                    // above the actor's top. A match returns 0.
                    byte tile = cell.tile;
                    if(tile >= 0)
                    {
                        // Alustetaan muuttujat osakokoonpanoiden
                        // läpikäymistä varten..
                        int t = tile & 0xFF,
                            k = 0, len = GameLevel.tileComponents[t].length,
                            startOffset = GameLevel.tileOffsets[t];
                        int comp;

                        // Käydään palikoiden osat läpi.
                        while(k < len)
                        {
                            if(startOffset >= this.offset
                               + unitStats[base])
                            {
                                break;
                            }
                            comp = GameLevel.tileComponents[t][k]&0xFF;

                            if(comp == index)
                            {
                                if(startOffset
                                   + GameLevel.tileTable[comp * 6 + 3]
                                   == this.offset)
                                {
                                    return 0;
                                }
                            }
                            startOffset += GameLevel.tileTable[comp * 6 + 3]
                                           & 0xFF;

                            ++k;
                        }
                    }
                    break;

                case 1:
                case 2:
                    // Cells with at most one occupant are skipped.
                    if(cell.occupants.count > 1)
                    {
                        int k = cell.occupants.count;
                        Actor actor;
                        int actorId;

                        while(--k >= 0)
                        {
                            actorId = cell.occupants.items[k];
                            // Riittää kun tarkistetaan
                            // toisenlaisiin hahmoihin.
                            if(id == actorId)
                                continue;
                            // An actor in a higher column is skipped when this actor's progressY
                            // is not above its own, and one in a lower column when it is not
                            // below. Rows use progressX the same way.
                            actor = GameLevel.actors[actorId];

                            // Ohitetaan hahmot, jotka eivät ole
                            // haettuja tai jotka ovat jo ohitse.
                            if((type == 1 ? actor.kind != index
                                          : actorId != index)
                               || col != actor.col
                                  && (col < actor.col
                                      ? progressY <= actor.progressY
                                      : progressY >= actor.progressY)
                               || row != actor.row
                                  && (row < actor.row
                                      ? progressX <= actor.progressX
                                      : progressX >= actor.progressX))
                            {
                                continue;
                            }

                            // ... muuten korkeusetäisyyden tulee
                            // olla validi.
                            int diff = this.offset - actor.offset;
                            // Unlike blockingAt, both ends are included, from -own extent to the
                            // other's extent, so touching top to bottom counts.
                            if(diff
                                >= (-unitStats[base])
                               &&
                               diff
                                <= (unitStats[(actor.kind)*6]))
                            {
                                return actorId;
                            }
                        }
                    }
                    break;
            }
        }
        return -1;
    }

    /** Asettaa hahmon korkeuden alla olevien palikoiden ja hahmojen mukaan. */
    private final void settle()
    {
        int maxHeight, offset;

        // Kind 10 keeps its height: no support or gravity is applied to it.
        if(kind == 10)
            return;

        int base = kind * 6;

        // maxHeight collects the highest support under the actor across all occupied cells; -999
        // means none.
        maxHeight = -999;

        // Käydään läpi kaikki kaakelit missä sijaitaan
        // ja lasketaan kaakelikohtainen korkeus.
        int i = occupants.length;
        while(--i >= 0)
        {
            // occupants[0] is the lower-row or lower-column cell, which is why the slope cases
            // below test i == 0 or i != 0.
            Cell cell = GameLevel.cells[occupants[i]];

            // Käydään läpi kaikki palikan kokoonpanot.
            int tile = cell.tile & 0xFF,
                len = GameLevel.tileComponents[tile].length;

            int startOffset = GameLevel.tileOffsets[tile];

            int component = 0;
            while(component < len)
            {
                int comp = (GameLevel.tileComponents[tile][component] & 0xFF) * 6;
                int compHeight = GameLevel.tileTable[comp + 3] & 0xFF;
                byte slope = GameLevel.tileTable[comp + 4];

                // Components based below the actor's top can support it. Slope -2 ones only stack,
                // adding to the base but never to support.
                if(startOffset < this.offset
                   + unitStats[base]
                   || slope == -2)
                {
                    if(slope != -2)
                    {
                        int slopeDir = GameLevel.tileTable[comp + 5];
                        // By default a component supports at its full top.
                        offset = compHeight;

                        if(slope == 0)
                        {
                            // A diagonal piece takes its direction from the upper bits. Moving on
                            // its axis against it flips bit 0, moving the direction off that axis
                            // so the full top applies. Moving in the direction before it flips bit
                            // 0 onto the movement axis. Example: diagonal 1 with dir 0 becomes 0.
                            if((slopeDir & 8) != 0)
                            {
                                slopeDir >>= 4;

                                if((dir & 1) == (slopeDir & 1))
                                {
                                    if(dir != slopeDir)
                                        slopeDir ^= 1;
                                }
                                else if((dir + 1 & 3) == slopeDir)
                                {
                                    slopeDir ^= 1;
                                }
                            }
                            // Ramp height follows progress on the movement axis. Rising directions
                            // 0 and 1 apply in the second occupied cell, falling 2 and 3 in the
                            // first. Example: slopeDir 0, height 20, progressX 10 in the second
                            // cell gives 10.
                            if((dir & 1) == (slopeDir & 1))
                            {
                                switch(slopeDir)
                                {
                                    case 0:
                                          if(i != 0)
                                              offset = progressX * compHeight / 20;
                                          break;
                                    case 1:
                                          if(i != 0)
                                              offset = progressY * compHeight / 20;
                                          break;
                                    case 2:
                                          if(i == 0)
                                              offset = (20 - progressX) * compHeight / 20;
                                          break;
                                    case 3:
                                          if(i == 0)
                                              offset = (20 - progressY) * compHeight / 20;
                                          break;
                                }
                            }
                        }
                        else if(slope != 1 && (dir & 1) == (slopeDir & 1))
                        {
                            // Stairs rise in whole steps of compHeight/slope, each 20/slope
                            // progress long. Example: slope 2, height 20: progressX 5 gives
                            // (4/10+1)*10 = 10, 15 gives 20, and 0 also gives 10 because -1/10
                            // truncates to 0.
                            switch(slopeDir)
                            {
                                case 0:
                                    if(i != 0)
                                        offset =
                                        ((progressX - 1) / (20 / slope) + 1)
                                         * (compHeight / slope);
                                    break;

                                case 1:
                                    if(i != 0)
                                        offset =
                                        ((progressY - 1) / (20 / slope) + 1)
                                         * (compHeight / slope);
                                    break;

                                case 2:
                                    if(i == 0)
                                        offset =
                                        ((20 - progressX - 1) / (20 / slope) + 1)
                                         * (compHeight / slope);
                                    break;

                                case 3:
                                    if(i == 0)
                                        offset =
                                        ((20 - progressY - 1) / (20 / slope) + 1)
                                         * (compHeight / slope);
                                    break;
                            }
                        }
                        if(startOffset + offset > maxHeight)
                        {
                            maxHeight = startOffset + offset;
                        }
                    }
                    // Every component passed raises the base of the next, stacking from the tile's
                    // offset.
                    startOffset += compHeight;
                    ++component;
                    continue;
                }
                // Osa on hahmon yläpuolella; jos hahmo osuu siihen,
                // lopetetaan kaakeleiden läpikäynti.
                if(startOffset < this.offset
                   + velZ
                   + unitStats[base])
                {
                    // A component above the actor that its next vertical step would reach cancels
                    // all support. Setting i to -1 ends the cell scan after this cell's actor
                    // check, so gravity below only lowers velZ.
                    maxHeight = -999;
                    i = -1;
                }
                // Components higher up are not examined.
                break;
            }
            // Tutkitaan samalla ruudulla olevat hahmot.
            if((flags & 8) == 0)
            {
                // Other occupants without flag 8 can support this actor. The cell's scan stops at
                // the first one based above this actor's top.
                int count = cell.occupants.count;

                for(int k = 0; k < count; ++k)
                {
                      int other = cell.occupants.items[k];

                      if(other != id)
                      {
                          Actor actor = GameLevel.actors[other];

                          if((actor.flags & 8) == 0)
                          {
                              if(actor.offset > this.offset + unitStats[base])
                              {
                                  break;
                              }
                              // Each clause drops an actor lying on one side along an axis unless
                              // its progress shows overlap. For example, an actor in a lower
                              // column counts only while its progressY is greater than this
                              // actor's.
                              if((actor.col >= col || actor.progressY > progressY)
                                 && (actor.col <= col || actor.progressY < progressY)
                                 && (actor.row >= row || actor.progressX > progressX)
                                 && (actor.row <= row || actor.progressX < progressX))
                              {
                                  int top =
                                      actor.offset + unitStats[(actor.kind)*6];

                                  // .. ja jos hahmon yläpinta on korkeampi kuin
                                  // aikaisempi korkein kerros ... .
                                  if(this.offset >= actor.offset
                                     && top > maxHeight)
                                  {
                                      // Its top counts only if this actor's bottom is at or above
                                      // the other's bottom.
                                      maxHeight = top;
                                  }
                              }
                          }
                      }
                }
            }
        }
        // Jos hahmoon vaikuttaa painovoima ... .
        if((flags & 0x20) == 0)
        {
            // Flag 0x20 exempts the kind from gravity. With no support, velZ drops by 7 and offset
            // is left as it is.
            if(maxHeight == -999)
            {
                velZ -= 7;
            }
            else
            {
                // Ollaanko putoamassa alas vai päinvastoin?
                if(maxHeight <= this.offset)
                {
                    // At or above support, velZ drops by 7 each call and offset falls by it,
                    // snapping to the support once it reaches or crosses it. Example: offset 40
                    // over support 0 goes 33, 19, then -2 snaps to 0 with velZ 0. An actor
                    // standing on its support returns to it at once.
                    velZ -= 7;
                    this.offset += velZ;
                }
                if(maxHeight >= this.offset)
                {
                    // Support above offset, as after stepping up, lifts the actor straight onto
                    // it.
                    this.offset = maxHeight;
                    velZ = 0;
                }
            }
        }
    }

    /** Päivittää hahmon tietoja tietyn ajan kuluessa. */
    public final void update()
    {
        switch(busy)
        {
            case 0:
                // When idle, the even idle entries animate only for kinds with flag 2, while
                // frames are reselected every idle tick.
                if((flags & 2) != 0)
                {
                    // .... käydään läpi kaikki animaatiofreimit.
                    int i = (frameTimer.length + busy);
                    while(true)
                    {
                        i -= 2;
                        if(i < 0) break;
                        // Siirrytään nyt freimiryhmästä seuraavaan.
                        frameTimer[i] += 4;

                        // Jos freimit loppuivat ...
                        if((frameTimer[i] & 0xFF)
                             >= frameSets[frameIdx[i]].length)
                        {
                            // .. alustetaan ne takaisin alkuun.
                            frameTimer[i] = 0;
                        }
                    }
                }
                updateFrames();
                break;
            // Jos hahmo on liikkeessä ..
            case 1:
                // While moving, advance steps progress and settle adjusts height each tick; on
                // arrival settle has already run once inside advance.
                advance();
                settle();
                break;
        }
        // Käydään tapahtumat yksi kerrallaan läpi ..
        int i = pending.count;

        // Queued scripts run every tick, from the last entry to the first; the list is not emptied
        // here.
        while(--i >= 0)
        {
            GameLevel.runScript(id, GameLevel.scripts[pending.items[i]]);
        }
    }
}
