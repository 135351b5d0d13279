/*
 * Checks the home page menu by role. A visitor who is not logged in sees the sample requests but
 * no admin items. Logging in as admin shows them and the version, until logout removes them again.
 * A user without the admin role never sees them.
 */
package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

import org.junit.Test;

public class HomeTest extends ConsoleTestBase
{
    @Test
    public void guestSeesNoAdminItemsAdminDoesUntilLogout() throws Exception
    {
        HtmlPage home = open("home.jspx");
        assertEquals("Not logged in as administrator", text(home, "user:role"));
        assertFalse(home.asNormalizedText().contains("Data sources"));
        assertTrue(home.asNormalizedText().contains("Sample requests"));

        // Home itself shows no login form, so the login goes through a protected admin page, and
        // home is then reopened in the same session.
        HtmlPage page = login("admin/dataSources.jspx", "admin");
        home = open("home.jspx");
        assertEquals("Logged in as administrator", text(home, "user:role"));
        assertTrue(home.asNormalizedText().contains("Data sources"));
        assertTrue(text(home, "version").startsWith("Ver11_1_1"));

        home = click(home, "user:logout");
        assertEquals("Not logged in as administrator", text(home, "user:role"));
        page = open("admin/dataSources.jspx");
        // After logout the admin page leads to the login form again, showing the session no longer
        // holds the login.
        assertTrue(page.getElementById("login") != null);
    }

    @Test
    public void userWithoutAdminRoleSeesNoAdminItems() throws Exception
    {
        // The guest logs in successfully, but the role check still fails, so home shows the user
        // name with no admin items.
        login("admin/dataSources.jspx", "guest");
        HtmlPage home = open("home.jspx");
        assertTrue(home.asNormalizedText().contains("(guest)"));
        assertEquals("Not logged in as administrator", text(home, "user:role"));
        assertFalse(home.asNormalizedText().contains("Data sources"));
    }
}
