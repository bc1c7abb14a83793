/*
 * Runs the MIDlet lifecycle: the constructor gets the Display, builds the canvas and starts its
 * game thread, startApp shows the canvas, pauseApp passes hideNotify on to it, and destroyApp
 * shuts the canvas down and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public static MainCanvas canvas;
    public static Display display;

    @Override
    public final void startApp() {
        // The canvas is still null here if its constructor threw.
        display.setCurrent(canvas);
    }

    @Override
    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        notifyPaused();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            MainCanvas.shutdown();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(false);
    }

    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new MainCanvas(this);
            // The game thread starts here, before startApp runs.
            MainCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
