// Stand-in for MapViewer's map cache server: the zoom levels of a map tile layer, level 0 the
// largest, either given one by one or spread geometrically between two scales or tile widths.
package oracle.lbs.mapcache.config;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class ZoomLevels {
    private final List<ZoomLevelDefinition> levels = new ArrayList<ZoomLevelDefinition>();

    public ZoomLevels() {
    }

    /** count levels from maxScale down to minScale when both are > 0, else from maxTileWidth down to minTileWidth. */
    public ZoomLevels(CoordinateSystem cs, String name, String description, int count, double minScale,
                      double maxScale, double minTileWidth, double maxTileWidth, int tileImageWidth,
                      int tileImageHeight, boolean fetchUpper, Rectangle2D cacheBound) throws Exception {
        if (count < 1)
            throw new Exception("the number of zoom levels must be at least 1, not " + count);
        boolean byScale = minScale > 0 && maxScale > 0;
        double lo = Math.min(byScale ? minScale : minTileWidth, byScale ? maxScale : maxTileWidth);
        double hi = Math.max(byScale ? minScale : minTileWidth, byScale ? maxScale : maxTileWidth);
        if (!(lo > 0))
            throw new Exception("zoom levels need a min and max scale, or a min and max tile width, above 0");
        double factor = count == 1 ? 1 : Math.pow(hi / lo, 1.0 / (count - 1));
        for (int i = 0; i < count; i++) {
            double v = i == count - 1 && count > 1 ? lo : hi / Math.pow(factor, i);
            addZoomLevel(new ZoomLevelDefinition(name, cs, description, fetchUpper, tileImageWidth, tileImageHeight,
                                                 byScale ? v : 0, byScale ? 0 : v, cacheBound));
        }
    }

    public int getZoomLevelsCount() { return levels.size(); }
    public ZoomLevelDefinition getZoomLevel(int i) { return levels.get(i); }
    public ZoomLevelDefinition[] getAllZoomLevels() { return levels.toArray(new ZoomLevelDefinition[levels.size()]); }

    /** Appends a level, numbering it after the others. */
    public void addZoomLevel(ZoomLevelDefinition zl) {
        if (zl == null)
            throw new IllegalArgumentException("no zoom level given");
        zl.level = levels.size();
        levels.add(zl);
    }
}
