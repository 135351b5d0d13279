// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): an event for the MethodListener of one listener attribute.
package oracle.adf.view.faces.event;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

public abstract class AdfEvent extends FacesEvent {
    private final String attribute;

    protected AdfEvent(UIComponent source, String attribute) {
        super(source);
        this.attribute = attribute;
    }

    public boolean isAppropriateListener(FacesListener listener) {
        return listener instanceof MethodListener && ((MethodListener) listener).attribute.equals(attribute);
    }

    public void processListener(FacesListener listener) {
        ((MethodListener) listener).method.invoke(FacesContext.getCurrentInstance().getELContext(), new Object[] {this});
    }
}
