// Stand-in for MapViewer's RealWorker: holds the running map server's configuration.
package oracle.lbs.mapserver.core;

public class RealWorker {
    private static volatile MapperConfig config;

    /** The configuration of the running map server, null until oms has started. */
    public static MapperConfig getConfig() {
        return config;
    }

    public static void setConfig(MapperConfig cfg) {
        config = cfg;
    }
}
