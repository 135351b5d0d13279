/*
 * Tests MVConfigDom directly, without the server: which of nine config sections a file holds, and
 * writing a DOM document to a path, reading it back, or failing when the folder does not exist.
 */
package oracle.mapviewer.webconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xml.parser.v2.DOMParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MVConfigDomTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The body is wrapped in a MapperConfig root and written to a new temp file, and the nine
     * flags are returned in a fixed order matching the expected arrays.
     */
    private boolean[] sections(String body) throws Exception
    {
        File f = tmp.newFile();
        Files.write(f.toPath(), ("<MapperConfig>" + body + "</MapperConfig>").getBytes(StandardCharsets.UTF_8));
        MVConfigDom d = new MVConfigDom(f.getPath());
        return new boolean[] { d.isLogging(), d.isSave_images_at(), d.isIp_monitor(), d.isWeb_proxy(),
            d.isGlobal_map_config(), d.isSpatial_data_cache(), d.isCustom_image_renderers(),
            d.isNs_data_providers(), d.isMap_data_source() };
    }

    @Test
    public void tellsWhichSectionsTheConfigHolds() throws Exception
    {
        // The elements custom_image_renderer and ns_data_provider set the plurally named flags,
        // and a repeated map_data_source still yields a single true.
        assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true, true },
            sections("<logging/><save_images_at/><ip_monitor/><web_proxy/><global_map_config/><spatial_data_cache/>"
                + "<custom_image_renderer/><ns_data_provider/><map_data_source/><map_data_source/>"));
        // Only logging, spatial_data_cache and map_data_source are present, so only positions 0, 5
        // and 8 are true.
        assertArrayEquals(new boolean[] { true, false, false, false, false, true, false, false, true },
            sections("<logging/><spatial_data_cache/><map_data_source/>"));
    }

    @Test
    public void writeDocumentSavesTheFileOrThrows() throws Exception
    {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader("<MapperConfig><logging/></MapperConfig>"));
        File saved = new File(tmp.getRoot(), "saved.xml");
        // The saved file is parsed again by MVConfigDom, proving it was written as readable XML.
        MVConfigDom.writeDocument(parser.getDocument(), saved.getPath());
        assertTrue(new MVConfigDom(saved.getPath()).isLogging());
        // The missing folder is not created, so writing into it throws IllegalArgumentException.
        File noFolder = new File(tmp.getRoot(), "missing/saved.xml");
        assertThrows(IllegalArgumentException.class,
            () -> MVConfigDom.writeDocument(parser.getDocument(), noFolder.getPath()));
    }
}
