// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): the selected row keys of a table.
package oracle.adf.view.faces.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class RowKeySet implements Serializable {
    private final Set<String> keys = new LinkedHashSet<>();

    public Set<String> getKeySet() {
        return keys;
    }

    public void clear() {
        keys.clear();
    }
}
