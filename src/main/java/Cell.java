/**
 * A map cell that actors stand in. GameLevel keeps a fixed pool of them: while a cell is in use,
 * mapCells holds -2 at its position and the cell keeps the tile that stood there.
 */
public final class Cell
{
    /** The map index, or -1 while the cell is free. */
    public int position = -1;
    /** The tile of the map position, written back when the cell is released. */
    public byte tile;
    /** The actor ids in the cell, in drawing order. */
    public IntList occupants = new IntList(0);
    /** This cell's index in GameLevel.cells. */
    private int index;

    public final void init(int index, int position, byte tile)
    {
        this.index = index;
        this.position = position;
        this.tile = tile;
        occupants.count = 0;
    }

    /** Takes the actor out of the cell, and gives the cell back when no actor is left. */
    public final void release(int id)
    {
        int i = occupants.count;
        while(--i >= 0)
        {
            if(occupants.items[i] == id)
            {
                --occupants.count;
                System.arraycopy(occupants.items, i + 1, occupants.items, i, occupants.count - i);
                break;
            }
        }
        if(occupants.count == 0)
            GameLevel.releaseCell(index);
    }
}
