/*
 * Exposes the current user's admin status to pages and implements logout by ending the session and
 * redirecting to the home page.
 */
package oracle.mapviewer.webconsole.beans;

import java.io.IOException;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.mapviewer.webconsole.JSFUtils;

/**
 * LBS UserInfo.
 *
 */
public class UserInfo {
    public UserInfo() { }
    
    /**
     * Any exception from the admin check is treated as not admin.
     */
    public boolean isAdmin() {
        try {
            return JSFUtils.isAdmin();
        } catch (Exception e) {
            return false;
        }
    }
    
    public String logout() throws IOException {
        ExternalContext ectx    = FacesContext.getCurrentInstance().getExternalContext();
        HttpServletResponse response = (HttpServletResponse) ectx.getResponse();
        HttpServletRequest request = (HttpServletRequest) ectx.getRequest();
        String contextPath = request.getContextPath();
        // Passing false avoids creating a new session just to invalidate it.
        HttpSession session = (HttpSession) ectx.getSession(false);
        // the session may already have expired
        if (session != null)
            session.invalidate();
        response.sendRedirect(contextPath + "/faces/home.jspx");
        // The redirect has already been sent, so marking the response complete makes JSF skip
        // rendering; returning null gives no navigation outcome.
        FacesContext.getCurrentInstance().responseComplete();
        return null;
    }
}
