import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PackTest {
    @Test
    public void theIndexFindsEachEntryByItsSlashedName() throws Exception {
        ResourcePack pack = new ResourcePack();
        pack.load(new ByteArrayInputStream(Host.pack(new String[] {"a.spt", "b.r"},
                new byte[][] {"1x\r\n".getBytes("UTF-8"), "NM=安妮".getBytes("UTF-8")})));
        assertEquals(0, pack.indexOf("/a.spt"));
        assertEquals(1, pack.indexOf(" /b.r "));
        assertEquals(-1, pack.indexOf("b.r"));
        assertEquals(-1, pack.indexOf("/c"));
        assertEquals("1x\r\n", pack.readString(0));
        assertEquals("NM=安妮", pack.readStringByName("/b.r"));
    }

    @Test
    public void fieldsCountFromOneAndNeedASeparatorToEnd() {
        assertEquals("a", StringUtil.getToken("a,b,", 1, ","));
        assertEquals("b", StringUtil.getToken("a,b,", 2, ","));
        assertEquals("", StringUtil.getToken("a,,c,", 2, ","));
        assertNull(StringUtil.getToken("a,b", 2, ","));
        assertEquals(300, StringUtil.bytesToInt(new byte[] {0, 0, 1, 44}));
        assertEquals(-2, StringUtil.bytesToInt(new byte[] {-1, -1, -1, -2}));
        assertEquals(-12, StringUtil.parseInt(" -12 "));
    }
}
