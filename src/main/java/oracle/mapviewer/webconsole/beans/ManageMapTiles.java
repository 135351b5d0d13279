/*
 * Backs a map-tile management page. It holds the map position, zoom, selected levels and rectangle
 * chosen for one cache instance, then submits prefetch, clear or refresh requests to the tile
 * admin task manager and tracks the resulting task's status. initMap must run first, since it
 * takes the selected cache from the adminMCIs managed bean and creates the selectedLevels list
 * that later operations read. Only one submitted task is tracked at a time through operationId,
 * and a new operation is refused while that task reports "Being processed.". Poll events call back
 * into refreshOperationStatus to keep the shown status current.
 */
package oracle.mapviewer.webconsole.beans;

import java.util.ArrayList;
import java.util.List;

import oracle.adf.view.faces.event.PollEvent;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.admin.TileAdminTaskManager;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.mapviewer.webconsole.JSFUtils;

public class ManageMapTiles {
    String bbox;

    int zoomLevelCount;

    double mapX;

    double mapY;

    int zoomLevel;

    boolean showMap;

    List selectedLevels;

    CacheInstanceConfig cacheConfig;

    private String selectedRectangle;

    /**
     * Id of the last submitted task; -1 means none has been submitted yet, which
     * refreshOperationStatus turns into an empty status.
     */
    long operationId;

    String operationStatus;

    String currentOperation;

    private void initFields() {
        bbox = "";
        zoomLevelCount = 0;
        mapX = 0;
        mapY = 0;
        zoomLevel = 0;
        showMap = false;
        selectedLevels = null;
        cacheConfig = null;
        operationId = -1;
        operationStatus = "";
        currentOperation = "";
    }

    public String getBoundingBox() {
        return bbox;
    }

    public void setBoundingBox(String bbox) {
        this.bbox = bbox;
    }

    public void setZoomLevelCount(int zoomLevels) {
        this.zoomLevelCount = zoomLevels;
    }

    public int getZoomLevelCount() {
        return zoomLevelCount;
    }

    /**
     * Joins the selected levels with commas, so a selection of 2 and 5 gives "2,5" and an empty
     * list gives "". It needs selectedLevels to be non-null, which initMap ensures.
     */
    private String getZoomLevelsString() {
        String levels = "";
        for (int i = 0; i < selectedLevels.size(); i++) {
            if (i > 0)
                levels += ",";
            levels += selectedLevels.get(i);
        }
        return levels;
    }

    /**
     * Refreshes the status first so that a finished task no longer blocks a new one. While the
     * previous task is still running it returns the "tile_operation_not_allowed" outcome;
     * otherwise it returns null so the page is redisplayed.
     */
    private String performTileOperation(int type) {
        refreshOperationStatus();
        if (operationStatus.equals("Being processed.")) {
            return "tile_operation_not_allowed";
        }

        // The summary is shown through getCurrentOperation and is also quoted in the error message
        // if submission fails.
        currentOperation = "Operation:";
        switch (type) {
        case MapCacheRequest.PREFETCH:
            currentOperation += "Prefetch tiles";
            break;
        case MapCacheRequest.CLEAR:
            currentOperation += "Clear tiles";
            break;
        case MapCacheRequest.REFRESH:
            currentOperation += "Refresh tiles";
            break;
        }
        currentOperation += "\n";
        currentOperation += "Instance:" + cacheConfig.dataSource + "."
                + cacheConfig.mapSourceName + "\n";
        String zoomLevels = getZoomLevelsString();
        currentOperation += "Zoom Level(s):" + zoomLevels + "\n";
        currentOperation += "Bounding box:\n" + selectedRectangle;

        MapCacheRequest mcReq = new MapCacheRequest();
        mcReq.requestType = type;
        mcReq.setDataSource(cacheConfig.dataSource);
        mcReq.setMapSourceName(cacheConfig.mapSourceName);
        mcReq.setZoomLevels(zoomLevels);
        mcReq.setBoundingBox(selectedRectangle);

        // The id and status change only when the task is created; if creation throws, the previous
        // id and status stay in place.
        try {
            TileAdminTask task = TileAdminTaskManager.createNewTask(mcReq);
            operationId = task.id;
            operationStatus = "Being processed.";
        } catch (Exception e) {
            JSFUtils.addErrorMessage("Failed to submit map tile operation ["
                    + currentOperation + "] : " + e.getMessage());
        }
        return null;
    }

    public String prefetchTiles() {
        return performTileOperation(MapCacheRequest.PREFETCH);
    }

    public String clearTiles() {
        return performTileOperation(MapCacheRequest.CLEAR);
    }

    public String refreshTiles() {
        return performTileOperation(MapCacheRequest.REFRESH);
    }

    /**
     * @return mapX
     *            in the form of percentage, 0-100
     */
    public String getMapCenterX() {
        return mapX + "";
    }

    /**
     * @param value
     *            mapX in the form of percentage, 0-100
     */
    public void setMapCenterX(String value) {
        // Input that cannot be parsed is ignored and the previous value is kept; the Y and zoom
        // level setters behave the same way.
        try {
            mapX = Double.parseDouble(value);
        } catch (Exception e) {
        }
    }

    /**
     * @return mapY
     *            in the form of percentage, 0-100
     */
    public String getMapCenterY() {
        return mapY + "";
    }

    /**
     * @param value
     *            mapY in the form of percentage, 0-100
     */
    public void setMapCenterY(String value) {
        try {
            mapY = Double.parseDouble(value);
        } catch (Exception e) {
        }
    }

    public String getZoomLevel() {
        return zoomLevel + "";
    }

    public void setZoomLevel(String value) {
        try {
            zoomLevel = Integer.parseInt(value);
        } catch (Exception e) {
        }

    }

    public String getShowMap() {
        return showMap + "";
    }

    public void setShowMap(String value) {
        // only the "true" will set showMap to true
        showMap = "true".equalsIgnoreCase(value);
    }

    public void setSelectedLevels(List selection) {
        selectedLevels = selection;
    }

    public List getSelectedLevels() {
        return selectedLevels;
    }

    /**
     * Resets the view and the level selection for the cache currently chosen in the adminMCIs
     * bean. zoomLevelCount is taken from that cache's zoom level configuration.
     */
    public void initMap() {
        MapCacheInstances mcis = (MapCacheInstances) JSFUtils.getManagedBean("adminMCIs");
        cacheConfig = mcis.selectedCache;

        mapX = 0;
        mapY = 0;
        zoomLevel = 0;
        showMap = false;
        selectedLevels = new ArrayList();
        zoomLevelCount = cacheConfig.zoomLevels.getZoomLevelsCount();
    }

    public void setSelectedRectangle(String selectedRectangle) {
        this.selectedRectangle = selectedRectangle;
    }

    public String getSelectedRectangle() {
        return selectedRectangle;
    }

    /**
     * Reads the status string of the tracked task from the task manager, and returns null so the
     * current page is redisplayed.
     */
    public String refreshOperationStatus() {
        if (operationId >= 0) {
            operationStatus = TileAdminTaskManager.getTask(operationId).
                getStatusString();
        } else {
            operationStatus = "";
        }
        return null;
    }

    public boolean getOperationBeingProcessed() {
        return "Being processed.".equals(operationStatus);
    }

    public String getOperationStatus() {
        return operationStatus;
    }

    /**
     * Each poll event from the page refreshes the status, so progress updates without any user
     * action.
     */
    public void updateOperationStatus(PollEvent pollEvent) {
        refreshOperationStatus();
    }

    public String getCurrentOperation() {
        return currentOperation;
    }

    //Used so the jsf only renders the rectangle selector map for builtin & external
    //tile layers.
    public boolean getIsBuiltinExternalTileLayer() {
        // Relies on cacheConfig having been set by initMap.
        return cacheConfig.isClientSideTileAccess();
    }

    public ManageMapTiles() {
        super();
        initFields();
    }
}
