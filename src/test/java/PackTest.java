/*
 * Checks ResourcePack and StringUtil with packs built in memory: lookup by slashed name, loading
 * from a stream that returns a few bytes at a time, field splitting and int conversion, installing
 * packs from a local HTTP server through the title, and decompression of entries.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PackTest {
    @Test
    public void theIndexFindsEachEntryByItsSlashedName() throws Exception {
        ResourcePack pack = new ResourcePack();
        pack.load(new ByteArrayInputStream(Host.pack(new String[] {"a.spt", "b.r"},
                new byte[][] {"1x\r\n".getBytes("UTF-8"), "NM=安妮".getBytes("UTF-8")})));
        // Names are looked up with a leading slash, and outer spaces are ignored; "b.r" without
        // the slash is not found.
        assertEquals(0, pack.indexOf("/a.spt"));
        assertEquals(1, pack.indexOf(" /b.r "));
        assertEquals(-1, pack.indexOf("b.r"));
        assertEquals(-1, pack.indexOf("/c"));
        assertEquals("1x\r\n", pack.readString(0));
        assertEquals("NM=安妮", pack.readStringByName("/b.r"));
    }

    @Test
    public void aPackReadInPiecesWithAnUnterminatedLastNameLoadsWhole() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream pak = new DataOutputStream(out);
        // One 2-byte entry named b.spt: its index is 9 bytes (4 for the size and 5 for the name,
        // with no '\r'), and the total is 12 + 9 + 2 = 23.
        pak.writeInt(12 + 9 + 2);
        pak.writeInt(9);
        pak.writeInt(1);
        pak.writeInt(2);
        pak.writeBytes("b.spt");
        pak.writeBytes("yz");
        ResourcePack pack = new ResourcePack();
        pack.load(new ByteArrayInputStream(out.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each read returns at most 3 bytes, so load has to keep reading until it has the
                // whole pack.
                return super.read(b, off, Math.min(len, 3));
            }
        });
        assertEquals("yz", pack.readStringByName("/b.spt"));
    }

    @Test
    public void fieldsCountFromOneAndNeedASeparatorToEnd() {
        assertEquals("a", StringUtil.getToken("a,b,", 1, ","));
        assertEquals("b", StringUtil.getToken("a,b,", 2, ","));
        // An empty field between two separators gives "", not null.
        assertEquals("", StringUtil.getToken("a,,c,", 2, ","));
        assertNull(StringUtil.getToken("a,b", 2, ","));
        assertEquals(300, StringUtil.bytesToInt(new byte[] {0, 0, 1, 44}));
        assertEquals(-2, StringUtil.bytesToInt(new byte[] {-1, -1, -1, -2}));
        assertEquals(-12, StringUtil.parseInt(" -12 "));
    }

    static void store(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    @Test
    public void starOnTheTitleInstallsThePacksNamedInPak() throws Exception {
        final byte[] served = Host.pack(new String[] {"x.spt"}, new byte[][] {"Hello".getBytes("UTF-8")});
        // Port 0 lets the system pick a free port, which is read back when the base address is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only /packs/m2.pak exists; any other path gets 404 with no body (length -1).
                boolean found = exchange.getRequestURI().getPath().equals("/packs/m2.pak");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(served);
                }
                out.close();
            }
        });
        server.start();
        try {
            Host.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The PAK store lists the addresses to install; the second points at port 1, where
            // nothing listens, so that download fails.
            store("PAK", (base + "/packs/m2.pak").getBytes("UTF-8"));
            store("PAK", "http://127.0.0.1:1/m3.pak".getBytes("UTF-8"));
            // This stale record has to be replaced by the download.
            store("m2pak", new byte[] {1, 2, 3});
            // Key code 42, the '*' character, pressed on the title.
            Host.press(42);
            assertEquals(1, GameCanvas.state);
            assertEquals("Hello", new ResourcePack("/m2.pak").readStringByName("/x.spt"));
            // The failed download leaves no pack for "/m3.pak".
            assertNull(ResourcePack.openStream("/m3.pak"));
            store("copak", served);
            assertTrue(new ResourcePack("/co.pak").indexOf("/h.i") >= 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void packedEntriesAreDecompressedAndOthersLeftRaw() throws Exception {
        // The three entries differ only in their leading bytes; the first is expanded, and the
        // other two come back unchanged.
        byte[] lzss = {10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
        byte[] packed = {10, 11, 12, 46, 'p'};
        byte[] other = {10, 11, 13, 33, 'q'};
        ResourcePack pack = new ResourcePack();
        pack.load(new ByteArrayInputStream(Host.pack(new String[] {"a", "b", "c"}, new byte[][] {lzss, packed, other})));
        assertEquals("abcabcabc", new String(pack.decompressEntry("/a"), "ISO-8859-1"));
        assertArrayEquals(packed, pack.decompressEntry("/b"));
        assertArrayEquals(other, pack.decompressEntry("/c"));
        // decompress returns -1 on an empty stream.
        assertEquals(-1, pack.decompress(new ByteArrayInputStream(new byte[0]), new java.io.ByteArrayOutputStream(), 0, 1));
    }
}
