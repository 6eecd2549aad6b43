/*
 * Collects the raw string fields parsed for one tag (four vertices, an index, station name,
 * status, equipment, extra equipment and path), converting each as it is set, and then builds an
 * RvTagElement from the vertices. Numeric setters pass Integer.MIN_VALUE as the parse fallback,
 * and string setters store empty strings as null, so getters return one of those markers for
 * missing data. createTagElement copies the vertices and, when asked, shifts their x values around
 * a panorama of width origW according to the locator's north angle before handing them to the
 * element.
 */
package tags.io;

import java.util.ArrayList;
import java.util.List;

import pov.RvLocator;

import tag.object.RvTagElement;

import tuples.Points;

import util.gen.RvUtilParsing;
import util.logging.Rvlog;

/**
 * Intermediary class for storing parsed values
 * 
 *
 */
class ParsingValues
{
    /**
     * Always exactly four vertices, created in the constructor and changed in place by setX and
     * setY; the array reference itself never changes.
     */
    final Points.Point2i[]  points;
    int            index;
    String         stationName;
    String         status;
    String         equipment;
    String         extraEquipment;
    String         path;

    ParsingValues()
    {
        super();
        this.points = new Points.Point2i[4];
        // Integer.MIN_VALUE marks an index that was never set, the same value setIndex passes as
        // its fallback.
        this.index = Integer.MIN_VALUE;
        this.stationName = null;
        this.status = null;
        this.equipment = null;
        this.extraEquipment = null;
        this.path = null;

        // this is safer than in setX or setY because get or getX, getY may be
        // called before anything is set
        for (int i = 0; i < this.points.length; i++)
        {
            points[i] = new Points.Point2i();
            points[i].x = Integer.MIN_VALUE;
            points[i].y = Integer.MIN_VALUE;
        }
    }

    /**
     * Indices outside 0 to 3 throw ArrayIndexOutOfBoundsException; the stored point itself is
     * returned, so changes made through it alter this object.
     */
    public Points.Point2i get(int i)
    {
        return this.points[i];
    }

    public int getX(int i)
    {
        return this.get(i).x;
    }

    public int getY(int i)
    {
        return this.get(i).y;
    }

    public void setX(int i, String s)
    {
        // Integer.MIN_VALUE is passed as the fallback value, the same marker the constructor uses
        // for an unset coordinate.
        this.get(i).x = RvUtilParsing.string2Number(s, Integer.MIN_VALUE).intValue();
    }

    public void setY(int i, String s)
    {
        this.get(i).y = RvUtilParsing.string2Number(s, Integer.MIN_VALUE).intValue();
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(String index)
    {
        this.index = RvUtilParsing.string2Number(index, Integer.MIN_VALUE).intValue();
    }

    public String getStationName()
    {
        return stationName;
    }

    public void setStationName(String stationName)
    {
        // Empty input is stored as null so callers need only a null check; every other string
        // setter here follows the same rule.
        this.stationName = "".equals(stationName) ? null : stationName;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = "".equals(status) ? null : status;
    }

    public String getEquipment()
    {
        return equipment;
    }

    public void setEquipment(String equipment)
    {
        this.equipment = "".equals(equipment) ? null : equipment;
    }

    public String getExtraEquipment()
    {
        return extraEquipment;
    }

    public void setExtraEquipment(String extraEquipment)
    {
        this.extraEquipment = "".equals(extraEquipment) ? null : extraEquipment;
    }

    public String getPath()
    {
        return path;
    }

    public void setpath(String path)
    {
        this.path = "".equals(path) ? null : path;
    }

    public String getRfName()
    {
        // Prefers equipment and falls back to extraEquipment; when both are null the result is
        // null.
        return this.getEquipment() != null ? this.getEquipment() : this.getExtraEquipment();
    }

    public RvTagElement createTagElement(boolean bAdjust, RvLocator locUHD, int origW)
    {
        // copy the 4 vertexes
        List<Points.Point2i> adjustedPoints = new ArrayList<Points.Point2i>(this.points.length);
        // Copies are made so that the adjustment below leaves this object's own vertices
        // unchanged.
        for (Points.Point2i p : this.points)
        {
            adjustedPoints.add(new Points.Point2i(p));
        }

        if (bAdjust)
        {
            // The north angle is turned into degrees, shifted by 180 and scaled to a pixel offset
            // on width origW; for example origW 3600 and an angle of π/2 give 90 + 180 = 270
            // degrees and offsetX 2700, while -3π/2 gives -90 degrees and offsetX -900, which the
            // next step wraps to 2700.
            double northAngleDeg = 180.0 * (locUHD.getNorthAngleRad() / Math.PI);
            northAngleDeg = 180 + northAngleDeg;
            int offsetX = (int) (origW * northAngleDeg / 360.0); 
            if (offsetX < 0)
            {
                offsetX = offsetX + origW;
            }
            String name = locUHD.name();
            double tournageRatio = (double) offsetX / origW;
            Rvlog.logger.info("UHD rotation correction: {} percentage: {}", name, tournageRatio);

            for (int j = 0; j < adjustedPoints.size(); j++)
            {
                // The offset is added to the original x rather than the copy and wrapped modulo
                // origW; with offsetX 2700 and origW 3600, x 1000 becomes 3700 % 3600 = 100.
                adjustedPoints.get(j).x = (this.points[j].x + offsetX) % origW;
            }
        }

        RvTagElement elem = new RvTagElement();
        // The element receives the width and the locator along with the vertex list.
        elem.set(adjustedPoints, origW, locUHD);
        return elem;
    }
}
