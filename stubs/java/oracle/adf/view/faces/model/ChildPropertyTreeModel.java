// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): a tree over a list of beans; rows are the
// list's items, pages walk the children through the child property themselves.
package oracle.adf.view.faces.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChildPropertyTreeModel extends TreeModel {
    @SuppressWarnings("unchecked")
    public ChildPropertyTreeModel(Object instance, String childProperty) {
        super(instance instanceof List ? (List<Object>) instance
                : instance == null ? new ArrayList<>() : Collections.singletonList(instance));
    }
}
