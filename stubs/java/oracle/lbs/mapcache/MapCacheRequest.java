// Stand-in for MapViewer's map cache server: an admin request, read from a
// <map_tile_server_admin_request> or set up field by field.
package oracle.lbs.mapcache;

import java.util.Arrays;

import oracle.lbs.mapcache.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

public class MapCacheRequest {
    public static final int CREATE = 1, CLEAR = 2, REFRESH = 3, PREFETCH = 4, REMOVE = 5, REDEFINE = 6;
    private static final String[] TAGS = { null, "create_map_tile_layer", "clear_tiles", "refresh_tiles",
                                           "prefetch_tiles", "remove_map_tile_layer", "redefine_map_tile_layer" };

    public int requestType;
    private String dataSource, mapSourceName, zoomLevels, boundingBox;
    private boolean cleanDisk, removePermanently;
    private XMLDocument document;
    private XMLElement mapTileLayer;

    public MapCacheRequest() {
    }

    public MapCacheRequest(String xml) throws Exception {
        initializeXMLRequest(xml);
    }

    /** The element name of a request type. */
    public static String typeName(int type) {
        return type > 0 && type < TAGS.length ? TAGS[type] : "unknown request " + type;
    }

    public void initializeXMLRequest(String xml) throws Exception {
        XMLDocument doc = Util.parse(xml);
        Element root = doc.getDocumentElement();
        if (!"map_tile_server_admin_request".equals(root.getTagName()))
            throw new Exception("not a <map_tile_server_admin_request>: <" + root.getTagName() + ">");
        Element r = Util.child(root, null);
        if (r == null)
            throw new Exception("the <map_tile_server_admin_request> is empty");
        int type = Arrays.asList(TAGS).indexOf(r.getTagName());
        if (type < 1)
            throw new Exception("unknown map tile server request <" + r.getTagName() + ">");
        XMLElement layer = (XMLElement) Util.child(r, "map_tile_layer");
        if ((type == CREATE || type == REDEFINE) && layer == null)
            throw new Exception("<" + r.getTagName() + "> holds no <map_tile_layer>");
        String name = Util.attr(layer != null ? layer : r, layer != null ? "name" : "map_tile_layer");
        String ds = Util.attr(r, "data_source");
        if (ds == null || ds.trim().isEmpty())
            throw new Exception("<" + r.getTagName() + "> lacks data_source");
        if (name == null || name.trim().isEmpty())
            throw new Exception("<" + r.getTagName() + "> names no map tile layer");
        requestType = type;
        dataSource = ds.trim();
        mapSourceName = name.trim();
        zoomLevels = Util.attr(r, "zoom_levels");
        boundingBox = Util.attr(r, "bounding_box");
        cleanDisk = "true".equalsIgnoreCase(Util.attr(r, "clean_disk"));
        removePermanently = "true".equalsIgnoreCase(Util.attr(r, "remove_permanently"));
        document = doc;
        mapTileLayer = layer;
    }

    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public String getMapSourceName() { return mapSourceName; }
    public void setMapSourceName(String mapSourceName) { this.mapSourceName = mapSourceName; }

    /** Comma separated level numbers, e.g. "0,2,3". */
    public String getZoomLevels() { return zoomLevels; }
    public void setZoomLevels(String zoomLevels) { this.zoomLevels = zoomLevels; }

    /** "minX,minY,maxX,maxY" */
    public String getBoundingBox() { return boundingBox; }
    public void setBoundingBox(String boundingBox) { this.boundingBox = boundingBox; }
    public boolean isCleanDisk() { return cleanDisk; }
    public boolean isRemovePermanently() { return removePermanently; }
    public XMLDocument getDocument() { return document; }

    /** The <map_tile_layer> of a create or redefine request. */
    public XMLElement getMapTileLayer() { return mapTileLayer; }
}
