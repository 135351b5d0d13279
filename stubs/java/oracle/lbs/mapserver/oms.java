// Stand-in for MapViewer's map server servlet (oms, at /omserver). It reads the map server's
// config into RealWorker, restarts on it, clears cached metadata and theme data, and answers
// XML requests: a map request with an image of the asked size, background and format with
// nothing drawn on it (this stand-in renders nothing and reaches no database), any other
// request with an oms_error.
package oracle.lbs.mapserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.sdovis.CacheMgr2;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;

public class oms extends HttpServlet {
    /** context parameter naming another config file than WEB-INF/conf/mapViewerConfig.xml */
    public static final String CONFIG_FILE_PARAM = "oracle.mapviewer.config_file";

    public static oms server;

    private static String configFile;
    private static String docRoot;

    public void init() throws ServletException {
        ServletContext ctx = getServletContext();
        docRoot = new File(ctx.getRealPath("/")).getAbsolutePath() + File.separator;
        configFile = ctx.getInitParameter(CONFIG_FILE_PARAM);
        if (configFile == null)
            configFile = docRoot + "WEB-INF" + File.separator + "conf" + File.separator + "mapViewerConfig.xml";
        try {
            restart();
        } catch (Exception ex) {
            throw new ServletException("cannot read " + configFile + ": " + ex.getMessage(), ex);
        }
        server = this;
    }

    /** Reads the config file again; a file that does not parse throws and the running config stays. */
    public static void restart() throws Exception {
        RealWorker.setConfig(new MapperConfig(configFile, docRoot));
    }

    public void clearCache(String dataSource) {
        RealWorker.getConfig().clearMetadataCache(dataSource);
    }

    public void clearThemeDataCache(String dataSource, String theme) {
        CacheMgr2.clear(RealWorker.getConfig().findDataSource(dataSource).name, theme);
    }

    public void clearAllThemeDataCaches(String dataSource) {
        CacheMgr2.clear(RealWorker.getConfig().findDataSource(dataSource).name, null);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            String xml = req.getParameter("xml_request");
            if (xml == null)
                throw new IllegalArgumentException("no xml_request");
            DOMParser parser = new DOMParser();
            parser.parse(new StringReader(xml.trim()));
            Element r = parser.getDocument().getDocumentElement();
            if (!"map_request".equals(r.getTagName()))
                throw new UnsupportedOperationException(r.getTagName()
                    + ": this stand-in of the map server runs no queries");
            String[] maps = RealWorker.getConfig().listMapNames(r.getAttribute("datasource"));
            if (!Arrays.asList(maps).contains(r.getAttribute("basemap").toUpperCase()))
                throw new IllegalArgumentException("base map not found: " + r.getAttribute("basemap"));
            String format = r.getAttribute("format").toUpperCase();
            if (!format.matches("(PNG|GIF|JPEG)_STREAM"))
                throw new IllegalArgumentException("format " + format + ": only PNG_STREAM, GIF_STREAM or JPEG_STREAM");
            String type = format.substring(0, format.indexOf('_')).toLowerCase();
            BufferedImage img = new BufferedImage(Integer.parseInt(r.getAttribute("width")),
                                                  Integer.parseInt(r.getAttribute("height")),
                                                  BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            String bg = r.getAttribute("bgcolor");
            g.setColor(bg.length() == 0 ? Color.WHITE : Color.decode(bg));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            resp.setContentType("image/" + type);
            ImageIO.write(img, type, resp.getOutputStream());
        } catch (Exception ex) {
            resp.setContentType("text/xml");
            resp.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<oms_error>"
                + String.valueOf(ex.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
                + "</oms_error>");
        }
    }
}
