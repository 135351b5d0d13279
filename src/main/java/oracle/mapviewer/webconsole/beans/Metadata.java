/*
 * Backs an admin metadata page. On construction and on each refresh it loads the data source names
 * from the server config and the map cache instance names, then seeds four independent data source
 * selections with the first data source. Each listing action (base maps, predefined themes, themes
 * of one map, styles) reads its own selection field, queries the config and stores the resulting
 * names in an array the page displays. A failed query empties that array and queues an error
 * message. When no data source exists, clearAll empties every result and selection.
 */
package oracle.mapviewer.webconsole.beans;

import java.util.Vector;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapclient.MapViewer;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.webconsole.JSFUtils;

/**
 * LBS metadata browsing page backing bean.
 *
 */
public class Metadata {

  /**
   * Filled as a side effect of getMicInstances, which refresh calls.
   */
  String[] micInstances; // map cache instances

  String[] baseMaps; // admin metadata page

  String[] allThemes;  // admin metadata page

  String[] mapThemes;

  String requestFrame;

  SelectItem[] dsrcList; // for admin map meta.
  /**
   * Read by fetchMaps. refresh sets it to the first dsrcList value, which is the uppercased data
   * source name.
   */
  String selectedDataSrc; // for admin metadata page

  /**
   * Read by fetchAllThemes.
   */
  String selectedDataSrc2; // for admin metadata page

  /**
   * Drives buildMapList and fetchThemesInMaps, together with selectedMap3.
   */
  String selectedDataSrc3;

  /**
   * Read by fetchStyles.
   */
  String selectedDataSrc4;

  SelectItem[] mapList; // for admin map meta.
  String selectedMap3;

  SelectItem[] styleTypes; // for admin style list.
  /**
   * Holds either a value from styleTypes or the "ALL" sentinel; fetchStyles tests it with
   * startsWith.
   */
  String selectedStyleType;

  String[] styles;
  
  boolean onlyInMap;

  private void initFields() {
    selectedStyleType = "COLOR";
    onlyInMap = false;
  }

  /**
   * Runs a full refresh so the lists are populated before the page first renders.
   */
  public Metadata() {
    initFields();
    refresh(null);
  }

  /**
   * Order matters: getDataSources rebuilds dsrcList, and calls clearAll when it is empty, before
   * the selections are seeded from it. With data sources, all four selections become the first
   * entry's value and the map list is built for it. Without any, the selections become empty
   * strings and buildMapList clears the map list. The style type list is rebuilt on every call.
   */
  public void refresh(ActionEvent e) {
    getDataSources();
    getMicInstances();
    if (dsrcList != null && dsrcList.length > 0) {
        selectedDataSrc  = (String) dsrcList[0].getValue();
        selectedDataSrc2 = (String) dsrcList[0].getValue();
        selectedDataSrc3 = (String) dsrcList[0].getValue();
        selectedDataSrc4 = (String) dsrcList[0].getValue();
        buildMapList(selectedDataSrc3);
    } else {
        selectedDataSrc  = selectedDataSrc2 = selectedDataSrc3 = selectedDataSrc4 = "";
        buildMapList(null);
    }
    // build styles list
    styleTypes = new SelectItem[7];
    styleTypes[0] = new SelectItem(MapViewer.STYLE_COLOR, "COLOR");
    styleTypes[1] = new SelectItem(MapViewer.STYLE_MARKER, "MARKER");
    styleTypes[2] = new SelectItem(MapViewer.STYLE_AREA, "AREA");
    styleTypes[3] = new SelectItem(MapViewer.STYLE_LINE, "LINE");
    styleTypes[4] = new SelectItem(MapViewer.STYLE_TEXT, "TEXT");
    styleTypes[5] = new SelectItem(MapViewer.STYLE_ADVANCED, "ADVANCED");
    // Sentinel entry: for any type starting with "ALL", fetchStyles passes null instead of a type
    // to listStyleNames.
    styleTypes[6] = new SelectItem("ALL", "ALL TYPES");
  }
  
  /**
   * Called when no data sources exist. It resets every result to an empty array and every
   * selection to null; refresh then overwrites the four data source selections with empty strings.
   */
  void clearAll() {
    baseMaps = new String[0];
    allThemes = new String[0];
    mapThemes = new String[0];
    selectedDataSrc = selectedDataSrc2 = selectedDataSrc3 = selectedDataSrc4 = null;
    mapList = new SelectItem[0];
    selectedMap3 = null;
    styles = new String[0];
    onlyInMap = false;
  }
  
  /**
   * Lists data source names from the current config, treating a null config or a null name array
   * as empty. Each SelectItem uses the uppercased name as its value and the original as its label,
   * so "mvdemo" becomes value "MVDEMO" with label "mvdemo". On an exception it logs and returns an
   * empty array without rebuilding dsrcList.
   */
  public String[] getDataSources() {
    try {
        MapperConfig cfg = RealWorker.getConfig();
        String[] res = (cfg == null)? new String[0] : cfg.listDataSourceNames();
        dsrcList = new SelectItem[res != null? res.length : 0];
        for (int i = 0; i < dsrcList.length; i++) {
          dsrcList[i] = new SelectItem(res[i].toUpperCase(), res[i]);
        }
        if (dsrcList.length == 0)
          clearAll();
        return res;
    } catch (Exception ex) {
        System.err.println("error obtaining data soruces list.");
        ex.printStackTrace(System.err);
        return new String[0];
    }
  }

  public String getRequestFrame() {
    return requestFrame;
  }

  public SelectItem[] getDsrcList() {
    return dsrcList;
  }

  public void setSelectedDataSrc(String selectedDataSrc) {
    this.selectedDataSrc = selectedDataSrc;
  }

  public String getSelectedDataSrc() {
    return selectedDataSrc;
  }

  public String[] getBaseMaps() {
    return baseMaps;
  }

  /**
   * A null config or a failing call empties baseMaps and queues a page error message.
   */
  public void fetchMaps(ActionEvent e) {
    try {
        baseMaps = RealWorker.getConfig().listMapNames(selectedDataSrc);
    } catch (Exception ex) {
        System.err.println(ex);
        baseMaps = new String[0];
        JSFUtils.addErrorMessage("error fetching base maps: " + ex.getMessage());
    }
  }
  
  /**
   * Picks the result panel to clear from the id of the component that fired the event; an unknown
   * id clears nothing. renderResponse then skips the remaining JSF phases and goes straight to
   * rendering.
   */
  public void clearResults(ActionEvent e) {
    String compId = e.getComponent().getId();
    if ("r_maps".equalsIgnoreCase(compId))
      baseMaps = new String[0];
    else if ("r_themes".equalsIgnoreCase(compId))
      allThemes = new String[0];
    else if ("r_themes_in_map".equalsIgnoreCase(compId))
      mapThemes = new String[0];
    else if ("r_styles".equalsIgnoreCase(compId))
      styles = new String[0];

    FacesContext.getCurrentInstance().renderResponse();
  }

  /**
   * Ignores a null new value; otherwise it rebuilds the map list for the newly chosen data source
   * and preselects its first map.
   */
  public void dsrc3Changed(ValueChangeEvent ve) {
    String nv = (String) ve.getNewValue();
    if (nv == null)
      return;
    buildMapList(nv);
  }
  
  /**
   * A null or empty data source, or one with no maps, yields an empty list and no selected map.
   * Otherwise each map name serves as both value and label, and selectedMap3 is set to the first
   * one, so maps {A, B} give selectedMap3 "A". An exception is only logged, and mapList and
   * selectedMap3 keep their previous values.
   */
  void buildMapList(String dsrc) {
    if (dsrc == null || dsrc.length() == 0) {
      selectedMap3 = null;
      mapList = new SelectItem[0];
      return;
    }
    try {
        String[] baseMaps3 = RealWorker.getConfig().listMapNames(dsrc);
        if (baseMaps3 == null || baseMaps3.length == 0) {
          selectedMap3 = null;
          mapList = new SelectItem[0];
          return;
        }
        mapList = new SelectItem[baseMaps3 != null? baseMaps3.length : 0];
        for (int i = 0; i < mapList.length; i++) {
          mapList[i] = new SelectItem(baseMaps3[i], baseMaps3[i]);
        }
        selectedMap3 = baseMaps3[0];
    } catch (Exception ex) {
        System.err.println(ex);
    }
  }

  public void setMapList(SelectItem[] mapList) {
    this.mapList = mapList;
  }

  public SelectItem[] getMapList() {
    return mapList;
  }

  public void setSelectedMap3(String selectedMap3) {
    this.selectedMap3 = selectedMap3;
  }

  public String getSelectedMap3() {
    return selectedMap3;
  }

  public void fetchAllThemes(ActionEvent e) {
    try {
      allThemes = RealWorker.getConfig().listPredefinedThemeNames(selectedDataSrc2);
    } catch (Exception ex) {
        System.err.println(ex);
        allThemes = new String[0];
        JSFUtils.addErrorMessage("error fetching themes: " + ex.getMessage());
    }
  }

  /**
   * Each returned row describes one theme, with its name at index 0, and only the names are kept
   * for display. The rest of the loop prints an XML-like predefined_theme fragment to standard
   * output from indexes 1–4 and 12–14. A row with fewer than 15 entries therefore throws, and the
   * catch empties mapThemes.
   */
  public void fetchThemesInMaps(ActionEvent e) {
    try {
      String[][] themeScales = RealWorker.getConfig().listPredefinedThemeNamesScales(selectedDataSrc3, selectedMap3);
      mapThemes = new String[themeScales.length];
      for (int i = 0; i < themeScales.length; i++) {
        String[] t = themeScales[i];
        mapThemes[i] = t[0];

        // java debug
        System.out.println("\n<predefined_theme name=\"" + t[0] + "\"");
        if (t[1] != null)
          System.out.println(" min_scale=\"" + t[1] + "\"");
        if (t[2] != null)
          System.out.println(" max_scale=\"" + t[2] + "\"");
        if (t[3] != null)
          System.out.println(" info_columns=\"" + t[3] + "\"");
        if (t[4] != null)
          System.out.println(" label_always_on=\"" + t[4] + "\"");
        if (t[12] != null)
          System.out.println(" min_dist=\"" + t[12] + "\"");
        if (t[13] != null)
          System.out.println(" selectable_in_svg=\"" + t[13] + "\"");
        if (t[14] != null)
          System.out.println(" onclick=\"" + t[14] + "\"");
        System.out.println(" />");
      }
    } catch (Exception ex) {
        ex.printStackTrace(System.err);
        mapThemes = new String[0];
        JSFUtils.addErrorMessage("error fetching themes of the map: " + ex.getMessage());
    }
  }

  public void fetchStyles(ActionEvent e) {
    try {
      String type = null;
      if (!selectedStyleType.startsWith("ALL"))
        type = selectedStyleType;

      styles = RealWorker.getConfig().listStyleNames(selectedDataSrc4, type);
    } catch (Exception ex) {
        System.err.println(ex);
        styles = new String[0];
        JSFUtils.addErrorMessage("error fetching styles: " + ex.getMessage());
    }
  }

  public void setSelectedDataSrc2(String selectedDataSrc2) {
    this.selectedDataSrc2 = selectedDataSrc2;
  }

  public String getSelectedDataSrc2() {
    return selectedDataSrc2;
  }

  public void setOnlyInMap(boolean onlyInMap) {
    this.onlyInMap = onlyInMap;
  }

  public boolean isOnlyInMap() {
    return onlyInMap;
  }

  public void setAllThemes(String[] allThemes) {
    this.allThemes = allThemes;
  }

  public String[] getAllThemes() {
    return allThemes;
  }

  public void setSelectedDataSrc3(String selectedDataSrc3) {
    this.selectedDataSrc3 = selectedDataSrc3;
  }

  public String getSelectedDataSrc3() {
    return selectedDataSrc3;
  }

  public void setMapThemes(String[] mapThemes) {
    this.mapThemes = mapThemes;
  }

  public String[] getMapThemes() {
    return mapThemes;
  }

  /**
   * Parses the status text from the map cache server by string search rather than with an XML
   * parser. Each pass finds the next cache_instance tag and takes the text between name=" and the
   * next quote. It then cuts res to start at that tag's "/>" so the next search moves past it; two
   * tags named a and b give {"a", "b"}. A missing server returns an empty array. So does any
   * exception, such as a tag with no "/>", after it is logged.
   */
  public String[] getMicInstances() {
    if (MCSServlet.server == null)
        return new String[0];
    try {
        String res = MCSServlet.server.getStatus();
        Vector v = new Vector(5);
        int idx = -1, idx2 = 0;
        while ( (idx = res.indexOf("<cache_instance ")) >= 0 ) {
          idx2 = res.indexOf("/>", idx + "<cache_instance ".length());
          int _idx = res.indexOf("name=\"", idx + "<cache_instance ".length());
          int _idx2 = res.indexOf("\"", _idx + "name=\"".length());
          String name = res.substring(_idx + "name=\"".length(), _idx2);
          v.add(name);
          res = res.substring(idx2, res.length());
        }
        micInstances = (String[]) v.toArray(new String[v.size()]);
        if (micInstances == null)
          micInstances = new String[0];
        return micInstances;
    } catch (Exception ex) {
        System.err.println("error obtaining Map Cache instance list.");
        return new String[0];
    }
  }

  public void setSelectedDataSrc4(String selectedDataSrc4)
  {
    this.selectedDataSrc4 = selectedDataSrc4;
  }

  public String getSelectedDataSrc4()
  {
    return selectedDataSrc4;
  }

  public void setSelectedStyleType(String selectedStyleType)
  {
    this.selectedStyleType = selectedStyleType;
  }

  public String getSelectedStyleType()
  {
    return selectedStyleType;
  }

  public void setStyles(String[] styles)
  {
    this.styles = styles;
  }

  public String[] getStyles()
  {
    return styles;
  }

  public SelectItem[] getStyleTypes()
  {
    return styleTypes;
  }

  /**
   * Zero when dsrcList is null or empty, otherwise its length.
   */
  public int getNumDataSrcs() {
      return (dsrcList == null || dsrcList.length == 0)?0:dsrcList.length;
  }

}
