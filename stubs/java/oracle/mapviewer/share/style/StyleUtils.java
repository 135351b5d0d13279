// Stand-in for MapViewer's style utilities: a colour as "#rrggbb".
package oracle.mapviewer.share.style;

import java.awt.Color;

public class StyleUtils {
    public static String getHexidecimalString(Color c) {
        return String.format("#%06x", c.getRGB() & 0xffffff);
    }
}
