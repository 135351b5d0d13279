// Stand-in for MapViewer's map cache server: one zoom level of a map tile layer, its scale
// and the size of its tiles in map units, each worked out from the other.
package oracle.lbs.mapcache.config;

import java.awt.geom.Rectangle2D;

public class ZoomLevelDefinition {
    /** metres in a screen pixel (96 dpi) */
    private static final double METERS_PER_PIXEL = 0.0254 / 96;

    public int level;
    public String name = "", description = "";
    public double scale, tileWidth, tileHeight;
    public int tileImageWidth, tileImageHeight;
    public CoordinateSystem coordinateSystem;
    public boolean fetchUpperLevelTile;
    public Rectangle2D cacheBound, defaultCacheBound;

    public ZoomLevelDefinition() {
    }

    public ZoomLevelDefinition(String name, CoordinateSystem cs, String description, boolean fetchUpper,
                               int tileImageWidth, int tileImageHeight, double scale, double tileWidth,
                               Rectangle2D cacheBound) throws Exception {
        this.name = name == null ? "" : name;
        this.description = description == null ? "" : description;
        coordinateSystem = cs;
        fetchUpperLevelTile = fetchUpper;
        this.tileImageWidth = tileImageWidth;
        this.tileImageHeight = tileImageHeight;
        this.scale = scale;
        this.tileWidth = tileWidth;
        this.cacheBound = defaultCacheBound = cacheBound;
        setTileParameters();
    }

    /** From the scale, the tile size in map units; else from the tile width, the scale. */
    public void setTileParameters() throws Exception {
        if (tileImageWidth <= 0 || tileImageHeight <= 0)
            throw new Exception("zoom level " + level + ": the tile image size must be positive");
        if (coordinateSystem == null)
            throw new Exception("zoom level " + level + " has no coordinate system");
        if (scale <= 0 && tileWidth <= 0)
            throw new Exception("zoom level " + level + " has neither a scale nor a tile width");
        double pixelsPerUnit = coordinateSystem.metersPerUnit() / METERS_PER_PIXEL;
        if (scale > 0) {
            tileWidth = scale * tileImageWidth / pixelsPerUnit;
            tileHeight = scale * tileImageHeight / pixelsPerUnit;
        } else {
            scale = tileWidth * pixelsPerUnit / tileImageWidth;
            if (tileHeight <= 0)
                tileHeight = tileWidth * tileImageHeight / tileImageWidth;
        }
    }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public double getScale() { return scale; }
    public void setScale(double scale) { this.scale = scale; }
    public double getTileWidth() { return tileWidth; }
    public void setTileWidth(double tileWidth) { this.tileWidth = tileWidth; }
    public double getTileHeight() { return tileHeight; }
    public void setTileHeight(double tileHeight) { this.tileHeight = tileHeight; }
}
