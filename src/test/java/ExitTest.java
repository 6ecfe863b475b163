/*
 * Chooses the title's exit item and checks that the MIDlet really ends: iApp.instance becomes
 * null, GameCanvas.state becomes -1, and the canvas's frame-loop thread dies.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host.start();
        iApp.mainCanvas.menuIndex = 4;
        // Once the MIDlet has ended, the key's serviceRepaints waits for a screen that is gone.
        Thread key = new Thread() { public void run() { Host.press(-5); } };
        // As a daemon, the blocked key thread cannot keep the JVM alive.
        key.setDaemon(true);
        key.start();
        Host.waitFor(new Host.Check() { public boolean ok() { return iApp.instance == null; } });
        assertEquals(-1, GameCanvas.state);
        // The frame loop's thread ends with the MIDlet.
        Field loop = GameCanvas.class.getDeclaredField("thread");
        loop.setAccessible(true);
        Thread thread = (Thread) loop.get(iApp.mainCanvas);
        // The join is bounded at 10 seconds, so a thread that keeps running fails the assertion
        // instead of hanging.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
