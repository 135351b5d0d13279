// Stand-in for MapViewer's map cache server: takes tile requests (clear, refresh, prefetch),
// checks them against the layer and runs them one after the other on a background thread.
package oracle.lbs.mapcache.admin;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.config.CacheInstanceConfig;

public class TileAdminTaskManager {
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, TileAdminTask> tasks = new ConcurrentHashMap<Long, TileAdminTask>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "map tile admin tasks");
        t.setDaemon(true);
        return t;
    });

    public static TileAdminTask createNewTask(MapCacheRequest req) throws Exception {
        int type = req.requestType;
        if (type != MapCacheRequest.CLEAR && type != MapCacheRequest.REFRESH && type != MapCacheRequest.PREFETCH)
            throw new IllegalArgumentException("not a tile request: " + MapCacheRequest.typeName(type));
        if (MCSServlet.server == null)
            throw new IllegalStateException("the map cache server is not running");
        CacheInstanceConfig layer = MCSServlet.server.findLayer(req.getDataSource(), req.getMapSourceName());
        if (layer.getTileFolder() == null)
            throw new IllegalArgumentException("map tile layer " + layer.mapSourceName + " has no tile storage");
        TileAdminTask task = new TileAdminTask(type, layer, levels(req.getZoomLevels(), layer),
                                               box(req.getBoundingBox()));
        task.id = nextId.getAndIncrement();
        tasks.put(task.id, task);
        worker.execute(task);
        return task;
    }

    public static TileAdminTask getTask(long id) {
        TileAdminTask task = tasks.get(id);
        if (task == null)
            throw new IllegalArgumentException("no map tile request with id " + id);
        return task;
    }

    /** A number of a list, or an exception naming what it is. */
    private static double number(String s, String what) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("not a number in the " + what + ": '" + s.trim() + "'");
        }
    }

    private static int[] levels(String list, CacheInstanceConfig layer) {
        if (list == null || list.trim().isEmpty())
            throw new IllegalArgumentException("no zoom levels given");
        int count = layer.zoomLevels.getZoomLevelsCount();
        TreeSet<Integer> levels = new TreeSet<Integer>();
        for (String s : list.split(",")) {
            double level = number(s, "zoom levels");
            if (level != (int) level || level < 0 || level >= count)
                throw new IllegalArgumentException("zoom level " + s.trim() + " is not within 0.." + (count - 1)
                                                   + " of map tile layer " + layer.mapSourceName);
            levels.add((int) level);
        }
        int[] res = new int[levels.size()];
        int i = 0;
        for (int level : levels)
            res[i++] = level;
        return res;
    }

    private static double[] box(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split("[,\\s]+");
        if (parts.length != 4)
            throw new IllegalArgumentException("the bounding box must be 4 numbers minX,minY,maxX,maxY: '"
                                               + text + "'");
        double[] box = new double[4];
        for (int i = 0; i < 4; i++)
            box[i] = number(parts[i], "bounding box");
        if (!(box[0] < box[2] && box[1] < box[3]))
            throw new IllegalArgumentException("the bounding box's minX and minY must be below its maxX and maxY");
        return box;
    }
}
