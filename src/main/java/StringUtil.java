/*
 * Static helpers for script text and pack bytes: int parsing after trimming, fields that each end
 * in a separator, big-endian ints, and UTF-8 strings.
 */
import java.io.UnsupportedEncodingException;

public final class StringUtil {
    public static final int parseInt(String text) {
        return Integer.parseInt(text.trim());
    }

    /**
     * The n-th field, counting from 1, of text split by separator; a field counts only when a
     * separator ends it, so a missing one gives null.
     */
    public static final String getToken(String text, int n, String separator) {
        int start = 0;
        for (int i = 1; ; ++i) {
            // Every field must be ended by a separator: in "a,b" with n=2 no comma follows "b", so
            // the method returns null.
            int end = text.indexOf(separator, start);
            if (end < 0) {
                return null;
            }
            if (i == n) {
                return text.substring(start, end);
            }
            // Advancing by the separator's length lets separators longer than one character work.
            start = end + separator.length();
        }
    }

    /**
     * Big-endian: 00 00 01 2C gives 300.
     */
    public static final int bytesToInt(byte[] bytes) {
        // Masking each byte with 0xFF stops sign extension; FF FF FF FE gives -2.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    public static final String bytesToString(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is unsupported.
            return new String(data, offset, length);
        }
    }
}
