// Stand-in for MapViewer's map cache server servlet (MCSServlet, at /mcserver). It holds the
// map tile layers of the configured data sources, read from and stored in the stand-in
// database (StandInDatabase), and creates, redefines, removes and takes them on or off line.
// It serves no tiles.
package oracle.lbs.mapcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.MapperConfig.MapDataSource;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.core.StandInDatabase;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MCSServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger("oracle.lbs.mapcache");

    public static MCSServlet server;

    /** the running layers by DATASOURCE.LAYER (upper case) */
    private final Map<String, MapCache> caches = new LinkedHashMap<String, MapCache>();
    /** the tile storage root of layers with no <tile_storage>, read from the config at (re)start */
    private String defaultRoot;

    public void init() throws ServletException {
        try {
            if (RealWorker.getConfig() != null)
                restart();
            else
                log.warning("the map server has not started: the map cache server starts with no layers");
        } catch (Exception ex) {
            throw new ServletException("map cache server: " + ex.getMessage(), ex);
        }
        server = this;
    }

    private static MapperConfig config() {
        MapperConfig cfg = RealWorker.getConfig();
        if (cfg == null)
            throw new IllegalStateException("the map server has not started");
        return cfg;
    }

    private static String key(String dataSource, String layer) {
        return (dataSource + "." + layer).toUpperCase();
    }

    /** default_root_path of <map_tile_server><tile_storage> in the map server's config, or null. */
    private static String defaultTileRoot(MapperConfig cfg) throws Exception {
        DOMParser parser = new DOMParser();
        try (InputStream in = new FileInputStream(cfg.getConfigFileName())) {
            parser.parse(in);
        }
        Node n = parser.getDocument().selectSingleNode("//map_tile_server/tile_storage/@default_root_path");
        return n == null || n.getNodeValue().trim().isEmpty() ? null : n.getNodeValue().trim();
    }

    /** Loads again the stored layers of every configured data source, all online. */
    public synchronized void restart() throws Exception {
        MapperConfig cfg = config();
        String root = defaultTileRoot(cfg);
        Map<String, MapCache> loaded = new LinkedHashMap<String, MapCache>();
        synchronized (StandInDatabase.class) {
            for (MapDataSource ds : cfg.mapDataSources) {
                for (Element e : StandInDatabase.list(ds.jdbcUser, "map_tile_layer")) {
                    try {
                        CacheInstanceConfig c = new CacheInstanceConfig(cfg.docRootPath, root,
                                (XMLDocument) e.getOwnerDocument(), (XMLElement) e);
                        c.dataSource = ds.name;
                        c.online = true;
                        loaded.put(key(ds.name, c.mapSourceName), new MapCache(c));
                    } catch (Exception ex) {
                        log.warning("map tile layer of " + ds.name + " skipped: " + ex.getMessage());
                    }
                }
            }
        }
        caches.clear();
        caches.putAll(loaded);
        defaultRoot = root;
    }

    /** One <cache_instance name=".." data_source=".." online="true|false"/> per layer. */
    public synchronized String getStatus() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map_tile_server_status>\n");
        for (MapCache mc : caches.values()) {
            CacheInstanceConfig c = mc.getConfig();
            Util.tag(b, "  ", "cache_instance", "name", c.mapSourceName, "data_source", c.dataSource,
                     "online", c.online).append("/>\n");
        }
        return b.append("</map_tile_server_status>\n").toString();
    }

    public synchronized MapCache[] listAllMapCaches() {
        return caches.values().toArray(new MapCache[caches.size()]);
    }

    /** The live definition of a layer; an unknown data source or layer throws. */
    public synchronized CacheInstanceConfig findLayer(String dataSource, String name) {
        String ds = config().findDataSource(dataSource).name;
        MapCache mc = caches.get(key(ds, name));
        if (mc == null)
            throw new IllegalArgumentException("map tile layer " + name + " not found in data source " + ds);
        return mc.getConfig();
    }

    private static void expect(MapCacheRequest req, int type) {
        if (req.requestType != type)
            throw new IllegalArgumentException("expected a " + MapCacheRequest.typeName(type) + " request, not "
                                               + MapCacheRequest.typeName(req.requestType));
    }

    /** The layer a create or redefine request defines, on its configured data source. */
    private CacheInstanceConfig define(MapCacheRequest req, int type) throws Exception {
        expect(req, type);
        MapperConfig cfg = config();
        MapDataSource ds = cfg.findDataSource(req.getDataSource());
        if (ds.jdbcUser == null)
            throw new IllegalArgumentException("data source " + ds.name + " has no database user to store layers for");
        CacheInstanceConfig c = new CacheInstanceConfig(cfg.docRootPath, defaultRoot, req.getDocument(),
                                                        req.getMapTileLayer());
        c.dataSource = ds.name;
        return c;
    }

    /** Adds a layer, online, and stores it. */
    public synchronized void createCacheInstance(MapCacheRequest req) throws Exception {
        CacheInstanceConfig c = define(req, MapCacheRequest.CREATE);
        if (caches.containsKey(key(c.dataSource, c.mapSourceName)))
            throw new IllegalArgumentException("map tile layer " + c.mapSourceName + " already exists in data source "
                                               + c.dataSource);
        StandInDatabase.storeTileLayer(config().findDataSource(c.dataSource).jdbcUser, req.getMapTileLayer());
        c.online = true;
        caches.put(key(c.dataSource, c.mapSourceName), new MapCache(c));
    }

    /** Replaces a layer's definition, keeping it on or off line, and stores it. */
    public synchronized void redefineCacheInstance(MapCacheRequest req) throws Exception {
        CacheInstanceConfig c = define(req, MapCacheRequest.REDEFINE);
        c.online = findLayer(c.dataSource, c.mapSourceName).online;
        StandInDatabase.storeTileLayer(config().findDataSource(c.dataSource).jdbcUser, req.getMapTileLayer());
        caches.put(key(c.dataSource, c.mapSourceName), new MapCache(c));
    }

    /** Removes a layer; clean_disk also deletes its tiles, remove_permanently its stored definition. */
    public synchronized void removeCacheInstance(MapCacheRequest req) throws Exception {
        expect(req, MapCacheRequest.REMOVE);
        CacheInstanceConfig c = findLayer(req.getDataSource(), req.getMapSourceName());
        File folder = c.getTileFolder();
        if (req.isCleanDisk() && folder != null && folder.exists()) {
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                    Files.delete(p);
            }
        }
        if (req.isRemovePermanently())
            StandInDatabase.removeTileLayer(config().findDataSource(c.dataSource).jdbcUser, c.mapSourceName);
        caches.remove(key(c.dataSource, c.mapSourceName));
    }

    public synchronized void bringCacheOnline(String dataSource, String name) {
        findLayer(dataSource, name).online = true;
    }

    public synchronized void takeCacheOffline(String dataSource, String name) {
        findLayer(dataSource, name).online = false;
    }
}
