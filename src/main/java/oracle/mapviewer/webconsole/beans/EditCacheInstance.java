/*
 * Backs a JSF page that edits one map tile cache instance configuration. `init` loads a
 * `CacheInstanceConfig`. It copies the adapter properties, the zoom-level count, the scale range
 * and the zoom level list into editable fields, and most other accessors read and write straight
 * through to that config object. Table-bound actions add or delete properties and zoom levels, and
 * `updateZoomLevels` validates and reorders the list. `getCacheConfigXML` writes the edited state
 * back into the config and renders it as XML, which `finishEditting` submits to the running tile
 * server as a redefine request. An XML mode lets the user edit that text directly, and
 * `swithToNonXMLMode` reparses it through `init`. `init` must run before any config-backed
 * accessor, since `cacheConfig` is null after construction.
 */
package oracle.mapviewer.webconsole.beans;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.adf.view.faces.component.core.data.CoreTable;
import oracle.adf.view.faces.model.RowKeySet;
import oracle.adf.view.faces.model.UploadedFile;
import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapcache.config.ZoomLevels;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.webconsole.JSFUtils;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EditCacheInstance
{
  /**
   * The configuration being edited. Setters change this object in place, so edits are visible to
   * anything else holding it even before they are submitted.
   */
  CacheInstanceConfig cacheConfig;
  /**
   * Editable copy of the adapter properties. Null means adapter properties are switched off; an
   * empty array means they are on but have no entries. It is written back into the config only by
   * `getCacheConfigXML`.
   */
  private NamedValue[] properties;
  /**
   * Table showing the properties; add and delete do nothing until it is bound. The `Ptable` and
   * `Eptable` accessors both share this one field.
   */
  private CoreTable ptable ;
  private CoreTable levelTable ;
  /**
   * Count and scale range used by `populateZoomLevels`, and by the fallback `ZoomLevels` built
   * when the level list is empty. They are -1 until `init`.
   */
  int zoomLevels;
  double minScale;
  double maxScale;
  /**
   * Passed only to the fallback `ZoomLevels` constructor; the shown code sets them only in
   * `initFields`.
   */
  double minTileWidth;
  double maxTileWidth;
  boolean proxyRequired;
  private SelectItem [] mapList;
  /**
   * Working list of zoom levels; when it is non-empty it wins over the count and scale fields when
   * XML is generated.
   */
  private ZoomLevelDefinition[] zoomLevelList;
  /**
   * The config's cache bound captured at `init`, reused as the bound of every level that
   * `addZoomLevel` creates.
   */
  private Rectangle2D defaultCacheBound;
  /**
   * Config text shown in XML mode and embedded in the redefine request; after a failed generation
   * it holds the word "exception".
   */
  private String xmlString;
  private UploadedFile adapterJarFile;
  
  /**
   * Resets fields to sentinels; `mapList` becomes an empty array rather than null so the page can
   * render before `init`.
   */
  private void initFields()
  {
    cacheConfig = null ;
    properties = null;
    zoomLevels   = -1;
    minScale  = -1 ;
    maxScale  = -1 ;
    minTileWidth  = 0;
    maxTileWidth  = 0;
    proxyRequired = false;
    mapList = new SelectItem[0];
    zoomLevelList = null;
    defaultCacheBound = null;
    xmlString = null;
    adapterJarFile = null;
  }

  /**
   * Loads a config for editing. It copies the adapter properties in the order of the `Properties`
   * key enumeration, reads level 0 as the maximum scale and the last level as the minimum, and
   * expects at least one zoom level. It also clears any earlier upload and rebuilds the map list
   * for the config's data source.
   */
  public void init(CacheInstanceConfig config)
  {
    this.adapterJarFile=null;
    this.cacheConfig = config;
    this.properties = null;
    // A missing set and an empty set both leave `properties` null, so the page shows adapter
    // properties as not needed.
    if (this.cacheConfig.extMapAdapterProp != null &&
          !cacheConfig.extMapAdapterProp.isEmpty())
    {
        Properties ps = cacheConfig.extMapAdapterProp;
        Enumeration keys = ps.keys();
        this.properties = new NamedValue[ps.size()];
        int i = 0;
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            this.properties[i] = new NamedValue(key,ps.getProperty(key));
            i++;
        }
    }

    this.zoomLevels   = this.cacheConfig.zoomLevels.getZoomLevelsCount();
    this.maxScale  = this.cacheConfig.zoomLevels.getZoomLevel(0).scale ;
    this.minScale  = this.cacheConfig.zoomLevels.getZoomLevel(this.zoomLevels-1).scale ;
    // Proxy use is inferred from whether a host is set; there is no separate stored flag.
    this.proxyRequired = this.cacheConfig.proxyHost != null ;

    this.initMapList();
    this.zoomLevelList = this.cacheConfig.getZoomLevels().getAllZoomLevels();
    this.defaultCacheBound = this.cacheConfig.cacheBound;
  }

  public String getDataSource()
  {
    return this.cacheConfig.getDataSource();
  }

   public String getMapCacheName()
  {
    return this.cacheConfig.getMapSourceName();
  }

  public String getMapServiceURL()
  {
    return this.cacheConfig.externalMapServiceURL;
  }

  public void setMapServiceURL(String value)
  {
    this.cacheConfig.externalMapServiceURL = value ;
  }

  public String getRequestMethod()
  {
    return this.cacheConfig.httpMethod;
  }

  public void setRequestMethod(String value)
  {
    this.cacheConfig.httpMethod = value ;
  }

   /**
    * Turning the proxy off also clears the host, so a later `init` on this config derives
    * `proxyRequired` as false.
    */
   public void setHttpProxyRequired(boolean required)
   {
     this.proxyRequired = required;
     if(!required)
        this.cacheConfig.proxyHost = null ;
   }

   public boolean getHttpProxyRequired()
   {
     return this.proxyRequired;
   }

   public String getProxyHost()
   {
     return this.cacheConfig.proxyHost ;
   }

   public void setProxyHost(String value)
   {
     this.cacheConfig.proxyHost = value ;
   }
   public String getProxyPort()
   {
     return this.cacheConfig.proxyPort ;
   }

   public void setProxyPort(String value)
   {
     this.cacheConfig.proxyPort = value ;
   }

   public String getAdapterClass()
   {
     return this.cacheConfig.adapterClass;
   }

   public void setAdapterClass(String value)
   {
     this.cacheConfig.adapterClass = value ;
   }

   public String getJarFileLocation()
   {
     return this.cacheConfig.adapterClassPath;
   }

   public void setJarFileLocation(String value)
   {
     this.cacheConfig.adapterClassPath = value ;
   }
  
  public boolean isAdapterPropertiesNeeded()
  {
    return this.properties != null;
  }
  
  /**
   * Enabling always starts from an empty array, discarding earlier entries; disabling drops them
   * all.
   */
  public void setAdapterPropertiesNeeded(boolean value)
  {
    if(value)
      this.properties = new NamedValue[0];
    else
      this.properties = null;
  }

  /**
   * Appends one blank entry by copying into an array one longer; for example, 2 entries become 3
   * with the new one at index 2. Requires `properties` to be non-null, that is, properties
   * enabled. It returns null so navigation stays on the same page.
   */
  public String addProperty()
  {
      if ( this.ptable == null )
          return null;

      NamedValue nv = new NamedValue();
      NamedValue[] tmp = new NamedValue[this.properties.length+1];
      System.arraycopy(this.properties,0,tmp,0,this.properties.length);
      tmp[this.properties.length] = nv;
      this.properties = tmp ;
      return null;
    }

    /**
     * Removes the selected property row. Row keys are parsed as array indices, and `pos` ends as
     * the key the iterator yields last, so one entry is removed per call. It returns the
     * "exception" outcome when nothing is selected.
     */
    public String deleteProperty()
    {
      if ( this.ptable == null || this.properties.length == 0 )
          return null;

      RowKeySet rows        = this.ptable.getSelectionState() ;
      Set     set         = rows.getKeySet(); // get selected rows
      Iterator  iter        = set.iterator() ;
      int pos = -1;
      while ( iter.hasNext())
      {
        pos = Integer.parseInt((String)iter.next()) ;
      }

      if (pos < 0)
        return "exception";
    
      // Marks the slot, then copies every other entry down; for example, length 3 with pos 1
      // yields entries 0 and 2 at indices 0 and 1.
      this.properties[pos] = null ;
        
      NamedValue[] tmp = new NamedValue[this.properties.length -1];
      int k = 0;
      for(int i=0;i<this.properties.length;i++)
      {
          if ( i != pos )
              tmp[k++] = this.properties[i] ;
      }
      this.properties = tmp;
      return null;
    }

    public void setPtable(CoreTable ptable)
    {
      this.ptable = ptable;
    }

     public CoreTable getPtable()
    {
      return ptable;
    }

    /**
     * Alias of `setPtable`; both names bind the same table field.
     */
    public void setEptable(CoreTable ptable)
    {
      this.ptable = ptable;
    }

     public CoreTable getEptable()
    {
      return ptable;
    }
    
    public void setProperties(NamedValue[] properties) {
        this.properties = properties;
    }

    public NamedValue[] getProperties() {
        return properties;
    }

   public boolean getTransparentBackground()
  {
    return this.cacheConfig.transparent;
  }
  
  public void setTransparentBackground(boolean value)
  {
    this.cacheConfig.transparent = value ;
  }

   public String getCacheStorage()
  {
    return this.cacheConfig.cacheRoot;
  }
  
  public void setCacheStorage(String value)
  {
    this.cacheConfig.cacheRoot = value ;
  }

  public int getSrid()
  {
    return this.cacheConfig.coordinateSystem.srid;
  }
  
  public void setSrid(int value)
  {
    this.cacheConfig.coordinateSystem.srid =value ;
  }

  public double getMinX()
  {
    return this.cacheConfig.coordinateSystem.minX;
  }
  
  public void setMinX(double value)
  {
    this.cacheConfig.coordinateSystem.minX =value ;
  }

   public double getMinY()
  {
    return this.cacheConfig.coordinateSystem.minY;
  }
  
  public void setMinY(double value)
  {
    this.cacheConfig.coordinateSystem.minY =value ;
  }

   public double getMaxX()
  {
    return this.cacheConfig.coordinateSystem.maxX;
  }
  
  public void setMaxX(double value)
  {
    this.cacheConfig.coordinateSystem.maxX =value ;
  }

   public double getMaxY()
  {
    return this.cacheConfig.coordinateSystem.maxY;
  }
  
  public void setMaxY(double value)
  {
    this.cacheConfig.coordinateSystem.maxY =value ;
  }

  public int getTileWidth()
  {
    return this.cacheConfig.getTileImageWidth();
  }
  
  public void setTileWidth(int value)
  {
    this.cacheConfig.setTileImageWidth(value);
  }

  public int getTileHeight()
  {
    return this.cacheConfig.getTileImageHeight();
  }
  
  public void setTileHeight(int value)
  {
    this.cacheConfig.setTileImageHeight(value) ;
  }

   public String getTileFormat()
  {
    return this.cacheConfig.getImageFormatString();
  }
  
  /**
   * Stores the converted format code from `Util.getImageFormat`; the getter returns the config's
   * string form, not this argument.
   */
  public void setTileFormat(String value)
  {
    this.cacheConfig.imageFormat =Util.getImageFormat(value);
  }


  public int getNumZoomLevels()
  {
    return this.zoomLevels;
  }

  /**
   * Negative counts are rejected with a page message and the old value is kept; zero is accepted.
   */
  public void setNumZoomLevels(int value)
  {
    if ( value < 0 )
    {
        JSFUtils.addErrorMessage(
            JSFUtils.getStringFromBundle("invalid_zoom_level_number"));
        return;
    }
    this.zoomLevels =value ;
  }

  public double getMinScale()
  {
    return this.minScale;
  }
  
  public void setMinScale(double value)
  {
    this.minScale =value ;
  }

   public double getMaxScale()
  {
    return this.maxScale;
  }
  
  public void setMaxScale(double value)
  {
    this.maxScale =value ;
  }

  public boolean getIsInternal()
  {
    return this.cacheConfig.isInternal;
  }

  /**
   * Custom external means not internal and with no client-side tile access type set.
   */
  public boolean getIsCustomExternal()
  {
    return !this.cacheConfig.isInternal &&
          this.cacheConfig.clientSideTileAccessType == null;
  }

  public boolean getIsBuiltinExternal()
  {
    return this.cacheConfig.isClientSideTileAccess();
  }
  
  public String getBaseMap()
  {
    return this.cacheConfig.baseMap;
  }

  public void setBaseMap(String value)
  {
    this.cacheConfig.baseMap = value;
  }

   public SelectItem [] getMapList()
  {
     return  mapList;
  }

  public void setBgcolor(Color bgcolor)
  {
      this.cacheConfig.backGroundColor = bgcolor;
  }

  public Color getBgcolor()
  {
     return cacheConfig.backGroundColor ;
  }

   public boolean getAntialiase()
  {
    return this.cacheConfig.antiAliasOn;
  }
  
  public void setAntialiase(boolean value)
  {
    this.cacheConfig.antiAliasOn = value ;
  }

   public ZoomLevelDefinition[] getZoomLevelList()
  {
    return this.zoomLevelList ;
  }
  
  public void setZoomLevelList(ZoomLevelDefinition[] value)
  {
    this.zoomLevelList = value ;
  }

    public void setLevelTable(CoreTable table)
    {
        this.levelTable = table;
    }

     public CoreTable getLevelTable()
    {
      return levelTable;
    }

      /**
       * Deletes every selected zoom level. It nulls each selected index, then compacts the
       * survivors and renumbers `level` to their new positions. For example, 4 levels with rows 1
       * and 3 selected give a 2-element array holding old 0 as level 0 and old 2 as level 1. The
       * selection is cleared because the old indices now point at shifted rows. `updateZoomLevels`
       * then recomputes the count and scale range, and its outcome is not passed on.
       */
      public String deleteZoomLevel()
      {
        if ( this.levelTable == null || this.zoomLevelList.length == 0 )
          return null;
           
        RowKeySet rows = this.levelTable.getSelectionState() ;
        Set   set   = rows.getKeySet(); // get selected rows
        Iterator  iter = set.iterator() ;
        int pos = -1;
        int removed = 0;
        while ( iter.hasNext())
        {
          // Null keys are skipped and not counted, so `removed` matches the number of slots
          // actually nulled.
          String rowKey=(String)iter.next();
          if(rowKey == null)
              continue;
          pos = Integer.parseInt(rowKey);
          this.zoomLevelList[pos] = null ;
          removed ++;
          this.levelTable.setRowKey(rowKey);
          levelTable.getRowData();
        }
        ZoomLevelDefinition [] newLevels = 
              new ZoomLevelDefinition[this.zoomLevelList.length-removed];
        for(int i=0,j=0;i<this.zoomLevelList.length;i++)
        {
            if( this.zoomLevelList[i] != null)
            {
                this.zoomLevelList[i].level = j;
                newLevels[j++] = this.zoomLevelList[i];
            }
        }
        this.zoomLevelList = newLevels;
        this.levelTable.getSelectionState().clear();
        this.updateZoomLevels();

        return null;
      }

       /**
        * Appends a level numbered after the last existing one, seeded from the config's tile size,
        * coordinate system and upper-level fetching. Both bounds refer to the same
        * `defaultCacheBound` rectangle. Requires `zoomLevelList` to be non-null.
        */
       public String addZoomLevel()
      {
          if ( this.levelTable == null )
              return null;

          ZoomLevelDefinition [] newLevels =
              new ZoomLevelDefinition[this.zoomLevelList.length+1];
          System.arraycopy(this.zoomLevelList,0,newLevels,0,this.zoomLevelList.length) ;
          newLevels[this.zoomLevelList.length] = new ZoomLevelDefinition();
          newLevels[this.zoomLevelList.length].level = this.zoomLevelList.length;
          newLevels[this.zoomLevelList.length].defaultCacheBound =
                this.defaultCacheBound;
          newLevels[this.zoomLevelList.length].cacheBound = this.defaultCacheBound;
          newLevels[this.zoomLevelList.length].fetchUpperLevelTile =
                    this.cacheConfig.fetchUpperLevelTile;
          newLevels[this.zoomLevelList.length].tileImageWidth =
                    this.cacheConfig.getTileImageWidth();
          newLevels[this.zoomLevelList.length].tileImageHeight =
                    this.cacheConfig.getTileImageHeight();
          newLevels[this.zoomLevelList.length].coordinateSystem =
                    this.cacheConfig.getCoordinateSystem();
          this.zoomLevelList = newLevels;
          return null;
      }

      /**
       * Validates every level, then orders the list by decreasing tile width and refreshes the
       * count and scale fields. A level fails when its scale is not positive and either tile
       * dimension is also not positive, so it needs a positive scale or two positive tile sizes.
       * The first failure reports its index and returns "exception", leaving the list unsorted.
       */
      public String updateZoomLevels()
      {
          if ( this.levelTable == null )
              return null;

          for(int i=0;i<zoomLevelList.length;i++)
          {
            if(zoomLevelList[i].scale <=0 &&
                (zoomLevelList[i].tileWidth <= 0 || zoomLevelList[i].tileHeight <= 0))
            {
                JSFUtils.addErrorMessage(
                        JSFUtils.getStringFromBundle("invalid_zoom_level_def")+"("+i+")");
                return "exception";
            }
             try{
                // Lets each definition derive its remaining tile parameters; any exception is
                // reported as an invalid definition at that index.
                zoomLevelList[i].setTileParameters();
              }catch(Exception e)
              {
                  JSFUtils.addErrorMessage(
                        JSFUtils.getStringFromBundle("invalid_zoom_level_def")+"("+i+")");
                return "exception";
              }
          }
          // bubble sort the levels by decreasing tile width
          boolean sorted = true;
          // Repeats passes until one makes no swap, renumbering the two entries of each swap. For
          // example, widths [10,40,20] become [40,10,20] and then [40,20,10] in the first pass,
          // and the second pass stops the loop.
          while(true)
          {
            sorted = true;
            for(int i=0;i<zoomLevelList.length-1;i++)
            {
                if(zoomLevelList[i].tileWidth < zoomLevelList[i+1].tileWidth)
                {
                    ZoomLevelDefinition level = zoomLevelList[i];
                    zoomLevelList[i] = zoomLevelList[i+1];
                    zoomLevelList[i+1] = level;
                    zoomLevelList[i].level=i;
                    zoomLevelList[i+1].level=i+1;
                    sorted = false;
                }
            }
            if(sorted)
                break;
          }
          // The first entry after sorting supplies `maxScale` and the last supplies `minScale`. An
          // empty list leaves all three fields unchanged.
          if(zoomLevelList.length > 0)
          {
              this.zoomLevels = zoomLevelList.length;
              this.minScale = zoomLevelList[zoomLevelList.length-1].scale;
              this.maxScale = zoomLevelList[0].scale;
          }
          return null;
      }

      public boolean isZoomLevelListEmpty()
      {
          return this.zoomLevelList == null
              || this.zoomLevelList.length == 0 ;
      }

      /**
       * Replaces the level list with `zoomLevels` levels whose scales fall geometrically from
       * `maxScale` to `minScale`. The coordinate system must have an SRS. The bounds are swapped
       * first if they were entered in the wrong order.
       */
      public String populateZoomLevels()
      {
          if(this.cacheConfig.getCoordinateSystem().srs == null )
          {
              JSFUtils.addErrorMessage(
                  JSFUtils.getStringFromBundle("INVALID_SRS"));
              return "exception";
          }

          if(this.minScale > this.maxScale)
          {
              double tmp = this.minScale ;
              this.minScale = this.maxScale;
              this.maxScale = tmp ;
          }

          // This is the (n-1)th root of max/min. For example, max 1,000,000, min 10,000 and 3
          // levels give factor 10 and scales 1,000,000, 100,000 and 10,000.
          double factor = Math.exp(
                    Math.log(this.maxScale/this.minScale)/(this.zoomLevels-1));
          double scale = this.maxScale;
          zoomLevelList = new ZoomLevelDefinition[this.zoomLevels];
          for(int i=0;i<this.zoomLevels;i++)
          {
             try
              {
                  // Scales above 10 are truncated to whole numbers; smaller ones keep their
                  // fraction. Each level gets the config's tile size, upper-level fetching and
                  // cache bound.
                  zoomLevelList[i] =
                    new ZoomLevelDefinition("",this.cacheConfig.getCoordinateSystem(),
                                            null,this.cacheConfig.fetchUpperLevelTile,
                                            this.cacheConfig.getTileImageWidth(),
                                            this.cacheConfig.getTileImageHeight(),
                                            (scale>10?(long)scale : scale),
                                            0.0, this.cacheConfig.cacheBound);
                  zoomLevelList[i].level = i;
                  scale /= factor;
              }catch(Exception e)
              {
                  JSFUtils.addErrorMessage(
                        JSFUtils.getStringFromBundle("invalid_zoom_level_def")+
                        "("+i+")");
                   return "exception";
              }
          }
          return null;
      }

      /**
       * Renders the current form state as XML and navigates to the XML editing page. On failure
       * the "exception" sentinel is stored and the page stays put.
       */
      public String switchToXMLMode()
      {
          this.xmlString = getCacheConfigXML() ;
          if(!xmlString.equalsIgnoreCase("exception"))
              return "mcs_edit_xml";
          return null;
      }

      /**
       * Parses the edited XML text and rebuilds the editing state from it. It uses the first
       * `map_tile_layer` element, or the first `cache_instance` element if there is none. The new
       * config keeps the old doc root and data source, and `init` then replaces every loaded
       * field. It returns "return" on success; each failure adds a message and returns
       * "exception".
       */
      public String swithToNonXMLMode()
      {
          XMLDocument doc = null;
          XMLElement  elem = null;
          try
          {
            doc = (XMLDocument)parse(this.xmlString);
            NodeList nl = doc.getElementsByTagName("map_tile_layer");
            if(nl == null || nl.getLength() == 0)
                nl = doc.getElementsByTagName("cache_instance");
            if(nl == null || nl.getLength() == 0)
            {
                JSFUtils.addErrorMessage(
                    JSFUtils.getStringFromBundle("invalid_cache_config_xml"));
                return "exception";
            }
            elem = (XMLElement)nl.item(0);
          }catch(Exception e)
          {
              JSFUtils.addErrorMessage(
                    JSFUtils.getStringFromBundle("invalid_cache_config_xml"));
              return "exception";
          }
          try
          {

              CacheInstanceConfig config =
                      new CacheInstanceConfig(this.cacheConfig.getDocRoot(),
                                                null,doc,elem);
              String ds = this.cacheConfig.getDataSource();
              if(ds != null)
                  config.setDataSource(ds);
              this.init(config);
          }catch(Exception e)
          {
              JSFUtils.addErrorMessage(
                    JSFUtils.getStringFromBundle("invalid_cache_config_xml")+
                    "\n"+e.getMessage());
              return "exception";
          }
         return "return";
      }

      /**
       * Regenerates the XML from the form fields, so any unsaved XML-mode text is overwritten,
       * then submits it.
       */
      public String finishEditting()
      {
          this.xmlString = getCacheConfigXML();
          if(this.xmlString.equalsIgnoreCase("exception"))
            return null;
          return finishEdittingXML();
      }

      /**
       * Wraps `xmlString` in a redefine request naming the config's data source and hands it to
       * the server's `redefineCacheInstance`. On success it refreshes the `adminMCIs` bean so the
       * instance list reflects the change. The XML page can call this directly to submit
       * user-edited text.
       */
      public String finishEdittingXML()
      {
            String xmlReq =
                    "<map_tile_server_admin_request>\n"+
                      "<redefine_map_tile_layer data_source=\""+
                          this.cacheConfig.dataSource +"\" >\n"+
                          xmlString+"</redefine_map_tile_layer>\n"+
                      "</map_tile_server_admin_request>";

          try
          {
            MapCacheRequest req = new MapCacheRequest(xmlReq);
            MCSServlet.server.redefineCacheInstance(req);
          }catch(Exception e)
          {
              JSFUtils.addErrorMessage(JSFUtils.getStringFromBundle("failed_to_redefine_cache")
                       + "\n"+e.getMessage());
              return "exception";
          }
          MapCacheInstances mcis =
              (MapCacheInstances)JSFUtils.getManagedBean("adminMCIs");
          mcis.refresh();
          return "success";
      }

      public String getXMLString()
      {
          return this.xmlString ;
      }

      public void setXMLString(String value)
      {
          this.xmlString = value ;
      }

  /**
   * Lists the map names of the config's data source as select items, using each name as both value
   * and label. It falls back to an empty list when there is no mapper config, no data source, or
   * the lookup throws.
   */
  private void initMapList()
  {
    String dsrc = this.getDataSource();
    MapperConfig cfg = RealWorker.getConfig();
    if(cfg == null || dsrc == null )
    {
       this.mapList = new SelectItem[0];
       return;
    }

    try
    {
        String [] maps = cfg.listMapNames(dsrc);
        this.mapList = new SelectItem[maps.length];
        for(int i=0;i<maps.length;i++)
        {
          this.mapList[i] = new SelectItem(maps[i],maps[i]);
        }
    }catch(Exception e)
    {
      this.mapList = new SelectItem[0];
    }
  }

  /**
   * Writes the edited state into `cacheConfig` and returns it as formatted XML, or the "exception"
   * sentinel after adding a page message. The config is modified before any failure can occur, so
   * it stays partly updated on the error paths.
   */
  private String getCacheConfigXML()
  {
      if(this.properties != null)
      {
          Properties props = new Properties();
          for(int i=0;i<this.properties.length;i++)
          {
              // With duplicate names the later entry replaces the earlier one, since
              // `Properties.put` overwrites.
              props.put(this.properties[i].getName(), this.properties[i].getValue());
          }
          this.cacheConfig.extMapAdapterProp = props ;
      }else
          this.cacheConfig.extMapAdapterProp = null;


     // A non-empty edited list is validated and sorted, then copied level by level into a fresh
     // `ZoomLevels`. Otherwise the levels are generated from the count, scale range and tile
     // widths.
     if(this.zoomLevelList != null && this.zoomLevelList.length != 0)
     {        
        if(this.updateZoomLevels() != null)
            return "exception";
        this.cacheConfig.zoomLevels = new ZoomLevels();
        for(int i=0;i<zoomLevelList.length;i++)
        {
            try
            {
                this.cacheConfig.zoomLevels.addZoomLevel(zoomLevelList[i]);
            }catch(Exception e)
            {
                JSFUtils.addErrorMessage(
                    JSFUtils.getStringFromBundle("failed_to_add_zoom_level")+
                    e.toString());
                return "exception";
            }
        }
        
     }else
     {
        try
        {
            ZoomLevels levelsDef =
                new ZoomLevels(this.cacheConfig.getCoordinateSystem(),
                        null, null,this.zoomLevels, this.minScale,
                        this.maxScale,this.minTileWidth, this.maxTileWidth,
                        this.cacheConfig.getTileImageWidth(),
                        this.cacheConfig.getTileImageHeight(),
                        this.cacheConfig.fetchUpperLevelTile,
                        this.cacheConfig.cacheBound);
             this.cacheConfig.zoomLevels = levelsDef;                 
        }catch(Exception e)
        {
              JSFUtils.addErrorMessage(
                JSFUtils.getStringFromBundle("invalid_zoom_level_def"));
            return "exception";
        }
     }

    // Parsing and printing the config string again re-emits it through the DOM printer; the
    // writer's starting capacity is only a size hint.
    String configString = this.cacheConfig.getFullXMLString();
    XMLDocument doc = null;
    try{
         doc = (XMLDocument)parse(configString);
         StringWriter sw = new StringWriter(configString.length()*2);
         doc.print(sw);
         configString = sw.toString();
      }catch(Exception e)
      {
        JSFUtils.addErrorMessage(
             JSFUtils.getStringFromBundle("failed_to_parse_config_xml")+
               e.toString());
         System.out.println(configString);
         return "exception";
      }
    return configString;
  }

  /**
   * Parses with validation off and whitespace not preserved, sending parser errors to standard
   * error. Every external entity resolves to empty input, so DTD or entity references read nothing
   * from outside the string.
   */
  private Document parse (String xmlReq) throws Exception
  {
    // parse the XML string into a DOM document
      DOMParser parser = new DOMParser();
      parser.setErrorStream(System.err);
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      parser.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });
      parser.parse(new StringReader(xmlReq));
    return parser.getDocument();
  }


    /**
     * Saves an uploaded adapter jar over `defaultAdapterClassPath` in 1 KB chunks. It copies until
     * `read` returns 0 or less, then points the config's adapter class path at that file. An
     * `IOException` is shown as an info message and leaves the class path unchanged. The success
     * message reports the file name and the size the upload declares.
     */
    public void fileUploaded(ValueChangeEvent event)
    {
         adapterJarFile =
            (UploadedFile)event.getNewValue();
        if (adapterJarFile != null )
        {
            FileOutputStream fo = null;
            InputStream is=null;
            boolean succeeded = false;
            try
            {
                fo = new FileOutputStream(this.cacheConfig.defaultAdapterClassPath);
                is = adapterJarFile.getInputStream();
                byte[] buffer = new byte[1024];
                int  len = is. read(buffer);
                while( len > 0)
                {
                    fo.write(buffer, 0, len);
                    len = is. read(buffer);
                }
                succeeded = true;
            }catch(IOException ie)
            {
                JSFUtils.addInfoMessage(JSFUtils.
                    getStringFromBundle("failed_to_upload_file")+ie.toString());
            }finally
            {
                // Close failures are ignored so one stream's error cannot keep the other from
                // being closed.
                try
                {
                    is.close();
                }catch(Exception e){;}
                try
                {
                    fo.flush();
                    fo.close();
                }catch(Exception e){;}
            }

            if(succeeded)
            {
                this.cacheConfig.adapterClassPath = 
                        this.cacheConfig.defaultAdapterClassPath;
                JSFUtils.addInfoMessage(JSFUtils.
                getStringFromBundle("file_uploaded")+" ("+
                    adapterJarFile.getFilename()+":"+
                    adapterJarFile.getLength()+" "+
                    JSFUtils.getStringFromBundle("bytes")+")");
            }

            
        }
    }
    
    public void setHttpHeaderExpires(double hours) {
        this.cacheConfig.httpHeaderExpires = hours ;
    }

    public double getHttpHeaderExpires() {
        return cacheConfig.httpHeaderExpires ;
    }
    
    public String getCopyright()
    {
        return cacheConfig.getCopyright();
    }

    public void setCopyright(String  c)
    {
        this.cacheConfig.setCopyright(c);
    }

    public void setFetchingThreads(int f) {
        this.cacheConfig.concurrentThreads = f;
    }

    public int getFetchingThreads() {
        return cacheConfig.concurrentThreads;
    }
  
  /**
   * Leaves the bean in its reset state; `init` must be called before config-backed accessors are
   * used.
   */
  public EditCacheInstance()
  {
    this.initFields();
  }
}
