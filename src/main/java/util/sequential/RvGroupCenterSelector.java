/*
 * Moves a group live onto a picked point in two stages: first the group, then a picked point.
 * start must run first, because it captures the group, its starting positions and its bounding-box
 * center used as the pivot. Each hover over the point cloud translates the group so that the pivot
 * lands on the hovered point. A click adds that point as the second item, compileResult commits
 * the move, and abort rolls it back. On success the group is selected again.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemGroup;

import io.project.IRvProject;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.JToolBar;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.picking.RvPickPointInfo;

public class RvGroupCenterSelector extends RvSequentialSelector
{
	/**
	 * These are the positions captured at start. Every hover sets its matrix and moves the group
	 * from them.
	 */
	private RvManipulatorManager.RvManipulatorParams m_originalPositions;
	/**
	 * The pivot stays fixed after start, so each hover's delta is the full offset from where the
	 * group began.
	 */
	private Point3f m_pivot;
	@Nullable
	private RvDEItemGroup m_group;
	
	public RvGroupCenterSelector() {
	}
	
	public RvGroupCenterSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvGroupCenterSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}
	
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			// premiere etape : un groupe
			new RvSelectionStage(
				RvDEItemGroup.class,
				new RvTranslation("Sequential.ttc.selectGroup"),
				"cursorSelect"
			),
			// 2eme étape : un point 
			new RvSelectionStage(
				RvPickPointInfo.class,
				new RvTranslation("Sequential.ttc.selectPoint"),
				"cursorSelect"
			)
		);
	}


	@Override
	protected boolean listenToPicking()
	{
		return true;
	}


	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createLineOnePoint");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/1point.png";
	}
	
	@Override
	public ISelectable getPreItem()
	{
		return null;
	}

	@Override
	protected SequenceResult selectResult(Object result) {
		RvSelectionManager manSel = RvSelectionManager.getCurrent();
		// The group is reselected because compileResult returns only true, not a new object.
		manSel.selectElement(m_group);
		return SequenceResult.SUCCESS;
	}

	@Nullable
	public Point3d getPoint() {
		// This stays null until the point pick has been added as the second item.
		if (m_vSelectedItems.size() < 2)
			return null;
		
		ISelectable pt = m_vSelectedItems.get(1); // la 0eme est le groupe

		return RvUtilFrom.toPoint3d(pt);
	}

	@Override
	public void start(Object itemFirst, Function<Object, SequenceResult> callback) {
		super.start(itemFirst, callback);

		// Reads the first selected item after the base start and throws if it is not a group.
		m_group = Objects.requireNonNull(getGroupFromFirst());
		m_originalPositions = m_group.startMoveLive();
		m_pivot = m_group.getCenterBB();
	}

	@NotNull
	public RvDEItemGroup getGroup() {
		return m_group;
	}

	@Nullable
	private RvDEItemGroup getGroupFromFirst() {
		ISelectable o = m_vSelectedItems.get(0);

		if (o instanceof RvDEItemGroup g) {
			return g;
		}

		return null;
	}

	@Override
	protected boolean onHoveredPointCloud(RvPickPointInfo ptInfo) {
		Point3d pt = ptInfo.getPoint();
		if (pt == null)
			return false;

		// Converts the hovered point into the data coordinates of the group's project before the
		// offset from the pivot is measured.
		pt = IRvProject.common2Data(pt, getGroup().getRelatedProject());//FIXME better with point3f

		// For example, a pivot at (1,0,0) and a hovered point at (4,2,0) give a delta of (3,2,0),
		// which becomes the translation of mtxDelta.
		final Vector3d vDelta = RvUtilGeom.vecteur(m_pivot, pt);


		Mat4d mtxDelta = RvMatrixTransformation.createIdentityMatrix();
		mtxDelta.setTranslation(vDelta);

		m_originalPositions.setMatrix(mtxDelta);
		getGroup().moveLive(m_originalPositions, mtxDelta);

		return true;
	}

	@Override
	protected boolean onClickedPointCloud(RvPickPointInfo ptInfo) {
		addSelectedItem(ptInfo);
		return true;
	}

	@Override
	public Object compileResult()
	{
		getGroup().finishMatrixModified();
		return true;
	}

	@Override
	public synchronized boolean abort(boolean bVerbose) {
		final boolean bRes = super.abort(bVerbose);
		// Undoes the live move after the base abort has run.
		m_group.abortMoveLive();
		return bRes;
	}

}
