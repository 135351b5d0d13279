/*
 * Drives the map tile layers list and the tile management page: listing, details, taking a layer
 * offline and back online, deleting with confirm or cancel, submitting a tile action and checking
 * its status, and prefetching and then clearing tiles. The last checks the files on disk under
 * tileRoot. The shipped DEMO_MAP layer is used throughout, and a test needing a disposable layer
 * creates it straight on the server.
 */
package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;

import org.junit.Test;

public class MapTileLayersTest extends ConsoleTestBase
{
    /**
     * Start of the shipped layer's row (data source, layer, source type); tests append the last
     * cell, "true" or "false", for online.
     */
    private static final String DEMO = "mvdemo\tDEMO_MAP\tinternal\t";

    private HtmlPage layers() throws Exception
    {
        return login("admin/mapTileLayers.jspx", "admin");
    }

    private static HtmlPage select(HtmlPage page, String layer)
    {
        selectRow(page, "f:layers", layer);
        return page;
    }

    /** The page once the tile task has finished: by the page's poll, or by clicking Refresh status (20 s at most). */
    private HtmlPage finished(HtmlPage page, boolean byPoll) throws Exception
    {
        // At most 50 rounds of 400 ms, about 20 s; the page is returned even if the task is still
        // running, so the caller's assertion shows the last status.
        for (int i = 0; i < 50 && !text(page, "f:status").startsWith("Finished"); i++)
        {
            if (byPoll)
            {
                // The page's own poll may replace the page in the window, so the page is taken
                // from the window again after the scripts run.
                browser.waitForBackgroundJavaScript(400);
                page = (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
            }
            else
            {
                Thread.sleep(400);
                page = click(page, "f:refreshStatus");
            }
        }
        return page;
    }

    /**
     * The tiles of DEMO_MAP's levels 0 and 1 meeting the box 0,0,5,5: 256 px tiles at scale 1.0E7 (level 0) and
     * 1.0E7 / 2000^(1/9) (level 1) are 6.0846 and 2.6149 degrees wide; columns count from -180, rows from -90.
     */
    private static List<File> tiles()
    {
        List<File> tiles = new ArrayList<File>();
        // Each entry is level, first and last column, first and last row. Level 0: 180/6.0846 =
        // 29.58 and 185/6.0846 = 30.40 give columns 29..30, and 90/6.0846 = 14.79 and 95/6.0846 =
        // 15.61 give rows 14..15, so 4 tiles. Level 1: 180/2.6149 = 68.84 and 185/2.6149 = 70.75
        // give columns 68..70, and 90/2.6149 = 34.42 and 95/2.6149 = 36.33 give rows 34..36, so 9
        // tiles. That makes 13 in all.
        for (int[] r : new int[][] { { 0, 29, 30, 14, 15 }, { 1, 68, 70, 34, 36 } })
            for (int col = r[1]; col <= r[2]; col++)
                for (int row = r[3]; row <= r[4]; row++)
                    tiles.add(new File(tileRoot, "MVDEMO.DEMO_MAP/" + r[0] + "/" + col + "_" + row + ".png"));
        return tiles;
    }

    @Test
    public void listShowsTheShippedLayer() throws Exception
    {
        assertTrue(text(layers(), "f:layers").contains(DEMO + "true"));
    }

    @Test
    public void detailsShowTheDefinitionOfTheSelectedLayer() throws Exception
    {
        HtmlPage page = click(select(layers(), "DEMO_MAP"), "f:details");
        assertTrue(text(page, "xml").contains("<internal_map_source base_map=\"DEMO_MAP\" bgcolor=\"#a6cae0\"/>"));
        assertTrue(text(click(page, "back"), "f:layers").contains("DEMO_MAP"));
    }

    @Test
    public void takeOfflineThenBringOnline() throws Exception
    {
        // Each action is followed by a check of the message and of the online cell, so the list is
        // known to reflect the server.
        HtmlPage page = click(select(layers(), "DEMO_MAP"), "f:offline");
        assertTrue(text(page, "messages").contains("Map tile layer taken offline successfully [mvdemo,DEMO_MAP]."));
        assertTrue(text(page, "f:layers").contains(DEMO + "false"));
        page = click(select(page, "DEMO_MAP"), "f:online");
        assertTrue(text(page, "messages").contains("Map tile layer brought online successfully [mvdemo,DEMO_MAP]."));
        assertTrue(text(page, "f:layers").contains(DEMO + "true"));
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheLayer() throws Exception
    {
        HtmlPage page = layers();
        // The layer is created straight on the server, so the list shows it only after Refresh.
        MCSServlet.server.createCacheInstance(new MapCacheRequest("<map_tile_server_admin_request>"
            + "<create_map_tile_layer data_source=\"mvdemo\"><map_tile_layer name=\"MTL_DELETED\" image_format=\"PNG\">"
            + "<internal_map_source base_map=\"DEMO_MAP\"/><tile_storage root_path=\"" + tileRoot + "\"/>"
            + "<coordinate_system srid=\"8307\" minX=\"-180\" maxX=\"180\" minY=\"-90\" maxY=\"90\"/>"
            + "<tile_image width=\"256\" height=\"256\"/><zoom_levels levels=\"2\" min_scale=\"5000\" max_scale=\"1.0E7\"/>"
            + "</map_tile_layer></create_map_tile_layer></map_tile_server_admin_request>"));
        page = click(page, "f:refresh");
        assertTrue(text(page, "f:layers").contains("mvdemo\tMTL_DELETED\tinternal\ttrue"));
        HtmlPage dialog = click(select(page, "MTL_DELETED"), "f:delete");
        assertTrue(dialog.asNormalizedText().contains("Delete the map tile layer MTL_DELETED and its tiles?"));
        page = click(dialog, "f:cancel");
        assertTrue(text(page, "f:layers").contains("MTL_DELETED"));
        MCSServlet.server.findLayer("mvdemo", "MTL_DELETED");
        // After Cancel kept the layer, the delete is done again through the confirm button.
        page = click(click(select(page, "MTL_DELETED"), "f:delete"), "f:confirm");
        assertTrue(text(page, "messages").contains("Map tile layer deleted successfully - MTL_DELETED"));
        assertFalse(text(page, "f:layers").contains("MTL_DELETED"));
    }

    @Test
    public void tileActionIsSubmittedAndItsStatusChecked() throws Exception
    {
        HtmlPage page = select(layers(), "DEMO_MAP");
        // Level 9 is the highest of DEMO_MAP's levels 0..9, and the small box keeps the task
        // short.
        type(page, "f:zoomLevels", "9");
        type(page, "f:bbox", "0,0,1,1");
        page = click(page, "f:submitTileAction");
        // The message includes the request id, and the page shows that id in f:requestId.
        assertTrue(text(page, "messages").contains("Map tile operation submitted successfully - [DEMO_MAP, Clear Tiles, "
            + "request id is " + text(page, "f:requestId") + "]."));
        for (int i = 0; i < 50 && !text(page, "messages").startsWith("Finished"); i++)
        {
            Thread.sleep(200);
            page = click(page, "f:checkStatus");
            // While polling, each status must be waiting, being processed, or finished with a
            // count of cleared tiles.
            assertTrue(text(page, "messages").matches("(Waiting to be|Being) processed\\.|Finished: \\d+ tile\\(s\\) cleared\\."));
        }
        assertTrue(text(page, "messages").startsWith("Finished"));
    }

    @Test
    public void tileActionErrorsAreShown() throws Exception
    {
        // Errors come in the order checked: no request id, no layer selected, missing box, then
        // level 10 outside 0..9.
        HtmlPage page = click(layers(), "f:checkStatus");
        assertTrue(text(page, "messages").contains("invalid request id!"));
        page = click(page, "f:submitTileAction");
        assertTrue(text(page, "messages").contains("A map tile layer must be selected first!"));
        type(select(page, "DEMO_MAP"), "f:zoomLevels", "10");
        page = click(page, "f:submitTileAction");
        assertTrue(text(page, "messages").contains("all fields must be filled in properly!"));
        type(select(page, "DEMO_MAP"), "f:bbox", "0,0,1,1");
        page = click(page, "f:submitTileAction");
        assertTrue(text(page, "messages").contains("Failed to submit map tile operation [Clear Tiles] : "
            + "zoom level 10 is not within 0..9 of map tile layer DEMO_MAP"));
    }

    @Test
    public void manageTilesPrefetchesThenClearsTheTilesOfTheLevelsInTheBox() throws Exception
    {
        // Opening the map shows the chosen layer as data source and layer name joined by a dot.
        HtmlPage page = click(select(layers(), "DEMO_MAP"), "f:viewMap");
        assertEquals("mvdemo.DEMO_MAP", text(page, "layer"));
        page.<HtmlCheckBoxInput>getHtmlElementById("f:levels:0").setChecked(true);
        page.<HtmlCheckBoxInput>getHtmlElementById("f:levels:1").setChecked(true);
        page = click(page, "f:prefetch");
        // The bounding box is checked before anything is submitted, so the first prefetch with no
        // box is refused.
        assertTrue(text(page, "messages").contains("the bounding box must be 4 numbers"));
        type(page, "f:box", "0,0,5,5");
        page = click(page, "f:prefetch");
        assertTrue(text(page, "operation").contains("Zoom Level(s):0,1"));
        assertEquals("Being processed.", text(page, "f:status"));
        // Prefetch is awaited through the page's poll and clear through the Refresh status button,
        // so both ways of updating the status are covered.
        page = finished(page, true);
        assertEquals("Finished: 13 tile(s) prefetched.", text(page, "f:status"));
        for (File tile : tiles())
            assertTrue(tile.getPath(), tile.isFile());
        page = finished(click(page, "f:clear"), false);
        assertEquals("Finished: 13 tile(s) cleared.", text(page, "f:status"));
        for (File tile : tiles())
            assertFalse(tile.getPath(), tile.exists());
    }
}
