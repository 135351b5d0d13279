// Stand-in for MapViewer's rendering utilities: reads a whole file.
package oracle.sdovis.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Util {
    public static byte[] readFile(String file) throws IOException {
        return Files.readAllBytes(Paths.get(file));
    }
}
