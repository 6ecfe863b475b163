/*
 * Test harness for the MIDlet under MicroEmulator. start boots it headless with in-memory record
 * stores and waits for the title (state 1). press calls the canvas's key methods directly, waitFor
 * polls a condition, pack builds packs in the same layout MakePacks writes, and run executes a
 * script taken from such a pack.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in this JVM through MicroEmulator's Headless host and sends keys to
 * iApp.mainCanvas as the host does.
 */
public class Host {
    public static void start() throws Exception {
        // In-memory record stores begin empty on every run, which is why MenuTest finds no save.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"});
        waitFor(new Check() { public boolean ok() { return GameCanvas.state == 1; } });
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(Check check) throws InterruptedException {
        // A 10-second deadline, polled every 20 ms; running out throws AssertionError, so JUnit
        // reports a failure rather than an error.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static void press(int key) {
        // Both calls run on the caller's thread, press first and then release.
        iApp.mainCanvas.keyPressed(key);
        iApp.mainCanvas.keyReleased(key);
    }

    /** A pack in ResourcePack's layout, with the given entries. */
    public static byte[] pack(String[] names, byte[][] entries) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream ix = new DataOutputStream(index);
        for (int i = 0; i < names.length; ++i) {
            ix.writeInt(entries[i].length);
            ix.write(names[i].getBytes("ISO-8859-1"));
            ix.write('\r');
            data.write(entries[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream pak = new DataOutputStream(out);
        // This header must stay byte for byte the same as MakePacks': the total including its 12
        // bytes, the index length, then the entry count.
        pak.writeInt(12 + index.size() + data.size());
        pak.writeInt(index.size());
        pak.writeInt(names.length);
        index.writeTo(pak);
        data.writeTo(pak);
        return out.toByteArray();
    }

    /** Runs a script through GameCanvas2.loadScript, as the game runs its own, to its end. */
    public static void run(String script) throws Exception {
        ResourcePack pack = new ResourcePack();
        pack.load(new ByteArrayInputStream(pack(new String[] {"t.spt"},
                new byte[][] {script.replace("\n", "\r\n").getBytes("UTF-8")})));
        GameCanvas.gameScreen.loadScript(pack, "/t.spt");
        // Waits for scriptState 5, the same value MenuTest.playing treats as no script running.
        waitFor(new Check() { public boolean ok() { return GameCanvas2.scriptState == 5; } });
    }
}
