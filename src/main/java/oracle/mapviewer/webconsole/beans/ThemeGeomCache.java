/*
 * Lets an administrator pick a data source, list its predefined themes and purge the server's
 * cached theme data, either for one theme or for every theme of that data source. Choosing a data
 * source through dataSrcSelectionChanged reloads the theme list. Both purge actions go through the
 * oms.server singleton and report the result as a page message with a "success" or "exception"
 * outcome. getCacheSize formats the size reported by CacheMgr2 as bold HTML text.
 */
package oracle.mapviewer.webconsole.beans;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.webconsole.JSFUtils;
import oracle.sdovis.CacheMgr2;

/**
 * Backing bean for purging cached theme geometry data.
 *
 */
public class ThemeGeomCache {
    String      selectedDataSrc;
    SelectItem[] allThemes;
    String      selectedTheme;


    private void initFields() {
        allThemes = new SelectItem[0];
    }

    public ThemeGeomCache() {
        initFields();
    }

    /**
     * A null name array, a null config or any exception leaves an empty theme list. Each theme
     * name serves as both value and label.
     */
    public void fetchAllThemes(ActionEvent e) {
        try {
            String[] ts = RealWorker.getConfig().listPredefinedThemeNames(selectedDataSrc);
            if (ts == null) {
                allThemes = new SelectItem[0];
                return;
            }

            allThemes = new SelectItem[ts.length];
            for (int i = 0; i < ts.length; i++)
                allThemes[i] = new SelectItem(ts[i], ts[i]);
        } catch (Exception ex) {
            System.err.println(ex);
            allThemes = new SelectItem[0];
        }
    }

    public void setSelectedDataSrc(String selectedDataSrc) {
        System.out.println("setSelectedDataSrc: " + selectedDataSrc);
        this.selectedDataSrc = selectedDataSrc;
    }

    public String getSelectedDataSrc() {
        return selectedDataSrc;
    }

    public SelectItem[] getAllThemes() {
        return allThemes;
    }

    public void setSelectedTheme(String selectedTheme) {
        this.selectedTheme = selectedTheme;
    }

    public String getSelectedTheme() {
        return selectedTheme;
    }


    /**
     * Both a data source and a theme must be chosen first. A missing server becomes an
     * IllegalStateException carrying the mv_not_ready text, which the catch reports through the
     * same error message as a failed purge.
     */
    public String purgeThemeCache() {
        try {
            if (selectedTheme == null || selectedDataSrc == null) {
                JSFUtils.addErrorMessage("must select a data source and a theme.");
                return "exception";
            }

            if (oms.server != null)
                oms.server.clearThemeDataCache(selectedDataSrc, selectedTheme);
            else
                throw new IllegalStateException(JSFUtils.getStringFromBundle("mv_not_ready"));
            JSFUtils.addInfoMessage("Cached theme data purged successfully [" + selectedDataSrc + ":" + selectedTheme + "] !");
            return "success";
        } catch (Exception ex) {
            JSFUtils.addErrorMessage("error purging cached theme data : " + ex.getMessage());
            return "exception";
        }
    }

    /**
     * Needs only the selected data source, not a theme.
     */
    public String purgeAllThemesCache() {
        try {
            if (oms.server != null)
                oms.server.clearAllThemeDataCaches(selectedDataSrc);
            else
                throw new IllegalStateException(JSFUtils.getStringFromBundle("mv_not_ready"));
            JSFUtils.addInfoMessage("All cached spatial data has been cleared for datasource: " + selectedDataSrc + ".");
            return "success";
        } catch (Exception ex) {
            JSFUtils.addErrorMessage("error purging cached spatial data for data source '" + selectedDataSrc + "' : " +
                                     ex.getMessage());
            return "exception";
        }
    }
    
    /**
     * Stores the new selection even when it is null. The theme list is fetched only when a config
     * exists, the user is an admin and a data source was chosen; otherwise it is emptied.
     */
    public void dataSrcSelectionChanged(ValueChangeEvent e) {
        String dsrc = (String) e.getNewValue();
        System.out.println("new datasrc selected: " + dsrc);
        selectedDataSrc = dsrc;
        MapperConfig cfg = RealWorker.getConfig();
        if (cfg != null && JSFUtils.isAdmin() && dsrc != null)
            fetchAllThemes(null);
        else
            allThemes = new SelectItem[0];
    }

    /**
     * Integer division truncates. Below 10000 KB the size is shown in KB, otherwise in whole MB,
     * so 20,971,520 bytes is 20480 KB and shows as "<B>20 MB</B>".
     */
    public String getCacheSize() {
        long s = CacheMgr2.getCurrentSize();
        long kb = s / 1024;
        if (kb < 10000) 
            return "<B>" + kb + " KB</B>";
        else
            return "<B>" + (kb / 1024) + " MB</B>";
    }
    
}
