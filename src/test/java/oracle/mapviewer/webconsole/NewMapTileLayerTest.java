/*
 * Runs the web console's new map tile layer pages in HtmlUnit and checks the layers they create
 * against MCSServlet.server. Each test opens the form for one map source (Internal, External or
 * bing) and usually picks the MVDEMO data source. It then fills or edits fields, clicks f:create
 * and reads the stored CacheInstanceConfig back through layer. Each click or selection returns a
 * new page, and the later steps continue on that page. formErrors checks the refusals and that
 * none of them left a layer behind.
 */
package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;

import org.junit.Test;

public class NewMapTileLayerTest extends ConsoleTestBase
{
    /** The form for a map source, opened from the first page. */
    private HtmlPage form(String source) throws Exception
    {
        // The next line picks the radio input by its value attribute; a source with no such input
        // makes getFirstByXPath return null, and setChecked then throws a NullPointerException.
        HtmlPage page = login("admin/newMapTileLayer.jspx", "admin");
        ((HtmlInput) page.getFirstByXPath("//input[@value='" + source + "']")).setChecked(true);
        return click(page, "f:next");
    }

    /** Chooses MVDEMO (the internal form submits on the change). */
    private static HtmlPage chooseMvdemo(HtmlPage page)
    {
        // setSelectedAttribute returns the page loaded after the change, which the cast takes to
        // be HTML; callers must go on with that page, not the old one.
        return (HtmlPage) page.<HtmlSelect>getHtmlElementById("f:dataSrc").setSelectedAttribute("MVDEMO", true);
    }

    private static String storage(String name)
    {
        // Joins name to tileRoot with the platform separator, so the string typed into
        // f:cacheStorage can be compared as-is with the stored cacheRoot.
        return new File(tileRoot, name).getPath();
    }

    private static CacheInstanceConfig layer(String name)
    {
        // Scans the layers of every data source and returns the first whose map source name
        // matches exactly, case included; with the same name in two data sources, the server's
        // order decides.
        for (MapCache mc : MCSServlet.server.listAllMapCaches())
            if (mc.getConfig().mapSourceName.equals(name))
                return mc.getConfig();
        // Throws rather than returning null, so a missing layer fails the test at the lookup.
        throw new AssertionError("no layer " + name);
    }

    private static void assertListed(HtmlPage page, String name, String kind)
    {
        assertTrue(page.asNormalizedText().contains("New map tile layer created successfully!"));
        // Expects name, kind and true joined by tabs in the text of f:layers, e.g. nmt_bing,
        // built-in, true; createCacheInstance puts each new layer online.
        assertTrue(text(page, "f:layers").contains(name + "\t" + kind + "\ttrue"));
    }

    @Test
    public void internalLayerByForm() throws Exception
    {
        HtmlPage page = chooseMvdemo(form("Internal"));
        // Choosing MVDEMO preselects DEMO_MAP as the base map, and the stored layer keeps it
        // because the test never changes it.
        assertEquals("DEMO_MAP", page.<HtmlSelect>getHtmlElementById("f:baseMap").getSelectedOptions().get(0).getText());
        type(page, "f:name", "nmt_internal");
        page.<HtmlSelect>getHtmlElementById("f:tileFormat").setSelectedAttribute("GIF", true);
        type(page, "f:bgcolor", "#102030");
        type(page, "f:cacheStorage", storage("nmt_internal"));
        type(page, "f:numZoomLevels", "5");
        page = click(page, "f:create");
        assertListed(page, "nmt_internal", "internal");
        CacheInstanceConfig c = layer("nmt_internal");
        assertEquals("DEMO_MAP", c.baseMap);
        // The text #102030 reaches the config as the Color whose RGB value is 0x102030.
        assertEquals(new Color(0x102030), c.backGroundColor);
        assertEquals("GIF", c.getImageFormatString());
        assertEquals(5, c.zoomLevels.getZoomLevelsCount());
        assertEquals(storage("nmt_internal"), c.cacheRoot);
    }

    @Test
    public void formErrors() throws Exception
    {
        // With every field empty, the create is refused first for the missing name.
        HtmlPage page = click(form("Internal"), "f:create");
        assertTrue(text(page, "messages").contains("A name must be given."));
        type(page, "f:name", "nmt_refused");
        page = click(page, "f:create");
        // With a name but no data source chosen yet, the generic message comes back.
        assertTrue(text(page, "messages").contains("Ensure all fields are filled in properly."));
        page = chooseMvdemo(page);
        // A width of 20 is refused; 256 is typed next so that only the duplicate name is left to
        // fail.
        type(page, "f:tileWidth", "20");
        page = click(page, "f:create");
        assertTrue(text(page, "messages").contains("Invalid tile width or height specified."));
        type(page, "f:tileWidth", "256");
        // DEMO_MAP already exists in mvdemo, so the server's duplicate check rejects the create.
        type(page, "f:name", "DEMO_MAP");
        page = click(page, "f:create");
        assertTrue(text(page, "messages").contains(
            "Error creating a new map tile layer: map tile layer DEMO_MAP already exists in data source mvdemo"));
        // An external layer given only a name and a service URL is refused as well.
        page = chooseMvdemo(form("External"));
        type(page, "f:name", "nmt_refused");
        type(page, "f:serviceUrl", "http://localhost/wms");
        page = click(page, "f:create");
        assertTrue(text(page, "messages").contains("Ensure all fields are filled in properly."));
        // None of the refused attempts may leave a layer named nmt_refused on the server.
        assertFalse(Arrays.stream(MCSServlet.server.listAllMapCaches())
            .anyMatch(mc -> mc.getConfig().mapSourceName.equals("nmt_refused")));
    }

    @Test
    public void externalLayerWithAdapterProperties() throws Exception
    {
        HtmlPage page = chooseMvdemo(form("External"));
        type(page, "f:name", "nmt_external");
        type(page, "f:serviceUrl", "http://localhost/wms");
        type(page, "f:adapterClass", "mcsadapter.WMSAdapter");
        type(page, "f:adapterLocation", storage("nmt_adapter.jar"));
        type(page, "f:cacheStorage", storage("nmt_external"));
        page = click(page, "f:propertiesNeeded");
        // Two clicks on addProperty give rows 0 and 1; row 1 is then ticked through its selection
        // input, which is valued with the row index, and deleted.
        page = click(click(page, "f:addProperty"), "f:addProperty");
        type(page, "f:props:0:pname", "srs");
        type(page, "f:props:0:pvalue", "EPSG:4326");
        type(page, "f:props:1:pname", "gone");
        type(page, "f:props:1:pvalue", "x");
        ((HtmlInput) page.getFirstByXPath("//input[@name='f:props:selected' and @value='1']")).setChecked(true);
        page = click(page, "f:deleteProperty");
        assertNull(page.getElementById("f:props:1:pname"));
        page = click(page, "f:create");
        assertListed(page, "nmt_external", "external");
        CacheInstanceConfig c = layer("nmt_external");
        // The map's toString shows that exactly one pair, srs=EPSG:4326, was stored.
        assertEquals("{srs=EPSG:4326}", c.extMapAdapterProp.toString());
        assertEquals("mcsadapter.WMSAdapter", c.adapterClass);
        assertEquals(storage("nmt_adapter.jar"), c.adapterClassPath);
        assertEquals("http://localhost/wms", c.externalMapServiceURL);
    }

    @Test
    public void bingLayerOpensWithItsSettings() throws Exception
    {
        HtmlPage page = form("bing");
        // The bing form opens prefilled: the name bing_map, the value your_key in the second
        // property row, and no adapter class field.
        assertEquals("bing_map", page.<HtmlInput>getHtmlElementById("f:name").getValueAttribute());
        assertEquals("your_key", page.<HtmlInput>getHtmlElementById("f:props:1:pvalue").getValueAttribute());
        assertNull(page.getElementById("f:adapterClass"));
        page = chooseMvdemo(page);
        type(page, "f:name", "nmt_bing");
        page = click(page, "f:create");
        assertListed(page, "nmt_bing", "built-in");
        CacheInstanceConfig c = layer("nmt_bing");
        assertEquals("bing", c.clientSideTileAccessType);
        // Four adapter properties and 19 zoom levels are stored, although the test typed only the
        // name.
        assertEquals(4, c.extMapAdapterProp.size());
        assertEquals(19, c.zoomLevels.getZoomLevelsCount());
    }

    @Test
    public void internalLayerByEditedXml() throws Exception
    {
        HtmlPage page = chooseMvdemo(form("Internal"));
        type(page, "f:name", "nmt_xml_before");
        type(page, "f:cacheStorage", storage("nmt_xml_before"));
        // nmt_xml_before is created first, so the XML create below has to succeed beside an
        // existing layer.
        assertListed(click(page, "f:create"), "nmt_xml_before", "internal");
        page = chooseMvdemo(form("Internal"));
        page.<HtmlSelect>getHtmlElementById("f:baseMap").setSelectedAttribute("DENSITY_MAP", true);
        type(page, "f:name", "nmt_xml_form");
        type(page, "f:cacheStorage", storage("nmt_xml"));
        // f:xml shows the form's layer as XML in f:config, and the later creates use that text
        // rather than the fields.
        page = click(page, "f:xml");
        String xml = page.getHtmlElementById("f:config").getTextContent();
        assertTrue(xml.contains("name=\"nmt_xml_form\"") && xml.contains("DENSITY_MAP"));
        // A lone opening tag is not well-formed, so the create fails with the generic error
        // prefix.
        page.getHtmlElementById("f:config").setTextContent("<map_tile_server_admin_request>");
        page = click(page, "f:create");
        assertTrue(text(page, "messages").contains("Error creating a new map tile layer: "));
        // The stored layer gets the name nmt_xml and a width of 512, both changed only in the
        // text, which shows the XML and not the fields defined it.
        page.getHtmlElementById("f:config").setTextContent(
            xml.replace("nmt_xml_form", "nmt_xml").replace("width=\"256\"", "width=\"512\""));
        page = click(page, "f:create");
        assertListed(page, "nmt_xml", "internal");
        assertEquals(512, layer("nmt_xml").getTileImageWidth());
    }
}
