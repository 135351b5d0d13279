// Stand-in for the Oracle databases behind MapViewer's data sources: answers from the file
// standin-database.xml (stubs/resources), read once per run; changes stay in memory.
package oracle.lbs.mapserver.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInDatabase {
    private static XMLDocument db;

    private static XMLDocument db() {
        if (db == null) {
            DOMParser parser = new DOMParser();
            parser.setPreserveWhitespace(false);
            try (InputStream in = StandInDatabase.class.getResourceAsStream("/standin-database.xml")) {
                parser.parse(in);
            } catch (Exception ex) {
                throw new IllegalStateException("cannot read standin-database.xml: " + ex.getMessage(), ex);
            }
            db = parser.getDocument();
        }
        return db;
    }

    /** The child elements of parent named tag. */
    public static List<Element> children(Element parent, String tag) {
        List<Element> res = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(n.getNodeName()))
                res.add((Element) n);
        return res;
    }

    private static Element find(List<Element> elements, String attribute, String value) {
        for (Element e : elements)
            if (e.getAttribute(attribute).equalsIgnoreCase(value))
                return e;
        return null;
    }

    /** The unit ("degree" or "meter") of a coordinate system, null for an unknown srid. */
    public static synchronized String srsUnit(int srid) {
        Element e = find(children(db().getDocumentElement(), "srid"), "srid", String.valueOf(srid));
        return e == null ? null : e.getAttribute("unit");
    }

    /** The elements named tag in the schema of a database user (none when it has no schema here). */
    public static synchronized List<Element> list(String user, String tag) {
        Element schema = user == null ? null : find(children(db().getDocumentElement(), "schema"), "user", user);
        return schema == null ? new ArrayList<Element>() : children(schema, tag);
    }

    /** Stores a map tile layer definition in the user's schema, replacing one of the same name. */
    public static synchronized void storeTileLayer(String user, Element layer) {
        removeTileLayer(user, layer.getAttribute("name"));
        Element schema = find(children(db().getDocumentElement(), "schema"), "user", user);
        if (schema == null) {
            schema = db.createElement("schema");
            schema.setAttribute("user", user.toUpperCase());
            db.getDocumentElement().appendChild(schema);
        }
        schema.appendChild(db.importNode(layer, true));
    }

    public static synchronized boolean removeTileLayer(String user, String name) {
        Element layer = find(list(user, "map_tile_layer"), "name", name);
        if (layer != null)
            layer.getParentNode().removeChild(layer);
        return layer != null;
    }
}
