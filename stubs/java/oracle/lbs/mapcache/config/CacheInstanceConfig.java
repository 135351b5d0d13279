// Stand-in for MapViewer's map cache server: the definition of a map tile layer, read from its
// <map_tile_layer> XML and written back in the same form by getFullXMLString().
package oracle.lbs.mapcache.config;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.StandInDatabase;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

public class CacheInstanceConfig {
    public String dataSource, mapSourceName;
    public Properties extMapAdapterProp;
    public ZoomLevels zoomLevels;
    public String proxyHost, proxyPort;
    /** the extent of the coordinate system */
    public Rectangle2D cacheBound;
    public String externalMapServiceURL, httpMethod, adapterClass, adapterClassPath;
    /** where an uploaded adapter jar goes: directly under the tile storage root */
    public String defaultAdapterClassPath;
    public boolean transparent;
    public String cacheRoot;
    public CoordinateSystem coordinateSystem;
    public int imageFormat;
    public boolean isInternal;
    /** builtin_tile_layer of an external source (mapviewer, bing, google), else null */
    public String clientSideTileAccessType;
    public String baseMap;
    public Color backGroundColor;
    public boolean antiAliasOn, fetchUpperLevelTile;
    public double httpHeaderExpires;
    public int concurrentThreads;
    public volatile boolean online;
    private int tileImageWidth, tileImageHeight;
    private String copyright, docRoot, originalXmlDef;

    /** defaultTileRoot: the tile storage root of a layer with no <tile_storage> (may be null). */
    public CacheInstanceConfig(String docRoot, String defaultTileRoot, XMLDocument doc, XMLElement layer)
            throws Exception {
        if (layer == null)
            throw new Exception("no <map_tile_layer> given");
        this.docRoot = docRoot;
        originalXmlDef = Util.toXml(layer);
        mapSourceName = text(layer, "name");
        if (mapSourceName == null)
            throw new Exception("<map_tile_layer> has no name");
        try {
            parse(layer, defaultTileRoot);
        } catch (Exception ex) {
            throw new Exception("map tile layer " + mapSourceName + ": " + ex.getMessage(), ex);
        }
    }

    /** an attribute's value, null when absent or blank */
    private static String text(Element e, String name) {
        String s = Util.attr(e, name);
        return s == null || s.trim().isEmpty() ? null : s;
    }

    private static Element required(Element e, String tag) throws Exception {
        Element c = Util.child(e, tag);
        if (c == null)
            throw new Exception("<" + e.getTagName() + "> lacks <" + tag + ">");
        return c;
    }

    private void parse(Element layer, String defaultTileRoot) throws Exception {
        String format = text(layer, "image_format");
        imageFormat = Util.getImageFormat(format == null ? "PNG" : format);
        httpHeaderExpires = Util.number(layer, "http_header_expires", 168);
        antiAliasOn = !"false".equalsIgnoreCase(text(layer, "antialias"));
        concurrentThreads = Util.integer(layer, "concurrent_fetching_threads", 1);
        fetchUpperLevelTile = "true".equalsIgnoreCase(text(layer, "fetch_upper_level_tile"));
        Element in = Util.child(layer, "internal_map_source"), ex = Util.child(layer, "external_map_source");
        if ((in == null) == (ex == null))
            throw new Exception("needs either an <internal_map_source> or an <external_map_source>");
        isInternal = in != null;
        if (isInternal) {
            if ((baseMap = text(in, "base_map")) == null)
                throw new Exception("<internal_map_source> lacks base_map");
            String bg = text(in, "bgcolor");
            transparent = "none".equalsIgnoreCase(bg);
            try {
                backGroundColor = bg == null || transparent ? null : Color.decode(bg.trim());
            } catch (NumberFormatException e) {
                throw new Exception("bgcolor is not a #rrggbb colour: " + bg);
            }
        } else {
            externalMapServiceURL = Util.attr(ex, "url");
            proxyHost = text(ex, "proxy_host");
            proxyPort = text(ex, "proxy_port");
            httpMethod = text(ex, "request_method") == null ? "GET" : text(ex, "request_method");
            adapterClass = text(ex, "adapter_class");
            adapterClassPath = text(ex, "adapter_class_path");
            transparent = "true".equalsIgnoreCase(text(ex, "transparent"));
            clientSideTileAccessType = text(ex, "builtin_tile_layer");
            Element props = Util.child(ex, "properties");
            if (props != null) {
                extMapAdapterProp = new Properties();
                for (Element p : StandInDatabase.children(props, "property")) {
                    if (text(p, "name") == null)
                        throw new Exception("a <property> has no name");
                    extMapAdapterProp.setProperty(text(p, "name"), p.getAttribute("value"));
                }
            }
        }
        Element c = Util.child(layer, "copyright");
        copyright = c == null ? null : c.getTextContent();
        Element ts = Util.child(layer, "tile_storage");
        cacheRoot = ts != null && text(ts, "root_path") != null ? text(ts, "root_path") : defaultTileRoot;
        if (cacheRoot != null)
            defaultAdapterClassPath = new File(cacheRoot, mapSourceName + "_adapter.jar").getPath();

        Element cs = required(layer, "coordinate_system");
        double nan = Double.NaN;
        coordinateSystem = new CoordinateSystem(Util.integer(cs, "srid", nan), Util.number(cs, "minX", nan),
                                                Util.number(cs, "minY", nan), Util.number(cs, "maxX", nan),
                                                Util.number(cs, "maxY", nan));
        if (!(coordinateSystem.minX < coordinateSystem.maxX && coordinateSystem.minY < coordinateSystem.maxY))
            throw new Exception("<coordinate_system> minX and minY must be below maxX and maxY");
        cacheBound = coordinateSystem.bounds();
        Element ti = Util.child(layer, "tile_image");
        tileImageWidth = ti == null ? 256 : Util.integer(ti, "width", 256);
        tileImageHeight = ti == null ? 256 : Util.integer(ti, "height", 256);
        if (tileImageWidth <= 0 || tileImageHeight <= 0)
            throw new Exception("<tile_image> width and height must be positive");

        Element zl = required(layer, "zoom_levels");
        List<Element> defs = StandInDatabase.children(zl, "zoom_level");
        if (defs.isEmpty()) {
            zoomLevels = new ZoomLevels(coordinateSystem, null, null, Util.integer(zl, "levels", nan),
                                        Util.number(zl, "min_scale", 0), Util.number(zl, "max_scale", 0),
                                        Util.number(zl, "min_tile_width", 0), Util.number(zl, "max_tile_width", 0),
                                        tileImageWidth, tileImageHeight, fetchUpperLevelTile, cacheBound);
            return;
        }
        zoomLevels = new ZoomLevels();
        for (Element d : defs) {
            ZoomLevelDefinition z = new ZoomLevelDefinition();
            z.level = zoomLevels.getZoomLevelsCount();
            z.name = d.getAttribute("name");
            z.description = d.getAttribute("description");
            z.scale = Util.number(d, "scale", 0);
            z.tileWidth = Util.number(d, "tile_width", 0);
            z.tileHeight = Util.number(d, "tile_height", 0);
            z.tileImageWidth = tileImageWidth;
            z.tileImageHeight = tileImageHeight;
            z.coordinateSystem = coordinateSystem;
            z.fetchUpperLevelTile = fetchUpperLevelTile;
            z.cacheBound = z.defaultCacheBound = cacheBound;
            if (z.scale <= 0 || z.tileWidth <= 0)
                z.setTileParameters();
            else if (z.tileHeight <= 0)
                z.tileHeight = z.tileWidth * tileImageHeight / tileImageWidth;
            zoomLevels.addZoomLevel(z);
        }
    }

    /** The <map_tile_layer> form of the current fields, every zoom level spelt out. */
    public String getFullXMLString() {
        StringBuilder b = new StringBuilder();
        Util.tag(b, "", "map_tile_layer", "name", mapSourceName, "image_format", getImageFormatString(),
                 "http_header_expires", httpHeaderExpires, "antialias", antiAliasOn,
                 "concurrent_fetching_threads", concurrentThreads, "fetch_upper_level_tile", fetchUpperLevelTile);
        b.append(">\n");
        if (isInternal) {
            String bg = transparent ? "none" : backGroundColor == null ? null
                    : StyleUtils.getHexidecimalString(backGroundColor);
            Util.tag(b, "  ", "internal_map_source", "base_map", baseMap, "bgcolor", bg).append("/>\n");
        } else {
            Util.tag(b, "  ", "external_map_source", "url", externalMapServiceURL, "proxy_host", proxyHost,
                     "proxy_port", proxyPort, "request_method", httpMethod, "adapter_class", adapterClass,
                     "adapter_class_path", adapterClassPath, "transparent", transparent,
                     "builtin_tile_layer", clientSideTileAccessType).append(">\n");
            if (extMapAdapterProp != null) {
                b.append("    <properties>\n");
                for (String name : new TreeSet<String>(extMapAdapterProp.stringPropertyNames()))
                    Util.tag(b, "      ", "property", "name", name, "value", extMapAdapterProp.getProperty(name))
                            .append("/>\n");
                b.append("    </properties>\n");
            }
            b.append("  </external_map_source>\n");
        }
        if (copyright != null)
            b.append("  <copyright>").append(Util.escape(copyright)).append("</copyright>\n");
        if (cacheRoot != null)
            Util.tag(b, "  ", "tile_storage", "root_path", cacheRoot).append("/>\n");
        CoordinateSystem cs = coordinateSystem;
        Util.tag(b, "  ", "coordinate_system", "srid", cs.srid, "minX", cs.minX, "maxX", cs.maxX, "minY", cs.minY,
                 "maxY", cs.maxY).append("/>\n");
        Util.tag(b, "  ", "tile_image", "width", tileImageWidth, "height", tileImageHeight).append("/>\n");
        ZoomLevelDefinition[] levels = zoomLevels.getAllZoomLevels();
        ZoomLevelDefinition top = levels.length > 0 ? levels[0] : null;
        ZoomLevelDefinition last = top == null ? null : levels[levels.length - 1];
        Util.tag(b, "  ", "zoom_levels", "levels", levels.length, "min_scale", last == null ? null : last.scale,
                 "max_scale", top == null ? null : top.scale, "min_tile_width", last == null ? null : last.tileWidth,
                 "max_tile_width", top == null ? null : top.tileWidth).append(">\n");
        for (ZoomLevelDefinition z : levels)
            Util.tag(b, "    ", "zoom_level", "level", z.level, "name", z.name, "description", z.description,
                     "scale", z.scale, "tile_width", z.tileWidth, "tile_height", z.tileHeight).append("/>\n");
        return b.append("  </zoom_levels>\n</map_tile_layer>\n").toString();
    }

    /** A deep copy (rebuilt from getFullXMLString()); edits of it leave this layer alone. */
    public CacheInstanceConfig clone() {
        try {
            XMLDocument doc = Util.parse(getFullXMLString());
            CacheInstanceConfig c = new CacheInstanceConfig(docRoot, null, doc, (XMLElement) doc.getDocumentElement());
            c.dataSource = dataSource;
            c.online = online;
            c.originalXmlDef = originalXmlDef;
            return c;
        } catch (Exception ex) {
            throw new IllegalStateException("cannot copy map tile layer " + mapSourceName + ": " + ex.getMessage(), ex);
        }
    }

    /** The folder of this layer's tiles, <root>/<DATASOURCE>.<LAYER>; null without a root. */
    public File getTileFolder() {
        return cacheRoot == null ? null : new File(cacheRoot, (dataSource + "." + mapSourceName).toUpperCase());
    }

    /** The coordinate system, its unit (srs) looked up again for its current srid. */
    public CoordinateSystem getCoordinateSystem() {
        coordinateSystem.srs = StandInDatabase.srsUnit(coordinateSystem.srid);
        return coordinateSystem;
    }

    public String getImageFormatString() { return Util.getImageFormatString(imageFormat); }
    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public String getMapSourceName() { return mapSourceName; }
    public ZoomLevels getZoomLevels() { return zoomLevels; }
    public int getTileImageWidth() { return tileImageWidth; }
    public void setTileImageWidth(int width) { tileImageWidth = width; }
    public int getTileImageHeight() { return tileImageHeight; }
    public void setTileImageHeight(int height) { tileImageHeight = height; }
    public boolean isInternal() { return isInternal; }
    public boolean isClientSideTileAccess() { return clientSideTileAccessType != null; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public String getDocRoot() { return docRoot; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public String getOriginalXmlDef() { return originalXmlDef; }
}
