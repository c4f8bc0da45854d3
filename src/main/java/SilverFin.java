/*
 * Entry point that creates the game canvas, shows and starts it, and saves progress before
 * stopping on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SilverFin extends MIDlet
{
    private static GameCanvas gameView;
    private static Display display;
    
    static
    {
        System.gc();
    }
    
    public SilverFin() 
    {
        display = Display.getDisplay(this);
        gameView = new GameCanvas(this);
    }
    
    public void startApp() 
    {
        // startApp also runs after a pause, so the canvas is shown and started each time.
        display.setCurrent(gameView);
        refresh();
    }
    
    public void refresh()
    {
        gameView.start();
    }
    
    public void pauseApp() 
    {
    }
    
    public void destroyApp(boolean unconditional) 
    {
        GameCanvas.saveProgress();
        gameView.stop();

        notifyDestroyed();
    }
}
