/*
 * Backs the web console page that lists map tile layers and runs admin actions on the selected
 * one. refresh copies each cache's config into cacheViews and sorts it by data source, then map
 * source name. Each action reads the table's selected row key as an index into cacheViews, so the
 * array order and the table rows must stay in step. Delete, clear, prefetch and refresh fill XML
 * request templates with escaped values; online, offline, details and map-view actions call the
 * server or other beans directly. Deletion runs through a dialog: handleDialogLaunch passes the
 * layer name, deleteConfirmed returns a marker, and handleDialogReturn then calls deleteMCI.
 */
package oracle.mapviewer.webconsole.beans;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.view.faces.component.core.data.CoreTable;
import oracle.adf.view.faces.context.AdfFacesContext;
import oracle.adf.view.faces.event.LaunchEvent;
import oracle.adf.view.faces.event.ReturnEvent;
import oracle.adf.view.faces.event.SelectionEvent;
import oracle.adf.view.faces.model.RowKeySet;
import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.admin.TileAdminTaskManager;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.webconsole.JSFUtils;

public class MapCacheInstances
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.WEBCONSOLE);
  /**
   * Caches returned by the server's listAllMapCaches. Null when no server is set or it returned
   * null.
   */
  MapCache[] mapCaches;
  /**
   * Configs of mapCaches after sorting. Table row keys are parsed as indices into this array.
   */
  CacheInstanceConfig[] cacheViews;
  
  /**
   * Set by markCurrentRow and viewMap, and cleared by every refresh. The getSelectedCache* getters
   * and editCacheInstance read it.
   */
  CacheInstanceConfig selectedCache;

  /**
   * requestId -1 marks that no tile task has been submitted yet; checkRequestStatus rejects that
   * value. The tile action defaults to Clear Tiles.
   */
  private void initFields()
  {
    mapCaches = null;
    cacheViews = null;  
    selectedCache = null;
    tileActionType = CTILES;
    zoomLevels4TA = null;
    bbox4TA = null;
    requestId = -1;
    xmlConfig = null;
  }
  
  public MapCacheInstances()
  {
    initFields();
    // Loads the list at once, so a new bean is populated before the page first reads
    // getCacheViews.
    refresh();
  }
  
  /**
   * Always returns null as its outcome, so JSF redisplays the current view. With no server, or a
   * null cache list, it leaves an empty array rather than null.
   */
  public String refresh()
  {    
    if(MCSServlet.server!=null)
    {
      
      if((mapCaches = MCSServlet.server.listAllMapCaches())!=null)
      {
        this.cacheViews = new CacheInstanceConfig[mapCaches.length];
        for(int i=0;i<mapCaches.length;i++)
        {
          this.cacheViews[i] = mapCaches[i].getConfig();
        }
        
        // bubble sort by data source, then by map source name
        boolean swapped = false;
        // Repeats passes until one makes no swap; n entries need at most n passes.
        do
        {
          swapped = false;
          for(int i=0;i<cacheViews.length-1;i++)
          {
            int rel = cacheViews[i].getDataSource().compareTo(cacheViews[i+1].getDataSource());
            // Data source decides first; map source name only breaks ties. For example
            // ("DS_A","water") and ("DS_A","roads") swap, but ("DS_A","water") stays before
            // ("DS_B","base"). String.compareTo is case-sensitive, so uppercase names sort before
            // lowercase ones.
            if(rel>0||(rel==0 && cacheViews[i].getMapSourceName().compareTo(cacheViews[i+1].getMapSourceName())>0))
            {
              CacheInstanceConfig tmp = cacheViews[i];
              cacheViews[i] = cacheViews[i+1];
              cacheViews[i+1] = tmp;
              swapped = true;
            }
          }
        }while(swapped);
        
        // The old selection is dropped because the rows were re-sorted and a kept index could now
        // point at a different layer.
        if(uiTable!=null)
          uiTable.getSelectionState().clear();
        selectedCache = null;
          
        return null;        
      }
    }
    
    mapCaches = null;
    cacheViews = new CacheInstanceConfig[0];
    
    selectedCache = null;
    
    return null;
  }
  
  public CacheInstanceConfig[] getCacheViews()
  {
    // Never hands the page a null array.
    return cacheViews==null?new CacheInstanceConfig[0]:cacheViews;
  }
  
  /**
   * Selection listener. Keeps the last key the iterator yields and ignores any index outside
   * cacheViews, leaving no selection.
   */
  public void markCurrentRow(SelectionEvent e)
  {
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String) iter.next());
    }
    
    if(pos>=0&&pos<cacheViews.length)
      selectedCache = cacheViews[pos];
    else
      selectedCache = null;
  }
  
  /**
   * COM_DSRC and COM_NAME are replaced in deleteMCI. The request asks for the layer to be removed
   * permanently with its disk contents cleaned.
   */
  private static String delMCI = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
      "<map_tile_server_admin_request>\n" +
      "  <remove_map_tile_layer \n" +
      "    data_source=\"COM_DSRC\"     map_tile_layer=\"COM_NAME\" clean_disk=\"true\" remove_permanently=\"true\"/>\n" +
      "</map_tile_server_admin_request>";
  
  

  /**
   * Returns null when no table is bound, and "exception" when no row is selected. Otherwise it
   * sends the filled template to the server's removeCacheInstance.
   */
  public String deleteMCI() 
  {
    if(uiTable==null)
      return null;
    
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String)iter.next());
    }
    if(pos<0)
      return "exception";
    
    CacheInstanceConfig cache = cacheViews[pos];
    String name = cache.mapSourceName;
    // Values are escaped before substitution, so a name like a"b becomes a&quot;b instead of
    // ending the attribute early.
    String s = delMCI.replace("COM_NAME", escapeXmlAttribute(name));
    String dsrc = cache.dataSource;
    s = s.replace("COM_DSRC", escapeXmlAttribute(dsrc));
    
    MapCacheRequest req = new MapCacheRequest();
    try
    {
      req.initializeXMLRequest(s);
      MCSServlet.server.removeCacheInstance(req);      
      JSFUtils.addInfoMessage("Map tile layer deleted successfully - "+name);
      // Re-reads the list so the deleted layer disappears, then marks the table for partial
      // re-rendering.
      refresh();
      AdfFacesContext.getCurrentInstance().addPartialTarget(uiTable);
      return "success";
    }
    catch(Exception ex)
    {
      JSFUtils.addErrorMessage("error deleting map tile layer: "+ex.getMessage());
      return "exception";
    }
  }

  
  /**
   * Each label serves as both the value and the text of its SelectItem, and execTileAction
   * compares tileActionType against these same strings.
   */
  private static String CTILES = "Clear Tiles";
  private static String PTILES = "Prefetch Tiles";
  private static String RTILES = "Refresh Tiles";
  
  private static SelectItem[] tileActionTypes = new SelectItem[] {
    new SelectItem(CTILES,CTILES),
    new SelectItem(PTILES,PTILES),
    new SelectItem(RTILES,RTILES)
  };
  
  public SelectItem[] getTileActionTypes()
  {
    return tileActionTypes;
  }
  
  private String tileActionType;
  private String zoomLevels4TA;
  private String bbox4TA;
  private CoreTable uiTable;
  /**
   * Four placeholders are filled in execTileAction; prefetchTiles and refreshTiles below share the
   * same layout.
   */
  private static String clearTiles = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
    "<map_tile_server_admin_request>\n" +
    "  <clear_tiles \n" +
    "    data_source=\"COM_DSRC\"     map_tile_layer=\"COM_NAME\"\n" +
    "    zoom_levels=\"COM_LEVELS\"\n" +
    "    bounding_box=\"COM_BBOX\"  />\n" +
    "</map_tile_server_admin_request>\n";

  // escapes user input placed in an XML attribute value
  private static String escapeXmlAttribute(String value)
  {
    // & is replaced first so the entities added by the later replacements are not escaped again;
    // "<" becomes "&lt;", not "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Builds a tile request for the selected layer from tileActionType, zoomLevels4TA and bbox4TA.
   * It then submits the request as a TileAdminTask and keeps the task id for status checks.
   */
  public String execTileAction()
  {
    if(uiTable==null)
      return null;
    
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String) iter.next());
    }
    if(pos<0)
    {
      JSFUtils.addErrorMessage("A map tile layer must be selected first!");
      return "exception"; 
    }
    
    String req = null;
    // Any value other than Clear Tiles or Prefetch Tiles, including null, selects the refresh
    // template.
    if(CTILES.equals(tileActionType))
      req = clearTiles;
    else
    if(PTILES.equals(tileActionType))
      req = prefetchTiles;
    else
      req = refreshTiles;
    
    // Only null is rejected; empty strings pass and are sent as empty attributes.
    if(zoomLevels4TA==null||bbox4TA==null)
    {
      JSFUtils.addErrorMessage("all fields must be filled in properly!");
      return "exception";
    }    
    
    String name = cacheViews[pos].mapSourceName;
    String dsrc = cacheViews[pos].dataSource;
    req = req.replace("COM_DSRC", escapeXmlAttribute(dsrc));
    req = req.replace("COM_NAME", escapeXmlAttribute(name));
    req = req.replace("COM_LEVELS", escapeXmlAttribute(zoomLevels4TA));
    req = req.replace("COM_BBOX", escapeXmlAttribute(bbox4TA));
    
    log.finest("sending tile management request:\n"+req);
    
    MapCacheRequest creq = new MapCacheRequest();
    try
    {
      creq.initializeXMLRequest(req);
      // Submitting creates the task; an exception from parsing or task creation is reported and
      // returns "exception" with requestId unchanged.
      TileAdminTask task = TileAdminTaskManager.createNewTask(creq);
      long id = task.id;
      JSFUtils.addInfoMessage("Map tile operation submitted successfully - ["+name+", "+this.tileActionType+", request id is "+id+"].");
      // Kept so a later checkRequestStatus queries this task.
      requestId = id;
    }
    catch(Exception ex)
    {
      JSFUtils.addErrorMessage("Failed to submit map tile operation ["+this.tileActionType+"] : "+ex.getMessage());
      return "exception";
    }
    
    return "success";
  }

  public void setTileActionType(String tileActionType)
  {
    this.tileActionType = tileActionType;
  }

  public String getTileActionType()
  {
    return tileActionType;
  }

  public void setZoomLevels4TA(String zoomLevels4TA)
  {
    this.zoomLevels4TA = zoomLevels4TA;
  }

  public String getZoomLevels4TA()
  {
    return zoomLevels4TA;
  }

  public void setBbox4TA(String bbox4TA)
  {
    this.bbox4TA = bbox4TA;
  }

  public String getBbox4TA()
  {
    return bbox4TA;
  }

  public void setUiTable(CoreTable uiTable)
  {
    this.uiTable = uiTable;
  }

  public CoreTable getUiTable()
  {
    return uiTable;
  }
  
  private long requestId;
  /**
   * Looks up the last submitted task by id and shows its status string as an info message. A
   * lookup failure becomes an error message.
   */
  public String checkRequestStatus()
  {    
    if(requestId<0)
    {
      JSFUtils.addErrorMessage("invalid request id!");
      return "exception";
    }
    try
    {
      String result = TileAdminTaskManager.getTask(requestId).getStatusString();
      JSFUtils.addInfoMessage(result);
    }
    catch(Exception ex)
    {
      JSFUtils.addErrorMessage("Failed to get request status : "+ex.getMessage());
      return "exception";
    }
    
    return "success";
  }

  public void setRequestId(int requestId)
  {
    this.requestId = requestId;
  }

  public long getRequestId()
  {
    return requestId;
  }

  public String getSelectedCacheName()
  {
    // Produces "dataSource.mapSourceName", for example "DS_A.roads".
    return selectedCache.getDataSource()+"."+selectedCache.getMapSourceName();
  }

  private static String refreshTiles = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
    "<map_tile_server_admin_request>\n" +
    "  <refresh_tiles \n" +
    "    data_source=\"COM_DSRC\"     map_tile_layer=\"COM_NAME\"\n" +
    "    zoom_levels=\"COM_LEVELS\"\n" +
    "    bounding_box=\"COM_BBOX\"  />\n" +
    "</map_tile_server_admin_request>\n";

  private static String prefetchTiles = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
    "<map_tile_server_admin_request>\n" +
    "  <prefetch_tiles \n" +
    "    data_source=\"COM_DSRC\"     map_tile_layer=\"COM_NAME\"\n" +
    "    zoom_levels=\"COM_LEVELS\"\n" +
    "    bounding_box=\"COM_BBOX\"  />\n" +
    "</map_tile_server_admin_request>";
  private static String showStatus = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
    "<map_tile_server_admin_request>\n" +
    "  <get_admin_request_status\n" +
    "    requests_num=\"COM_REQID\"/>\n" +
    "</map_tile_server_admin_request>\n";
  
  /**
   * Asks the server to bring the selected layer online and then calls refresh, which also clears
   * the table selection.
   */
  public String bringOnline()
  {
    if(uiTable==null)
      return null;
    
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String) iter.next());
    }
    if(pos<0)
    {
      JSFUtils.addErrorMessage("A map tile layer must be selected first!");
      return "exception"; 
    }
    
    String name = cacheViews[pos].mapSourceName;
    String dataSource = cacheViews[pos].dataSource;
    try
    {
      MCSServlet.server.bringCacheOnline(dataSource, name);
      JSFUtils.addInfoMessage("Map tile layer brought online successfully ["+dataSource+","+name+"].");
      refresh();
    }
    catch (Exception ex)
    {
      JSFUtils.addErrorMessage("Failed to bring map tile layer online: "+ex.getMessage());
      return "exception";
    }
    
    return "success";
  }

  /**
   * Mirrors bringOnline but takes the layer offline.
   */
  public String takeOffline()
  {
    if(uiTable==null)
      return null;
    
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String) iter.next());
    }
    if(pos<0)
    {
      JSFUtils.addErrorMessage("A map tile layer must be selected first!");
      return "exception"; 
    }
    
    String name = cacheViews[pos].mapSourceName;
    String dataSource = cacheViews[pos].dataSource;
    
    try
    {
      MCSServlet.server.takeCacheOffline(dataSource, name);
      JSFUtils.addInfoMessage("Map tile layer taken offline successfully ["+dataSource+","+name+"].");
      refresh();
    }
    catch (Exception ex)
    {
      JSFUtils.addErrorMessage("Failed to take map tile layer offline: "+ex.getMessage());
      return "exception";
    }
    
    return "success";
  }

  public void deleteConfirmed(ActionEvent actionEvent)
  {
    // The return value "confirm-delete-mci" is the marker handleDialogReturn checks before
    // deleting. The process scope is cleared afterwards.
    AdfFacesContext.getCurrentInstance().returnFromDialog("confirm-delete-mci", null);
    AdfFacesContext.getCurrentInstance().getProcessScope().clear();
  }
  
  public void cancelDelete(ActionEvent actionEvent)
  {
    // A null return value makes handleDialogReturn do nothing.
    AdfFacesContext.getCurrentInstance().returnFromDialog(null, null);
  }

  public String edit()
  {
    JSFUtils.addInfoMessage("Map tile layer cannot be edited currently. Try delete and re-create it instead.");
    return null;
  }

  /**
   * Passes the selected layer's name to the dialog as "mciToDelete". With no valid selection no
   * parameter is set.
   */
  public void handleDialogLaunch(LaunchEvent e)
  {
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String) iter.next());
    }
    
    if(pos>=0&&pos<cacheViews.length)
    {
      CacheInstanceConfig cache = cacheViews[pos];
      String name = cache.mapSourceName;
      e.getDialogParameters().put("mciToDelete", name);
    }
  }

  public void handleDialogReturn(ReturnEvent e)
  {
    String res = (String)e.getReturnValue();
    if(res!=null&&res.equals("confirm-delete-mci"))
    {
      deleteMCI();
    }
  }
  
  private String xmlConfig;
  /**
   * Stores the selected config's original XML for getXmlConfig and navigates to "view_details".
   * Any exception becomes an error message naming the layer.
   */
  public String viewDetails()
  {
    if(uiTable==null)
      return null;
    
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String) iter.next());
    }
    if(pos<0)
    {
      JSFUtils.addErrorMessage("A map tile layer must be selected first!");
      return "exception"; 
    }
    
    String name = cacheViews[pos].mapSourceName;    
    try
    {
      CacheInstanceConfig cfg = cacheViews[pos];
      this.xmlConfig = cfg.getOriginalXmlDef();
      return "view_details";
    }
    catch (Exception ex)
    {
      JSFUtils.addErrorMessage("No details about map tile layer can be found: "+name);
      return "exception";
    }
  }
  
  public String viewMap()
  {
    if(uiTable==null)
      return null;
    
    RowKeySet rows = uiTable.getSelectionState();
    Set set = rows.getKeySet();
    Iterator iter = set.iterator();
    int pos = -1;
    while (iter.hasNext()) 
    {
      pos = Integer.parseInt((String) iter.next());
    }
    if(pos<0)
    {
      JSFUtils.addErrorMessage("A map tile layer must be selected first!");
      return "exception"; 
    }
    
    // selectedCache is assigned before the manageMapTiles bean's initMap is called and "view_map"
    // is returned.
    this.selectedCache = cacheViews[pos];
    
    ManageMapTiles mmt = (ManageMapTiles)JSFUtils.getManagedBean("manageMapTiles");
    mmt.initMap();
    
    return "view_map";
  }

  public String getXmlConfig()
  {
    return xmlConfig;
  }

  public CacheInstanceConfig getSelectedCache()
  {
    return selectedCache;
  }
  
  public String getSelectedCacheSRID()
  {
    // The SRID is returned as text by concatenating it with an empty string.
    return selectedCache.getCoordinateSystem().srid+"";
  }
  
  public int getSelectedCacheZoomLevels()
  {
    return selectedCache.zoomLevels.getZoomLevelsCount();
  }
  
  /**
   * Reads the selection from the "adminMCIs" managed bean, not from this instance. It hands a
   * clone() of that config to the "edit_cache_instance" bean's init and then navigates there.
   */
  public String editCacheInstance()
  {
    EditCacheInstance eci = (EditCacheInstance)JSFUtils.getManagedBean("edit_cache_instance");
    MapCacheInstances mcis = (MapCacheInstances)JSFUtils.getManagedBean("adminMCIs");
    if(mcis.selectedCache == null)
    {
      JSFUtils.addErrorMessage("A map tile layer must be selected first!");
      return "exception";
    }
    
    eci.init(mcis.selectedCache.clone());
    return "edit_cache_instance";
  }
}
