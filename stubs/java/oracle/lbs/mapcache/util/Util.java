// Stand-in for MapViewer's map cache server utilities: the image format codes of tile layers,
// plus the small XML helpers the stand-in's classes share (parse, attributes, print, escape).
package oracle.lbs.mapcache.util;

import java.io.StringReader;
import java.io.StringWriter;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Util {
    public static final int PNG = 1, GIF = 2, JPEG = 3;
    private static final String[] FORMATS = { null, "PNG", "GIF", "JPEG" };

    /** The code of an image format name (PNG, GIF, JPEG or JPG, any case); others throw. */
    public static int getImageFormat(String name) {
        String n = name == null ? "" : name.trim().toUpperCase();
        for (int i = 1; i < FORMATS.length; i++)
            if (FORMATS[i].equals(n) || n.equals("JPG") && i == JPEG)
                return i;
        throw new IllegalArgumentException("unknown image format: " + name);
    }

    public static String getImageFormatString(int format) {
        if (format < 1 || format >= FORMATS.length)
            throw new IllegalArgumentException("unknown image format code: " + format);
        return FORMATS[format];
    }

    /** Parses an XML text (leading blanks allowed), dropping whitespace-only text. */
    public static XMLDocument parse(String xml) throws Exception {
        if (xml == null)
            throw new Exception("no XML given");
        DOMParser parser = new DOMParser();
        parser.setPreserveWhitespace(false);
        try {
            parser.parse(new StringReader(xml.trim()));
        } catch (Exception ex) {
            throw new Exception("the XML does not parse: " + ex.getMessage(), ex);
        }
        return parser.getDocument();
    }

    /** The value of an attribute, null when the element has none. */
    public static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The number in an attribute, dflt when absent or blank; a NaN dflt makes it required. */
    public static double number(Element e, String name, double dflt) throws Exception {
        String v = attr(e, name);
        if (v == null || v.trim().isEmpty()) {
            if (Double.isNaN(dflt))
                throw new Exception("<" + e.getTagName() + "> lacks " + name);
            return dflt;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException ex) {
            throw new Exception("<" + e.getTagName() + "> " + name + " is not a number: " + v);
        }
    }

    public static int integer(Element e, String name, double dflt) throws Exception {
        double d = number(e, name, dflt);
        if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE)
            throw new Exception("<" + e.getTagName() + "> " + name + " is not a whole number: " + d);
        return (int) d;
    }

    /** The first child element named tag, null when there is none. */
    public static Element child(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName())))
                return (Element) n;
        return null;
    }

    /** Appends indent, "<" + name and the attributes given as name, value pairs (null values left out). */
    public static StringBuilder tag(StringBuilder b, String indent, String name, Object... attrs) {
        b.append(indent).append('<').append(name);
        for (int i = 0; i < attrs.length; i += 2)
            if (attrs[i + 1] != null)
                b.append(' ').append(attrs[i]).append("=\"").append(escape(String.valueOf(attrs[i + 1]))).append('"');
        return b;
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }

    /** Prints a node, indented, without an XML declaration. */
    public static String toXml(Node n) throws Exception {
        XMLDocument doc = new XMLDocument();
        doc.appendChild(doc.importNode(n, true));
        StringWriter w = new StringWriter();
        doc.print(w);
        return w.toString().trim();
    }
}
