/*
 * Backs a web-console form that creates a map tile layer, either rendered from a base map in a
 * data source or fetched from an external source. The form fields are turned into an XML admin
 * request. The internal request is made by filling tokens into a fixed template; the external
 * request is built piece by piece with a StringBuilder. Each generated document is cached in a
 * field so it can be shown, edited and submitted. The request is then handed to MCSServlet.server
 * through a MapCacheRequest. dispatch runs before either form page, clearing both caches and
 * applying presets, and a successful create sets name to null.
 */
package oracle.mapviewer.webconsole.beans;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.adf.view.faces.component.core.data.CoreTable;
import oracle.adf.view.faces.model.RowKeySet;
import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.webconsole.JSFUtils;

/**
 * Form state persists between calls: the cached XML, the property rows and the base map list stay
 * until dispatch, a successful create or a new data-source selection replaces them.
 */
public class NewMapCache 
{
    /**
     * Used only at finest level, to record each generated XML request just before it is submitted.
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.WEBCONSOLE);
    private String name;
    /**
     * Read by exact or case-insensitive comparison against the values "Internal", "External",
     * "elocation", "bing" and "google"; every decision about which request shape to build comes
     * from this field.
     */
    private String mapSource;
    private String dataSrc;
    private String baseMap;
    private String tileFormat;
    /**
     * numZoomLevels, minScale and maxScale go into the zoom_levels element for internal and
     * "External" layers, while the preset sources write their own fixed 19-level table instead.
     */
    private int    numZoomLevels;
    private long   minScale;
    private long   maxScale;
    /**
     * srid and the four bounds fill the coordinate_system element for internal and "External"
     * layers; the preset methods overwrite them with srid 54004 or 3785 and bounds of plus or
     * minus 20037508.
     */
    private int    srid;
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    /**
     * The setters turn values below 10 into 256, and the create methods reject anything outside 25
     * to 4000, so 20 is stored but later refused.
     */
    private int    tileWidth;
    private int    tileHeight;
    /**
     * Only used when transparent is false; transparent wins and writes bgcolor="none", and with
     * both unset the attribute is left out.
     */
    private Color  bgcolor;
    private boolean     transparent;
    private String cacheStorage;
    private String serviceUrl;
    private String adapterClass;
    private Properties adapterProperties;
    /**
     * Only matters for "External" layers, because isPropertiesNeeded always returns true for the
     * other external sources.
     */
    private boolean propertiesNeeded;
    /**
     * Options for the base map selector, rebuilt by getBaseMapList each time the data source
     * changes.
     */
    private SelectItem[] mapList;
    private boolean proxyRequired;
    private String proxyHost;
    private String proxyPort;
    private String adapterLocation;
    private String requestMethod;
    /**
     * Cached internal request XML; any value of 20 characters or fewer counts as absent and is
     * rebuilt from the fields.
     */
    private String internalMCIConfig;
    /**
     * Cached external request XML with the same 20-character rule; setExternalMCIConfig lets the
     * page store an edited copy here.
     */
    private String externalMCIConfig;
    /**
     * Written only into the antialias attribute of the internal request.
     */
    private boolean antialiase;
    /**
     * Written only into the transparent attribute of an "External" layer's external_map_source.
     */
    private boolean extTileTransparent;
    
    private String externalTileLayerType;
    
    /**
     * Sets the defaults a fresh form shows; only the constructor calls it, so dispatch and the
     * preset methods leave fields they do not touch at their previous values.
     */
    private void initFields()
    {
        name = "";
        mapSource = "Internal";
        dataSrc = null;
        baseMap = "";
        tileFormat = "PNG";
        numZoomLevels = 10;
        minScale = 1000;
        maxScale = 250000000;
        srid     = 8307;
        minX     = -180.0;
        minY     = -90.0;
        maxX     = 180.0;
        maxY     = 90.0;
        tileWidth  = 256;
        tileHeight = 256;
        bgcolor     = null;
        transparent = false;
        cacheStorage = "";
        serviceUrl = "";
        adapterClass = null;
        adapterProperties = null;
        propertiesNeeded = false;
        mapList = new SelectItem[0];
        proxyRequired = false;
        proxyHost= null;
        proxyPort= null;
        adapterLocation=null;
        requestMethod = "GET";
        internalMCIConfig = null;
        externalMCIConfig = null;
        antialiase = true;
        extTileTransparent = false;
        externalTileLayerType = "custom";
        // Starts as an empty array rather than null, so addProperty and deleteProperty can use
        // properties.length without a check.
        properties = new NamedValue[0];
        // Stored as a double, so string concatenation writes it into the XML as "168.0".
        httpHeaderExpires = 24*7; // 7 days
    }
    
    /**
     * Fallback returned by getInternalMCIConfig when substitution throws, for example when a
     * String field it substitutes is null; it is never cached.
     */
    private static String internalTemplate =
        "<?xml version=\"1.0\" standalone=\"yes\"?>\n" + 
        "<map_tile_server_admin_request>\n" + 
        "  <create_map_tile_layer data_source=\"mvdemo\">\n" + 
        "    <map_tile_layer \n" + 
        "        name=\"demo_map\" \n" + 
        "        http_header_expires=\"168\" \n" + 
        "        image_format=\"PNG\">\n" + 
        "      <internal_map_source base_map=\"demo_map\"/>\n" + 
        "      <tile_storage root_path=\"/scratch/tilecache\" />\n" + 
        "      <coordinate_system \n" + 
        "          srid=\"8307\" \n" + 
        "          minX=\"-180\" maxX=\"180\" minY=\"-90\" maxY=\"90\"/>\n" + 
        "      <tile_image width=\"250\" height=\"250\" />\n" + 
        "      <zoom_levels levels=\"10\" min_scale=\"5000\" max_scale=\"10000000\">\n" + 
        "      </zoom_levels>\n" + 
        "    </map_tile_layer>\n" + 
        "  </create_map_tile_layer>\n" + 
        "</map_tile_server_admin_request>\n";

    /**
     * Every COM_ token is replaced once per build; COM_BGCOLOR becomes either a whole
     * bgcolor="..." attribute or nothing.
     */
    private static String internalReq = 
        "<?xml version=\"1.0\" standalone=\"yes\"?>\n" + 
        "<map_tile_server_admin_request>\n" + 
        "  <create_map_tile_layer data_source=\"COM_DSRC\">\n" + 
        "    <map_tile_layer \n" + 
        "        name=\"COM_NAME\" \n" + 
        "        http_header_expires=\"COM_HTTP_HEADER_EXPIRES\" \n" +             
        "        image_format=\"COM_TILEFORMAT\" antialias=\"COM_AA\">\n" + 
        "      <internal_map_source base_map=\"COM_BASEMAP\" COM_BGCOLOR/>\n" +             
        "      <tile_storage root_path=\"COM_ROOTDIR\" />\n" + 
        "      <coordinate_system \n" + 
        "          srid=\"COM_SRID\" \n" + 
        "          minX=\"COM_MINX\" maxX=\"COM_MAXX\" minY=\"COM_MINY\" maxY=\"COM_MAXY\"/>\n" + 
        "      <tile_image width=\"COM_TILEW\" height=\"COM_TILEH\" />\n" + 
        "      <zoom_levels levels=\"COM_LEVELS\" min_scale=\"COM_MINSCALE\" max_scale=\"COM_MAXSCALE\">\n" + 
        "      </zoom_levels>\n" + 
        "    </map_tile_layer>\n" + 
        "  </create_map_tile_layer>\n" + 
        "</map_tile_server_admin_request>\n";
    
    private static String externalTemplate =
        "<?xml version=\"1.0\" standalone=\"yes\"?>\n" + 
        "<!-- This is a template only; please modify accordingly. -->\n" + 
        "<map_tile_server_admin_request>\n" + 
        "   <create_map_tile_layer data_source=\"mvdemo\" >\n" + 
        "      <map_tile_layer\n" + 
        "        name=\"ext_map\"\n" + 
        "        http_header_expires=\"168\" \n" + 
        "        image_format=\"PNG\">\n" + 
        "        <external_map_source\n" + 
        "            url=\"http://www.my_corp.com/getmap\"\n" + 
        "            proxy_host=\"www-proxy.my_corp.com\"\n" + 
        "            proxy_port=\"80\"\n" + 
        "            request_method=\"GET\"\n" + 
        "            adapter_class=\"mcsadapter.WMSAdapter\"\n" + 
        "            adapter_class_path=\"C:\\temp\\mvadapter.jar\"\n" + 
        "            transparent=\"false\">\n" + 
        "           <properties>\n" + 
        "            <property name=\"srs\" value=\"EPSG:4326\"/>\n" + 
        "            <property name=\"service_name\" value=\"USGS_WMS_GTOPO\"/>\n" + 
        "            <property name=\"layers\" value=\"COLOR SHADED RELIEF\"/>\n" + 
        "            <property name=\"format\" value=\"image/png\"/>\n" + 
        "           </properties>\n" + 
        "        </external_map_source>\n" + 
        "        <tile_storage root_path=\"/scratch/tilecache\"/>\n" + 
        "        <coordinate_system srid=\"8307\" minX=\"-180\" maxX=\"180\" minY=\"-90\" maxY=\"90\"/>\n" + 
        "        <tile_image width=\"256\" height=\"256\"/>\n" + 
        "      <zoom_levels levels=\"12\" min_scale=\"1500\" max_scale=\"250000000\">\n" + 
        "      </zoom_levels>\n" + 
        "      </map_tile_layer>\n" + 
        "   </create_map_tile_layer>\n" + 
        "</map_tile_server_admin_request>\n";
    
    private static String externalReq = 
        "<?xml version=\"1.0\" standalone=\"yes\"?>\n" + 
        "<map_tile_server_admin_request>\n" + 
        "  <create_map_tile_layer  data_source=\"COM_DSRC\">\n" + 
        "    <map_tile_layer \n" + 
        "        name=\"COM_NAME\" \n" + 
        "        http_header_expires=\"COM_HTTP_HEADER_EXPIRES\" \n" +                 
        "        image_format=\"COM_TILEFORMAT\">\n" + 
        "        <external_map_source\n" + 
        "            url=\"COM_SERVICEURL\"\n" + 
        "            COM_PROXY \n" + 
        "            request_method=\"COM_HTTPMETHOD\"\n" + 
        "            adapter_class=\"COM_ADAPTERCLS\"\n" + 
        "            adapter_class_path=\"COM_ADAPTERLOC\"\n" +                 
        "            transparent=\"COM_EXT_TRANS\">\n" + 
        "           COM_PROPS\n" + 
        "        </external_map_source>\n" + 
        "      <tile_storage root_path=\"COM_ROOTDIR\" />\n" + 
        "      <coordinate_system \n" + 
        "          srid=\"COM_SRID\" \n" + 
        "          minX=\"COM_MINX\" maxX=\"COM_MAXX\" minY=\"COM_MINY\" maxY=\"COM_MAXY\"/>\n" + 
        "      <tile_image width=\"COM_TILEW\" height=\"COM_TILEH\" />\n" + 
        "      <zoom_levels levels=\"COM_LEVELS\" min_scale=\"COM_MINSCALE\" max_scale=\"COM_MAXSCALE\">\n" + 
        "      </zoom_levels>\n" + 
        "    </map_tile_layer>\n" + 
        "  </create_map_tile_layer>\n" + 
        "</map_tile_server_admin_request>\n";

    /**
     * Binding to the property table component; addProperty and deleteProperty do nothing while it
     * is null, and deleteProperty reads the selected row from it.
     */
    private CoreTable ptable;
    /**
     * Name/value rows written into the properties element of the external request; the preset
     * methods replace the whole array.
     */
    private NamedValue[] properties;
    
    // for elocation
    /**
     * properties: 
     *    name: tile_layer_name, value: elocation_mercator.world_map
     * srid: 54004
     * zoom levels: 0 - 18
     */
    
    private double httpHeaderExpires;

    /**
     * All fields receive their defaults here, so getters are safe to call before any setter.
     */
    public NewMapCache() {
        initFields();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMapSource(String mapSource) {
        this.mapSource = mapSource;
    }

    public String getMapSource() {
        return mapSource;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setBaseMap(String baseMap) {
        this.baseMap = baseMap;
    }

    public String getBaseMap() {
        return baseMap;
    }

    public void setTileFormat(String tileFormat) {
        this.tileFormat = tileFormat;
    }

    public String getTileFormat() {
        return tileFormat;
    }

    public void setNumZoomLevels(int numZoomLevels) {
        this.numZoomLevels = numZoomLevels;
    }

    public int getNumZoomLevels() {
        return numZoomLevels;
    }

    public void setMinScale(long minScale) {
        this.minScale = minScale;
    }

    public long getMinScale() {
        return minScale;
    }

    public void setMaxScale(long maxScale) {
        this.maxScale = maxScale;
    }

    public long getMaxScale() {
        return maxScale;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public int getSrid() {
        return srid;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinX() {
        return minX;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public double getMinY() {
        return minY;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public double getMaxY() {
        return maxY;
    }

    public void setTileWidth(int tileWidth) {
        // Example: setTileWidth(5) stores 256, while setTileWidth(12) stores 12, which the create
        // methods later reject as below 25.
        this.tileWidth = tileWidth < 10 ? 256 : tileWidth;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public void setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight < 10 ? 256 : tileHeight;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public void setCacheStorage(String cacheStorage) {
        // A null path is replaced with a fixed default directory, so cacheStorage never becomes
        // null through this setter.
        this.cacheStorage = cacheStorage==null ? "C:/temp/tilecache" : cacheStorage;
    }

    public String getCacheStorage() {
        return cacheStorage;
    }
    
    /**
     * Value-change listener for the data-source selector; it reloads mapList for the new source
     * and, when maps exist, makes the first one the selected base map.
     */
    public void dataSrcSelectionChanged(ValueChangeEvent e)
    {
        String dsrc = (String)e.getNewValue();
        getBaseMapList(dsrc);
    }
    
    public SelectItem [] getMapList()
    {
        return mapList;
    }
    
    /**
     * Action for the combined create button: it validates, picks the internal or external path,
     * and returns the navigation outcome that path produced, or "exception".
     */
    public String createNewMCI()
    {
        MapperConfig config = RealWorker.getConfig();
        // An empty name is refused here; the inner create methods only test for null.
        if(name==null || name.length() == 0)
        {
            JSFUtils.addErrorMessage(JSFUtils.getStringFromBundle("no_name_error"));            
            return "exception";
        }
        // A null config means the map server has not started yet, so nothing is submitted.
        if(config == null)
        {
            JSFUtils.addErrorMessage(JSFUtils.getStringFromBundle("mv_not_ready"));
            return "exception";
        }
        try
        {
            String res = null;
            // Only the exact value "Internal" takes the internal path; every other value,
            // including the preset sources, goes through the external builder.
            if("Internal".equals(mapSource))
                res = createInternalNewMapCache();
            else
                res = createExternalNewMapCache();
            if("success".equals(res))
            {
                JSFUtils.addInfoMessage("New map tile layer created successfully!");
                // Refreshes the bean that lists existing layers so the new one appears, if that
                // bean exists.
                MapCacheInstances mcis = (MapCacheInstances)JSFUtils.getManagedBean("adminMCIs");
                if(mcis!=null)
                    mcis.refresh();                
            }
            return res;
        }
        catch(Exception ex)
        {
            // Any exception from building or submitting the request is reported here, and the
            // method falls through to return "exception".
            cacheCreateFailed(ex);
        }
        return "exception";
    }
    
    /**
     * Validates the fields, regenerates the internal XML and submits it; exceptions propagate to
     * createNewMCI.
     */
    private String createInternalNewMapCache() throws Exception
    {
        // Clears the cache so the request reflects the current fields, discarding any text stored
        // through setInternalMCIConfig.
        internalMCIConfig = null;
        
        // Only null is rejected here, so an empty baseMap or cacheStorage passes to the server.
        if(dataSrc==null || baseMap == null || name == null || cacheStorage == null)
        {
            JSFUtils.addErrorMessage("Ensure all fields are filled in properly.");
            return "exception";
        }
        // Example: a width of 24 or 4001 is refused, while 25 through 4000 pass.
        if(tileWidth < 25 || tileHeight < 25 ||
           tileWidth>4000 || tileHeight>4000)
        {
            JSFUtils.addErrorMessage("Invalid tile width or height specified.");
            return "exception";
        }
        
        MapCacheRequest req = new MapCacheRequest();
        String s = getInternalMCIConfig();
        log.finest("createMapTileLayer xml request:\n" + s);
        req.initializeXMLRequest(s);
        MCSServlet.server.createCacheInstance(req);
        // After success the name is cleared, so a repeated submit fails the empty-name check
        // instead of creating the layer again.
        name = null;
        return "success";
    }
    
    /**
     * The external counterpart of the internal create path, with the same tile-size limits and the
     * same clearing of name on success.
     */
    private String createExternalNewMapCache() throws Exception
    {
        externalMCIConfig = null;
        
        // The URL, adapter class, storage path and adapter location must all be non-blank only for
        // an "External" layer; the preset sources need just a non-null name.
        if(name == null || 
           ((stringIsNull(serviceUrl) || stringIsNull(adapterClass) || stringIsNull(cacheStorage) || stringIsNull(adapterLocation)) &&
            isCustomExternalLayer()))
        {
            JSFUtils.addErrorMessage("Ensure all fields are filled in properly.");
            return "exception";
        }
        if(tileWidth < 25 || tileHeight < 25 ||
           tileWidth>4000 || tileHeight>4000)
        {
            JSFUtils.addErrorMessage("Invalid tile width or height specified.");
            return "exception";
        }
        
        MapCacheRequest req = new MapCacheRequest();
        String s = getExternalMCIConfig();
        log.finest("createMapTileLayer xml request:\n" + s);
        req.initializeXMLRequest(s);
        MCSServlet.server.createCacheInstance(req);
        name = null;
        return "success";
    }

    /**
     * Returns the cached XML when present; otherwise it fills internalReq from the fields and
     * caches the result, or returns internalTemplate if any substitution throws.
     */
    public String getInternalMCIConfig()
    {
        // Example: a cached value of exactly 20 characters is ignored and the XML is rebuilt.
        if(internalMCIConfig != null && internalMCIConfig.length()>20 )
            return internalMCIConfig;
        try
        {
            // user-entered values are substituted literally (no regex replacement syntax)
            String s = internalReq.replace("COM_DSRC", dataSrc);
            s = s.replace("COM_NAME", name);
            s = s.replace("COM_BASEMAP", baseMap);
            String aa = antialiase ? "true" : "false";
            s = s.replaceAll("COM_AA", aa);
            // transparent true yields "none"; otherwise a set bgcolor is converted to hex text,
            // and an unset one yields null. The next line turns null into an empty string, so the
            // attribute disappears.
            String bgc = transparent ? "none" : bgcolor != null ? StyleUtils.getHexidecimalString(bgcolor) : null;
            bgc = bgc == null ? "" : "bgcolor=\"" + bgc + "\"";
            s = s.replaceAll("COM_BGCOLOR", bgc);
            s = s.replace("COM_ROOTDIR", cacheStorage);
            // Numbers become text by concatenation, so minX of -180.0 is written as "-180.0" and
            // srid 8307 as "8307".
            s = s.replaceAll("COM_SRID", srid+"");
            s = s.replaceAll("COM_MINX", minX+"");
            s = s.replaceAll("COM_MINY", minY+"");
            s = s.replaceAll("COM_MAXX", maxX+"");
            s = s.replaceAll("COM_MAXY", maxY+"");
            s = s.replaceAll("COM_LEVELS", numZoomLevels+"");
            s = s.replaceAll("COM_MINSCALE", minScale+"");
            s = s.replaceAll("COM_MAXSCALE", maxScale+"");
            s = s.replace("COM_TILEFORMAT", tileFormat);
            s = s.replaceAll("COM_TILEW", tileWidth+"");
            s = s.replaceAll("COM_TILEH", tileHeight+"");
            s = s.replaceAll("COM_HTTP_HEADER_EXPIRES", httpHeaderExpires+"");
            // Cached only after every token was replaced, so a failed build is retried on the next
            // call.
            internalMCIConfig = s;
            return s;
        }
        catch(Exception e)
        {
        }
        return internalTemplate;
    }
    
    /**
     * Builds the external request directly instead of from a token template. An "External" layer
     * carries adapter, proxy, storage and geometry settings from the fields. The "elocation",
     * "bing" and "google" sources instead get a builtin_tile_layer attribute and a fixed
     * coordinate system and zoom table.
     */
    public String getExternalMCIConfig()
    {
        // Same rule as the internal cache: only a value longer than 20 characters is reused.
        if(externalMCIConfig != null && externalMCIConfig.length()>20 )
            return externalMCIConfig;
        StringBuilder sb = new StringBuilder(500);
        sb.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<map_tile_server_admin_request>\n");
        // Values are concatenated as they are, so a null dataSrc is written as the text null.
        sb.append("  <create_map_tile_layer  data_source=\"" + dataSrc + "\">\n");
        sb.append("    <map_tile_layer \n");
        sb.append("        name=\""+ name + "\" ");
        // Header expiry and image format are written only for an "External" layer; the other
        // sources omit both attributes.
        if(isCustomExternalLayer())
        {
            sb.append("\n        http_header_expires=\"" + httpHeaderExpires + "\" \n");     
            sb.append("        image_format=\"" + tileFormat + "\"");
        }
        sb.append(">\n");
        sb.append("        <external_map_source\n");
        sb.append("            url=\"" + serviceUrl + "\"");
        if(isCustomExternalLayer())
        {
            // The proxy attributes appear only when a proxy was requested.
            if(proxyRequired)
                sb.append("\n            proxy_host=\"" + proxyHost + "\"\n            proxy_port=\"" + proxyPort + "\"");
            sb.append("            request_method=\""+ requestMethod + "\"\n");
            sb.append("            adapter_class=\"" + adapterClass + "\"\n");
            sb.append("            adapter_class_path=\"" + adapterLocation + "\"\n");
            sb.append("            transparent=\"" + extTileTransparent + "\"");
        }
        else if(isElocationMap())
        {
            sb.append("\n            builtin_tile_layer=\"mapviewer\"");
        }
        else if(isBingMap())
        {
            sb.append("\n            builtin_tile_layer=\"bing\"");
        }
        else if(isGoogleMap())
        {
            sb.append("\n            builtin_tile_layer=\"google\"");
        }
        sb.append(">\n");
        // For the preset sources isPropertiesNeeded is always true, so their rows are written
        // whenever the array is non-empty.
        if(isPropertiesNeeded() && properties.length>0)
        {
            sb.append("            <properties>\n");
            for(int i=0; i<properties.length; i++)
            {
                NamedValue nv = properties[i];
                // Rows whose name is null are skipped, so a row added but never named leaves no
                // property element.
                if(nv.getName()!=null)
                {
                    sb.append("              <property name=\"" + nv.getName() + "\" value=\"" +
                              nv.getValue() + "\" />\n");
                }
            }
            sb.append("            </properties>\n");
        }
        sb.append("        </external_map_source>\n");
        // Only an "External" layer takes storage path, coordinate system, tile size and zoom
        // settings from the fields.
        if(isCustomExternalLayer())
        {
            sb.append("        <tile_storage root_path=\"" + cacheStorage + "\" />\n");
            sb.append("        <coordinate_system \n");
            sb.append("            srid=\"" + srid + "\" \n");
            sb.append("            minX=\"" + minX + "\" maxX=\"" + maxX + "\" minY=\"" + minY + "\" maxY=\"" + maxY + "\"/>\n");
            sb.append("        <tile_image width=\"" + tileWidth + "\" height=\"" + tileHeight + "\" />\n");
            sb.append("        <zoom_levels levels=\"" + numZoomLevels + "\" min_scale=\"" + minScale + "\" max_scale=\"" + maxScale + "\">\n");
            sb.append("        </zoom_levels>\n");
        }
        else if(isElocationMap())
        {
            // Fixed 19-level table in srid 54004: each level's tile width is half the previous
            // one, so level 18 is 2.0037508E7 / 2^18 ≈ 76.437, which is also min_tile_width.
            sb.append("        <copyright>&#169; 2010 Oracle Corp; Data &#169; 2010 NAVTEQ</copyright>\n" +
            "        <coordinate_system srid=\"54004\" minX=\"-2.0037508E7\" minY=\"-2.0037508E7\" maxX=\"2.0037508E7\" maxY=\"2.0037508E7\"/>\n" +
            "        <tile_image width=\"256\" height=\"256\"/>\n" +
            "        <zoom_levels levels=\"19\" min_tile_width=\"76.43702697753906\" min_tile_height=\"2.0037508E7\">\n" +
            "           <zoom_level level=\"0\" tile_width=\"2.0037508E7\" tile_height=\"2.0037508E7\"/>\n" +
            "           <zoom_level level=\"1\" tile_width=\"1.0018754E7\" tile_height=\"1.0018754E7\"/>\n" +
            "           <zoom_level level=\"2\" tile_width=\"5009377.0\" tile_height=\"5009377.0\"/>\n" +
            "           <zoom_level level=\"3\" tile_width=\"2504688.5\" tile_height=\"2504688.5\"/>\n" +
            "           <zoom_level level=\"4\" tile_width=\"1252344.25\" tile_height=\"1252344.25\"/>\n" +
            "           <zoom_level level=\"5\" tile_width=\"626172.125\" tile_height=\"626172.125\"/>\n" +
            "           <zoom_level level=\"6\" tile_width=\"313086.0625\" tile_height=\"313086.0625\"/>\n" +
            "           <zoom_level level=\"7\" tile_width=\"156543.03125\" tile_height=\"156543.03125\"/>\n" +
            "           <zoom_level level=\"8\" tile_width=\"78271.515625\" tile_height=\"78271.515625\"/>\n" +
            "           <zoom_level level=\"9\" tile_width=\"39135.7578125\" tile_height=\"39135.7578125\"/>\n" +
            "           <zoom_level level=\"10\" tile_width=\"19567.87890625\" tile_height=\"19567.87890625\"/>\n" +
            "           <zoom_level level=\"11\" tile_width=\"9783.939453125\" tile_height=\"9783.939453125\"/>\n" +
            "           <zoom_level level=\"12\" tile_width=\"4891.9697265625\" tile_height=\"4891.9697265625\"/>\n" +
            "           <zoom_level level=\"13\" tile_width=\"2445.98486328125\" tile_height=\"2445.98486328125\"/>\n" +
            "           <zoom_level level=\"14\" tile_width=\"1222.992431640625\" tile_height=\"1222.992431640625\"/>\n" +
            "           <zoom_level level=\"15\" tile_width=\"611.4962158203125\" tile_height=\"611.4962158203125\"/>\n" +
            "           <zoom_level level=\"16\" tile_width=\"305.74810791015625\" tile_height=\"305.74810791015625\"/>\n" +
            "           <zoom_level level=\"17\" tile_width=\"152.87405395507812\" tile_height=\"152.87405395507812\"/>\n" +
            "           <zoom_level level=\"18\" tile_width=\"76.43702697753906\" tile_height=\"76.43702697753906\"/>\n" +
            "         </zoom_levels>\n" 
            );            
        }
        else if(isBingMap() || isGoogleMap())
        {
            // The "bing" and "google" sources share the same halving 19-level table, in srid 3785,
            // with explicit zero scales and empty names and descriptions on each level.
            sb.append("         <coordinate_system srid=\"3785\" minX=\"-2.0037508E7\" minY=\"-2.0037508E7\" maxX=\"2.0037508E7\" maxY=\"2.0037508E7\"/>\n" +
            "         <tile_image width=\"256\" height=\"256\"/>\n" + 
            "         <zoom_levels levels=\"19\" min_scale=\"0.0\" max_scale=\"0.0\" min_tile_width=\"76.43702697753906\" min_tile_height=\"2.0037508E7\">\n" + 
            "            <zoom_level level=\"0\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"2.0037508E7\" tile_height=\"2.0037508E7\"/>\n" + 
            "            <zoom_level level=\"1\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"1.0018754E7\" tile_height=\"1.0018754E7\"/>\n" + 
            "            <zoom_level level=\"2\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"5009377.0\" tile_height=\"5009377.0\"/>\n" + 
            "            <zoom_level level=\"3\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"2504688.5\" tile_height=\"2504688.5\"/>\n" + 
            "            <zoom_level level=\"4\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"1252344.25\" tile_height=\"1252344.25\"/>\n" + 
            "            <zoom_level level=\"5\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"626172.125\" tile_height=\"626172.125\"/>\n" + 
            "            <zoom_level level=\"6\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"313086.0625\" tile_height=\"313086.0625\"/>\n" + 
            "            <zoom_level level=\"7\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"156543.03125\" tile_height=\"156543.03125\"/>\n" + 
            "            <zoom_level level=\"8\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"78271.515625\" tile_height=\"78271.515625\"/>\n" + 
            "            <zoom_level level=\"9\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"39135.7578125\" tile_height=\"39135.7578125\"/>\n" + 
            "            <zoom_level level=\"10\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"19567.87890625\" tile_height=\"19567.87890625\"/>\n" + 
            "            <zoom_level level=\"11\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"9783.939453125\" tile_height=\"9783.939453125\"/>\n" + 
            "            <zoom_level level=\"12\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"4891.9697265625\" tile_height=\"4891.9697265625\"/>\n" + 
            "            <zoom_level level=\"13\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"2445.98486328125\" tile_height=\"2445.98486328125\"/>\n" + 
            "            <zoom_level level=\"14\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"1222.992431640625\" tile_height=\"1222.992431640625\"/>\n" + 
            "            <zoom_level level=\"15\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"611.4962158203125\" tile_height=\"611.4962158203125\"/>\n" + 
            "            <zoom_level level=\"16\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"305.74810791015625\" tile_height=\"305.74810791015625\"/>\n" + 
            "            <zoom_level level=\"17\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"152.87405395507812\" tile_height=\"152.87405395507812\"/>\n" + 
            "            <zoom_level level=\"18\" name=\"\" description=\"\" scale=\"0.0\" tile_width=\"76.43702697753906\" tile_height=\"76.43702697753906\"/>\n" + 
            "         </zoom_levels>\n" 
            );
        }
        sb.append("    </map_tile_layer>\n");
        sb.append("  </create_map_tile_layer>\n");
        sb.append("</map_tile_server_admin_request>\n");
        // The finished document is cached, so later calls return it unchanged until a create or
        // dispatch clears it.
        externalMCIConfig = sb.toString();
        return externalMCIConfig;
    }
    
    
    public void createNewMapCache(ActionEvent actionEvent) {
    }
    
    /**
     * Entry action for the create pages: it resets cached XML and the data source, applies presets
     * for the built-in sources, and picks the page to show.
     */
    public String dispatch()
    {
        externalMCIConfig = null;
        internalMCIConfig = null;
        // The data source is cleared, so the user must choose one again on the next page.
        dataSrc = null;
        // Presets apply only on an exact lowercase match, and they overwrite name, srid, bounds,
        // zoom count and the whole properties array.
        if("elocation".equals(mapSource))
        {
            setElocationParameters();
        }
        else if("bing".equals(mapSource))
        {
            setBingParameters();
        }
        else if("google".equals(mapSource))
        {
            setGoogleParameters();
        }
        // Returns "create_mcs_i" for "Internal" in any letter case and "create_mcs_e" for every
        // other source.
        if(mapSource.equalsIgnoreCase("Internal"))
            return "create_mcs_i";
        return "create_mcs_e";
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setAdapterClass(String adapterClass) {
        this.adapterClass = adapterClass;
    }

    public String getAdapterClass() {
        return adapterClass;
    }

    public void setAdapterProperties(Properties adapterProperties) {
        this.adapterProperties = adapterProperties;
    }

    public Properties getAdapterProperties() {
        return adapterProperties;
    }

    public void setPropertiesNeeded(boolean propertiesNeeded) {
        this.propertiesNeeded = propertiesNeeded;
    }

    /**
     * The preset sources always report that properties are needed; an "External" layer does so
     * only when the flag is set.
     */
    public boolean isPropertiesNeeded() {
        return propertiesNeeded || !isCustomExternalLayer();
    }
    
    public void setExternalLayerType(String type)
    {
        externalTileLayerType = type;
    }

    public String getExternalLayerType()
    {
        return externalTileLayerType;
    }    

    /**
     * Only "External", in any letter case, counts as a custom layer; the preset sources and
     * "Internal" do not.
     */
    public boolean isCustomExternalLayer()
    {
        return "External".equalsIgnoreCase(mapSource);
    }
    
    /**
     * Appends one empty NamedValue by copying the array into one a slot longer; it does nothing
     * until the table is bound.
     */
    public String addProperty()
    {
        if(ptable == null)
            return null;
        NamedValue nv = new NamedValue();
        NamedValue[] tmp = new NamedValue[properties.length+1];
        System.arraycopy(properties, 0, tmp, 0, properties.length);
        tmp[properties.length] = nv;
        properties = tmp;
        return null;
    }
    
    /**
     * Removes the selected table row. Row keys are parsed as array indices, and when several rows
     * are selected the last key returned by the iterator is the one removed.
     */
    public String deleteProperty()
    {
        if(ptable == null || properties.length==0)
            return null;
        RowKeySet rows = ptable.getSelectionState();
        Set set = rows.getKeySet();
        Iterator iter = set.iterator();
        int pos = -1;
        while(iter.hasNext())
            pos = Integer.parseInt((String)iter.next());
        // No selection leaves the list unchanged and returns the "exception" outcome.
        if(pos<0)
            return "exception";
        properties[pos] = null;
        // Example: with three rows and key "1" selected, the new two-element array holds the old
        // rows 0 and 2.
        NamedValue[] tmp = new NamedValue[properties.length-1];
        int k = 0;
        for(int i=0; i<properties.length; i++)
        {
            if(i!=pos)
                tmp[k++] = properties[i];
        }
        properties = tmp;
        return null;
    }

    public void setPtable(CoreTable ptable) {
        this.ptable = ptable;
    }

    public CoreTable getPtable() {
        return ptable;
    }

    public void setProperties(NamedValue[] properties) {
        this.properties = properties;
    }

    public NamedValue[] getProperties() {
        return properties;
    }

    public void setAdapterLocation(String adapterLocation) {
        this.adapterLocation = adapterLocation;
    }

    public String getAdapterLocation() {
        return adapterLocation;
    }

    public void setProxyRequired(boolean proxyRequired) {
        this.proxyRequired = proxyRequired;
    }

    public boolean isProxyRequired() {
        // Reports a proxy only for an "External" layer, matching where getExternalMCIConfig writes
        // the proxy attributes.
        return proxyRequired && isCustomExternalLayer();
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public int getNumProperties()
    {
        // A null array, possible through setProperties, counts as zero rows.
        return properties==null ? 0 : properties.length;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Submits the cached or freshly built external XML as it stands, including text edited through
     * setExternalMCIConfig, without the field checks of createNewMCI.
     */
    public String createNewExternalMCIxml() {
        try
        {
            MapCacheRequest req = new MapCacheRequest();
            String s = getExternalMCIConfig();
            log.finest("createMapTileLayer xml request:\n" + s);
            req.initializeXMLRequest(s);
            MCSServlet.server.createCacheInstance(req);
            name = null;
            JSFUtils.addInfoMessage("New map tile layer created successfully!");
            MapCacheInstances mcis = (MapCacheInstances)JSFUtils.getManagedBean("adminMCIs");
            if(mcis!=null)
                mcis.refresh();
            // The cache is cleared only after success, so an edited document survives a failed
            // attempt and can be corrected.
            externalMCIConfig = null;
        }
        catch(Exception ex)
        {
            cacheCreateFailed(ex);
            return "exception";
        }
        return "success";
    }
    
    /**
     * Shows the exception message, then scans the full stack trace text so that causes nested
     * inside the exception are matched too.
     */
    private void cacheCreateFailed(Exception ex)
    {
        JSFUtils.addErrorMessage("Error creating a new map tile layer: " + ex.getMessage());
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        PrintWriter pw = new PrintWriter(baos);
        ex.printStackTrace(pw);
        pw.close();
        String s = baos.toString();
        // When the trace contains this database error code, three more messages name the missing
        // view and give the path of the SQL script that creates it.
        if(s.indexOf("ORA-00942")>=0)
        {
            String msg = "It appears that system view 'USER_SDO_CACHED_MAPS' does not exist in the data source '" + dataSrc + "'.";
            String msg2 = "You need to run the following SQL script with a DBA role on the database of '" + dataSrc + "'.";
            MapperConfig config = RealWorker.getConfig();
            // Script path built from the server document root plus
            // WEB-INF/admin/mcsdefinition.sql, using the platform separator.
            String msg3 = config.docRootPath + "WEB-INF" + File.separator + "admin" + File.separator + "mcsdefinition.sql";
            JSFUtils.addErrorMessage(msg);
            JSFUtils.addErrorMessage(msg2);
            JSFUtils.addErrorMessage(msg3);
        }            
    }
    
    /**
     * Internal counterpart of createNewExternalMCIxml: it submits the cached or rebuilt internal
     * XML and clears the cache only after success.
     */
    public String createNewInternalMCIxml() {
        try
        {
            MapCacheRequest req = new MapCacheRequest();
            String s = getInternalMCIConfig();
            log.finest("createMapTileLayer xml request:\n" + s);
            req.initializeXMLRequest(s);
            MCSServlet.server.createCacheInstance(req);
            name = null;
            JSFUtils.addInfoMessage("New map tile layer created successfully!");
            MapCacheInstances mcis = (MapCacheInstances)JSFUtils.getManagedBean("adminMCIs");
            if(mcis!=null)
                mcis.refresh();
            internalMCIConfig = null;
        }
        catch(Exception ex)
        {
            cacheCreateFailed(ex);
            return "exception";
        }
        return "success";        
    }


    /**
     * Stores XML edited on the page; it is used only if longer than 20 characters, otherwise it is
     * rebuilt from the fields.
     */
    public void setExternalMCIConfig(String conf)
    {
        externalMCIConfig = conf;
    }


    public void setInternalMCIConfig(String internalMCIConfig) {
        this.internalMCIConfig = internalMCIConfig;
    }

    public void setBgcolor(Color bgcolor) {
        this.bgcolor = bgcolor;
    }

    public Color getBgcolor() {
        return bgcolor;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setAntialiase(boolean antialiase) {
        this.antialiase = antialiase;
    }

    public boolean isAntialiase() {
        return antialiase;
    }

    public void setExtTileTransparent(boolean extTileTransparent) {
        this.extTileTransparent = extTileTransparent;
    }

    public boolean isExtTileTransparent() {
        return extTileTransparent;
    }

    /**
     * Value in hours, written into the http_header_expires attribute of internal and "External"
     * requests.
     */
    public void setHttpHeaderExpires(double hours) {
        this.httpHeaderExpires = hours;
    }

    public double getHttpHeaderExpires() {
        return httpHeaderExpires;
    }
    
    /**
     * Preset for the "elocation" source: it fixes name, srid 54004, Mercator bounds and 19 levels,
     * sets the service URL, and replaces all property rows with a single tile layer name.
     */
    private void setElocationParameters()
    {
        name = "elocation_map";
        srid = 54004;
        minX = -20037508.00;
        minY = -20037508.00;
        maxX = 20037508.00;
        maxY = 20037508.00;
        numZoomLevels = 19;
        serviceUrl = "http://maps.example/mapviewer/mcserver";
        properties = new NamedValue[1];
        properties[0] = new NamedValue("tile_layer_name", "elocation_mercator.world_map");
    }

    /**
     * Preset for the "bing" source: srid 3785 with the same bounds and levels, and four property
     * rows that replace any the user entered.
     */
    private void setBingParameters()
    {
        name = "bing_map";
        srid = 3785;
        minX = -20037508.00;
        minY = -20037508.00;
        maxX = 20037508.00;
        maxY = 20037508.00;
        numZoomLevels = 19;
        properties = new NamedValue[4];
        properties[0] = new NamedValue("lib_url", "http://ecn.dev.virtualearth.net/mapcontrol/mapcontrol.ashx?v=6.2");
        properties[1] = new NamedValue("key", "your_key");
        properties[2] = new NamedValue("map_type_values", "MVBingTileLayer.MAP_TYPE_ROAD;MVBingTileLayer.MAP_TYPE_HYBRID;MVBingTileLayer.MAP_TYPE_SHADED;MVBingTileLayer.MAP_TYPE_SATELLITE");
        properties[3] = new NamedValue("map_type_names", "Road;Hybrid;Shaded;Aerial");
    }
    
    /**
     * Preset for the "google" source, with the same geometry as the "bing" preset and five
     * property rows.
     */
    private void setGoogleParameters()
    {
        name = "google_map";
        srid = 3785;
        minX = -20037508.00;
        minY = -20037508.00;
        maxX = 20037508.00;
        maxY = 20037508.00;
        numZoomLevels = 19;
        properties = new NamedValue[5];
        properties[0] = new NamedValue("lib_url", "http://maps.google.com/maps?file=api&amp;v=2&amp;sensor=false&amp;key=$$key$$");
        properties[1] = new NamedValue("key", "your_key");
        properties[2] = new NamedValue("map_type_values", "MVGoogleTileLayer.MAP_TYPE_ROAD;MVGoogleTileLayer.MAP_TYPE_HYBRID;MVGoogleTileLayer.MAP_TYPE_SHADED;MVGoogleTileLayer.MAP_TYPE_SATELLITE");
        properties[3] = new NamedValue("map_type_names", "Road;Hybrid,Shaded;Satellite");
        properties[4] = new NamedValue("version", "2");
    }

    /**
     * Case-insensitive, unlike the exact match dispatch uses to apply this source's preset.
     */
    private boolean isElocationMap()
    {
        return "elocation".equalsIgnoreCase(mapSource);
    }

    private boolean isGoogleMap()
    {
        return "google".equalsIgnoreCase(mapSource);
    }    

    private boolean isBingMap()
    {
        return "bing".equalsIgnoreCase(mapSource);
    }


    /**
     * Treats whitespace-only text the same as null, so "  " fails the required-field check.
     */
    private static boolean stringIsNull(String str)
    {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Fills mapList with the base map names of a data source and selects the first one; when the
     * server is not ready or the user is not an admin, mapList is emptied instead.
     */
    private void getBaseMapList(String dsrc)
    {
        // A blank data source returns early and keeps the previous list and base map.
        if(dsrc == null || dsrc.trim().length()==0)
            return;
        MapperConfig cfg = RealWorker.getConfig();
        if(cfg!=null && 
           JSFUtils.isAdmin() && dsrc!=null)
        {
            try
            {
                String [] maps = cfg.listMapNames(dsrc);
                mapList = new SelectItem [maps.length];
                for(int i=0; i<maps.length; i++)
                    mapList[i] = new SelectItem(maps[i], maps[i]);
                // With no maps in the source, maps[0] throws and the catch leaves mapList empty
                // with baseMap unchanged.
                baseMap = maps[0];
            }
            catch(Exception ex)
            {
                mapList = new SelectItem [0];
            }
        }
        else
            mapList = new SelectItem [0];
    }

}
