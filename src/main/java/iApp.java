/*
 * Serves as the MIDlet entry point: the constructor creates the main canvas, fixes the logical
 * screen size and gets the Display, startApp shows the canvas, and destroyApp stops music and
 * flags the canvas as stopped. The static fields give the rest of the program one shared canvas,
 * display, random source and two resource packs.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {
    public static GameCanvas mainCanvas;
    public static Display display;
    public static iApp instance;
    public static int baseWidth;
    public static int baseHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public static ResourcePack resources;
    public static ResourcePack menuPack;

    public iApp() {
        instance = this;
        mainCanvas = new GameCanvas();
        // Fixed logical screen size; GridMenu resets its clip to screenWidth and screenHeight.
        baseWidth = 176;
        baseHeight = 224;
        iApp.screenWidth = iApp.baseWidth;
        iApp.screenHeight = iApp.baseHeight;
        display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        display.setCurrent(mainCanvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic();
        mainCanvas.stopped = true;
    }

    public static final void exit() {
        // destroyApp is called directly because notifyDestroyed tells the platform the MIDlet is
        // done without calling it.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
