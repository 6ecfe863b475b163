import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host.start();
        iApp.canvas.menuIndex = 4;
        // Once the MIDlet has ended, the key's serviceRepaints waits for a screen that is gone.
        Thread key = new Thread() { public void run() { Host.press(-5); } };
        key.setDaemon(true);
        key.start();
        Host.waitFor(new Host.Check() { public boolean ok() { return iApp.instance == null; } });
        assertEquals(-1, GameCanvas.state);
    }
}
