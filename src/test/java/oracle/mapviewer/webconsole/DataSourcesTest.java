/*
 * Drives the admin data source pages: creating a source through the new-data-source form, deleting
 * it after a confirm or cancel dialog, clearing a source's metadata cache, and the form's
 * refusals. Results are checked both in the page and in the server's config, read through
 * RealWorker, which the app shares with the test.
 */
package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

import oracle.lbs.mapserver.core.RealWorker;

import org.junit.Test;

public class DataSourcesTest extends ConsoleTestBase
{
    private HtmlPage create(String name) throws Exception
    {
        HtmlPage form = login("admin/newDataSrc.jspx", "admin");
        type(form, "f:name", name);
        type(form, "f:host", "dbhost");
        type(form, "f:sid", "orcl");
        return click(form, "f:create");
    }

    private HtmlPage deleteDialog(String name) throws Exception
    {
        HtmlPage page = create(name);
        assertTrue(page.asNormalizedText().contains("The new data source has been created."));
        // Cells of the table's text are separated by tabs, so the whole row is matched in one
        // string.
        assertTrue(text(page, "f:dsrcs").contains(name + "\tthin:@dbhost:1521:orcl\tscott\t100\t3"));
        selectRow(page, "f:dsrcs", name);
        HtmlPage dialog = click(page, "f:delete");
        assertTrue(dialog.asNormalizedText().contains("Delete the data source " + name + "?"));
        return dialog;
    }

    @Test
    public void confirmedDeleteRemovesTheDataSource() throws Exception
    {
        // Each test uses its own data source name, because all tests share one server and one
        // config.
        HtmlPage page = click(deleteDialog("ds_deleted"), "f:confirm");
        assertTrue(page.asNormalizedText().contains("The data source has been deleted."));
        assertFalse(text(page, "f:dsrcs").contains("ds_deleted"));
        // The config is checked as well as the page, to prove the source is gone from the server
        // and not just from the table.
        assertFalse(Arrays.asList(RealWorker.getConfig().listDataSourceNames()).contains("ds_deleted"));
    }

    @Test
    public void cancelledDeleteKeepsTheDataSource() throws Exception
    {
        HtmlPage page = click(deleteDialog("ds_kept"), "f:cancel");
        assertTrue(text(page, "f:dsrcs").contains("ds_kept"));
        assertTrue(Arrays.asList(RealWorker.getConfig().listDataSourceNames()).contains("ds_kept"));
    }

    @Test
    public void clearMetadataCacheAndEditActOnTheSelectedDataSource() throws Exception
    {
        HtmlPage page = login("admin/dataSources.jspx", "admin");
        selectRow(page, "f:dsrcs", "mvdemo");
        page = click(page, "f:clearCache");
        assertTrue(page.asNormalizedText().contains("The metadata cache of the data source has been cleared."));
        page = click(page, "f:edit");
        assertTrue(page.asNormalizedText().contains("Editing data source is not supported yet."));
    }

    @Test
    public void createRefusesAnEmptyNameAndANameInUse() throws Exception
    {
        assertTrue(create("").asNormalizedText().contains("A name must be given."));
        // The shipped MVDEMO source supplies a name already in use, and the server's reason is
        // appended after " : ".
        assertTrue(create("MVDEMO").asNormalizedText()
            .contains("The data source could not be created : data source MVDEMO already exists"));
    }
}
