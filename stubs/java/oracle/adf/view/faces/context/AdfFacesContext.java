// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): the per-session ADF context: process scope
// (session attribute "processScope") and the return from a dialog.
package oracle.adf.view.faces.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.el.ValueExpression;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adf.view.faces.event.ReturnEvent;

public class AdfFacesContext implements Serializable {
    private transient UIComponent launcher;
    private transient UIViewRoot launchView;

    private static Map<String, Object> session() {
        return FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
    }

    public static AdfFacesContext getCurrentInstance() {
        return (AdfFacesContext) session().computeIfAbsent(AdfFacesContext.class.getName(), k -> new AdfFacesContext());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getProcessScope() {
        return (Map<String, Object>) session().computeIfAbsent("processScope", k -> new HashMap<String, Object>());
    }

    public void addPartialTarget(UIComponent target) {
        // nothing to do: this stand-in always renders whole pages
    }

    // called by af:commandButton when it opens a dialog from the page view
    public void setDialogLauncher(UIComponent button, UIViewRoot view) {
        launcher = button;
        launchView = view;
    }

    // the launching button's returnListener gets the value, then the launching page is rendered again
    public void returnFromDialog(Object returnValue, Map<?, ?> returnParameters) {
        UIComponent source = launcher;
        if (source == null) {
            return; // no dialog open
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        rebind(fc, launchView);
        source.broadcast(new ReturnEvent(source, returnValue));
        fc.setViewRoot(fc.getApplication().getViewHandler().createView(fc, launchView.getViewId()));
        fc.renderResponse();
        launcher = null;
        launchView = null;
    }

    // MyFaces empties the page's bindings when navigating to the dialog: the return listener needs them
    // (e.g. the table with its selection)
    private static void rebind(FacesContext fc, UIComponent c) {
        ValueExpression binding = c.getValueExpression("binding");
        if (binding != null && !binding.isReadOnly(fc.getELContext())) {
            binding.setValue(fc.getELContext(), c);
        }
        for (Iterator<UIComponent> it = c.getFacetsAndChildren(); it.hasNext();) {
            rebind(fc, it.next());
        }
    }
}
