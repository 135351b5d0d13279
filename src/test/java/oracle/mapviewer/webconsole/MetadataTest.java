/*
 * Drives the metadata page and the theme cache page against the shipped MVDEMO data source. It
 * lists base maps, predefined themes, styles by type and themes of a chosen map. It purges cached
 * data for one theme or all themes and shows the errors when nothing is chosen. Lists are read as
 * element text with entries separated by newlines.
 */
package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;

import oracle.lbs.mapserver.core.RealWorker;

import org.junit.Test;

public class MetadataTest extends ConsoleTestBase
{
    /**
     * HtmlUnit returns the page that results from selecting, which is the one to use next, since a
     * list may submit when its choice changes.
     */
    private static HtmlPage choose(HtmlPage page, String id, String value)
    {
        return ((HtmlSelect) page.getHtmlElementById(id)).setSelectedAttribute(value, true);
    }

    /**
     * Logs in on the metadata page, picks MVDEMO in the given data source list, and presses the
     * given fetch button.
     */
    private HtmlPage fetch(String dsrc, String button) throws Exception
    {
        return click(choose(login("admin/metadata.jspx", "admin"), dsrc, "MVDEMO"), button);
    }

    @Test
    public void listsBaseMapsUntilCleared() throws Exception
    {
        HtmlPage page = fetch("f:dsrc1", "f:fetchMaps");
        assertEquals("DEMO_MAP\nDENSITY_MAP", text(page, "f:maps"));
        // The r_maps button empties the maps list again.
        page = click(page, "f:r_maps");
        assertEquals("", text(page, "f:maps"));
        page = click(page, "f:refresh");
        // The expected count is read from the server's config, because other tests sharing the
        // server may have added data sources.
        assertEquals(String.valueOf(RealWorker.getConfig().listDataSourceNames().length), text(page, "f:numDataSrcs"));
        assertTrue(text(page, "f:mics").contains("DEMO_MAP"));
    }

    @Test
    public void listsAllPredefinedThemes() throws Exception
    {
        assertEquals("CUSTOMERS\nTHEME_DEMO_BIGCITIES\nTHEME_DEMO_CITIES\nTHEME_DEMO_COUNTIES\n"
            + "THEME_DEMO_COUNTY_POPDENSITY\nTHEME_DEMO_HIGHWAYS\nTHEME_DEMO_STATES",
            text(fetch("f:dsrc2", "f:fetchAllThemes"), "f:themes"));
    }

    @Test
    public void listsStylesOfOneTypeOrOfAll() throws Exception
    {
        HtmlPage page = login("admin/metadata.jspx", "admin");
        choose(page, "f:dsrc4", "MVDEMO");
        choose(page, "f:styleType", "MARKER");
        page = click(page, "f:fetchStyles");
        // MARKER lists 3 styles, while ALL lists 12 entries including C.RED, which does not appear
        // among the markers.
        assertEquals("M.STAR\nM.CITY HALL 3\nM.CITY HALL 4", text(page, "f:styles"));
        choose(page, "f:styleType", "ALL");
        page = click(page, "f:fetchStyles");
        assertEquals(12, text(page, "f:styles").split("\n").length);
        assertTrue(text(page, "f:styles").contains("C.RED\n"));
    }

    @Test
    public void listsThemesOfTheMapOfTheChosenDataSource() throws Exception
    {
        HtmlPage page = login("admin/newDataSrc.jspx", "admin");
        type(page, "f:name", "md_other");
        type(page, "f:host", "dbhost");
        type(page, "f:sid", "orcl");
        click(page, "f:create");
        page = choose(open("admin/metadata.jspx"), "f:dsrc3", "MD_OTHER");
        // A new data source has no maps, so its map list has no options.
        assertEquals(0, ((HtmlSelect) page.getHtmlElementById("f:map3")).getOptionSize());
        page = choose(choose(page, "f:dsrc3", "MVDEMO"), "f:map3", "DENSITY_MAP");
        page = click(page, "f:fetchThemesInMaps");
        assertEquals("THEME_DEMO_COUNTY_POPDENSITY\nTHEME_DEMO_HIGHWAYS", text(page, "f:mapThemes"));

        // The extra data source is deleted again so the shared server's list of sources goes back
        // to what it was.
        page = open("admin/dataSources.jspx");
        selectRow(page, "f:dsrcs", "md_other");
        click(click(page, "f:delete"), "f:confirm");
    }

    @Test
    public void purgesCachedDataOfTheChosenThemeOrOfAllThemes() throws Exception
    {
        HtmlPage page = login("admin/themeCache.jspx", "admin");
        assertEquals("0 KB", text(page, "f:cacheSize"));
        page = choose(choose(page, "f:dsrc", "MVDEMO"), "f:theme", "THEME_DEMO_STATES");
        page = click(page, "f:purgeTheme");
        assertEquals("Cached theme data purged successfully [MVDEMO:THEME_DEMO_STATES] !", text(page, "messages"));
        page = click(page, "f:purgeAll");
        assertEquals("All cached spatial data has been cleared for datasource: MVDEMO.", text(page, "messages"));
    }

    @Test
    public void purgeNeedsADataSourceAndATheme() throws Exception
    {
        // Purge with no data source and no theme chosen is refused before anything is purged.
        HtmlPage page = click(login("admin/themeCache.jspx", "admin"), "f:purgeTheme");
        assertEquals("must select a data source and a theme.", text(page, "messages"));
        // Purge All with no data source chosen passes null along, and the reply names it as
        // 'null'.
        page = click(page, "f:purgeAll");
        assertEquals("error purging cached spatial data for data source 'null' : data source not found: null", text(page, "messages"));
    }
}
