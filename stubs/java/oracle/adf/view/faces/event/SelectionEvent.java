// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): the event a table sends when its selection changed.
package oracle.adf.view.faces.event;

import javax.faces.component.UIComponent;

public class SelectionEvent extends AdfEvent {
    public SelectionEvent(UIComponent source) {
        super(source, "selectionListener");
    }
}
