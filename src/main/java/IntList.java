/**
 * A growable list of ints. Callers read items and count directly, and opcode 47 shifts items and
 * lowers count itself.
 */
public final class IntList
{
    /** The values; only the first count are in use. */
    public int items[];
    /** How many values are in use. */
    public int count;

    public IntList(int capacity)
    {
        items = new int[capacity];
    }

    /** Inserts value at index, moving the later values up by one. */
    public final void add(int value, int index)
    {
        if(count == items.length)
        {
            int grown[] = new int[count * 2 + 4];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = value;
        ++count;
    }
}
