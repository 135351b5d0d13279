// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): af:commandButton, a button that opens a dialog
// when its action is a "dialog:" outcome.
package oracle.adf.view.faces.component.core.nav;

import javax.el.MethodExpression;
import javax.faces.component.html.HtmlCommandButton;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

import oracle.adf.view.faces.context.AdfFacesContext;
import oracle.adf.view.faces.event.LaunchEvent;
import oracle.adf.view.faces.event.MethodListener;

public class CoreCommandButton extends HtmlCommandButton implements MethodListener.Holder {
    public void addFacesListener(FacesListener listener) {
        super.addFacesListener(listener);
    }

    public void broadcast(FacesEvent event) {
        MethodExpression action = getActionExpression();
        if (event instanceof ActionEvent && action != null && action.getExpressionString().startsWith("dialog:")) {
            LaunchEvent launch = new LaunchEvent(this);
            super.broadcast(launch);
            AdfFacesContext adf = AdfFacesContext.getCurrentInstance();
            adf.getProcessScope().putAll(launch.getDialogParameters());
            adf.setDialogLauncher(this, getFacesContext().getViewRoot());
        }
        super.broadcast(event); // navigation takes the "dialog:" outcome to the dialog page
    }
}
