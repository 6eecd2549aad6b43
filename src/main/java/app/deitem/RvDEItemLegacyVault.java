/*
 * Gives retired item types static factories with the common signature of item instantiation,
 * taking the instance parameters and a message manager, yet building nothing. Each factory hands a
 * display name of its type to one private helper. That helper writes an error naming the type and
 * the version read, copies the message to the message manager when one is given, and returns null.
 * The class keeps no state and can't be instantiated.
 */
package app.deitem;

import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.RvMessageManager;

/** The readers of item types that no longer exist (registered as "dead" in RvDEItemLegacyManager).
 * Their formats are not known to this build: an item of such a type is reported and left out,
 * the rest of the project is read as usual. */
public final class RvDEItemLegacyVault
{
	/**
	 * Private so that the class is used only through its static factories.
	 */
	private RvDEItemLegacyVault () {}

	/**
	 * Shared by every factory below, so the wording and the category of the report change in one
	 * place.
	 */
	private static @Nullable RvDEItem reportObsolete (String sType, RvDEItemInstanceParam param, @Nullable RvMessageManager msgMgr)
	{
		// Only versionId is read from param; a null versionId shows in the text as "null", e.g.
		// "Obsolete item type Box can't be read (version null); the item is left out".
		String sMsg = "Obsolete item type " + sType + " can't be read (version " + param.versionId + "); the item is left out";
		Rvlog.logger.error(sMsg);
		// Without a message manager the report goes only to the log.
		if (msgMgr != null)
			msgMgr.logMessage("LEGACY", sMsg);
		// Always null: a retired type never yields an item here.
		return null;
	}

	/**
	 * The name in the report is not always the method's suffix: CylinderWithPOrtho reports
	 * "Cylinder" and LineAndSegmentAndRectangleAndSurface reports "Generic line or surface".
	 */
	public static RvDEItem InstanciateOLD_CylinderAutoFit (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("CylinderAutoFit", p, m); }
	public static RvDEItem InstanciateOLD_CylinderWithPOrtho (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Cylinder", p, m); }
	public static RvDEItem InstanciateOLD_Segment (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Segment", p, m); }
	public static RvDEItem InstanciateOLD_Polyline (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Polyline", p, m); }
	public static RvDEItem InstanciateOLD_Rectangle (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Rectangle", p, m); }
	public static RvDEItem InstanciateOLD_Polygon (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Polygon", p, m); }
	public static RvDEItem InstanciateOLD_Box (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Box", p, m); }
	public static RvDEItem InstanciateOLD_ExtrudedPolygon (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("ExtrudedPolygon", p, m); }
	public static RvDEItem InstanciateOLD_LineAndSegmentAndRectangleAndSurface (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Generic line or surface", p, m); }
	public static RvDEItem InstanciateOLD_Structure (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("Structure", p, m); }
	public static RvDEItem InstanciateOLD_PointCloudItem (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("PointCloud", p, m); }
	public static RvDEItem InstanciateOLD_PointCloudSphereItem (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("PointCloudSphere", p, m); }
	public static RvDEItem InstanciateOLD_PointCloudLineTopViewItem (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("PointCloudLineTopView", p, m); }
	public static RvDEItem InstanciateOLD_PointCloudTopViewItem (RvDEItemInstanceParam p, RvMessageManager m) { return reportObsolete("PointCloudTopView", p, m); }
}
