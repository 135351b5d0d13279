// Stand-in for MapViewer's spatial data cache: the theme data cached per data source and theme.
// This stand-in renders nothing, so nothing fills it; oms clears it.
package oracle.sdovis;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheMgr2 {
    /** cached theme data by "DATASOURCE:THEME" */
    private static final Map<String, byte[]> themeData = new ConcurrentHashMap<String, byte[]>();

    /** Bytes of cached theme data. */
    public static long getCurrentSize() {
        long size = 0;
        for (byte[] data : themeData.values())
            size += data.length;
        return size;
    }

    /** Drops the cached data of a theme of a data source, or of all its themes when theme is null. */
    public static void clear(String dataSource, String theme) {
        String prefix = (dataSource + ":").toUpperCase();
        for (Iterator<String> it = themeData.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (theme == null ? key.startsWith(prefix) : key.equals(prefix + theme.toUpperCase()))
                it.remove();
        }
    }
}
