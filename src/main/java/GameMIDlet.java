import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game screen and starts its loop.
 */
public final class GameMIDlet extends MIDlet {
    Game game;

    protected void startApp() {
        try {
            // startApp runs again after a pause; the game is built only the first time.
            if (game == null) {
                game = new Game(this);
            }
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    // the phone took the screen away, as hideNotify tells the game screen
    protected void pauseApp() {
        // Taken at the next tick's start, as with hideNotify.
        Game.pauseRequested = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The loop stops after the tick in progress.
        game.running = false;
    }
}
