/*
 * Copies every plain file in the source directory (args[0]) to the output directory (args[1])
 * unchanged, and packs every subfolder into one NAME.pak file. For each folder, the index and the
 * data are built in memory first, because the header needs both of their sizes before either can
 * be written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: writes each folder under the source directory into NAME.pak in ResourcePack's
 * layout (total length, index length, entry count, the index of "size name\r" lines, then the
 * entries), and copies the plain files beside the folders as they are.
 */
public class MakePacks {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : new File(args[0]).listFiles()) {
            if (!f.isDirectory()) {
                Files.copy(f.toPath(), new File(out, f.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            File[] entries = f.listFiles();
            // Sorting fixes the order of the entries, and so their index positions, whatever order
            // listFiles returns them in.
            Arrays.sort(entries);
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream ix = new DataOutputStream(index);
            for (File e : entries) {
                byte[] bytes = Files.readAllBytes(e.toPath());
                ix.writeInt(bytes.length);
                // Each index line is a 4-byte big-endian size, then the name's bytes, then a
                // carriage return that ends the name, so a name must not contain '\r'.
                ix.write(e.getName().getBytes("ISO-8859-1"));
                ix.write('\r');
                data.write(bytes);
            }
            DataOutputStream pak = new DataOutputStream(Files.newOutputStream(new File(out, f.getName() + ".pak").toPath()));
            // The total length includes the 12 header bytes: entries "a" of 4 bytes and "bc" of 6
            // bytes give an index of 6+7=13 bytes and a total of 12+13+10=35.
            pak.writeInt(12 + index.size() + data.size());
            pak.writeInt(index.size());
            pak.writeInt(entries.length);
            index.writeTo(pak);
            data.writeTo(pak);
            pak.close();
        }
    }
}
