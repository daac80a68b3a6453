/*
 * Creates the RaceGame canvas once, shows it and starts it; destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game.
 */
public class Main extends MIDlet {
    private RaceGame game;

    protected void startApp() {
        // startApp runs again after a pause, and this check keeps it from making a second game.
        if (game == null) {
            Display display = Display.getDisplay(this);
            game = new RaceGame(this, display);
            display.setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        game.stop();
    }
}
