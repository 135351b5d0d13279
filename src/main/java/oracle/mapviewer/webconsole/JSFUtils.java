package oracle.mapviewer.webconsole;

import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Helpers the console's beans share: page messages, managed beans, the message bundle and the
 * administrator role.
 */
public class JSFUtils
{
    public static void addErrorMessage(String msg)
    {
        addMessage(FacesMessage.SEVERITY_ERROR, msg);
    }

    public static void addInfoMessage(String msg)
    {
        addMessage(FacesMessage.SEVERITY_INFO, msg);
    }

    private static void addMessage(FacesMessage.Severity severity, String msg)
    {
        // A null client id makes this a global message, shown in the page-wide messages area
        // rather than next to a component; the detail is left null.
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(severity, msg, null));
    }

    /** The managed bean of that name, created by JSF if it is not there yet. */
    public static Object getManagedBean(String name)
    {
        FacesContext ctx = FacesContext.getCurrentInstance();
        // The name goes into the EL expression as it is, so it must be a plain bean name, without
        // "#{" or "}".
        return ctx.getApplication().evaluateExpressionGet(ctx, "#{" + name + "}", Object.class);
    }

    /** The text of a key in the application's message bundle. */
    public static String getStringFromBundle(String key)
    {
        FacesContext ctx = FacesContext.getCurrentInstance();
        // The locale comes from the current view, so the text follows the page being shown;
        // getString throws MissingResourceException when the key is absent.
        return ResourceBundle.getBundle(ctx.getApplication().getMessageBundle(),
            ctx.getViewRoot().getLocale(), Thread.currentThread().getContextClassLoader()).getString(key);
    }

    public static boolean isAdmin()
    {
        // False for guests and for logged-in users the container does not map to this role.
        return FacesContext.getCurrentInstance().getExternalContext().isUserInRole("map_admin_role");
    }
}
