// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): the event af:commandButton sends before it opens a dialog.
package oracle.adf.view.faces.event;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

public class LaunchEvent extends AdfEvent {
    private final Map<String, Object> dialogParameters = new HashMap<>();

    public LaunchEvent(UIComponent source) {
        super(source, "launchListener");
    }

    public Map<String, Object> getDialogParameters() {
        return dialogParameters;
    }
}
