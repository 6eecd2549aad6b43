/*
 * Maps numeric item class ids to current item classes or to legacy rebuild functions, and rebuilds
 * items from binary streams, configuration records, string lines or buffered readers. The static
 * block fills three tables before first use: live ids to classes, dead ids to instanciators, and
 * current ids to the ids written for old formats. tryToInstantiate is the shared path for every
 * input kind: it finds a live class and builds an empty item that then reads its own data, or
 * otherwise falls back to a dead instanciator. On export, isItemSupported, getSupportedItemList
 * and writeBinaryClassId use the compatibility table only when the target version is not newer
 * than 1.1.
 */
package app.deitem;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import object.misc.RvCameraItem;
import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.points.RvVectorItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;

import orys.object.RvEarthingTerminalItem;
import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;

import rv3D.Nullable;

import tag.object.RvClippingItem;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * This class manages 2 principles:
 * 1. Live classes: a registered class id is associated with a current dataexplorer
 *    item class. Dead (legacy) class ids and class names map to an instanciator
 *    which rebuilds an item from a deleted/replaced class.
 * 2. For some class ids, a 'compatibility class id' is registered as well. The
 *    'compatibility class id' is the class id to use when it is necessary to export
 *    data to a former format version. A compatibility class id of -1 means the
 *    item cannot be exported to such a version.
 *    
 * See methods registerAllLegacies() and registerAllCurrent() below as an example.
 * 
 * Rem: the concepts of 'dead' and 'legacy' objects are used interchangeably.
 *
 **/
public class RvDEItemLegacyManager
{

    /**
     * Dead ids stay reserved: a live id must never reuse one, or findDeadInstanciatorInStrings
     * would treat it as live and the legacy rebuild would never run.
     */
    public static final int deadClassId_HorizontalSegment           = 3103;
    public static final int deadClassId_Polyline                    = 3101;
    public static final int deadClassId_Segment                     = 3102;
    public static final int deadClassId_VerticalSegment             = 3104;
    public static final int deadClassId_HorizontalRectangle         = 3303;
    public static final int deadClassId_Polygon                     = 3301;
    public static final int deadClassId_Rectangle                   = 3302;
    public static final int deadClassId_VerticalRectangle           = 3304;
    public static final int deadClassId_Box                         = 3401;
    public static final int deadClassId_ExtrudedPolygon             = 3417;
    public static final int deadClassId_CylinderAutoFit             = 3403;
    public static final int deadClassId_Cylinder                    = 3402;
    public static final int deadClassId_GenericSegment              = 3420;
    public static final int deadClassId_GenericPolygon              = 3421;
    public static final int deadClassId_GenericRectangle            = 3422;
    public static final int deadClassId_StructureItem               = 1003;
    public static final int deadClassId_PointCloudItem              = 3404;
    public static final int deadClassId_PointCloudLineTopViewItem   = 3407;
    public static final int deadClassId_PointCloudSphereItem        = 3405;
    public static final int deadClassId_PointCloudTopViewItem       = 3406;

    /**
     * Dead id to its rebuild function; also searched by legacy class name when the input only
     * gives a CLASSNAME line.
     */
    private static final Map<Integer, LegacyInstanciator> s_deadClassMap = new HashMap<>();
    /**
     * Live id to current class; tryToInstantiate uses it for id lookups, and
     * findLiveClassInStrings scans its values by full class name.
     */
    private static final Map<Integer, Class<? extends RvDEItem>> s_liveClassMap = new HashMap<>();

    //Class ids written for a target format version up to this one are rerouted through s_legacyFormatCompatibilityMap
    public static final VersionNumber versionNumber_HandleLegacyItems = new VersionNumber(1,1);
    /**
     * Current id to the id written for versions up to 1.1; ids absent from the map are written
     * unchanged.
     */
    private static final Map<Integer,Integer> s_legacyFormatCompatibilityMap = new HashMap<Integer,Integer>();
    /**
     * The marker value stored in the compatibility map for items that cannot be exported to a
     * legacy version at all.
     */
    private static final int unsupportedLegacyClassId = -1;
    /**
     * This static block must stay below the three map fields: Java runs static initializers in
     * text order, so moving it up would hit null maps.
     */
    static
    {
        registerAllLegacies();
        registerAllCurrent();
    }

    // Associates current class ids with the class ids to write for legacy format versions.
    public static void registerAllLegacies()
    {
        //not exportable to the legacy format
        s_legacyFormatCompatibilityMap.put(1004,unsupportedLegacyClassId);
        s_legacyFormatCompatibilityMap.put(3424,unsupportedLegacyClassId);

        //rerouted class ids
        s_legacyFormatCompatibilityMap.put(3425,3408);
        // A generic cylinder (3430) is written as 3403, the dead CylinderAutoFit id, and a generic
        // box (3431) is written as 3419, the live generic extruded polygon id.
        s_legacyFormatCompatibilityMap.put(3430,3403);
        s_legacyFormatCompatibilityMap.put(3431,3419);
    }

    /**
     * Registering the same id twice overwrites the earlier entry because both registrars use
     * HashMap.put, so calling this again after the static block changes nothing.
     */
    public static void registerAllCurrent()
    {
        // Each dead entry pairs the id with the old fully qualified class name; the name is
        // matched exactly against CLASSNAME lines, so it must keep its package prefix.
        registerDead(deadClassId_CylinderAutoFit,         "object.obj3d.volumes.RvCylinderAutoFitItem",          RvDEItemLegacyVault::InstanciateOLD_CylinderAutoFit);
        registerDead(deadClassId_Cylinder,                "object.obj3d.volumes.RvCylinderItem",                 RvDEItemLegacyVault::InstanciateOLD_CylinderWithPOrtho);
        // The horizontal, plain and vertical segment ids share one rebuild function, but each
        // instanciator keeps its own id, which is reported back as the item's class id.
        registerDead(deadClassId_HorizontalSegment,       "object.obj3d.lines.RvHorizontalSegmentItem",          RvDEItemLegacyVault::InstanciateOLD_Segment);
        registerDead(deadClassId_Polyline,                "object.obj3d.lines.RvPolylineItem",                   RvDEItemLegacyVault::InstanciateOLD_Polyline);
        registerDead(deadClassId_Segment,                 "object.obj3d.lines.RvSegmentItem",                    RvDEItemLegacyVault::InstanciateOLD_Segment);
        registerDead(deadClassId_VerticalSegment,         "object.obj3d.lines.RvVerticalSegmentItem",            RvDEItemLegacyVault::InstanciateOLD_Segment);
        registerDead(deadClassId_HorizontalRectangle,     "object.obj3d.surfaces.RvHorizontalRectangleItem",     RvDEItemLegacyVault::InstanciateOLD_Rectangle);
        registerDead(deadClassId_Polygon,                 "object.obj3d.surfaces.RvPolygonItem",                 RvDEItemLegacyVault::InstanciateOLD_Polygon);
        registerDead(deadClassId_Rectangle,               "object.obj3d.surfaces.RvRectangleItem",               RvDEItemLegacyVault::InstanciateOLD_Rectangle);
        registerDead(deadClassId_VerticalRectangle,       "object.obj3d.surfaces.RvVerticalRectangleItem",       RvDEItemLegacyVault::InstanciateOLD_Rectangle);
        registerDead(deadClassId_Box,                     "object.obj3d.volumes.RvBoxItem",                      RvDEItemLegacyVault::InstanciateOLD_Box);
        registerDead(deadClassId_ExtrudedPolygon,         "object.obj3d.volumes.RvExtrudedPolygonItem",          RvDEItemLegacyVault::InstanciateOLD_ExtrudedPolygon);
        registerDead(deadClassId_GenericSegment,          "object.obj3d.lines.RvGenericSegmentItem",             RvDEItemLegacyVault::InstanciateOLD_LineAndSegmentAndRectangleAndSurface);
        registerDead(deadClassId_GenericPolygon,          "object.obj3d.surfaces.RvGenericPolygonItem",          RvDEItemLegacyVault::InstanciateOLD_LineAndSegmentAndRectangleAndSurface);
        registerDead(deadClassId_GenericRectangle,        "object.obj3d.surfaces.RvGenericRectangleItem",        RvDEItemLegacyVault::InstanciateOLD_LineAndSegmentAndRectangleAndSurface);
        registerDead(deadClassId_StructureItem,           "object.misc.RvStructureItem",                         RvDEItemLegacyVault::InstanciateOLD_Structure);
        registerDead(deadClassId_PointCloudItem,          "object.obj3d.volumes.RvPointCloudItem",               RvDEItemLegacyVault::InstanciateOLD_PointCloudItem);
        registerDead(deadClassId_PointCloudSphereItem,    "object.obj3d.volumes.RvPointCloudSphereItem",         RvDEItemLegacyVault::InstanciateOLD_PointCloudSphereItem);
        registerDead(deadClassId_PointCloudLineTopViewItem, "object.obj3d.volumes.RvPointCloudLineTopViewItem",
                RvDEItemLegacyVault::InstanciateOLD_PointCloudLineTopViewItem);
        registerDead(deadClassId_PointCloudTopViewItem,   "object.obj3d.volumes.RvPointCloudTopViewItem",        RvDEItemLegacyVault::InstanciateOLD_PointCloudTopViewItem);

        // These pairs must match the switches in getItemClassId and getItemClassName, which hold
        // the same ids without reading this map; adding a live class means updating all three
        // places.
        registerLive(1001,  RvPovItem.class);
        registerLive(1004,  RvCameraItem.class);
        registerLive(1002,  RvSnapshotItem.class);
        registerLive(1005,  RvTrihedronItem.class);
        registerLive(3105,  RvLineItem.class);
        registerLive(3202,  RvAnnotation3DItem.class);
        registerLive(3203,  RvPhotoItem.class);
        registerLive(3201,  RvPointItem.class);
        registerLive(3204,  RvTextAreaItem.class);
        registerLive(3205,  RvVectorItem.class);
        registerLive(3306,  RvCircleItem.class);
        registerLive(3410,  RvCircularTorusItem.class);
        registerLive(3414,  RvDishItem.class);
        registerLive(3307,  RvEllipseItem.class);
        registerLive(3431,  RvGenericBoxItem.class);
        registerLive(3413,  RvGenericConeItem.class);
        registerLive(3430,  RvGenericCylinderItem.class);
        registerLive(3419,  RvGenericExtrudedPolygonItem.class);
        registerLive(3424,  RvGenericTubeItem.class);
        registerLive(3416,  RvMeshItem.class);
        registerLive(3415,  RvPortionSphereItem.class);
        registerLive(3418,  RvPyramidItem.class);
        registerLive(3412,  RvRectangularTorusItem.class);
        registerLive(3408,  RvSphereItem.class);
        registerLive(3502,  RvHoleItem.class);
        registerLive(3504,  RvSleeveItem.class);
        registerLive(3503,  RvEarthingTerminalItem.class);
        registerLive(3501,  RvPlatineAncrageItem.class);
        registerLive(3425,  RvRFItem.class);
        registerLive(3427,  RvClippingItem.class);
        registerLive(3426,  RvSegmentationItem.class);
    }
    
    /**
     * Wraps a dead class rebuild function together with the id and name used for lookups and error
     * logs.
     */
    private static class LegacyInstanciator
    {
        private final int legacyClassId;
        private final String legacyClassName;
        private final BiFunction<RvDEItemInstanceParam,RvMessageManager,RvDEItem> instanciator;
        
        LegacyInstanciator(int id, String name, BiFunction<RvDEItemInstanceParam,RvMessageManager,RvDEItem> maker)
        {
            this.legacyClassId = id;
            this.legacyClassName = name;
            this.instanciator = maker;
        }
        
        /**
         * Any exception thrown by the rebuild function is logged with the legacy id and name and
         * turned into a null item, so callers never see it.
         */
        public RvDEItem create(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr)
        {
            try
            {
                return this.instanciator.apply(instanceParam, msgMgr);
            }
            catch(Exception e)
            {
                Rvlog.logger.warn("Error instanciating legacy item : " + this.legacyClassId + " (" + this.legacyClassName + ").");
                Rvlog.logger.error(Rvlog.toString(e));
                return null;
            }
        }
    }
    /**
     * An id counts as registered when it is live, dead, or rerouted to a real id; an id mapped
     * only to -1 (1004 or 3424) and absent from both class maps would be rejected, but both ids
     * are also live.
     */
    private static boolean isRegisteredClassId(int classId)
    {
        if (s_liveClassMap.get(classId) != null)
        {
            return(true);
        }

        if (s_deadClassMap.get(classId) != null)
        {
            return(true);
        }

        // Comparing the boxed Integer with the int constant unboxes it, so the null check before
        // it is required to avoid a NullPointerException.
        Integer routedClassId = s_legacyFormatCompatibilityMap.get(classId);
        if (routedClassId!=null && routedClassId != unsupportedLegacyClassId)
        {
            return(true);
        }

        return(false);
    }

    /**
     * Works from the switch below, not from s_liveClassMap, and returns -1 for dead or unknown
     * names; a null argument throws at the contains call.
     */
    public static int getItemClassId(String fullClassName)
    {
        String classShortName = fullClassName;
        // Only the part after the last dot is matched, so "object.misc.RvCameraItem" and
        // "RvCameraItem" both give 1004, and a package name is never checked.
        if (classShortName.contains("."))
        {
            int ind = classShortName.lastIndexOf(".");
            classShortName = classShortName.substring(ind + 1);
        }

        switch (classShortName)
        {
        case "RvPovItem":
            return (1001);
        case "RvCameraItem":
            return (1004);
        case "RvSnapshotItem":
            return (1002);
        case "RvTrihedronItem":
            return (1005);
        case "RvLineItem":
            return (3105);
        case "RvAnnotation3DItem":
            return (3202);
        case "RvPhotoItem":
            return (3203);
        case "RvPointItem":
            return (3201);
        case "RvTextAreaItem":
            return (3204);
        case "RvVectorItem":
            return (3205);
        case "RvCircleItem":
            return (3306);
        case "RvCircularTorusItem":
            return (3410);
        case "RvDishItem":
            return (3414);
        case "RvEllipseItem":
            return (3307);
        case "RvGenericBoxItem":
            return (3431);
        case "RvGenericConeItem":
            return (3413);
        case "RvGenericCylinderItem":
            return (3430);
        case "RvGenericExtrudedPolygonItem":
            return (3419);
        case "RvGenericTubeItem":
            return (3424);
        case "RvMeshItem":
            return (3416);
        case "RvPortionSphereItem":
            return (3415);
        case "RvPyramidItem":
            return (3418);
        case "RvRectangularTorusItem":
            return (3412);
        case "RvSphereItem":
            return (3408);
        case "RvHoleItem":
            return (3502);
        case "RvSleeveItem":
            return (3504);
        case "RvEarthingTerminalItem":
            return (3503);
        case "RvPlatineAncrageItem":
            return (3501);
        case "RvRFItem":
            return (3425);
        case "RvClippingItem":
            return (3427);
        case "RvSegmentationItem":
            return (3426);
        default:
            break;
        }

        // -1 is also the compatibility marker for unsupported items, so callers cannot tell an
        // unknown name from that marker by value alone.
        return (-1);
    }

    /**
     * Reverse of getItemClassId, but it returns fully qualified names ready for Class.forName;
     * dead ids fall to the default branch and give null.
     */
    private static String getItemClassName(int classId)
    {
        switch (classId)
        {
        case 1001:
            return (RvPovItem.class.getName());
        case 1004:
            return (RvCameraItem.class.getName());
        case 1002:
            return (RvSnapshotItem.class.getName());
        case 1005:
            return (RvTrihedronItem.class.getName());
        case 3105:
            return (RvLineItem.class.getName());
        case 3202:
            return (RvAnnotation3DItem.class.getName());
        case 3203:
            return (RvPhotoItem.class.getName());
        case 3201:
            return (RvPointItem.class.getName());
        case 3204:
            return (RvTextAreaItem.class.getName());
        case 3205:
            return (RvVectorItem.class.getName());
        case 3306:
            return (RvCircleItem.class.getName());
        case 3410:
            return (RvCircularTorusItem.class.getName());
        case 3414:
            return (RvDishItem.class.getName());
        case 3307:
            return (RvEllipseItem.class.getName());
        case 3431:
            return (RvGenericBoxItem.class.getName());
        case 3413:
            return (RvGenericConeItem.class.getName());
        case 3430:
            return (RvGenericCylinderItem.class.getName());
        case 3419:
            return (RvGenericExtrudedPolygonItem.class.getName());
        case 3424:
            return (RvGenericTubeItem.class.getName());
        case 3416:
            return (RvMeshItem.class.getName());
        case 3415:
            return (RvPortionSphereItem.class.getName());
        case 3418:
            return (RvPyramidItem.class.getName());
        case 3412:
            return (RvRectangularTorusItem.class.getName());
        case 3408:
            return (RvSphereItem.class.getName());
        case 3502:
            return (RvHoleItem.class.getName());
        case 3504:
            return (RvSleeveItem.class.getName());
        case 3503:
            return (RvEarthingTerminalItem.class.getName());
        case 3501:
            return (RvPlatineAncrageItem.class.getName());
        case 3425:
            return (RvRFItem.class.getName());
        case 3427:
            return (RvClippingItem.class.getName());
        case 3426:
            return (RvSegmentationItem.class.getName());
        default:
            break;
        }

        return (null);
    }

    /**
     * Returns the same list object, not a copy, when nothing needs filtering; otherwise a new list
     * keeps the original order and drops the items that isItemSupported rejects.
     */
    public static List<RvDEItem> getSupportedItemList(List<RvDEItem> candidateItems, VersionNumber versionNumber)
    {
        //null or empty list, nothing to do
        if (RvUtil.isNullOrEmpty(candidateItems))
        {
            return(candidateItems);
        }

        //strictly newer version : no filtering actually expected
        if (VersionNumber.isStrictlyNewer(versionNumber, versionNumber_HandleLegacyItems))
        {
            // For a newer target even null entries are kept, while the filtering loop below drops
            // them, since isItemSupported returns false for null.
            return(candidateItems);
        }

        //keep only supported items
        List<RvDEItem> supportedItems = new ArrayList<RvDEItem>();
        for(RvDEItem item : candidateItems)
        {
            if (isItemSupported(item, versionNumber))
            {
                supportedItems.add(item);
            }
        }

        return supportedItems;
    }
    
    /**
     * Only items whose id is explicitly mapped to -1 are rejected; ids missing from the
     * compatibility map route to themselves and are accepted.
     */
    public static boolean isItemSupported(RvDEItem item, VersionNumber versionNumber)
    {
        if (item == null)
        {
            return(false);
        }

        //strictly newer version : we always consider item is supported
        if (VersionNumber.isStrictlyNewer(versionNumber, versionNumber_HandleLegacyItems))
        {
            return(true);
        }

        // Example with a 1.1 target: a camera item (1004) routes to -1, a warning naming the item
        // is logged and false is returned; a sphere (3408) is not in the map, so it stays 3408 and
        // is supported.
        Integer routedClassId = getLegacyCompliantClassid(item.classId());

        //Unexpected/Unsupported, exclude item from export
        if (routedClassId == unsupportedLegacyClassId)
        {
            Rvlog.logger.warn("Export en mode compatibilit\u00e9, l'objet " + item.getName() + " de type " + item.type() + " n'est pas export\u00e9.");
            return(false);
        }

        return true;
    }

    /**
     * Returns the mapped id when one exists, else the input id, so the result is never null even
     * though the return type is boxed.
     */
    private static Integer getLegacyCompliantClassid(int classId)
    {
        Integer routedClassId = s_legacyFormatCompatibilityMap.get(classId);
        if (routedClassId == null)
        {
            return classId;
        }
        else
        {
            return routedClassId;
        }
    }

    /**
     * Writes exactly one int id unless the item is unsupported for the target version, in which
     * case nothing is written and false is returned.
     */
    public static boolean writeBinaryClassId(DataOutputStream data_out, int classId, VersionNumber versionNumber)
    {
        boolean bWrite = true;

        //legacy target version : write the rerouted class id
        if  (!VersionNumber.isStrictlyNewer(versionNumber, versionNumber_HandleLegacyItems))
        {
            try
            {
                // Example: classId 3430 with a 1.0 target writes 3403; with a target newer than
                // 1.1 the branch is skipped and 3430 is written as is.
                Integer routedClassId = getLegacyCompliantClassid(classId);
                if (routedClassId != unsupportedLegacyClassId)
                {
                    data_out.writeInt(routedClassId);
                }
                else
                {
                    Rvlog.logger.error("Object not supported for the target format version  " + versionNumber.toString() + " and item classId=" + classId);
                    return(false);
                }
            }
            catch (Exception e)
            {
                // A stream error is only logged, and bWrite is never cleared, so this path still
                // returns true.
                Rvlog.logger.error("writeBinary_reroutedClassId failed for classId " + classId);
            }
            return(bWrite);
        }

        // Newer targets write the current id with no rerouting and no support check.
        try
        {
            data_out.writeInt(classId);
        }
        catch (Exception e)
        {
            Rvlog.logger.error("writeBinary failed for classId " + classId);
        }

        return (bWrite);
    }

    /**
     * Resolves the id through the getItemClassName switch and reflection, not through
     * s_liveClassMap, so only ids listed in that switch can produce a class.
     */
    public static Class<? extends RvDEItem> getItemClass(int itemClassId)
    {
        String itemClassName = getItemClassName(itemClassId);
        if (itemClassName == null)
        {
            return (null);
        }

        Class<?> itemClass = null;

        try
        {
            // A missing class is logged at debug level only and makes the method return null.
            itemClass =  Class.forName(itemClassName);
        }
        catch (ClassNotFoundException except)
        {
            Rvlog.logger.debug(Rvlog.toString(except));
        }

        if (itemClass == null)
        {
            return (null);
        }

        Class<? extends RvDEItem> itemClass_casted = null;

        // Walk up the hierarchy to check the class is a dataexplorer item
        boolean bDone = false;
        // Walks the superclass chain from the loaded class itself; the cast below is applied only
        // when RvDEItem is found on that chain, so any other class yields null.
        Class<?> currLevel = itemClass;
        while (!bDone)
        {
            if (currLevel == RvDEItem.class)
            {
                bDone = true;
                @SuppressWarnings("unchecked")
                Class<? extends RvDEItem> itemClass_net = (Class<? extends RvDEItem>) itemClass;
                itemClass_casted = itemClass_net;
            }

            // Object's superclass is null, so stopping here ends the walk for classes that do not
            // extend RvDEItem; the extra getSuperclass step after a match is harmless because
            // bDone is already set.
            if (currLevel == Object.class)
            {
                bDone = true;
            }
            else
            {
                currLevel = currLevel.getSuperclass();
            }
        }

        return (itemClass_casted);
    }

    /**
     * Null or dead ids give a null class, which the overload below turns into a null item.
     */
    public static RvDEItem createItem(int itemClassId, String classParams, RvAppState appState, RvProject project)
    {
        Class<? extends RvDEItem> itemClass_casted = getItemClass(itemClassId);
        return (createItem(itemClass_casted, classParams, appState, project));
    }

    /**
     * Unlike the reading path, this builds the item through its (RvAppState, RvProject)
     * constructor, then feeds classParams to setParameters_DUM before derived fields are computed.
     */
    public static RvDEItem createItem(Class<? extends RvDEItem> itemClass_casted, String classParams, RvAppState appState, RvProject project)
    {
        if (itemClass_casted == null)
        {
            return (null);
        }

        RvDEItem myNewItem = null;

        try
        {
            // getDeclaredConstructor finds only a constructor declared on the class itself with
            // exactly these two parameter types; inherited ones do not match.
            Constructor<? extends RvDEItem> c = itemClass_casted.getDeclaredConstructor(new Class[]
            { RvAppState.class, RvProject.class });
            myNewItem = c.newInstance(new Object[]
            { appState, project });
            // setParameters_DUM must run before calculateInnerFields, since the inner fields are
            // computed from the parameters just set.
            myNewItem.setParameters_DUM(classParams);
            myNewItem.calculateInnerFields();
        }
        catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e1)
        {
            // Reflection failures are logged at debug level only, so a null result is the sole
            // sign of failure.
            Rvlog.logger.debug(Rvlog.toString(e1));
        }

        return (myNewItem);
    }


    /**
     * Shared tail of all three public readers: it runs detection with no message manager and turns
     * a failed detection or an unregistered id into an exception.
     */
    private static RvDEItem getItemInstance(RvDEItemInstanceParam instanceParam) throws Exception
    {
        // A null info means no live class and no dead instanciator matched, or packing a reader
        // into lines failed.
        RvDEItemInfo newItemInfo = tryToInstantiate(instanceParam, null);
        if (newItemInfo == null)
        {
            final String errMsg = "createItemInstanceBinary_rv3d : Couldn't read object type!!!";
            Rvlog.logger.error(errMsg);
            throw new Exception(errMsg);
        }

        // The registry check runs after instantiation, so any data the item read from the input
        // has already been consumed when this throws.
        if(!isRegisteredClassId(newItemInfo.itemClassId))
        {
            final String errMsg = "createItemInstanceBinary_rv3d : unregistered item classId = " + newItemInfo.itemClassId;
            throw new Exception(errMsg);
        }

        // The item can still be null when a matching class was found but its construction or
        // legacy rebuild failed.
        return newItemInfo.item;
    }

    /**
     * Exceptions from detection or from the item's own reading propagate to the caller, unlike the
     * record and string readers below, which log and return null.
     */
    public static RvDEItem createItemInstanceBinary_rv3d(DataInputStream dis, RvProject project, String versionId, String format, @Nullable Path textureRootPath)
            throws Exception
    {
        if (dis == null)
        {
            return (null);
        }

        // The stream position matters: the class id is read first by findLiveClassInStream, and
        // the item then reads its body from the same stream right after those four bytes.
        RvDEItemInstanceParam instanceParam       = new RvDEItemInstanceParam(dis, project,
                                                                              true,
                                                                              versionId, format, textureRootPath);

        return getItemInstance(instanceParam);
    }



    /**
     * Create an item from a Configuration record. To create the item, the
     * instantiateFromDBRecord(...) of the item instance class is called.
     * 
     * @param aRecord
     *            - a configuration record
     * @param project
     *            - the project corresponding to this record
     * @return - a Rv3D item
     */
    public static RvDEItem createSingleItemInstanceFromRecord(RvConfigurationManager aRecord, RvProject project)
    {
        if (aRecord == null)
        {
            return (null);
        }

        // The record form carries no version, format or texture path, leaving those null.
        RvDEItemInstanceParam instanceParam       = new RvDEItemInstanceParam(aRecord, project,
                                                                              true,
                                                                              null, null, null);

        RvDEItem item = null;
        try
        {
            // Errors, including an unregistered id, are logged and reported as a null item.
            item = getItemInstance(instanceParam);
        }
        catch(Exception e)
        {
            Rvlog.logger.error("error in createItemInstanceFromRecord");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return (item);
    }

    /**
     * Create an item from strings descriptions. To create the item, the
     * readFromStringDum(..) of the item instance class is called.
     * 
     * @param linesAsList
     *            - a list of strings describing the item to be created
     * @param project
     *            - the project associated with this data
     * @return - a Rv3D item
     */
    public static RvDEItem createSingleItemInstanceFromString(Collection<String> linesAsList, RvProject project)
    {
        if (linesAsList == null)
        {
            return (null);
        }

        // toArray fills the presized array and returns it, keeping the collection's iteration
        // order.
        String[] linesAsArray = new String[linesAsList.size()];
        linesAsArray = linesAsList.toArray(linesAsArray);
        RvDEItem item = createSingleItemInstanceFromString(linesAsArray, project);

        if (item != null)
        {
            // Only this Collection overload computes inner fields; callers of the String[]
            // overload get the item without that step.
            item.calculateInnerFields();
        }
        return item;
    }

    public static RvDEItem createSingleItemInstanceFromString(String[] lines, RvProject project)
    {
        if (lines == null)
        {
            return (null);
        }

        // As with records, the version, format and texture path arguments are null for string
        // input.
        RvDEItemInstanceParam instanceParam       = new RvDEItemInstanceParam(lines, project,
                                                                              true,
                                                                              null, null, null);

        RvDEItem item = null;
        try
        {
            // A non-numeric CLASSID value or a CLASSID/CLASSNAME line without a "::" part throws
            // inside detection and ends up logged here with a null result.
            item = getItemInstance(instanceParam);
        }
        catch(Exception e)
        {
            Rvlog.logger.error("error in createItemInstance_rv3d");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return (item);
    }

    /**
     * Creates an item through its empty constructor and attaches it to the project.
     */
    private static RvDEItem createEmptyItemInstance(Class<? extends RvDEItem> itemClass, RvAppState appState, RvProject project)
    {

        // Needs a public no-argument constructor; the failure cases are logged at debug level and
        // give null.
        if (itemClass == null)
        {
            return (null);
        }

        RvDEItem newItem = null;
        try
        {
            // Class.newInstance calls the no-argument constructor, then setProject attaches the
            // app state and project before any data is read.
            newItem = itemClass.newInstance();
            newItem.setProject(appState, project);
        }
        catch (InstantiationException e)
        {
            Rvlog.logger.debug("readItemDum : Couldn't instantiate object of type " + itemClass.getSimpleName() + ". Does it define an empty constructor?");
        }
        catch (ClassCastException e)
        {
            Rvlog.logger.debug("readItemDum : object of type " + itemClass.getSimpleName() + " is not a RvDEItem");
        }
        catch (IllegalAccessException e)
        {
            Rvlog.logger.debug("readItemDum : Couldn't instanciate object of type (access exception)" + itemClass.getSimpleName());
        }

        return (newItem);
    }


    /**
     * Try to detect and instantiate a DUM item from input data. Support legacy and new items.
     */
    private static RvDEItemInfo tryToInstantiate(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr)
    {
        // All later steps read from these copied fields, while the dead instanciator receives the
        // whole param object unchanged.
        Object inputData = instanceParam.inputData;
        boolean bHydrate = instanceParam.bHydrate;
        String versionId = instanceParam.versionId;
        String format = instanceParam.format;
        RvProject project = instanceParam.project;
        Path textureRootPath = instanceParam.textureRootPath;

        
         // Dirty patch to allow BufferedReader input : lines are packed into a String[]
         Object inputDataToConsider = inputData;
         // Reads lines up to and including the first one starting with "ITEM END", or to end of
         // input, leaving the reader positioned after that item for the next call.
         if (inputData instanceof BufferedReader)
         {
             BufferedReader bufferedReader = (BufferedReader)inputData;
             List<String> linesAsList = new ArrayList<>();
             String line;
             boolean bDone = false;
             try
             {
                 while( bDone == false)
                 {
                     line = bufferedReader.readLine();
                     if(line == null)
                     {
                         bDone = true;
                         break;
                     }
                     linesAsList.add(line);
                     if (line.startsWith("ITEM END")) 
                     {
                         bDone = true;
                         break;
                     }
                 }

                 String[] lines  = new String[linesAsList.size()];
                 linesAsList.toArray(lines);
                 // Only the live lookup and live construction see the packed array; inputData
                 // itself is left as the reader.
                 inputDataToConsider = lines;
             }
             catch (Exception e)
             {
                 Rvlog.logger.error("Error packing item to a String[] description");
                 return(null);
             }
         }
        
        //dead item lookup works on the original input data
        final boolean bInputDataArrayString = inputData instanceof String[];
        // Because these flags come from the original input, a BufferedReader input is neither a
        // String[] nor a record here and falls to the id-based dead lookup below.
        final RvConfigurationManager aRecord = (inputData instanceof RvConfigurationManager)?(RvConfigurationManager)inputData:null;

        //find live classId / name (if any)
        RvDEItemInfo itemInfo = new RvDEItemInfo();
        {
            // An input of any other type leaves a fresh RvDEItemInfo with no class set, so control
            // moves on to the dead lookup.
            if (inputDataToConsider instanceof String[])
            {
                itemInfo = findLiveClassInStrings((String[])inputDataToConsider);
            }
            else if(inputDataToConsider instanceof RvConfigurationManager)
            {
                itemInfo = findLiveClassInDBRecord((RvConfigurationManager)inputDataToConsider);
            }
            else if(inputDataToConsider instanceof DataInputStream)
            {
                // This consumes the class id from the stream even when no live class matches,
                // which is why the dead branch below reuses itemInfo.itemClassId instead of
                // reading again.
                itemInfo = findLiveClassInStream((DataInputStream)inputDataToConsider);
            }
        }
        
        //find live instanciator
        if (itemInfo.itemClass != null)
        {   
            // The item is returned even when construction failed and item is null; getItemInstance
            // then passes that null on.
            itemInfo.item = createItemInstance_rv3d(itemInfo.itemClass, inputDataToConsider, project, bHydrate, versionId, format, textureRootPath);
            return itemInfo;
        }
        
        //else try to find dead id matching
        {
            LegacyInstanciator instanciator = null;
            // String input is searched again from its first line, so the same CLASSID or CLASSNAME
            // line that failed the live lookup decides the dead one.
            if (bInputDataArrayString)
            {
                instanciator = findDeadInstanciatorInStrings((String[])inputData);
            }
            else if(aRecord != null)
            {
                instanciator = findDeadInstanciatorInDBRecord(aRecord);
            }
            else
            {
                // For streams and readers the id found during the live lookup is the only key; a
                // reader whose lines carried only a CLASSNAME finds nothing here.
                instanciator = s_deadClassMap.get(itemInfo.itemClassId);
            }
            
            if (instanciator == null)
            {
                return null;
            }
            
            // The instanciator gets the original param, so for stream input it continues reading
            // right after the class id; for reader input, the reader has already been advanced
            // through the item's lines.
            itemInfo.item = instanciator.create(instanceParam, msgMgr);
            itemInfo.itemClassId = instanciator.legacyClassId;
        //itemInfo.itemClass stays null for dead instanciation
        //itemInfo.itemClassId denotes a dead objet
        }    
        return itemInfo;
    }

    /**
     * Registers one dead id; a second call with the same id replaces the previous instanciator.
     */
    private static void registerDead  (int                                                               deadClassId,
                                       String                                                            deadClassName,
                                       BiFunction<RvDEItemInstanceParam,RvMessageManager,RvDEItem> instanciator)
    {
        s_deadClassMap.put(deadClassId, new LegacyInstanciator(deadClassId, deadClassName, instanciator));
    }

    /**
     * Public so other code can add live classes after the static block; a repeated id replaces the
     * earlier class.
     */
    public static void registerLive(int liveClassId, Class<? extends RvDEItem> itemClass)
    {
        s_liveClassMap.put(liveClassId, itemClass);
    }


    //subfunction of tryToInstantiate - string container
    private static RvDEItemInfo findLiveClassInStrings(String[] lines)
    {
        // The caller in tryToInstantiate always passes a non-null array, so this null result is
        // not reached on that path.
        if (lines == null)
        {
            return(null);
        }

        RvDEItemInfo itemInfo = new RvDEItemInfo();
        String className = null;
        
        for (String line : lines)
        {
            // Lines are "TAG :: value" pairs; the tag is trimmed and upper-cased, so " classId ::
            // 3408" matches CLASSID and gives 3408.
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0].trim().toUpperCase();
            if (tag.equals("CLASSID"))
            {
                // The first CLASSID line decides the result even if its id is not live; the item
                // class is then left null and later lines, including CLASSNAME, are ignored.
                int classId = Integer.parseInt(tmpSplit[1].trim());
                itemInfo.itemClassId = classId;
                itemInfo.itemClass   = s_liveClassMap.get(classId);
                
                return itemInfo;
            }

            //else look for name
            if (tag.equals("CLASSNAME"))
            {
                className = tmpSplit[1].trim();

                // CLASSNAME is compared with each live class's fully qualified name; a short name
                // such as "RvSphereItem" never matches, and scanning then goes on to the next
                // lines.
                Iterator<Map.Entry<Integer, Class<? extends RvDEItem>>> iterator = s_liveClassMap.entrySet().iterator();
                while (iterator.hasNext()) 
                {
                    Map.Entry<Integer, Class<? extends RvDEItem>> entry = iterator.next();
                    if (entry.getValue().getName().equals(className))
                    {
                        itemInfo.itemClassId = entry.getKey();
                        itemInfo.itemClass   = entry.getValue();
                        return itemInfo;
                    }
                }
            }
        }
        // No matching line gives an info with a null class and the default id, which sends
        // tryToInstantiate to the dead lookup.
        return itemInfo;
    }

    //subfunction of tryToInstantiate - record container
    private static RvDEItemInfo findLiveClassInDBRecord (RvConfigurationManager aRecord)
    {
        if (aRecord == null)
        {
            return(null);
        }

        // A record with no CLASSID gives -1, which matches neither map.
        int classId = aRecord.getInt("CLASSID", -1);

        RvDEItemInfo itemInfo = new RvDEItemInfo();
        itemInfo.itemClassId = classId;
        //find live class (if any)
        Class<? extends RvDEItem> itemClass = s_liveClassMap.get(classId);
        if (itemClass == null)
        {
            Rvlog.logger.debug("Unknown class id: " + classId);
        }
        else
        {
            itemInfo.itemClass = itemClass;
        }

        return itemInfo;
    }


    //subfunction of tryToInstantiate - binary stream
    private static RvDEItemInfo findLiveClassInStream(DataInputStream dis)
    {
        if (dis == null)
        {
            return(null);
        }

        int classId = -1;
        try
        {
            // readInt consumes four bytes; a failed read is only logged and leaves -1, so
            // detection finds nothing and getItemInstance throws.
            classId = dis.readInt();
        }
        catch (Exception e)
        {
            Rvlog.logger.debug("Couldn't read class id ");
        }

        RvDEItemInfo itemInfo = new RvDEItemInfo();
        itemInfo.itemClassId = classId;
        itemInfo.itemClass   = s_liveClassMap.get(classId);
        return itemInfo;

    }

    //subfunction of tryToInstantiate - string container
    private static LegacyInstanciator findDeadInstanciatorInStrings(String[] lines)
    {
        if (lines == null)
        {
            return(null);
        }

        String className = null;
        
        for (String line : lines)
        {
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0].trim().toUpperCase();
            if (tag.equals("CLASSID"))
            {
                int classId = Integer.parseInt(tmpSplit[1].trim());

                // A live id always returns null here, so the legacy path is never used for it; in
                // practice the live lookup already handled such an id before this point.
                if (s_liveClassMap.containsKey(classId))
                {
                    Rvlog.logger.warn("Using legacy when class exists : " + classId);
                    return null;
                }

                // May return null for an id that is neither live nor dead.
                return s_deadClassMap.get(classId);
            }

            //else look for name
            if (tag.equals("CLASSNAME"))
            {
                className = tmpSplit[1].trim();

                // Matches the exact legacy name, e.g. "object.obj3d.lines.RvSegmentItem" gives the
                // instanciator registered for 3102.
                Iterator<Map.Entry<Integer, LegacyInstanciator>> iterator = s_deadClassMap.entrySet().iterator();
                while (iterator.hasNext()) 
                {
                    Map.Entry<Integer, LegacyInstanciator> entry = iterator.next();
                    if (entry.getValue().legacyClassName.equals(className))
                    {
                        return entry.getValue();
                    }
                }
            }
        }
        return null;
    }

    //subfunction of tryToInstantiate - record container
    private static LegacyInstanciator findDeadInstanciatorInDBRecord (RvConfigurationManager aRecord)
    {
        if (aRecord == null)
        {
            return(null);
        }

        // Same key and default as findLiveClassInDBRecord, so a record without CLASSID finds no
        // instanciator.
        int classId = aRecord.getInt("CLASSID",-1);
        return s_deadClassMap.get(classId);
    }



    /**
     * Builds an empty item with the current app state, then lets the item read its own data in the
     * way matching the input type.
     */
    private static RvDEItem createItemInstance_rv3d(Class<? extends RvDEItem> itemClass, Object inputData, RvProject project, boolean bHydrate, String versionId, String format, @Nullable Path textureRootPath)
    {
        RvDEItem newItem = createEmptyItemInstance(itemClass, RvAppState.getCurrent(), project);
        if (newItem == null)
        {
            return (null);
        }

        // Without a project the site structure passed to the item readers is null.
        RvSiteStructure siteStructure = (project != null)?project.getSiteStructure():null;

        if (inputData instanceof String[])
        {
            //from strings
            String[] lines = (String[])inputData;
            // The item consumes its common fields and hands back its type-specific description as
            // one string.
            String specificData = newItem.readFromStringDum(lines);
            if (bHydrate)
            {
                // When hydrating, that description is parsed into the item's fields; otherwise it
                // is kept unparsed as "SPECIFIC DATA" metadata.
                newItem.instantiateSpecificFieldsWithThisDescription(specificData, siteStructure);
            }
            else
            {
                newItem.addMetadata("SPECIFIC DATA", specificData, false);
            }
        }

        else if (inputData instanceof RvConfigurationManager)
        {
            //from DB
            newItem.instantiateFromDBRecord((RvConfigurationManager)inputData, siteStructure);
        }

        else if (inputData instanceof DataInputStream)
        {
            //from binary stream
            newItem.readBinary((DataInputStream)inputData, versionId, format, false, textureRootPath);
        }

        // For an input of any other type the item is returned empty but attached to the project.
        return newItem;
    }

    
}
