/*
 * Holds three editable sample request documents as strings, built once in the constructor. Getter
 * and setter pairs let a page show them and keep the user's edits. map is a map_request for a base
 * map from one data source, and info is an info_request carrying a SQL query. xfm is an
 * info_request of type query_transform_srid that converts one coordinate pair between two SRIDs.
 */
package oracle.mapviewer.webconsole.beans;

/**
 * Bean holding sample XML requests.
 *
 */
public class SampleRequests {
    private String map;
    private String info;
    private String xfm;

    private void initFields() {
        // Asks for a 640 by 480 PNG stream of the demo base map, centred on one point that is also
        // drawn as a labelled marker feature. The legend and the JDBC query theme sections sit
        // inside XML comments, so they have no effect unless a user removes the comment markers in
        // the edited text.
        map =  "<?xml version=\"1.0\" standalone=\"yes\"?>\n<map_request\n" +
               "             title=\"Oracle LBS MAP\"\n" +
               "             basemap=\"demo_map\"\n" +
               "             datasource = \"mvdemo\"\n" +
               "             width=\"640\"\n" +
               "             height=\"480\"\n" +
               "             bgcolor=\"#a6cae0\"\n" +
               "             antialiase=\"false\"\n" +
               "             format=\"PNG_STREAM\">\n" +
               "  <center size=\"0.15\">\n" +
               "     <geoFeature render_style=\"m.star\"\n" +
               "                       radius=\"1600,4800\"\n" +
               "                        label=\"A Place\"\n" +
               "                   text_style=\"t.Street Name\" >\n" +
               "         <geometricProperty typeName=\"center\">\n" +
               "             <Point>\n" +
               "                 <coordinates>-122.2615, 37.5266</coordinates>\n" +
               "             </Point>\n" +
               "         </geometricProperty>\n" +
               "     </geoFeature>\n" +
               "  </center>\n" +
               "\n" +
               "  <!--\n" +
               "  <legend bgstyle=\"fill:#ffffff;stroke:#ff0000\" profile=\"MEDIUM\"\n" +
               "          position=\"SOUTH_EAST\">\n" +
               "          <column>\n" +
               "            <entry text=\"Map Legend\" is_title=\"true\" />\n" +
               "            <entry style=\"M.STAR\" text=\"center point\" />\n" +
               "            <entry style=\"M.CITY HALL 3\" text=\"cities\" />\n" +
               "            <entry style=\"M.CITY HALL 4\" text=\"big cities\" />\n" +
               "            <entry is_separator=\"true\" />\n" +
               "            <entry style=\"C.ROSY BROWN STROKE\" text=\"state boundary\"/>\n" +
               "            <entry style=\"L.PH\" text=\"interstate highway\" />\n" +
               "            <entry text=\"County population:\" />\n" +
               "            <entry style=\"V.COUNTY_POP_DENSITY\" tab=\"1\" />\n" +
               "          </column>\n" +
               "  </legend>\n" +
               "  -->\n" +
               "\n" +
               "  <!--\n" +
               "  <themes>\n" +
               "    <theme name=\"theme1\" min_scale=\"5.0E7\" max_scale=\"0.0\">\n" +
               "       <jdbc_query\n" +
               "         datasource=\"mvdemo\"\n" +
               "         jdbc_srid=\"0\"\n" +
               "         spatial_column=\"geometry\"\n" +
               "         render_style=\"MDSYS:C.RED\"\n" +
               "         >SELECT geometry from us_counties</jdbc_query>\n" +
               "     </theme>\n" +
               "  </themes>\n" +
               "  -->\n" +
               "\n" +
               "</map_request>\n";

        // Uses the strict format with a plain SELECT as the element body; the aliases population
        // and state name two of the returned columns.
        info = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
               "<info_request datasource=\"mvdemo\" \n" +
               "                 format=\"strict\">\n" +
               "        SELECT city, pop90 population, state_abrv state FROM cities\n" +
               "</info_request>\n";

        // The body holds a single x,y pair, and in_srid and out_srid name the source and target
        // coordinate systems for it.
        xfm = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
              "<info_request datasource=\"mvdemo\" format=\"strict\"\n" +
              "                                  type=\"query_transform_srid\">\n" +
              "        <query_transform_srid in_srid=\"32775\" out_srid=\"8265\">\n" +
              "              -1586495.54,2165178.57\n" +
              "        </query_transform_srid>\n" + "</info_request>";
    }

    public SampleRequests() {
        initFields();
    }

    /**
     * Each setter replaces the whole text, so later reads return the edited request rather than
     * the sample.
     */
    public void setMap(String map)
    {
      this.map = map;
    }

    public String getMap()
    {
      return map;
    }

    public void setInfo(String info)
    {
      this.info = info;
    }

    public String getInfo()
    {
      return info;
    }

    public void setXfm(String xfm)
    {
      this.xfm = xfm;
    }

    public String getXfm()
    {
      return xfm;
    }

    public void sendXmlRequest() {

    }
}
