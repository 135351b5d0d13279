// Stand-in for MapViewer's map cache server: the coordinate system of a map tile layer, its
// srid, extent and unit (srs), the unit known from the stand-in database's SRID list.
package oracle.lbs.mapcache.config;

import java.awt.geom.Rectangle2D;

import oracle.lbs.mapserver.core.StandInDatabase;

public class CoordinateSystem {
    public static final double METERS_PER_DEGREE = 111319.49079327357;
    public int srid;
    public double minX, minY, maxX, maxY;
    /** "degree" or "meter", null for an srid the database does not know */
    public String srs;

    public CoordinateSystem(int srid, double minX, double minY, double maxX, double maxY) {
        this.srid = srid;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        srs = StandInDatabase.srsUnit(srid);
    }

    /** Metres in one map unit, after looking up the unit of the current srid. */
    public double metersPerUnit() throws Exception {
        srs = StandInDatabase.srsUnit(srid);
        if ("degree".equals(srs))
            return METERS_PER_DEGREE;
        if ("meter".equals(srs))
            return 1;
        throw new Exception("unknown coordinate system (srid " + srid + ")");
    }

    public Rectangle2D bounds() {
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }
}
