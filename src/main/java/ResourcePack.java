/*
 * Loads a packed archive of named entries into memory and serves them as images, strings or
 * decoded byte arrays. openStream finds the archive as a class resource or, failing that, as
 * record 1 of a record store. load reads three 4-byte header values, passes the index to
 * parseIndex, which fills parallel name, size and offset arrays, and keeps the rest as one data
 * array. Every reader finds its entry through indexOf and slices data at that entry's offset and
 * size; decompressEntry also decodes entries whose header is a full plainMarker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourcePack {
    /**
     * Parallel arrays indexed by entry number: the name bytes, the byte length, and the start
     * within data.
     */
    private byte[][] entryNames;
    private short[] entrySizes;
    public int[] entryOffsets;
    public byte[] data;
    private int indexLength;
    private int entryCount;
    private int totalLength;

    // entry header markers; a full plainMarker header means the entry is compressed
    public static final byte[] plainMarker = {10, 11, 12, 33};
    public static final byte[] packedMarker = {10, 11, 12, 46};

    public ResourcePack(String resourcePath) {
        load(openStream(resourcePath));
    }

    public ResourcePack() {
    }

    public final void load(InputStream in) {
        if (in != null) {
            // A read error is swallowed, leaving whatever fields were filled so far.
            try {
                DataInputStream input = new DataInputStream(in);
                byte[] buf = new byte[4];
                input.readFully(buf);
                totalLength = StringUtil.bytesToInt(buf);
                input.readFully(buf);
                indexLength = StringUtil.bytesToInt(buf);
                input.readFully(buf);
                entryCount = StringUtil.bytesToInt(buf);

                byte[] indexData = new byte[indexLength];
                input.readFully(indexData);
                parseIndex(indexData);

                // totalLength counts the whole pack including the 12 header bytes and the index,
                // so data is what remains: a total of 5012 with a 1000-byte index leaves 4000
                // bytes.
                data = new byte[totalLength - indexLength - 12];
                input.readFully(data);
                input.close();
                System.gc();
            } catch (IOException _ex) {
            }
        }
        System.gc();
    }

    /**
     * Builds a record store name by dropping every '/' and '.', so "/menu.pak" becomes "menupak".
     */
    public static final String toStoreName(String name) {
        String storeName = "";
        byte[] bytes = name.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (name.charAt(i) != '/' && name.charAt(i) != '.') {
                storeName += name.charAt(i);
            }
        }
        return storeName;
    }

    public static final InputStream openStream(String resourcePath) {
        InputStream in = null;
        boolean found;
        try {
            // The String literal's class serves only to reach Class.getResourceAsStream on the
            // application's packaged resources.
            found = (in = "o".getClass().getResourceAsStream(resourcePath)) != null;
        } catch (Exception _ex) {
            found = false;
        }
        if (!found) {
            try {
                RecordStore rs;
                // The store is opened with creation allowed, so a missing store is created empty
                // and yields no stream; only record 1 is read.
                if ((rs = RecordStore.openRecordStore(toStoreName(resourcePath), true)).getNumRecords() > 0) {
                    byte[] rec = rs.getRecord(1);
                    in = new ByteArrayInputStream(rec);
                    found = true;
                }
                rs.closeRecordStore();
            } catch (RecordStoreException _ex) {
            }
        }
        if (found) {
            return in;
        }
        return null;
    }

    public final Image loadImage(String path) {
        int idx;
        if ((idx = indexOf(path)) == -1) {
            return null;
        }
        try {
            return Image.createImage(data, entryOffsets[idx], entrySizes[idx]);
        } catch (Exception ex) {
            System.out.println("Pack LoadImage error, " + ex.getMessage() + " " + path + ", index:" + idx);
            return null;
        }
    }

    public final String readStringByName(String path) {
        return readString(indexOf(path));
    }

    public final String readString(int idx) {
        return StringUtil.bytesToString(data, entryOffsets[idx], entrySizes[idx]);
    }

    public final byte[] decompressEntry(String path) {
        int idx = indexOf(path);
        // The entry is copied out first; if its header is not a full plainMarker, or decoding
        // throws, this copy is returned as is, header included.
        byte[] entryData = new byte[entrySizes[idx]];
        System.arraycopy(data, entryOffsets[idx], entryData, 0, entryData.length);
        byte[] markerBuf = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(markerBuf = entryData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int headerState = 0;
        try {
            byte[] hdr = new byte[4];
            bais.read(hdr);

            // 0: plainMarker header, 1: unknown header, 2: packedMarker header
            for (int i = 2; i >= 0; --i) {
                if (hdr[i] != plainMarker[i]) {
                    headerState = 1;
                }
            }

            // The two markers share their first three bytes, so only the last byte tells them
            // apart; a packedMarker header still returns the raw copy, because only state 0 is
            // decoded, starting after the 4 header bytes already read.
            if (headerState == 0 && hdr[3] != plainMarker[3]) {
                if (hdr[3] == packedMarker[3]) {
                    headerState = 2;
                } else {
                    headerState = 1;
                }
            }

            if (headerState == 0) {
                decompress(bais, baos, 0, 1);
                markerBuf = baos.toByteArray();
            }
        } catch (Exception _ex) {
        }
        return markerBuf;
    }

    public final int indexOf(String path) {
        // Names are trimmed and re-read as ISO-8859-1 to match the stored names, which lack the
        // leading '/' that matchesEntry adds, so callers pass paths starting with '/'; the linear
        // search returns the first match.
        byte[] pathBytes = path.trim().getBytes();
        try {
            path = new String(pathBytes, "ISO_8859_1");
        } catch (Exception _ex) {
        }
        for (int i = 0; i < entryOffsets.length; i++) {
            if (matchesEntry(i, path)) {
                return i;
            }
        }
        System.out.println(path + " not found");
        return -1;
    }

    private boolean matchesEntry(int i, String path) {
        String entry = "";
        try {
            entry = new String(entryNames[i], "ISO_8859_1");
            entry = "/" + entry;
        } catch (Exception _ex) {
        }
        if (entry.compareTo(path) != 0) {
            return false;
        }
        return true;
    }

    private void parseIndex(byte[] indexData) {
        entryNames = new byte[entryCount][];
        entryOffsets = new int[entryCount];
        entrySizes = new short[entryCount];
        int lineStart = 0;
        int entryIdx = 0;
        int offset = 0;
        int j = 0;

        for (int pos = 0; pos < indexData.length; pos++) {
            // A line ends at '\r' or after the last index byte, and only counts if it holds more
            // than the 4 size bytes.
            int lineEnd = indexData[pos] == '\r' ? pos : pos + 1;
            if ((indexData[pos] == '\r' || pos == indexData.length - 1) &&
                    lineEnd - lineStart - 4 > 0) {
                entrySizes[entryIdx] = (short) ((indexData[lineStart] << 24)
                        | (indexData[lineStart + 1] << 16)
                        | (indexData[lineStart + 2] << 8)
                        | (indexData[lineStart + 3] & 0xFF));
                // Offsets are running sums of sizes in index order, so entries sit back to back in
                // data: sizes 100 and 40 give offsets 0 and 100.
                entryOffsets[entryIdx] = offset;
                offset += entrySizes[entryIdx];
                int nameLen = lineEnd - lineStart - 4;
                entryNames[entryIdx] = new byte[nameLen];
                for (j = 0; j < nameLen; j++) {
                    entryNames[entryIdx][j] = indexData[lineStart + 4 + j];
                }
                // The next name starts after the '\r'; bytes after the last '\r' still form a
                // final entry because the end of the index also closes a line.
                lineStart = pos + 1;
                entryIdx++;
            }
        }
        System.gc();
    }

    // LZSS decoder with a 4 KB ring buffer; returns the number of bytes written, or -1 if none
    public final int decompress(ByteArrayInputStream in, ByteArrayOutputStream out, int maxBytes, int clearBufferFlag) {
        int state = 0;
        int byteRead = 0;
        int copyPos = 0;
        int copyLen = 0;
        int copyStart = 0;
        int totalBytes = 0;
        // Ring writes start at 4078 and wrap with & 0xFFF, so the ring holds the last 4096 output
        // bytes for back-references.
        int ringPos = 4078;
        byte backBuffer[] = new byte[4113];

        while (true) {
            if (state != 2 || copyPos > copyLen) {
                // The flag byte is loaded with 0xFF00 above it; each shift moves the next flag
                // into bit 0, and after eight shifts bit 8 turns 0, which triggers reading a new
                // flag byte; a 1 flag means a literal byte.
                byteRead >>>= 1;
                if ((byteRead & 0x100) == 0) {
                    int ch = in.read();
                    if (ch == -1) break;
                    byteRead = ch | 0xFF00;
                }
                if ((byteRead & 1) == 1) {
                    int ch = in.read();
                    if (ch != -1) {
                        backBuffer[ringPos++] = (byte) ch;
                        ringPos &= 0xFFF;
                        out.write((byte) ch);
                        totalBytes++;
                        state = 1;
                        continue;
                    } else break;
                } else {
                    int lo = in.read();
                    if (lo == -1) break;
                    int hi = in.read();
                    if (hi == -1) break;
                    // A 0 flag means a two-byte reference: a 12-bit ring position from lo and the
                    // high nibble of hi, and a length from the low nibble; lo 0x34 and hi 0x52
                    // give position 0x534 and copyLen 4, and because copying runs while copyPos <=
                    // copyLen, 5 bytes are copied.
                    copyStart = lo | (hi & 0xF0) << 4;
                    copyLen = (hi & 0xF) + 2;
                    copyPos = 0;
                    state = 2;
                    continue;
                }
            } else {
                // Each copied byte is also written to the ring, so a reference may overlap bytes
                // it is producing and repeat a short run.
                int idx = (copyStart + copyPos) & 0xFFF;
                byte val = backBuffer[idx];
                backBuffer[ringPos++] = val;
                out.write(val);
                ringPos &= 0xFFF;
                copyPos++;
                totalBytes++;
                state = 2;
                continue;
            }
        }

        // End of input during any read stops decoding; -1 reports that nothing at all was written.
        if (totalBytes == 0) return -1;
        return totalBytes;
    }

    public final InputStream openEntryStream(String path) {
        return new ByteArrayInputStream(decompressEntry(path));
    }
}
