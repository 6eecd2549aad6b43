package algo.detection;

import app.deitem.RvDEItemEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.debug.StopWatch;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * Algorithm allowing the detection of tubular primitives.
 */
public class RvAlgoTubeDetection
{
	/*------------------------------------------------------------------------------------------------------------------------------*/
	
	/**
	 * Test if a couple cylinders describe the same shape, with precision. Used for tube detection.
	 * <P>
	 * Observations:
	 * <ul>
	 * <li>checks if cylinders have similar radius</li>
	 * <li>checks if the two secondary axes are not colinear</li>
	 * <li>checks if the intersection point of the two axes is close enough to both axes</li>
	 * <li>checks that the intersection point does not fall within either cylinder (values < 0 for a length never lead to a
	 * rejection)</li>
	 * </ul>
	 * </P>
	 * 
	 * <p>
	 * The angles between the secondary axes is controlled by parameter <i>elbowAngularThresholdCos</i>, and the relative tolerance
	 * on the difference of radius is controlled by <i>ratioToleranceDeltaRadius</i>
	 * </p>
	 * 
	 * @param C1 start point of first cylinder
	 * @param C1Other start point of second cylinder
	 * @param axis secondary axis of first cylinder
	 * @param axisOther secondary axis of second cylinder
	 * @param radius radius of first cylinder
	 * @param radiusOther radius of second cylinder
	 * @param length length of first tube element
	 * @param lengthOther length of second tube element
	 * @param elbowAngularThresholdCos angular tolerance
	 * @param ratioToleranceDeltaRadius radius tolerance
	 * @param ratioToleranceDesaxage desaxage tolerance
	 * @return <code>true</code> if the cylinders are similar, <code>false</code> otherwise.
	 */
	public static boolean cylindersAreTubeCompliant(Points.Point3d C1, Points.Point3d C1Other, Vectors.Vector3d axis,
			Vectors.Vector3d axisOther, double radius, double radiusOther, double length, double lengthOther,
			double elbowAngularThresholdCos, double ratioToleranceDeltaRadius, double ratioToleranceDesaxage)
	{
		// check radius consistency
		if (!RvAlgoCircleDetection.withinTolerance(radius, radiusOther, ratioToleranceDeltaRadius))
			return false;
		
		// Check that axes do not describe nearly the colinear elements (as in this case, the next sections will be very far
		// from the last compliant one - this is useless to find so much slight perturbations in space):
		if (RvUtilGeom.areSimilar(axis, axisOther, elbowAngularThresholdCos, false))
			return false;
		
		// Test that the intersection of the axes is close enough to both axes:
		Points.Point3d inter = RvUtilGeom.intersectionDroiteDroite(C1, axis, C1Other, axisOther, false);
		// The off-axis tolerance scales with the first radius only, e.g. a ratio of 0.2 on a
		// radius of 50 allows 10 from each axis.
		double toleranceDesaxage = ratioToleranceDesaxage * radius;
		double d1 = RvUtilGeom.distanceALaDroite(inter, C1, axis);
		double d1Other = RvUtilGeom.distanceALaDroite(inter, C1Other, axisOther);
		// Both distances must be strictly below the tolerance.
		boolean bDesaxageCriteriaOk = d1 < toleranceDesaxage && d1Other < toleranceDesaxage;
		if (!bDesaxageCriteriaOk)
			return false;
		
		// test against lengths: the intersection must not fall within either cylinder
		double inter_scal = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1, inter), axis);
		// This projects the vector from C1 to the intersection onto the axis, which matches a
		// length only for a unit axis. For a length of 2, a value of 1 lies inside the cylinder
		// and is rejected, while -0.5 or 2 is kept.
		if (inter_scal > 0 && inter_scal < length)
			return false;
		
		// The same test is applied to the second cylinder, from its own start point and with its
		// own length.
		double inter_scalOther = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1Other, inter), axisOther);
		if (inter_scalOther > 0 && inter_scalOther < lengthOther)
			return false;

		return true;
	}
	
	/**
	 * This method works that same way as
	 * {@link #cylindersAreTubeCompliant(Points.Point3d, Points.Point3d, Vectors.Vector3d, Vectors.Vector3d, double, double, double, double, double, double, double)
	 * #cylindersAreTubeCompliant(...)} except that it considers both provided primitives as infinite cylinders, so no check
	 * against lengths is done. This is half way between a tube and two independant cylinders, as it lets appear the presence of a
	 * tube.
	 * 
	 * @return <code>true</code> if the infinite cylinders are tube compliant, <code>false</code> otherwise.
	 */
	public static boolean infiniteCylindersAreTubeCompliant(Point3 C1, Point3 C1Other, Vector3 axis,
			Vector3 axisOther, double radius, double radiusOther, 
			double elbowAngularThresholdCos,
			double ratioToleranceDeltaRadius, double ratioToleranceDesaxage)
	{
		// check radius consistency
		if (!RvAlgoCircleDetection.withinTolerance(radius, radiusOther, ratioToleranceDeltaRadius))
			return false;
		
		// Check that axes do not describe nearly the colinear elements (as in this case, the next sections will be very far
		// from the last compliant one - this is useless to find so much slight perturbations in space):
		if (RvUtilGeom.areSimilar(axis, axisOther, elbowAngularThresholdCos, false))
			return false;
		
		// Test that the intersection of the axes is close enough to both axes:
		Points.Point3d inter = RvUtilGeom.intersectionDroiteDroite(C1, axis, C1Other, axisOther, false);
		// Without the length checks, an intersection lying inside either cylinder is still
		// accepted here.
		double toleranceDesaxage = ratioToleranceDesaxage * radius;
		double d1 = RvUtilGeom.distanceALaDroite(inter, C1, axis);
		double d1Other = RvUtilGeom.distanceALaDroite(inter, C1Other, axisOther);
		boolean bDesaxageCriteriaOk = d1 < toleranceDesaxage && d1Other < toleranceDesaxage;
		if (!bDesaxageCriteriaOk)
			return false;

		return true;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------------*/
	
	/**
	 * Tries to propagate the tube item from both its ends, in order to identify elbows or pipe extensions, and applies the
	 * accepted ones to the tube.<br/>
	 * The enabled sides are searched again and again until no extension is accepted on any side. The end sections of the tube
	 * are excluded from the search.
	 * 
	 * @param helper
	 * @param theTube
	 * @param outsideTheseVolumes
	 * @param bFilteredWithMask
	 * @param mask
	 * @param temporarilyLoadedOctreeNodes
	 * @param bUpdateDEOnTheFly
	 * @param bPropagateSide1
	 * @param bPropagateSide2
	 * @param logMessagePrefix
	 * @return the number of accepted extensions, or -1 if the helper was terminated
	 */
	public static int propagateTubeItem(@NotNull RvAlgoDetectionHelperCylinder helper, @NotNull RvGenericTubeItem theTube,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateDEOnTheFly,
			boolean bPropagateSide1, boolean bPropagateSide2, @NotNull String logMessagePrefix)
	{
		// The project is used only to build the temporary exclusion cylinders below and to pass on
		// to the extension search.
		RvProject destProject = theTube.getRelatedProject();
		// This is null when the tube has no group; it is then passed on to the extension search as
		// null.
		RvGroupStructureNode parentGsNode = theTube.getGroup() != null ? theTube.getGroup().getGroupStructureNode() : null;
		
		boolean bDonePropagate = false;
		float knownRadius = theTube.getRadiusTube(false);
		// This is a private copy, so the exclusion cylinders added here and in
		// considerPossibleExtension never reach the caller's list.
		List<RegionContainer> outsideTheseVolumesUpdated = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(outsideTheseVolumes))
			outsideTheseVolumesUpdated.addAll(outsideTheseVolumes);
		
		// end points of the first and last sections
		Points.Point3d C1, C2, C3, C4;
		// At least two calculated vertices are required, since vertex 1 is read unconditionally.
		C1 = new Points.Point3d(theTube.getCopyCalculatedVertex(0, false));
		C2 = new Points.Point3d(theTube.getCopyCalculatedVertex(1, false));
		// With exactly two vertices the only section is both first and last, so C3 and C4 stay
		// null and a single exclusion cylinder covers it.
		C3 = theTube.nbCalculatedVertices() > 2
				? new Points.Point3d(theTube.getCopyCalculatedVertex(theTube.nbCalculatedVertices() - 2, false))
				: null;
		C4 = theTube.nbCalculatedVertices() > 2
				? new Points.Point3d(theTube.getCopyCalculatedVertex(theTube.nbCalculatedVertices() - 1, false))
				: null;
		
		// explicitly exclude the first and last sections from detection:
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, destProject);
		// The exclusion cylinders use the tube radius scaled by the setting, e.g. a ratio of 1.2
		// on a radius of 50 gives 60.
		double inflatedRadius = RvAlgoSettings.radiusInflateRatio * theTube.getRadiusTube(false);
		cyl.set_DUM(C1, C2, inflatedRadius);
		cyl.doneCreating_DUM();
		// Points inside the end sections are kept out of the search, so the tube's own sections
		// are not found again as an extension.
		outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		if (C3 != null && C4 != null)
		{
			cyl = new RvGenericCylinderItem(null, destProject);
			cyl.set_DUM(C3, C4, inflatedRadius);
			cyl.doneCreating_DUM();
			outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		}
		RvGenericCylinderItem extension;
		// Each counter is indexed by iSide and only numbers the per-side result folders.
		int[] nbExtensionsFoundPerSide = new int[2]; // counters for separate propagation on side 1 and side 2
		int nbExtensionsFound = 0;
		// When there is no result path, nothing is written for the elbow search.
		Path extentSearchPath = helper.algoResultPath != null ? helper.algoResultPath.resolve("elbowSearch") : null;
		int nbSearchesForExtension = 0;
		long totalTimeSpentOnExtensionSearch = 0;
		// Each pass tries both enabled sides, and the loop ends only after a full pass accepts no
		// extension. The count is unbounded, so termination depends on the search eventually
		// failing.
		while (!bDonePropagate)
		{
			// Termination returns -1 instead of the count, and extensions already applied to the
			// tube stay applied.
			if (helper.isTerminated())
				return -1;
			boolean bFoundAtLeastOneExtension = false;
			
			for (int iSide = 0; iSide < 2; iSide++)
			{
				if (helper.isTerminated())
					return -1;
				
				if ((iSide == 0 && !bPropagateSide1) || (iSide == 1 && !bPropagateSide2))
					continue;
				
				// Side 0 grows from the first vertex and side 1 from the last. The indices are
				// recomputed every pass because accepted extensions change the vertex count.
				int indC1 = iSide == 0 ? 0 : theTube.nbCalculatedVertices() - 1;
				int indC2 = iSide == 0 ? 1 : theTube.nbCalculatedVertices() - 2;
				Points.Point3d pivot = new Points.Point3d(theTube.getCopyCalculatedVertex(indC1, false));
				Points.Point3d interior = new Points.Point3d(theTube.getCopyCalculatedVertex(indC2, false));
				RvUtilGeom.vecteurUnitaire(interior, pivot);
				
				/*-----Search for extensions---------------------------*/
				
				StopWatch stopWatch = new StopWatch();
				// The try index is 1-based, so the first try on a side goes to "Extension_1", and
				// it only advances on acceptance.
				int extensionTryIndex = nbExtensionsFoundPerSide[iSide] + 1;
				Path sideExtensionResultPath = extentSearchPath != null
						? extentSearchPath.resolve("side_" + iSide).resolve("Extension_" + extensionTryIndex)
						: null;
				// knownRadius is read once before the loop and is not refreshed after extensions.
				extension = RvAlgoCylinderDetection.findExistingTubeExtension(pivot, interior, knownRadius, destProject,
						parentGsNode, helper, outsideTheseVolumesUpdated, bFilteredWithMask, mask,
						temporarilyLoadedOctreeNodes, iSide, sideExtensionResultPath,
						logMessagePrefix);
				long elapsed = stopWatch.getElapsed();
				helper.messageManager.logMessage("DETECTION", logMessagePrefix + "Extension search on side " + iSide
						+ " took " + Rvlog.durationMilli((elapsed)), true);
				totalTimeSpentOnExtensionSearch += elapsed;
				nbSearchesForExtension++;
				
				if (extension != null)
				{
					helper.messageManager.logMessage("DETECTION", logMessagePrefix + "Found new extension towards "
							+ RvUtil.getStringCoordinatesNoUnit(extension.getAxis(false), " ")
							+ " (elbow or straight extension following a local perturbation). "
							+ "Will now try to apply this extension and stretch along this path (side " + iSide + ", extension "
							+ extensionTryIndex + ")", true);
					
					boolean bExtensionAccepted = considerPossibleExtension(helper, theTube, extension, iSide, outsideTheseVolumesUpdated,
							bFilteredWithMask, mask, bUpdateDEOnTheFly, sideExtensionResultPath, logMessagePrefix);
					
					if (!bExtensionAccepted)
					{
						helper.messageManager.logMessage("DETECTION", logMessagePrefix
								+ "This proposition of extension has finally been rejected", true);
					}
					else
					{
						nbExtensionsFoundPerSide[iSide]++;
						nbExtensionsFound++;
						bFoundAtLeastOneExtension = true;
					}
				}
				else
				{
					helper.messageManager.logMessage("DETECTION", logMessagePrefix + "Didn't find any extension", true);
				}
				
				/*-----end of search for extensions --------------*/
			}
			
			// The loop stops only when neither side accepted anything in this pass.
			if (!bFoundAtLeastOneExtension)
				bDonePropagate = true;
		}
		
		helper.messageManager.logMessage("DETECTION",
				logMessagePrefix + "Number of searches for extension performed: " + nbSearchesForExtension
						+ ", total time spent on extension search: "
						+ Rvlog.durationMilli(totalTimeSpentOnExtensionSearch),
				true);
		
		return nbExtensionsFound;
	}
	
	/**
	 * @param helper
	 * @param theTube
	 * @param extension
	 * @param iSide
	 * @param outsideTheseVolumesUpdated
	 * @param bFilteredWithMask
	 * @param mask
	 * @param bUpdateDEOnTheFly
	 * @param sideExtensionResultPath
	 * @return <code>true</code> if the given extension is kept (and applied to the tube). <code>false</code> if it is finally
	 *         rejected.
	 */
	private static boolean considerPossibleExtension(@NotNull RvAlgoDetectionHelperCylinder helper, @NotNull RvGenericTubeItem theTube,
			RvGenericCylinderItem extension, int iSide, List<RegionContainer> outsideTheseVolumesUpdated,
			boolean bFilteredWithMask, int mask, boolean bUpdateDEOnTheFly, Path sideExtensionResultPath, @NotNull String logMessagePrefix)
	{
		// so, we stretch the pipe, using the new extension to tell direction, but without creating the new section from the
		// pivot.
		
		// Extend to extension axis:
		List<Points.Point3f> extendedVertices = RvGenericTubeItem.extendsToWhenPossible(theTube.getCopyCalculatedVertices(false), iSide,
				new Points.Point3d(extension.getCenter(0, false)), new Points.Point3d(extension.getCenter(1, false)),
				theTube.getRadiusTube(false), (helper != null ? helper.messageManager : null), "DETECTION",
				logMessagePrefix + "\t");
		
		// A null result means the tube could not be extended toward the extension axis, and the
		// tube is left unchanged.
		if (extendedVertices == null)
			return false;
		
		// result of extendsToWhenPossible is in:
		// - element 0 of the list for extension on side 0, or
		// - the last element of the list for extension on side 1
		RvGenericCylinderItem extensionToConsider = new RvGenericCylinderItem(null, theTube.getRelatedProject());
		// - get the proposed direction, according to side, we have latter[indd, indd-1] or latter[0, 1]
		int endIndex = iSide == 0 ? 0 : extendedVertices.size() - 1;
		// The vertex next to the end gives the direction into the tube, so the segment from startP
		// to endP is the new end section to stretch.
		Points.Point3f startP = extendedVertices.get(iSide == 0 ? 1 : extendedVertices.size() - 2);// vertex indicating direction
		// into the group
		Points.Point3f endP = extendedVertices.get(endIndex); // vertex that should be approximatively on the extension axis (or
		// not...)
		// X- now attach point (end) to start to settle extension segment, inside the group
		extensionToConsider.set_DUM(new Points.Point3d(startP), new Points.Point3d(endP), theTube.getRadiusTube(false));
		extensionToConsider.doneCreating_DUM();
		// X- stretch using desired direction
		StopWatch stopWatch = new StopWatch();
		
		Path sideStretchResultPath = sideExtensionResultPath != null ? sideExtensionResultPath.resolve("Stretch") : null;
		// Only this local cylinder is stretched. On failure the tube has not been touched yet,
		// since extendedVertices is a separate list.
		boolean bSomeStretch = RvAlgoCylinderDetection.doStretchIncremental_NEW(1, extensionToConsider, outsideTheseVolumesUpdated,
				helper.getSpatialIndexingHelpers(), helper.circleSearchParam, bFilteredWithMask, mask, false,
				sideStretchResultPath, helper, logMessagePrefix + "\t");
		
		if (!bSomeStretch)
			return false;
		
		// X- once this is done, update the end of the extension to add
		extendedVertices.set(endIndex, extensionToConsider.getCenter(1, false));
		if (helper.messageManager != null)
		{
			helper.messageManager.logMessage("DETECTION", logMessagePrefix + "Done stretching. Last point : "
					+ RvUtil.getStringCoordinatesNoUnit(extendedVertices.get(endIndex), " "), true);
			helper.messageManager.logMessage("DETECTION", logMessagePrefix + "Stretching along the path took "
					+ Rvlog.durationMilli((stopWatch.getElapsed())), true);
		}
		
		/*-----If it passed all the steps, we can settle the propagated extension within the actual pipeline-----*/
		
		// X- construct the updated list of extendedVertices for the object:
		
		stopWatch = new StopWatch();
		// The tube geometry changes only here, after both the extension and the stretch have
		// succeeded.
		theTube.setGeometry_DUM(extendedVertices, theTube.getRadiusTube(false));
		theTube.doneCreating_DUM();
		if (bUpdateDEOnTheFly)
			theTube.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, !bUpdateDEOnTheFly);
		
		// add new protection:
		int indPivot = iSide == 0 ? 0 : theTube.nbCalculatedVertices() - 1;
		// The end indices are recomputed because setGeometry_DUM may have changed the vertex
		// count.
		int indInside = iSide == 0 ? 1 : theTube.nbCalculatedVertices() - 2;
		Points.Point3d C1 = new Points.Point3d(theTube.getCopyCalculatedVertex(indPivot, false));
		Points.Point3d C2 = new Points.Point3d(theTube.getCopyCalculatedVertex(indInside, false));
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, theTube.getRelatedProject());
		double inflatedRadius = RvAlgoSettings.radiusInflateRatio * theTube.getRadiusTube(false);
		cyl.set_DUM(C1, C2, inflatedRadius);
		cyl.doneCreating_DUM();
		// This adds to the list owned by propagateTubeItem, so later passes also skip the new end
		// section. The exclusions of earlier end sections remain.
		outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		
		// update progress bar:
		RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube(helper.job);
		progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
		progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
		progressInfo.setUserData(theTube);
		progressInfo.setLength(theTube.getTotalLength());
		// The section count is the vertex count minus one, e.g. 4 vertices give 3 pipes.
		progressInfo.setNbPipes(theTube.nbCalculatedVertices() - 1);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		
		helper.messageManager.logMessage("DETECTION", logMessagePrefix
				+ "Adding this extension (new section or simple extension) to the primitive object (now has "
				+ (theTube.nbCalculatedVertices() - 1) + " sections) took " + Rvlog.durationMilli((stopWatch.getElapsed())), true);
		
		return true;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------------*/
	
}
