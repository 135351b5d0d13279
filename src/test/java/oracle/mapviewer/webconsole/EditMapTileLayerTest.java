/*
 * Edits map tile layers through the editor opened from the layers list: changed fields, zoom
 * levels populated, added, updated and deleted, an XML round trip, an adapter jar upload and
 * adapter properties. Each test first creates its own uniquely named layer on mvdemo straight
 * through MCSServlet.server. After Finish, it reads the live CacheInstanceConfig back from that
 * same server to check what the page saved.
 */
package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput;
import com.gargoylesoftware.htmlunit.html.HtmlFileInput;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTextArea;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.config.CacheInstanceConfig;

import org.junit.Test;

public class EditMapTileLayerTest extends ConsoleTestBase
{
    /**
     * Internal source over DEMO_MAP with a set background colour, so tests can check that the
     * colour survives edits.
     */
    private static final String INTERNAL = "<internal_map_source base_map=\"DEMO_MAP\" bgcolor=\"#a6cae0\"/>";

    /**
     * props becomes the body of the external source element, so passing "" gives a source with no
     * properties element at all.
     */
    private static String external(String props)
    {
        return "<external_map_source url=\"http://example.com/wms\" request_method=\"GET\" adapter_class=\"a.WMS\""
            + " adapter_class_path=\"/tmp/none.jar\" transparent=\"false\">" + props + "</external_map_source>";
    }

    /** Creates a layer of 3 zoom levels (scales 1000000, 100000, 10000) on mvdemo. */
    private static String layer(String name, String source) throws Exception
    {
        // Layers of these tests store tiles under tileRoot/edit; the upload test expects the
        // adapter jar to be written into this same folder.
        File root = new File(tileRoot, "edit");
        // The definition spans 3 zoom levels from scale 1000000 down to 10000 over the whole SRID
        // 8307 extent -180..180, -90..90.
        MCSServlet.server.createCacheInstance(new MapCacheRequest(
            "<map_tile_server_admin_request><create_map_tile_layer data_source=\"mvdemo\"><map_tile_layer name=\""
            + name + "\" http_header_expires=\"168.0\" image_format=\"PNG\">" + source + "<tile_storage root_path=\""
            + root + "\"/><coordinate_system srid=\"8307\" minX=\"-180.0\" maxX=\"180.0\" minY=\"-90.0\" maxY=\"90.0\"/>"
            + "<tile_image width=\"256\" height=\"256\"/><zoom_levels levels=\"3\" min_scale=\"10000.0\""
            + " max_scale=\"1000000.0\"></zoom_levels></map_tile_layer></create_map_tile_layer></map_tile_server_admin_request>"));
        return name;
    }

    /**
     * Checking the editor's name field proves the click on Edit opened the row that was ticked.
     */
    private HtmlPage edit(HtmlPage layers, String name) throws Exception
    {
        selectRow(layers, "f:layers", name);
        HtmlPage page = click(layers, "f:edit");
        assertEquals(name, text(page, "f:name"));
        return page;
    }

    /**
     * The layer as the tile server holds it now, which is what Finish must have changed.
     */
    private static CacheInstanceConfig live(String name)
    {
        return MCSServlet.server.findLayer("mvdemo", name);
    }

    /**
     * Reads the value attribute, which is what the form will submit, while text() gives the
     * element's visible text.
     */
    private static String value(HtmlPage page, String id)
    {
        return ((HtmlInput) page.getHtmlElementById(id)).getValueAttribute();
    }

    @Test
    public void changedFieldsAndPopulatedLevelsSurviveFinish() throws Exception
    {
        layer("ECI_FIN", INTERNAL);
        HtmlPage page = edit(login("admin/mapTileLayers.jspx", "admin"), "ECI_FIN");
        type(page, "f:copyright", "Edited");
        type(page, "f:bgcolor", "#112233");
        // Five levels from 5000000 down to 5000: Populate puts the largest scale at index 0, and
        // the rows run 0..4, so no row 5 exists.
        type(page, "f:numZoomLevels", "5");
        type(page, "f:minScale", "5000");
        type(page, "f:maxScale", "5000000");
        page = click(page, "f:populate");
        assertEquals("5000000.0", value(page, "f:levels:0:scale"));
        assertNull(page.getElementById("f:levels:5:scale"));
        page = click(page, "f:finish");
        assertTrue(text(page, "f:layers").contains("ECI_FIN"));
        CacheInstanceConfig c = live("ECI_FIN");
        assertEquals("Edited", c.getCopyright());
        // The colour typed as "#112233" is stored as the RGB value 0x112233.
        assertEquals(new Color(0x112233), c.backGroundColor);
        assertEquals(5, c.zoomLevels.getZoomLevelsCount());
        assertEquals(5000000, c.zoomLevels.getZoomLevel(0).scale, 0);
        selectRow(page, "f:layers", "ECI_FIN");
        assertTrue(text(click(page, "f:details"), "xml").contains("<copyright>Edited</copyright>"));

        // A fresh list is opened in the same logged-in session; a minX of 500 lies beyond maxX
        // 180, so Finish is refused and the live layer keeps -180.
        page = edit(open("admin/mapTileLayers.jspx"), "ECI_FIN");
        type(page, "f:minX", "500");
        String shown = text(click(page, "f:finish"), "messages");
        assertTrue(shown, shown.contains("Failed to redefine the map tile layer:")
            && shown.contains("minX and minY must be below maxX and maxY"));
        assertEquals(-180, live("ECI_FIN").coordinateSystem.minX, 0);
    }

    @Test
    public void zoomLevelsAreAddedUpdatedInOrderAndDeleted() throws Exception
    {
        layer("ECI_LEVELS", INTERNAL);
        HtmlPage page = edit(login("admin/mapTileLayers.jspx", "admin"), "ECI_LEVELS");
        // Add appends an empty row at index 3, which Update rejects, and the message names that
        // index.
        page = click(click(page, "f:addLevel"), "f:updateLevels");
        assertTrue(text(page, "messages").contains("Invalid zoom level definition (3)"));
        // After scale 2.0E7 is typed, Update sorts the levels by scale from the largest down:
        // 2.0E7 moves to index 0, 1000000 to index 1, and the count becomes 4, each scale shown in
        // Java's double form.
        type(page, "f:levels:3:scale", "20000000");
        page = click(page, "f:updateLevels");
        assertEquals("2.0E7", value(page, "f:levels:0:scale"));
        assertEquals("1000000.0", value(page, "f:levels:1:scale"));
        assertEquals("4", value(page, "f:numZoomLevels"));

        ((HtmlCheckBoxInput) page.getElementsByName("f:levels:selected").get(0)).setChecked(true);
        ((HtmlCheckBoxInput) page.getElementsByName("f:levels:selected").get(2)).setChecked(true);
        // The ticked rows 0 and 2 held 2.0E7 and 100000, so 1000000 and 10000 remain, renumbered
        // as levels 0 and 1, with the count now 2.
        page = click(page, "f:deleteLevel");
        assertEquals("1000000.0", value(page, "f:levels:0:scale"));
        assertEquals("10000.0", value(page, "f:levels:1:scale"));
        assertEquals("0", value(page, "f:levels:0:level"));
        assertEquals("1", value(page, "f:levels:1:level"));
        assertNull(page.getElementById("f:levels:2:scale"));
        assertEquals("2", value(page, "f:numZoomLevels"));

        // An unknown SRID is reported when Populate runs.
        type(page, "f:srid", "99999");
        page = click(page, "f:populate");
        assertTrue(text(page, "messages").contains("The coordinate system (srid) is not known"));
    }

    @Test
    public void xmlModeRoundTripKeepsTheValues() throws Exception
    {
        layer("ECI_XML", INTERNAL);
        HtmlPage page = edit(login("admin/mapTileLayers.jspx", "admin"), "ECI_XML");
        type(page, "f:copyright", "In form");
        type(page, "f:tileWidth", "512");
        // The id f:xml names the toggle button on the form page and the text area on the XML page.
        page = click(page, "f:xml");
        HtmlTextArea xml = page.getHtmlElementById("f:xml");
        assertTrue(xml.getText().contains("<copyright>In form</copyright>"));
        xml.setText(xml.getText().replace("In form", "In XML"));
        page = click(page, "f:back");
        assertEquals("In XML", value(page, "f:copyright"));
        assertEquals("512", value(page, "f:tileWidth"));
        assertEquals("#a6cae0", value(page, "f:bgcolor"));

        page = click(page, "f:xml");
        xml = page.getHtmlElementById("f:xml");
        String def = xml.getText();
        // Unfinished XML keeps the page in XML mode with a message, so the text area is still
        // there to restore the saved definition; Finish then saves straight from XML mode.
        xml.setText("<map_tile_layer");
        page = click(page, "f:back");
        assertTrue(text(page, "messages").contains("The map tile layer definition is not valid."));
        xml = page.getHtmlElementById("f:xml");
        xml.setText(def.replace("In XML", "Final"));
        page = click(page, "f:finish");
        assertTrue(text(page, "f:layers").contains("ECI_XML"));
        assertEquals("Final", live("ECI_XML").getCopyright());
        assertEquals(512, live("ECI_XML").getTileImageWidth());
    }

    @Test
    public void uploadWritesTheAdapterJarAndPropertiesStayWithTheirLayer() throws Exception
    {
        // Two external layers, only the second with a properties element, to show that properties
        // are not carried from one edit to the next.
        layer("ECI_EXT_PLAIN", external(""));
        layer("ECI_EXT_PROPS", external("<properties><property name=\"srs\" value=\"EPSG:4326\"/></properties>"));
        HtmlPage page = edit(login("admin/mapTileLayers.jspx", "admin"), "ECI_EXT_PROPS");
        assertEquals("EPSG:4326", value(page, "f:props:0:pvalue"));
        File upload = new File(tileRoot, "upload.jar");
        // The upload is saved as <layer>_adapter.jar in the layer's tile folder rather than under
        // the file's own name, and the message reports the uploaded name and its 5 bytes.
        Files.write(upload.toPath(), new byte[] {1, 2, 3, 4, 5});
        ((HtmlFileInput) page.getHtmlElementById("f:jarFile")).setValueAttribute(upload.getPath());
        page = click(page, "f:upload");
        assertTrue(text(page, "messages").contains("File uploaded (upload.jar:5 bytes)"));
        File jar = new File(tileRoot, "edit/ECI_EXT_PROPS_adapter.jar");
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(jar.toPath()));
        assertEquals(jar.getPath(), text(page, "f:jar"));
        page = click(page, "f:finish");
        // Finish stores the saved jar's path as the adapter class path, and the existing property
        // is kept.
        assertEquals(jar.getPath(), live("ECI_EXT_PROPS").adapterClassPath);
        assertEquals("EPSG:4326", live("ECI_EXT_PROPS").extMapAdapterProp.getProperty("srs"));

        // The plain layer is opened from the list that Finish returned, right after the layer with
        // properties; it shows no properties table and saves no properties.
        page = edit(page, "ECI_EXT_PLAIN");
        assertNull(page.getElementById("f:props"));
        click(page, "f:finish");
        assertNull(live("ECI_EXT_PLAIN").extMapAdapterProp);
    }
}
