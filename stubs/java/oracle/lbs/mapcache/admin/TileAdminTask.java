// Stand-in for MapViewer's map cache server: one tile request on a layer's levels and box.
// Clear deletes the tile files under <root>/<DATASOURCE>.<LAYER>/<level>/, prefetch writes
// every tile as a blank image <col>_<row>.<png|gif|jpg> (nothing is rendered), refresh does both.
// Columns count from the coordinate system's minX, rows from its minY.
package oracle.lbs.mapcache.admin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.CoordinateSystem;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;

public class TileAdminTask implements Runnable {
    private static final Pattern TILE = Pattern.compile("(\\d+)_(\\d+)\\.(png|gif|jpg)");

    public long id;
    private final int type;
    private final CacheInstanceConfig layer;
    private final int[] levels;
    private final double[] box;
    private volatile String status = "Waiting to be processed.";

    TileAdminTask(int type, CacheInstanceConfig layer, int[] levels, double[] box) {
        this.type = type;
        this.layer = layer;
        this.levels = levels;
        this.box = box;
    }

    public String getStatusString() {
        return status;
    }

    /** {firstCol, firstRow, lastCol, lastRow} of the level's tiles meeting the box within the extent, or null. */
    private long[] range(ZoomLevelDefinition z) {
        CoordinateSystem cs = layer.coordinateSystem;
        double x0 = Math.max(box[0], cs.minX), y0 = Math.max(box[1], cs.minY);
        double x1 = Math.min(box[2], cs.maxX), y1 = Math.min(box[3], cs.maxY);
        if (x0 >= x1 || y0 >= y1)
            return null;
        double w = z.tileWidth, h = z.tileHeight;
        return new long[] { (long) Math.floor((x0 - cs.minX) / w), (long) Math.floor((y0 - cs.minY) / h),
                            (long) Math.ceil((x1 - cs.minX) / w) - 1, (long) Math.ceil((y1 - cs.minY) / h) - 1 };
    }

    public void run() {
        status = "Being processed.";
        try {
            byte[] blank = type == MapCacheRequest.CLEAR ? null : blankTile();
            String format = layer.getImageFormatString(), ext = format.equals("JPEG") ? "jpg" : format.toLowerCase();
            long cleared = 0, written = 0;
            for (int level : levels) {
                long[] r = range(layer.zoomLevels.getZoomLevel(level));
                File dir = new File(layer.getTileFolder(), String.valueOf(level));
                if (r == null)
                    continue;
                if (type != MapCacheRequest.PREFETCH)
                    cleared += clear(dir, r);
                if (type == MapCacheRequest.CLEAR)
                    continue;
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("cannot create the folder " + dir);
                for (long col = r[0]; col <= r[2]; col++) {
                    for (long row = r[1]; row <= r[3]; row++) {
                        Files.write(new File(dir, col + "_" + row + "." + ext).toPath(), blank);
                        written++;
                    }
                }
            }
            status = type == MapCacheRequest.CLEAR ? "Finished: " + cleared + " tile(s) cleared."
                    : type == MapCacheRequest.PREFETCH ? "Finished: " + written + " tile(s) prefetched."
                    : "Finished: " + written + " tile(s) refreshed (" + cleared + " old tile file(s) removed).";
        } catch (Exception ex) {
            status = "Failed: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    /** Deletes the tile files in dir that lie in the range; returns how many. */
    private static long clear(File dir, long[] r) throws IOException {
        long count = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = TILE.matcher(f.getName());
            if (m.matches()) {
                long col = Long.parseLong(m.group(1)), row = Long.parseLong(m.group(2));
                if (col >= r[0] && col <= r[2] && row >= r[1] && row <= r[3]) {
                    Files.delete(f.toPath());
                    count++;
                }
            }
        }
        return count;
    }

    /** A tile of the layer's image size and format: its background colour, or clear when transparent. */
    private byte[] blankTile() throws IOException {
        String format = layer.getImageFormatString();
        boolean alpha = layer.transparent && !format.equals("JPEG");
        int w = layer.getTileImageWidth(), h = layer.getTileImageHeight();
        BufferedImage img = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        if (!alpha) {
            Graphics2D g = img.createGraphics();
            g.setColor(layer.backGroundColor != null ? layer.backGroundColor : Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format.toLowerCase(), out))
            throw new IOException("no image writer for " + format);
        return out.toByteArray();
    }
}
