/*
 * Copies every file inside the jars packed in each .aar of a folder into one output folder,
 * reading each archive as a zip and each inner jar as a nested zip stream. A file is rewritten
 * only when its bytes differ, so unchanged outputs keep their modification time.
 */
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Unpacks the classes.jar (and libs/*.jar) of every AAR in a folder into a class folder; unchanged files keep their time. */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        Path out = Paths.get(args[1]).toAbsolutePath().normalize();
        if (!Files.isDirectory(aars)) return;
        try (DirectoryStream<Path> list = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : list) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String name = entry.getName();
                        // Only the top-level classes.jar and jars under libs/ are read; every
                        // other archive entry is skipped.
                        if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                        try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                            for (ZipEntry item; (item = jar.getNextEntry()) != null; ) {
                                if (item.isDirectory() || item.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
                                Path target = out.resolve(item.getName()).normalize();
                                // A name that normalizes to a path outside the output folder is
                                // skipped.
                                if (!target.startsWith(out)) continue;
                                byte[] bytes = jar.readAllBytes();
                                // Sizes are compared first, so a file of another length is
                                // rewritten without being read.
                                if (Files.isRegularFile(target) && Files.size(target) == bytes.length
                                        && Arrays.equals(Files.readAllBytes(target), bytes)) continue;
                                Files.createDirectories(target.getParent());
                                Files.write(target, bytes);
                            }
                        }
                    }
                }
            }
        }
    }
}
