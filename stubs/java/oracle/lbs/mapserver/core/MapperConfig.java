// Stand-in for MapViewer's MapperConfig: the map server's configuration read from
// mapViewerConfig.xml (its map_data_source elements), with the metadata of each data source
// answered by the stand-in database (StandInDatabase) and cached per data source.
package oracle.lbs.mapserver.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;

public class MapperConfig {
    public static class MapDataSource {
        public String name;
        public String containerDS;
        public String jdbcHost;
        public String jdbcSID;
        public String jdbcPort;
        public String jdbcMode;
        public String jdbcUser;
        public String jdbcPasswd;
        public String tnsName;
        public int maxConn;
        public int numMappers;
    }

    public String versionString = "Ver11_1_1 (map server stand-in)";
    public String docRootPath;
    public MapDataSource[] mapDataSources;

    private final String configFileName;
    /** metadata lists read from the database, by data source name (upper case), then by list */
    private final Map<String, Map<String, List<Element>>> metadata = new HashMap<String, Map<String, List<Element>>>();

    /** Reads the config file; a file that does not parse throws. */
    public MapperConfig(String configFileName, String docRootPath) throws Exception {
        this.configFileName = configFileName;
        this.docRootPath = docRootPath;
        DOMParser parser = new DOMParser();
        try (InputStream in = new FileInputStream(configFileName)) {
            parser.parse(in);
        }
        List<MapDataSource> dss = new ArrayList<MapDataSource>();
        for (Element e : StandInDatabase.children(parser.getDocument().getDocumentElement(), "map_data_source")) {
            MapDataSource ds = new MapDataSource();
            ds.name = value(e, "name");
            ds.containerDS = value(e, "container_ds");
            ds.jdbcHost = value(e, "jdbc_host");
            ds.jdbcSID = value(e, "jdbc_sid");
            ds.jdbcPort = value(e, "jdbc_port");
            ds.jdbcMode = value(e, "jdbc_mode");
            ds.jdbcUser = value(e, "jdbc_user");
            ds.jdbcPasswd = value(e, "jdbc_password");
            ds.tnsName = value(e, "jdbc_tns_name");
            ds.maxConn = number(e, "max_connections", 100);
            ds.numMappers = number(e, "number_of_mappers", 3);
            dss.add(ds);
        }
        mapDataSources = dss.toArray(new MapDataSource[dss.size()]);
    }

    private static String value(Element e, String attribute) {
        String v = e.getAttribute(attribute);
        return v.length() == 0 ? null : v;
    }

    private static int number(Element e, String attribute, int dflt) {
        String v = value(e, attribute);
        return v == null ? dflt : Integer.parseInt(v.trim());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public synchronized String[] listDataSourceNames() {
        String[] names = new String[mapDataSources.length];
        for (int i = 0; i < names.length; i++)
            names[i] = mapDataSources[i].name;
        return names;
    }

    /** The data source of that name (any case); an unknown name throws. */
    public synchronized MapDataSource findDataSource(String name) {
        for (MapDataSource ds : mapDataSources)
            if (ds.name.equalsIgnoreCase(name))
                return ds;
        throw new IllegalArgumentException("data source not found: " + name);
    }

    public synchronized void addMapDataSource(String name, String containerDS, String user, String passwd,
                                              String tnsName, String host, String port, String sid, String mode,
                                              int maxConn, int numMappers, boolean allowJdbcThemeBasedFOI) {
        for (MapDataSource ds : mapDataSources)
            if (ds.name.equalsIgnoreCase(name))
                throw new IllegalArgumentException("data source " + name + " already exists");
        if (isEmpty(containerDS) && isEmpty(tnsName) && (isEmpty(host) || isEmpty(port) || isEmpty(sid)))
            throw new IllegalArgumentException("a container data source, a TNS name or host, port and SID are needed");
        MapDataSource ds = new MapDataSource();
        ds.name = name;
        ds.containerDS = containerDS;
        ds.jdbcUser = user;
        ds.jdbcPasswd = passwd;
        ds.tnsName = tnsName;
        ds.jdbcHost = host;
        ds.jdbcPort = port;
        ds.jdbcSID = sid;
        ds.jdbcMode = mode;
        ds.maxConn = maxConn;
        ds.numMappers = numMappers;
        mapDataSources = Arrays.copyOf(mapDataSources, mapDataSources.length + 1);
        mapDataSources[mapDataSources.length - 1] = ds;
    }

    /** Removes a data source; false for an unknown name or a wrong password. */
    public synchronized boolean removeDataSource(String name, String password) {
        List<MapDataSource> dss = new ArrayList<MapDataSource>(Arrays.asList(mapDataSources));
        for (MapDataSource ds : dss) {
            if (ds.name.equalsIgnoreCase(name)) {
                if (ds.jdbcPasswd == null ? password != null : !ds.jdbcPasswd.equals(password))
                    return false;
                dss.remove(ds);
                mapDataSources = dss.toArray(new MapDataSource[dss.size()]);
                metadata.remove(ds.name.toUpperCase());
                return true;
            }
        }
        return false;
    }

    /** Drops the cached metadata of a data source; an unknown name throws. */
    public synchronized void clearMetadataCache(String dsName) {
        metadata.remove(findDataSource(dsName).name.toUpperCase());
    }

    private synchronized List<Element> metadata(String dsName, String tag) {
        MapDataSource ds = findDataSource(dsName);
        Map<String, List<Element>> lists = metadata.get(ds.name.toUpperCase());
        if (lists == null)
            metadata.put(ds.name.toUpperCase(), lists = new HashMap<String, List<Element>>());
        List<Element> list = lists.get(tag);
        if (list == null)
            lists.put(tag, list = StandInDatabase.list(ds.jdbcUser, tag));
        return list;
    }

    private static String[] names(List<Element> elements) {
        String[] names = new String[elements.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = elements.get(i).getAttribute("name");
        return names;
    }

    public String[] listMapNames(String dsName) {
        return names(metadata(dsName, "map"));
    }

    public String[] listPredefinedThemeNames(String dsName) {
        return names(metadata(dsName, "theme"));
    }

    /** A row per theme of the map: name, min_scale, max_scale, info_columns, label_always_on,
     *  then min_dist, selectable_in_svg and onclick at 12 to 14; null where not set. */
    public String[][] listPredefinedThemeNamesScales(String dsName, String map) {
        String[] columns = { "name", "min_scale", "max_scale", "info_columns", "label_always_on" };
        for (Element m : metadata(dsName, "map")) {
            if (!m.getAttribute("name").equalsIgnoreCase(map))
                continue;
            List<Element> themes = StandInDatabase.children(m, "theme");
            String[][] rows = new String[themes.size()][15];
            for (int i = 0; i < rows.length; i++) {
                Element t = themes.get(i);
                for (int c = 0; c < columns.length; c++)
                    rows[i][c] = value(t, columns[c]);
                rows[i][12] = value(t, "min_dist");
                rows[i][13] = value(t, "selectable_in_svg");
                rows[i][14] = value(t, "onclick");
            }
            return rows;
        }
        return new String[0][];
    }

    /** The names of the styles of a type, of all types when type is null. */
    public String[] listStyleNames(String dsName, String type) {
        List<Element> styles = new ArrayList<Element>();
        for (Element s : metadata(dsName, "style"))
            if (type == null || s.getAttribute("type").equalsIgnoreCase(type))
                styles.add(s);
        return names(styles);
    }
}
