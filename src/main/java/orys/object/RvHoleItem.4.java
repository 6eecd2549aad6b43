package orys.object;
import app.site.RvSiteStructure;
import io.rv3d.RvIoBinaryRV3D;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import orys.orga.RvAlgoDAC;
import rv3D.Reflect;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

/**
 * A through-hole item whose geometry is a box or a cylinder, chosen by m_holeType. The box is used
 * for type 1 and the cylinder for type 2. Each end of the hole, front and back, keeps its own
 * source locator and list of visible locators.
 */
public class RvHoleItem extends RvElementGCItem
{
    
    /**
     * Default 1, so an item whose description has no HOLE TYPE line behaves as a box-shaped
     * tremie.
     */
    private int     m_holeType                    = 1; // (1 : tremie, 2 : fourreau)
    
    private String  m_srcLocatorNameFront         = null;
    private String  m_srcLocatorNameBack          = null;
    private ArrayList<String>  m_bestVisibleLocatorNamesFront  = null;
    private ArrayList<String>  m_bestVisibleLocatorNamesBack   = null;
    
    // Représentation simplifiée
    private RvGenericCylinderItem  m_theoricCylinder             = null;
    private RvGenericBoxItem       m_theoricBox                  = null;
    
    private boolean               m_bClashDetectionProcessed = false;
    private int                   m_nbClashPointsInside      = 0;
    
    private List<Points.Point3f>  m_calculatedVerticesFront  = new ArrayList<>();
    private List<Points.Point3f>  m_calculatedVerticesBack  = new ArrayList<>();
    
    private int                   m_sensN                    = 1;  /// on précise le sensN
    
    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure midde)
    {
        // The parent parses the shared fields first. Only the hole-specific lines are read below.
        super.instantiateInnerFieldsWithThisDescription(lines, midde);
        
        // Locator fields and vertex lists are reset so that a second call does not mix in old
        // values. Hole type, the clash fields and m_sensN are not reset, so they keep their
        // previous value when their line is absent.
        m_srcLocatorNameFront          = null;
        m_srcLocatorNameBack           = null;
        m_bestVisibleLocatorNamesFront = null;
        m_bestVisibleLocatorNamesBack  = null;
        
        m_calculatedVerticesFront.clear();
        m_calculatedVerticesBack.clear();
        
        for (String line : lines)
        {
            // A line with no "::" gives an empty data value. A line with more than one "::" also
            // gives an empty value, because it splits into more than two parts.
            String[] tmpSplit = line.split("::");
            String property = tmpSplit[0];
            String data = tmpSplit.length == 2 ? tmpSplit[1] : "";
            // Unknown properties are ignored here. They are presumably handled by the parent.
            switch (property)
            {
                case "HOLE TYPE":
                {
                    // An empty or non-numeric value throws NumberFormatException, which aborts the
                    // whole parse.
                    m_holeType = Integer.parseInt(data.trim());
                }
                break;
                case "SRC LOCATOR FRONT":
                {
                    m_srcLocatorNameFront = data.trim();
                }
                break;
                case "VISIBLE_LOCATORS_FRONT":
                {
                    // Names are separated by "#", and entries equal to "none" in any case are
                    // dropped. An empty value still gives a list holding one empty name.
                    String[] split = data.trim().split("#");
                    m_bestVisibleLocatorNamesFront = new ArrayList<>();
                    for (String name : split)
                        if (!name.equalsIgnoreCase("none")) m_bestVisibleLocatorNamesFront.add(name);
                }
                break;
                case "SRC LOCATOR BACK":
                {
                    m_srcLocatorNameBack = data.trim();
                }
                break;
                case "VISIBLE_LOCATORS_BACK":
                {
                    String[] split = data.trim().split("#");
                    m_bestVisibleLocatorNamesBack = new ArrayList<>();
                    for (String name : split)
                        if (!name.equalsIgnoreCase("none")) m_bestVisibleLocatorNamesBack.add(name);
                }
                break;
                
                case "CLASH DETECTION PROCESSED":
                {
                    // Only the exact text "1" sets the flag. Any other value clears it.
                    if (data.trim().equals("1")) m_bClashDetectionProcessed = true;
                    else m_bClashDetectionProcessed = false;
                }
                break;
                
                case "NB CLASH POINTS INSIDE":
                {
                    m_nbClashPointsInside = Integer.parseInt(data.trim());
                }
                break;
                
                case "SENS N":
                {
                    m_sensN = Integer.parseInt(data.trim());
                }
                break;
                
                case "CALCULATED_VERTEX_FRONT":
                {
                    // Each vertex line appends one point, so points keep the order of the lines.
                    // Coordinates are converted from real to motor units on reading.
                    m_calculatedVerticesFront.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(data)));
                }
                break;
                case "CALCULATED_VERTEX_BACK":
                {
                    m_calculatedVerticesBack.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(data)));
                }
                break;
                
            }
        }
        
        // These steps run only after every line is read, so they see the final hole type and
        // vertex lists.
        processTheoricData_DUM(null);
        calculateInnerFields();
        processFitAlgoData_DUM();
        
    }
    
    @Override
    public int classId()
    {
        return classId;
    }
    
    public static final int classId = 3502;
    
    
    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
        // With no break, a type 1 hole with no box falls through to the cylinder. Any other hole
        // type, or no geometry at all, gives infinity.
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.distanceTo_raw(x, y, z);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.distanceTo_raw(x, y, z);
            }
        }
    
        return Double.POSITIVE_INFINITY;
    }
    
    @Override
    public RvBoundingBox getBoundingBox()
    {
        // Same dispatch and fall-through as the distance method. The result is null when no shape
        // applies.
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.getBoundingBox();
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.getBoundingBox();
            }
        }
    
        return null;
    }
    
    @Override
    public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian)
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.getCartesianBoundingBox(cartesian);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.getCartesianBoundingBox(cartesian);
            }
        }
    
        return null;
    }
    
    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.getUtilSurface(eye);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.getUtilSurface(eye);
            }
        }
    
        return null;
    }
    
    @Override
    public boolean intersects_raw(RvBoundingBox BB)
    {
        switch (m_holeType)
        {
            case 1:
            {
                if (m_theoricBox != null)
                    return m_theoricBox.intersects_raw(BB);
            }
            case 2:
            {
                if (m_theoricCylinder != null)
                    return m_theoricCylinder.intersects_raw(BB);
            }
        }
    
        return false;
    }
    
    @Override
    public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr)
    {
        // Returns true as soon as either end's new list differs from the stored one as a set of
        // names. An end whose new list is missing is not compared.
        if (visibilityResultMgr == null) return false;
        
        ArrayList<String> bestVisibleLocatorNames_Front = (ArrayList<String>) visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
        ArrayList<String> bestVisibleLocatorNames_Back  = (ArrayList<String>) visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS BACK");
        if (bestVisibleLocatorNames_Front == null && bestVisibleLocatorNames_Back == null) return false;
        
        if (bestVisibleLocatorNames_Front != null)
        {
            // The check is on equal size plus containment, so element order does not count as a
            // change.
            if (m_bestVisibleLocatorNamesFront == null || m_bestVisibleLocatorNamesFront.size() != bestVisibleLocatorNames_Front.size()) return true;
            for (String locname : bestVisibleLocatorNames_Front)
            {
                if (!m_bestVisibleLocatorNamesFront.contains(locname)) return true;
            }
        }
        
        if (bestVisibleLocatorNames_Back != null)
        {
            if (m_bestVisibleLocatorNamesBack == null || m_bestVisibleLocatorNamesBack.size() != bestVisibleLocatorNames_Back.size()) return true;
            for (String locname : bestVisibleLocatorNames_Back)
            {
                if (!m_bestVisibleLocatorNamesBack.contains(locname)) return true;
            }
        }
        
        return false;
    }
    
    @Override
    public void updateVisibilities(RvConfigurationManager visibilityManager, boolean updateVisibility)
    {
        // The parent is updated even when updateVisibility is false.
        super.updateVisibilities(visibilityManager, updateVisibility);
        
        if (!updateVisibility) return;
        
        // The stored lists are replaced outright and may become null here.
        m_bestVisibleLocatorNamesFront = (ArrayList<String>) visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
        m_bestVisibleLocatorNamesBack  = (ArrayList<String>) visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS BACK");
        
        // The first name of each list becomes that end's source locator. An empty or missing list
        // leaves the previous source name in place.
        if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
            m_srcLocatorNameFront = m_bestVisibleLocatorNamesFront.get(0);
        if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
            m_srcLocatorNameBack = m_bestVisibleLocatorNamesBack.get(0);
    }
    
    @Override
    public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr)
    {
        // Builds a result without changing this item's fields. Compare
        // calculateBestVisibleLocatorNames, which stores its lists.
        RvConfigurationManager resultMgr = new RvConfigurationManager();
    
        RvSiteStructure structure = getRelatedSiteStructure();
        ArrayList<String> listeDesLocaux = new ArrayList<>();
        String local1Str = (String) getMetadata("local1");
        String local2Str = (String) getMetadata("local2");
        if (local1Str != null) listeDesLocaux.add(local1Str.trim());
        // local2 is compared to local1 before trimming, so values that differ only by spaces are
        // both kept.
        if (local2Str != null)
            if (!local2Str.equals(local1Str))
                listeDesLocaux.add(local2Str.trim());
        
        List<String> bestVisibleLocatorNames_Front = new ArrayList<>();
        List<String> bestVisibleLocatorNames_Back  = new ArrayList<>();
        List<String>    bestVisibleLocatorNames            = null;
        
        // A null flag throws NullPointerException, as with any switch on a String. Unknown flags
        // search nothing, so BEST VISIBLE LOCATORS is stored as null and SRC LOCATOR is left
        // unset.
        switch (updateVisibilityFlag)
        {
            default:
            break;
            
            case "YES":
            {
                
                // The front face centre is at +half the length on the local z axis, facing +z. For
                // example, a length of 200 puts it at local (0, 0, 100).
                Points.Point3f thoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, 1.0F));
    
                bestVisibleLocatorNames_Front = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCFront, thoricNFront, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);
    
                // The back face mirrors the front: -half the length, facing -z.
                Points.Point3f thoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, -m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, -1.0F));
    
                bestVisibleLocatorNames_Back = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCBack, thoricNBack, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);
                
                // The merged list holds front names first and then back names, without duplicates.
                // SRC LOCATOR is therefore the first front locator whenever the front list is
                // non-empty.
                bestVisibleLocatorNames = new ArrayList<>();
                if (bestVisibleLocatorNames_Front != null) for (String locname : bestVisibleLocatorNames_Front) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                if (bestVisibleLocatorNames_Back  != null) for (String locname : bestVisibleLocatorNames_Back)  if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
            }
            break;
            
            case "YES_FRONT":
            {
                Points.Point3f thoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, 1.0F));
                
                bestVisibleLocatorNames_Front = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCFront, thoricNFront, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);
                // Only the front is searched again. The stored back list is passed through
                // unchanged and may be null.
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", m_bestVisibleLocatorNamesBack);
                
                bestVisibleLocatorNames = new ArrayList<>();
                if (bestVisibleLocatorNames_Front != null) for (String locname : bestVisibleLocatorNames_Front) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                if (m_bestVisibleLocatorNamesBack != null) for (String locname : m_bestVisibleLocatorNamesBack) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                
            }
            break;
            
            case "YES_BACK":
            {
                Points.Point3f thoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, -m_theoricLengthN / 2.0));
                Vectors.Vector3f thoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, -1.0F));
                
                bestVisibleLocatorNames_Back = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCBack, thoricNBack, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);
                // Only the back is searched again. The stored front list is passed through
                // unchanged.
                resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", m_bestVisibleLocatorNamesFront);
                
                bestVisibleLocatorNames = new ArrayList<>();
                if (m_bestVisibleLocatorNamesFront != null) for (String locname : m_bestVisibleLocatorNamesFront) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
                if (bestVisibleLocatorNames_Back != null) for (String locname : bestVisibleLocatorNames_Back) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
    
            }
            break;
            
        }
        
        resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS", bestVisibleLocatorNames);
        if (bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0)
            resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));
    
        return resultMgr;
    }
    
    
    @Override
    public ArrayList<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr)
    {
        // Recomputes both ends and overwrites the stored lists. The source locator names are not
        // updated here.
        RvSiteStructure structure = getRelatedSiteStructure();
        ArrayList<String> listeDesLocaux = new ArrayList<>();
        String local1Str = (String) getMetadata("local1");
        String local2Str = (String) getMetadata("local2");
        if (local1Str != null) listeDesLocaux.add(local1Str.trim());
        if (local2Str != null)
            if (!local2Str.equals(local1Str))
                listeDesLocaux.add(local2Str.trim());
        
        Points.Point3f thoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, m_theoricLengthN / 2.0));
        Vectors.Vector3f thoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, 1.0F));
        
        m_bestVisibleLocatorNamesFront = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCFront, thoricNFront, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
        
        Points.Point3f thoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0, 0.0, -m_theoricLengthN / 2.0));
        Vectors.Vector3f thoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F, 0.0F, -1.0F));
        m_bestVisibleLocatorNamesBack = RvAlgoDAC.getBestVisibleLocators(getName(), thoricCBack, thoricNBack, listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);
        
        // Front names come before back names, and a name seen at both ends appears once.
        ArrayList<String> bestVisibleLocatorNames = new ArrayList<>();
        if (m_bestVisibleLocatorNamesFront != null) for (String locname : m_bestVisibleLocatorNamesFront) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
        if (m_bestVisibleLocatorNamesBack  != null) for (String locname : m_bestVisibleLocatorNamesBack ) if (!bestVisibleLocatorNames.contains(locname)) bestVisibleLocatorNames.add(locname);
        
        return bestVisibleLocatorNames;
        
    }
    
    @Override
    public Object getAttribute(String methodNameWithPossibleStringArgument)
    {
        // The argument names a method to call by reflection. The methods marked @Reflect are the
        // ones meant to be reached this way.
        Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
        return attrib;
    }
    
    @Override
    public String getAttributeString(String methodNameWithPossibleStringArgument)
    {
        Object attrib = getAttribute(methodNameWithPossibleStringArgument);
        // A null result becomes an empty string rather than the text "null".
        if (attrib == null) return "";
        return attrib.toString();
    }
    
    @Override
    @Reflect
    public String detailedFamily()
    {
        switch (m_holeType)
        {
            case 1:
            {
                return "TREMIE";
            }
            
            case 2:
            {
                return "FOURREAU";
            }
            
            // An unknown hole type is reported as TREMIE here, but as "Trou" by type() and
            // getTranslatedName().
            default:
                return "TREMIE";
        }
    }
    
    @Reflect
    public String local1GEN()
    {
        return (String) getStringMetadata("local1GEN");
    }
    
    @Reflect
    public String local2GEN()
    {
        return (String) getStringMetadata("local2GEN");
    }
    
    @Reflect
    public String plan()
    {
        return (String) getStringMetadata("plan");
    }
    
    @Reflect
    public String demandeur()
    {
        return (String) getStringMetadata("demandeur");
    }
    
    @Reflect
    public String orientation()
    {
        return (String) getStringMetadata("orientation");
    }
    
    @Reflect
    public String infoLongueur()
    {
        return (String) getStringMetadata("infoLongueur");
    }
    
    @Override
    @Reflect
    public String type()
    {
        switch (m_holeType)
        {
            case 1:
            {
                return "Tremie";
            }
    
            case 2:
            {
                return "Fourreau";
            }
    
            default:
            {
                return "Trou";
            }
        }
    }
    
    @Override
    @Reflect
    public String getTranslatedName()
    {
        switch (m_holeType)
        {
            case 1:
                return RvTranslation.getString("ItemNames.ttc.Tremie");
            case 2:
                return RvTranslation.getString("ItemNames.ttc.Fourreau");
            // The default name is returned without going through RvTranslation.
            default:
                return "Trou";
        }
    }
    
}
