import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PackTest {
    /** A pack in ResourcePack's layout, with the given entries. */
    static byte[] pack(String[] names, byte[][] entries) throws Exception {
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
        pak.writeInt(12 + index.size() + data.size());
        pak.writeInt(index.size());
        pak.writeInt(names.length);
        index.writeTo(pak);
        data.writeTo(pak);
        return out.toByteArray();
    }

    @Test
    public void theIndexFindsEachEntryByItsSlashedName() throws Exception {
        ResourcePack pack = new ResourcePack();
        pack.load(new ByteArrayInputStream(pack(new String[] {"a.spt", "b.r"},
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
