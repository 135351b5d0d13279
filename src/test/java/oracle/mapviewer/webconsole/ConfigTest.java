package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTextArea;

import oracle.lbs.mapserver.oms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigTest extends ConsoleTestBase
{
    /**
     * The file's text before each test, written back afterwards so no test sees another's edits.
     */
    private String original;

    /** the file's text, with the line ends a text area submits (CR LF) made plain */
    private static String read() throws Exception
    {
        return new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    @Before
    public void keepConfig() throws Exception
    {
        original = read();
    }

    @After
    public void restoreConfig() throws Exception
    {
        // The text is written back before the restart so the server reloads the restored file, not
        // one a test saved.
        Files.write(configFile.toPath(), original.getBytes(StandardCharsets.UTF_8));
        oms.restart();
    }

    private HtmlPage submit(String text, String button) throws Exception
    {
        HtmlPage page = login("admin/config.jspx", "admin");
        ((HtmlTextArea) page.getHtmlElementById("f:fileContents")).setText(text);
        return click(page, button);
    }

    @Test
    public void saveWritesAWellFormedTextAndRefusesAMalformedOne() throws Exception
    {
        // This relies on the shipped file holding this exact element. Without it, good equals
        // original and the check below would pass without any write.
        String good = original.replace("<ip_monitor enable=\"false\"/>", "<ip_monitor enable=\"true\"/>");
        HtmlPage page = submit(good, "f:save");
        assertEquals(configFile.getPath(), text(page, "f:file"));
        assertTrue(text(page, "messages").contains("File mapViewerConfig.xml has been saved."));
        assertEquals(good, read());

        // An unclosed root element is not well formed, so the save is refused and the file keeps
        // the previous good text.
        page = submit("<MapperConfig>", "f:save");
        assertTrue(text(page, "messages").contains("The config file is not well formed: "));
        assertEquals(good, read());
    }

    @Test
    public void saveAndRestartRunsTheMapServerOnTheSavedFile() throws Exception
    {
        // The data source is added before the closing root tag so the text stays well formed. Its
        // listing on the data sources page shows that the restart read the saved file.
        HtmlPage page = submit(original.replace("</MapperConfig>", "<map_data_source name=\"cfg_added\""
            + " jdbc_host=\"h\" jdbc_sid=\"s\" jdbc_port=\"1521\" jdbc_user=\"u\" jdbc_password=\"p\"/></MapperConfig>"),
            "f:saveAndRestart");
        assertTrue(text(page, "messages").contains("MapViewer has been restarted."));
        assertTrue(text(open("admin/dataSources.jspx"), "f:dsrcs").contains("cfg_added"));
    }

    @Test
    public void cancelDropsAnEdit() throws Exception
    {
        HtmlPage page = submit(original + "<!-- dropped -->", "f:cancel");
        assertTrue(text(page, "messages").contains("back to original"));
        assertEquals(original, ((HtmlTextArea) page.getHtmlElementById("f:fileContents")).getText());
        assertEquals(original, read());
    }

    @Test
    public void restartReportsABrokenFileThenRestartsBothServers() throws Exception
    {
        // The page is opened while the file is still good, so the restart buttons are on screen
        // before the file is broken.
        HtmlPage page = login("admin/config.jspx", "admin");
        Files.write(configFile.toPath(), "<MapperConfig>".getBytes(StandardCharsets.UTF_8));
        page = click(page, "f:restart");
        assertTrue(text(page, "messages").contains("Exception restarting MapViewer: "));
        Files.write(configFile.toPath(), original.getBytes(StandardCharsets.UTF_8));
        page = click(page, "f:restart");
        assertTrue(text(page, "messages").contains("MapViewer has been restarted."));
        page = click(page, "f:restartMCS");
        assertTrue(text(page, "messages").contains("Map cache server has been restarted."));
    }

    @Test
    public void mapSampleRequestOpensAnImageInANewWindow() throws Exception
    {
        HtmlPage page = open("sampleRequests.jspx");
        page.getHtmlElementById("mapSubmit").click();
        // The form targets another window, and the image response is read from that window.
        assertNotSame(page.getEnclosingWindow(), browser.getCurrentWindow());
        BufferedImage img = ImageIO.read(
            browser.getCurrentWindow().getEnclosedPage().getWebResponse().getContentAsStream());
        assertEquals(640, img.getWidth());
        assertEquals(480, img.getHeight());
    }
}
