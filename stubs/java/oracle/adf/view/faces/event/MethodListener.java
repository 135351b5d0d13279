// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): the bean method named by a tag's listener attribute.
package oracle.adf.view.faces.event;

import java.io.Serializable;

import javax.el.MethodExpression;
import javax.faces.event.FacesListener;

public class MethodListener implements FacesListener, Serializable {
    // the components that take these (UIComponent.addFacesListener is protected)
    public interface Holder {
        void addFacesListener(FacesListener listener);
    }

    final String attribute;
    final MethodExpression method;

    public MethodListener(String attribute, MethodExpression method) {
        this.attribute = attribute;
        this.method = method;
    }
}
