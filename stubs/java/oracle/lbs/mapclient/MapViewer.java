// Stand-in for MapViewer's Java client API: the style type names.
package oracle.lbs.mapclient;

public class MapViewer {
    public static final String STYLE_COLOR = "COLOR";
    public static final String STYLE_MARKER = "MARKER";
    public static final String STYLE_AREA = "AREA";
    public static final String STYLE_LINE = "LINE";
    public static final String STYLE_TEXT = "TEXT";
    public static final String STYLE_ADVANCED = "ADVANCED";
}
