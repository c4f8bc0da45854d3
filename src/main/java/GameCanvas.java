import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen and thread: loads the chapters and rounds, turns keys into the player's
 * moves, runs the actors every tick and draws the map.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /** A line drawn over the map, such as a sound failure. */
    public static String message;
    /** The chapter being played, 1 to 3, and the round in it, from 0. */
    public static int chapterNumber = 1, roundNumber;

    private static SilverFin app;
    /** How many scripts the chapter holds; the round's follow them in GameLevel.scripts. */
    private static int chapterScripts;
    /** A menu command asked for during the tick, carried out after it; 0 for none. */
    private static int change;
    /** The shared PNG chunks that buildPng puts back. */
    private static byte pngParts[] = new byte[0];

    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private final Command restartCommand = new Command("Restart", Command.SCREEN, 2);
    private Thread thread;
    private boolean loaded;
    /** The game action of the last key pressed, taken by the next tick; 0 for none. */
    private int key;

    public GameCanvas(SilverFin app)
    {
        GameCanvas.app = app;
        GameLevel.canvas = this;
        try
        {
            RecordStore store = RecordStore.openRecordStore("SilverFin", true);
            if(store.getNumRecords() > 0)
            {
                byte saved[] = store.getRecord(1);
                chapterNumber = saved[0];
                roundNumber = saved[1];
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            message = e.toString();
        }
        SoundManager.loadSounds(open("/sounds"));
        addCommand(exitCommand);
        addCommand(restartCommand);
        setCommandListener(this);
    }

    /** Starts the game thread unless one runs. */
    public void start()
    {
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Ends the game thread and the tune. */
    public void stop()
    {
        thread = null;
        SoundManager.stopCurrent();
    }

    /** Writes the chapter and round, where the next start continues. */
    public static void saveProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("SilverFin", true);
            byte data[] = { (byte)chapterNumber, (byte)roundNumber };
            if(store.getNumRecords() > 0)
                store.setRecord(1, data, 0, 2);
            else
                store.addRecord(data, 0, 2);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            message = e.toString();
        }
    }

    /**
     * 0 exits, 1 restarts the round, 2 goes to the next round and 3 to the next chapter. Scripts
     * call this from inside the tick, so the changes wait for the tick's end.
     */
    public static void handleMenuCommand(int command)
    {
        if(command == 0)
            app.destroyApp(true);
        else
            change = command;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        handleMenuCommand(command == exitCommand ? 0 : 1);
    }

    protected void keyPressed(int keyCode)
    {
        key = getGameAction(keyCode);
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        while(thread == self)
        {
            synchronized(GameCanvas.class)
            {
                try
                {
                    if(!loaded)
                    {
                        loadChapter();
                        loadRound();
                        loaded = true;
                    }
                    Actor player = GameLevel.actors[0];
                    switch(key)
                    {
                        case LEFT:
                            player.turn(true);
                            break;
                        case RIGHT:
                            player.turn(false);
                            break;
                        case UP:
                            player.tryMove(4);
                            break;
                        case DOWN:
                            player.tryMove(5);
                            break;
                        case FIRE:
                            if(GameLevel.activeTrigger >= 0)
                                player.queueEvent(GameLevel.activeTrigger);
                            else
                                player.tryMove(6);
                            break;
                    }
                    key = 0;
                    GameLevel.updateUnits();
                    int command = change;
                    change = 0;
                    if(command == 2)
                        ++roundNumber;
                    if(command == 3)
                    {
                        chapterNumber = chapterNumber % 3 + 1;
                        roundNumber = 0;
                        loadChapter();
                    }
                    if(command != 0)
                        loadRound();
                }
                catch(Exception e)
                {
                    message = e.toString();
                }
            }
            repaint();
            try
            {
                Thread.sleep(50);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        synchronized(GameCanvas.class)
        {
            if(loaded)
                GameLevel.render(g);
            if(message != null)
            {
                g.setColor(0xFFFFFF);
                g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static DataInputStream open(String name)
    {
        return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
    }

    private static void loadChapter() throws IOException
    {
        if(Actor.unitStats == null)
        {
            GameLevel.readUnitStats(open("/units"));
            GameLevel.loadFrameSet(open("/frames"), 0);
        }
        GameLevel.readTiles(open("/tiles" + chapterNumber));
        GameLevel.resizeScripts(0);
        GameLevel.readScripts(open("/scripts" + chapterNumber));
        chapterScripts = GameLevel.scripts.length;
    }

    /** Loads the round, puts the camera on the player and starts the round's first script. */
    private static void loadRound() throws IOException
    {
        GameLevel.resizeScripts(chapterScripts);
        GameLevel.loadLevel("/level" + chapterNumber, roundNumber);
        GameLevel.focusUnit = 0;
        GameLevel.activeTrigger = -1;
        GameLevel.actors[0].queueEvent(chapterScripts);
        SoundManager.play(chapterNumber - 1, 0);
    }

    /** Keeps the shared PNG chunks (int n, n bytes) that the images after them leave out. */
    public static void readPngParts(DataInputStream in) throws IOException
    {
        pngParts = new byte[in.readInt()];
        in.readFully(pngParts);
    }

    /** Reads a PNG without the shared chunks (int n, n bytes) and puts them back after IHDR. */
    public static byte[] buildPng(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        byte png[] = new byte[n + pngParts.length];
        in.readFully(png, 0, 33);
        System.arraycopy(pngParts, 0, png, 33, pngParts.length);
        in.readFully(png, 33 + pngParts.length, n - 33);
        return png;
    }

    /** The left-right mirror of the PNG's image. */
    public static Image decodeImage(byte png[])
    {
        Image image = Image.createImage(png, 0, png.length);
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
                                 Sprite.TRANS_MIRROR);
    }
}
