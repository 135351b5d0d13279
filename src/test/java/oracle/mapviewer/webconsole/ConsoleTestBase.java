/*
 * Starts one embedded Jetty server running the console web app, shared by every test class that
 * extends this one, and gives each test its own HtmlUnit browser plus helpers to open, log in,
 * tick table rows, click, type and read text by element id. The server runs on a copy of the
 * shipped config whose tile cache path is rewritten to a new temp folder, so tiles written during
 * tests land under tileRoot. startConsole sets the static fields once, and subclasses read them
 * afterwards.
 */
package oracle.mapviewer.webconsole;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import oracle.lbs.mapserver.oms;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * Runs the console in Jetty 9.4, once per test run, on a copy of its config file and with its
 * tiles in a temp folder; pages are driven by HtmlUnit.
 */
public abstract class ConsoleTestBase
{
    /**
     * Root URL of the web app, carrying the port Jetty picked and ending in "/mapviewer/"; open()
     * appends "faces/" and the page path.
     */
    protected static String base;
    protected static File tileRoot;
    protected static File configFile;
    private static Server server;

    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh browser with no
     * cookies or login session from earlier tests; closeBrowser closes it afterwards.
     */
    protected WebClient browser = new WebClient();

    {
        // Responses with an error status come back as pages instead of exceptions, so tests can
        // read their text.
        browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
    }

    @BeforeClass
    public static synchronized void startConsole() throws Exception
    {
        // The static server outlives single test classes in the JVM, so only the first call builds
        // it; the method is synchronized so that two concurrent calls cannot both start one.
        if (server != null)
            return;
        Path dir = Files.createTempDirectory("mapviewer");
        tileRoot = dir.resolve("tiles").toFile();
        configFile = dir.resolve("mapViewerConfig.xml").toFile();
        String cfg = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/conf/mapViewerConfig.xml")),
            StandardCharsets.UTF_8);
        // Every occurrence of the shipped tile cache folder is replaced by the temp tiles folder
        // plus a trailing slash, so paths built from it keep their separator.
        Files.write(configFile.toPath(),
            cfg.replace("/tmp/mapviewer/tilecache/", tileRoot.getPath() + "/").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; the real port is read back from the connector
        // only after start().
        server = new Server(0);
        WebAppContext ctx = new WebAppContext("src/main/webapp", "/mapviewer");
        // Parent-first class loading makes the app use the same classes as the tests, so the
        // static state the tests read directly (the tile server, the data source config) is the
        // app's live state.
        ctx.setParentLoaderPriority(true);
        ctx.setInitParameter(oms.CONFIG_FILE_PARAM, configFile.getPath());
        // login() types the user name as the password as well, so it can only log in users of this
        // realm whose password equals their name.
        ctx.getSecurityHandler().setLoginService(new HashLoginService("MapViewer", "stubs/realm.properties"));
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/mapviewer/";
    }

    @After
    public void closeBrowser()
    {
        browser.close();
    }

    protected HtmlPage open(String page) throws Exception
    {
        return browser.getPage(base + "faces/" + page);
    }

    /** Opens a page, logging in first when it leads to the login page. */
    protected HtmlPage login(String page, String user) throws Exception
    {
        // With no element of id "login" the page is returned as it is, either because the session
        // is already logged in or because the page needs no login.
        HtmlPage shown = open(page);
        if (shown.getElementById("login") == null)
            return shown;
        HtmlForm form = shown.getHtmlElementById("login");
        form.getInputByName("j_username").type(user);
        form.getInputByName("j_password").type(user);
        return form.getInputByName("submit").click();
    }

    /** Ticks the selection input of the row of an af:table that shows the text. */
    protected static void selectRow(HtmlPage page, String tableId, String text)
    {
        // Rows are matched by substring and the first match wins, so a text such as "ds_kept"
        // would also tick a row showing "ds_kept2" if that row came first.
        for (DomElement row : page.getHtmlElementById(tableId).getElementsByTagName("tr"))
        {
            if (row.asNormalizedText().contains(text))
            {
                ((HtmlInput) row.getElementsByTagName("input").get(0)).setChecked(true);
                return;
            }
        }
        // Failing here stops the test at once, rather than letting it click an action with nothing
        // selected.
        throw new AssertionError("no row shows " + text);
    }

    protected static HtmlPage click(HtmlPage page, String id) throws Exception
    {
        return page.getHtmlElementById(id).click();
    }

    protected static void type(HtmlPage page, String id, String text) throws Exception
    {
        HtmlInput input = page.getHtmlElementById(id);
        // The value attribute is set directly and no key events are sent, so no script bound to
        // typing runs before the next click.
        input.setValueAttribute(text);
    }

    protected static String text(HtmlPage page, String id)
    {
        HtmlElement e = page.getHtmlElementById(id);
        return e.asNormalizedText();
    }
}
