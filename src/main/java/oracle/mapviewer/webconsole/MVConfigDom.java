/*
 * Loads an XML configuration file with the Oracle XML DOM parser and records, by XPath, which
 * top-level sections under the MapperConfig root element are present. The constructor parses the
 * file and then calls extractNodes, so every presence check reflects the document as read at
 * construction; nothing re-reads the file later. The static helpers share no state with instances:
 * one tests whether a stream parses, one writes a DOM document to a file in UTF-8, and one prints
 * DOM level 2 feature support to standard output.
 */
package oracle.mapviewer.webconsole;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDOMImplementation;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XMLPrintDriver;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MVConfigDom
{
    private String        file;
    private XMLDocument   doc;

    /**
     * Each single-node field is null when its element is absent, and that null is exactly what the
     * matching is* method tests.
     */
    private Node logging;
    private Node save_images_at;
    private Node ip_monitor;
    private Node web_proxy;
    private Node global_map_config;
    private Node spatial_data_cache;

    /**
     * Repeatable sections are held as node lists, so a section counts as present only when at
     * least one matching element exists.
     */
    private NodeList custom_image_renderers;
    private NodeList ns_data_providers;
    private NodeList map_data_sources;

    public MVConfigDom( String file )
    {
        DOMParser parser = new DOMParser();

        try
        {
            // Any failure here, such as a missing file, malformed XML or an XPath error, becomes
            // an IllegalArgumentException carrying only the original message.
            parser.parse( new FileInputStream( file ) );
            doc = parser.getDocument();
            extractNodes();
        }
        catch( Exception ex )
        {
            throw new IllegalArgumentException( ex.getMessage() );
        }
    }

    /**
     * The XPath expressions are absolute and start at the root, so only direct children of
     * MapperConfig match; elements with the same name nested deeper are ignored.
     */
    private void extractNodes() throws Exception
    {
        logging = doc.selectSingleNode( "/MapperConfig/logging" );
        save_images_at = doc.selectSingleNode( "/MapperConfig/save_images_at" );
        ip_monitor = doc.selectSingleNode( "/MapperConfig/ip_monitor" );
        web_proxy = doc.selectSingleNode( "/MapperConfig/web_proxy" );
        global_map_config = doc.selectSingleNode( "/MapperConfig/global_map_config" );
        spatial_data_cache = doc.selectSingleNode( "/MapperConfig/spatial_data_cache" );

        custom_image_renderers = doc.selectNodes( "/MapperConfig/custom_image_renderer" );
        ns_data_providers = doc.selectNodes( "/MapperConfig/ns_data_provider" );
        map_data_sources = doc.selectNodes( "/MapperConfig/map_data_source" );
    }

    public boolean isLogging()
    {
        return ( logging != null );
    }

    public boolean isSave_images_at()
    {
        return ( save_images_at != null );
    }

    public boolean isIp_monitor()
    {
        return ( ip_monitor != null );
    }

    public boolean isWeb_proxy()
    {
        return ( web_proxy != null );
    }

    public boolean isGlobal_map_config()
    {
        return ( global_map_config != null );
    }

    public boolean isSpatial_data_cache()
    {
        return ( spatial_data_cache != null );
    }

    public boolean isCustom_image_renderers()
    {
        // A list that exists but has length zero is reported as absent.
        return( custom_image_renderers != null && custom_image_renderers.getLength() > 0 );
    }

    public boolean isNs_data_providers()
    {
        return( ns_data_providers != null && ns_data_providers.getLength() > 0 );
    }

    public boolean isMap_data_source()
    {
        return( map_data_sources != null && map_data_sources.getLength() > 0 );
    }

    /**
     * The out array is an optional one-slot holder: when it is non-null and non-empty, slot 0
     * receives the parse or I/O exception, and a null or zero-length array just skips that report.
     * The method returns true only when the whole stream parses.
     */
    public static boolean isWellFormed( InputStream is, Exception[] out )
    {
        DOMParser parser = new DOMParser();
        try
        {
            parser.parse( is );
            return true;
        }
        catch( XMLParseException ex )
        {
            if( out != null && out.length > 0 )
            {
                out[0] = ex;
            }

            return false;
        }
        catch( SAXException ex )
        {
            if( out != null && out.length > 0 )
            {
                out[0] = ex;
            }

            return false;
        }
        catch( IOException ex )
        {
            if( out != null && out.length > 0 )
            {
                out[0] = ex;
            }

            return false;
        }
    }

    /**
     * The document is cast to XMLDocument, so a Document from another DOM implementation fails.
     * That failure, like any I/O error, is rethrown as IllegalArgumentException with the cause
     * chained. The target file is created or overwritten.
     */
    public static void writeDocument( Document doc, String file )
    {
        XMLPrintDriver output = null;
        try( FileOutputStream fos = new FileOutputStream( new File( file ) ) )
        {
            output = new XMLPrintDriver( fos );
            output.setEncoding( "utf-8" );
            output.printDocument( (XMLDocument) doc );
            output.close();
        }
        catch( Exception ex )
        {
            throw new IllegalArgumentException( ex.getMessage(), ex );
        }
    }

    public static void checkParserFeatures()
    {
        DOMImplementation impl = new XMLDOMImplementation();
        // Each name is queried at version "2.0", and one line per feature is printed.
        String[] features = { "Core", "XML", "HTML", "Views", "StyleSheets", "CSS", "CSS2", "Events",
            "UIEvents", "MouseEvents", "MutationEvents", "HTMLEvents", "Traversal", "Range" };

        for( int i = 0; i < features.length; i++ )
        {
            if( impl.hasFeature( features[i], "2.0" ) )
            {
                System.out.println( "feature " + features[i] + " --- supported" );
            }
            else
            {
                System.out.println( "feature " + features[i] + " --- NOT supported" );
            }
        }
    }

    public static void main( String[] args ) throws Exception
    {
        // Only exercises the constructor; a parse failure surfaces as an IllegalArgumentException.
        MVConfigDom webcfg = new MVConfigDom("/Users/jdoe/Projects/mapviewer_linux/public_html/WEB-INF/conf/mapViewerConfig.xml");
    }
}
