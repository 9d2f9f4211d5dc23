import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Joe extends MIDlet {
    //main display object
    public Display display;
    //the gameengine
    public GameScreen engine;

    public void startApp() {
        // startApp also runs on resume from pause; the null check keeps a single engine and game
        // thread.
        if (engine == null) {
            display = Display.getDisplay(this);
            //instanciate the gameengine object and make it the current display object
            engine = new GameScreen(this);
            display.setCurrent(engine);
            engine.startGameThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Data is saved before the display is released.
        engine.saveData();
        display.setCurrent(null);
        notifyDestroyed();
    }
}
