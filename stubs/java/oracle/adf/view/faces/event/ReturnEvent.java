// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): the event the launching button gets when its dialog ends.
package oracle.adf.view.faces.event;

import javax.faces.component.UIComponent;

public class ReturnEvent extends AdfEvent {
    private final Object returnValue;

    public ReturnEvent(UIComponent source, Object returnValue) {
        super(source, "returnListener");
        this.returnValue = returnValue;
    }

    public Object getReturnValue() {
        return returnValue;
    }
}
