import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in this JVM through MicroEmulator's Headless host and sends keys to
 * iApp.canvas as the host does.
 */
public class Host {
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"});
        waitFor(new Check() { public boolean ok() { return GameCanvas.state == 1; } });
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static void press(int key) {
        iApp.canvas.keyPressed(key);
        iApp.canvas.keyReleased(key);
    }
}
