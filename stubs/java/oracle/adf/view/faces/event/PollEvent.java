// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): the event af:poll sends each time it submits its form.
package oracle.adf.view.faces.event;

import javax.faces.component.UIComponent;

public class PollEvent extends AdfEvent {
    public PollEvent(UIComponent source) {
        super(source, "pollListener");
    }
}
