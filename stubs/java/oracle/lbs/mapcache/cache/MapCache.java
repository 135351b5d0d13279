// Stand-in for MapViewer's map cache server: a running map tile layer, its definition and
// whether it is online (the flag is kept in the definition, which the console's table shows).
// Like the map cache server, it makes the layer's tile storage folder when it starts.
package oracle.lbs.mapcache.cache;

import java.io.File;

import oracle.lbs.mapcache.config.CacheInstanceConfig;

public class MapCache {
    private final CacheInstanceConfig config;

    public MapCache(CacheInstanceConfig config) {
        this.config = config;
        File folder = config.getTileFolder();
        if (folder != null)
            folder.mkdirs();
    }

    public CacheInstanceConfig getConfig() { return config; }
    public boolean isOnline() { return config.online; }
}
