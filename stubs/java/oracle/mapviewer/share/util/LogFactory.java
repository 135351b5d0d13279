// Stand-in for MapViewer's logging factory: java.util.logging loggers by component.
package oracle.mapviewer.share.util;

import java.util.logging.Logger;

public class LogFactory {
    public enum LoggerEnum {
        WEBCONSOLE("oracle.mapviewer.webconsole");

        final String name;

        LoggerEnum(String name) {
            this.name = name;
        }
    }

    public static Logger getLogger(LoggerEnum which) {
        return Logger.getLogger(which.name);
    }
}
