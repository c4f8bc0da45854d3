/**
 * One script: its lines, and where GameLevel.runScript stands in them.
 */
public final class GameData
{
    /** The registers that every script shares. */
    public static byte registers[] = new byte[256];
    /** The script's number, given after opcode 0. */
    public int kind;
    /** The lines: each is an opcode followed by its operands. */
    public byte code[][] = new byte[0][];
    /** The line to run next; 0 starts the script afresh. */
    public int pc;
    /** Nesting depth of the blocks being skipped. */
    public int depth;
    /** A count kept by waiting lines; -1 when none is loaded. */
    public int counter;
    /** 0 runs lines; other values skip them (see runScript). */
    public int state;

    public GameData(int kind)
    {
        this.kind = kind;
    }

    /** Appends a line. */
    public final void addLine(byte line[])
    {
        byte grown[][] = new byte[code.length + 1][];
        System.arraycopy(code, 0, grown, 0, code.length);
        grown[code.length] = line;
        code = grown;
    }
}
