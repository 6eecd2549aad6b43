package tag.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvEditMode;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvScenegraphHelper;

/**
 * The Class RvDEItemContainer.
 */
public abstract class RvDEItemContainer extends RvDEItem {

	/**
	 * can be null if the user is currently creating this item (ex: several mouse pressed used to define
	 * the reference).
	 */
	@Nullable
	protected RvDEItem m_itemReference;

	/**
	 * This field is written only by calculateInnerFields and only for a valid inner box.
	 */
	protected float m_manipulatorSize;

	/**
	 * Juste pour l'affichage des commentaires overlay.
	 */
	protected static final String DISPLAY_OVERLAY_COMMENTS = "DISPLAY_OVERLAY_COMMENTS";
	protected static final String TRANSPARENCY = "TRANSPARENCY";
	protected static final String DISPLAY_OVERLAY_NAME = "DISPLAY_OVERLAY_NAME";
	protected static final String OVERLAY_COMMENT_HANDLER_END = "OVERLAY_COMMENT_HANDLER_END";

	protected static final String OVERLAY_COMMENT_HANDLER = "OVERLAY_COMMENT_HANDLER";
	protected static final String CENTER_SET = "CENTER_SET";

	/** The Constant GEOM_DESCRIPTION_END. */
	protected static final String GEOM_DESCRIPTION_END = "GEOMDESCRIPTION_END";

	/** The Constant GEOM_DESCRIPTION. */
	protected static final String GEOM_DESCRIPTION = "GEOMDESCRIPTION";

	/**
	 * Whether the attached item is displayed.
	 *
	 * @return true, if is displayed reference item
	 */
	protected boolean isDisplayedRefItem() {
		// In this class the reference shape is always shown. A subclass that returns false keeps
		// only the empty transform group in the satellite branch.
		return true;
	}

	/**
	 * Gets the item reference.
	 *
	 * @return the item reference, null if not instantiated yet
	 */
	@Nullable
	protected RvDEItem getItemReference() {
		return m_itemReference;
	} // getItemReference

	/**
	 * Builds the matrix to go from "Data" (this) to "Data"(the reference item).
	 *
	 * @return the matrix, null if there is no reference item
	 */
	protected Matrices.Mat4f calcSourceToContainer() {
		// 1. 'null' indique qu'elle est non spécifiée (dessin) --> Identité devant s'appliquer
		if (m_itemReference == null)
			return null;
		// This product and calcContainerToSource use the same two matrices, each inverted, in
		// swapped order, so the two results are inverses of each other.
		return RvMatrixTransformation.prod(new Matrices.Mat4f[] { getTransformationMatrixInverse(),
				m_itemReference.getTransformationMatrix() }); // m0, puis m1
	}

	/**
	 * Builds the matrix to go from "Data" (the reference item) to "Data" (the new item)
	 *
	 * @return the matrix, null if there is no reference item
	 */
	protected Matrices.Mat4f calcContainerToSource() {
		// 1. 'null' indique qu'elle est non spécifiée (dessin) --> Identité devant s'appliquer
		if (m_itemReference == null)
			return null;
		return RvMatrixTransformation.prod(new Matrices.Mat4f[] { m_itemReference.getTransformationMatrixInverse(),
				getTransformationMatrix() }); // m0, puis m1
	}

	// ===========================================================
	// ===========================================================
	/**
	 * Constructeur sans argument: rien n'est renseigné.
	 */
	protected RvDEItemContainer() {
		super();
	} // constructeur
		// ===========================================================

	/**
	 * Constructeur principal: pas d'assemblage, transparence par défaut à 20%.
	 **/
	protected RvDEItemContainer(final @Deprecated @Nullable RvAppState appState,
			final @Deprecated @Nullable RvProject project) {
		super(appState, project);
		setItemGroupId_insideCurrentProject(0L, false); // by default, no assembly
		setTransparency(0.2f, false); // par défaut, à 20%: on verra si on maintient
	} // constructeur
		// ===========================================================

	@Override
	public void fireEventItemDeleted() {
		super.fireEventItemDeleted();
		// A deletion event on the container is also fired on its reference.
		if (getItemReference() != null)
			getItemReference().fireEventItemDeleted();
	}

	// ===========================================================
	// ===========================================================
	protected final void setReference(final @Nullable RvDEItem itemRefClone) {
		// This also resets this item's matrix to a copy of the reference's matrix, or to null when
		// the reference is null. The reference's transparency is forced to 0.2 without saving it.
		m_itemReference = itemRefClone;
		if (m_itemReference != null)
			m_itemReference.setTransparency(0.2f, false); // pas de sauvegarde pour la transparence,
														// le temps de créer le satellite
		// On initialise déjà une matrice.
		setTransformationMatrix_DUM(m_itemReference == null ? null
				: new Matrices.Mat4f(m_itemReference.getTransformationMatrix()));
	} // setReference
		// ===========================================================

	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		// A container's vertices come from its reference, so they cannot be inserted or deleted
		// here.
		return false;
	} // allowsVertexInsertionOrDeletion

	// ==============================================================================
	// ==============================================================================
	public boolean hasReference() {
		if (m_itemReference != null)
			return true;
		return false; // default
	}

	@Override
	public Points.Point3f getCenter() {
		// An invalid item, which has no reference here, has no center.
		if (!isValid())
			return null;
		return super.getCenter();
	} // getCenter

	// ==============================================================================
	@Override
	public boolean isValid() {
		// Validity means exactly that a reference is present.
		return hasReference();
	}// isValid
		// ===========================================================

	@Override
	public void calculateInnerFields() {
		setTransformationMatrix_DUM(getTransformationMatrix()); // profitons del avoir les pb de précision
																// et ré-appliquons sur elle-même la matrice
		Matrices.Mat4f matInnerToData = getTransformationMatrix();

		/**
		 * reset objet pseudo-dérivés éventuels. Ils ne se rempliront que si les bons flags sont true
		 */
		m_innerBB = null;
		m_BB = null;

		if (!isValid())
			return;

		m_innerBB = new RvBoundingBox(); // initialise en !isValid
		m_BB = new RvBoundingBox(); // initialise en !isValid

		if (m_itemReference != null) {

			// 1. calcul de la taille de la bouding box
			m_itemReference.makeShapeObsolete();
			// The reference is marked obsolete and recomputed before its local box is read, so the
			// inner box comes from freshly computed fields.
			m_itemReference.calculateInnerFields();
			m_innerBB.add(m_itemReference.getLocalBoundingBox());

			// 2. nouvelle boundingBox (transformée)
			m_BB = m_innerBB.getTransformedBoundingBox(matInnerToData == null ? null
					: new Matrices.Mat4d(matInnerToData));
		} else {
			// item de dessin --> à l'origine
			Points.Point3f pt = new Points.Point3f(0f, 0f, 0f);
			// This branch runs only when a subclass's isValid accepts an item with no reference.
			// The box then holds the origin, with its data-space image in m_BB.
			m_innerBB.add(pt);
			matInnerToData.transform(pt); // transformation appliquée à la main
			m_BB.add(pt);
		}

		// When the inner box is invalid, the previous size is kept, which is 0 before the first
		// valid computation. For example, a 2 x 4 x 1 box at scale 1 gives min(2, max(4, 1)) = 2,
		// so the size is 1.1 * 2 = 2.2.
		if (RvBoundingBox.isValid(m_innerBB))
			m_manipulatorSize = 1.1f * getTransformationScale() * (float) Math.min(m_innerBB.lengthX(),
					Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));

		updateModelOctreeLink();
	} // calculateInnerFields
		// ===========================================================

	@Override
	public void doneCreating_DUM() {
		// we confirm that the basic fields are filled.
		calculateInnerFields();
		// The inner fields are recomputed before the item is marked fully created.
		setFullyCreated(true);
	} // doneCreating_DUM

	// =============================================================================
	// =============================================================================
	@Override
	public float getShapeScaleAdaptor() {
		// The reference's scale adaptor is used, with 1 as the neutral value when there is none.
		return (m_itemReference != null ? m_itemReference.getShapeScaleAdaptor() : 1f);
	} // getShapeScaleAdaptor
		// ===========================================================

	// =============================================================================
	// =============================================================================
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(final @Nullable RvCanvas3D canvas) {

		// 0. Cas particulier: si pas de réference, ce n'est pas la peine
		if ((canvas == null) || (m_itemReference == null))
			return null;

		// 1A. Construit la matrice "de compensation". Attention nous avons
		// M:refshape --> refdata --> data --> shape
		// on doit construire: data --> shape --> refShape --> refdata.
		Matrices.Mat4f matFromRefShapeToData = m_itemReference.getCopyMatrixFromShapeToData();
		Matrices.Mat4f matFromDataToShape = RvMatrixTransformation.invert(getCopyMatrixFromShapeToData());

		// 1B. produit des 2:
		Matrices.Mat4f res = RvMatrixTransformation.prod(new Matrices.Mat4f[] { matFromDataToShape,
				matFromRefShapeToData });
		// cela donne: data --> shape --> refShape --> refdata.

		// 2. Construit le KG principal
		BranchGroup satelliteBG = new BranchGroup();
		// Caninent ajoute un niveau pour unifier ce qui sera en TG (cas du rectangle...) avec ce
		// qui sera en shape3D

		// 3. rafraichit le TG associé
		TransformGroup tg = RvScenegraphHelper.createTG(res, false);// false: pas de réference aux
																	// mat associees
		tg.setUserData(this);
		satelliteBG.addChild(tg);

		// 4. Construit la future shape3D de particulier
		if (isDisplayedRefItem()) {
			Object referenceGeomInstance = m_itemReference.getGeometryInstance();
			if (referenceGeomInstance != null) {
				Shape3D shp = new Shape3D();
				RvGeometryManager.assignGeometryToShape(shp, referenceGeomInstance);
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

				shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

				// 5. TG et shape3D multi vue: pour Picker
				shp.setUserData(this);

				// 5*. informe de la pickabilité
				shp.setPickable(m_itemReference.isPickable());

				// 6. Appearance
				final boolean bIsSelected =
						isSelectedOrBelongsToMultipleSelection();
				final boolean bIsHovered =
						isHoveredOrBelongsToHoveredAssembly();
				Appearance appearance = RvCanvas3D.getAppearanceInstance(getMyAppearanceKey(), bIsSelected, bIsHovered,
						overridenTransparency(),
						getBehaviorType(canvas != null ? canvas.panel() : null),
						null, // pas de geometry array ici
						getBasisColor(), canvas, true); // true: hors de l'archi Deferred shape,
														// fixe le point size
				shp.setAppearance(appearance);

				// Finalement
				tg.addChild(shp); // 8. Et on assigne notre shape comme enfant du TG
			}
		}
		return satelliteBG;
	} // getLocalGeometrySatelliteBranchGroup
		// =====================================================================================

	@Override
	public void drawOverlay(final RvCanvas3D canvas, Graphics2D draw) {

		RvSelectionManager.getCurrent();

		final boolean bIsEditable = isCurrentlyEditable(canvas.panel(),
				false, true);
		Color colVertex = RvCanvas3D
				.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "",
						getBasisColor(), null, canvas);

		Color colLocked = Color.DARK_GRAY;
		int poigneeSizeLocked = 5;
		int poigneeSizeSelectedLocked = 8;

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final boolean bMouseIsDragged = editContextManager.mouseIsDragged; // Et si le bouton de souris
																			// est enfoncé sur un
																			// "DraggedItem"
																			// special, "l'enjoliveur"
																			// ne fonctionne plus.
		if (isSelected())
			if (editContextManager.actionType == RvEditMode.ActionType.DEFAULT)
				if (RvBoundingBox.isValid(m_innerBB)) {
					final Matrices.Mat4d mtx = getInnerToCommonMatrix();
					// Each axis segment spans the inner box through the inner origin. For example,
					// lengthX = 4 gives a segment from (-2,0,0) to (2,0,0) before transformation.
					Points.Point3d plusX = new Points.Point3d(0.5 * m_innerBB.lengthX(), 0d, 0d);
					Points.Point3d minusX = new Points.Point3d(-0.5 * m_innerBB.lengthX(), 0d, 0d);
					Points.Point3d plusY = new Points.Point3d(0d, 0.5 * m_innerBB.lengthY(), 0d);
					Points.Point3d minusY = new Points.Point3d(0d, -0.5 * m_innerBB.lengthY(), 0d);
					Points.Point3d plusZ = new Points.Point3d(0d, 0d, 0.5 * m_innerBB.lengthZ());
					Points.Point3d minusZ = new Points.Point3d(0d, 0d, -0.5 * m_innerBB.lengthZ());

					float dashes[] = { 5 };
					// The stroke is dashed with a 5-pixel dash and is 1.5 wide when the item is
					// editable, otherwise 0.5.
					Stroke hedgeStroke = new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT,
							BasicStroke.JOIN_MITER, 5, dashes, 0);
					Composite hedgeComposite = null;
					// The three axis segments, red X, green Y and blue Z, are hidden while the
					// mouse is dragged.
					if (!bMouseIsDragged) {
						Points.Point3d C1i = RvMatrixTransformation.getTransformedPoint(mtx, minusX);
						Points.Point3d C2i = RvMatrixTransformation.getTransformedPoint(mtx, plusX);
						RvUtilJava2D.drawSegment(C1i.x, C1i.y, C1i.z,
								C2i.x, C2i.y, C2i.z,
								false, false, 0.0,
								true, true,
								Color.RED, Color.RED, // dans ce cas,
														// fillCol=borderCol
								null, hedgeStroke, null, hedgeComposite,
								canvas, draw);
					}

					if (!bMouseIsDragged) {
						Points.Point3d C1i = RvMatrixTransformation.getTransformedPoint(mtx, minusY);
						Points.Point3d C2i = RvMatrixTransformation.getTransformedPoint(mtx, plusY);
						RvUtilJava2D.drawSegment(C1i.x, C1i.y, C1i.z,
								C2i.x, C2i.y, C2i.z,
								false, false, 0.0,
								true, true,
								Color.GREEN, Color.GREEN, // dans ce cas,
															// fillCol=borderCol
								null, hedgeStroke, null, hedgeComposite,
								canvas, draw);
					}

					if (!bMouseIsDragged) {
						Points.Point3d C1i = RvMatrixTransformation.getTransformedPoint(mtx, minusZ);
						Points.Point3d C2i = RvMatrixTransformation.getTransformedPoint(mtx, plusZ);
						RvUtilJava2D.drawSegment(C1i.x, C1i.y, C1i.z,
								C2i.x, C2i.y, C2i.z,
								false, false, 0.0,
								true, true,
								Color.BLUE, Color.BLUE, // dans ce cas,
														// fillCol=borderCol
								null, hedgeStroke, null, hedgeComposite,
								canvas, draw);
					}
				} // if valid, if selected, if default action type

		// The base overlay is drawn after the axes, so it paints over them.
		super.drawOverlay(canvas, draw);
	} // drawOverlay

	// ========================================================================================/
	// ========================================================================================/
	// ========================================================================================/
	@Override
	public void instantiateInnerFieldsWithThisDescription(final List<String> lines,
			final RvSiteStructure siteStructure) {
		// on lit la matrice, et m_itemReference depuis la description géométrique.
		Matrices.Mat4f mtx = RvMatrixTransformation.getIdentity4f();
		// The reference is cleared first, so a description without a geometry block gives an item
		// with no reference, which isValid reports as invalid.
		m_itemReference = null;
		List<String> geomDescription = new ArrayList<String>();
		boolean bInsideGeomDescription = false;
		for (String line : lines) {
			String[] tmpSplit;
			tmpSplit = line.split("::");
			// The tags match only when a line holds nothing but the tag, because a "::" split of a
			// bare tag gives the tag itself as the first element.
			switch (tmpSplit[0]) {
			case "TRANSLATION":
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				// Matrix lines inside a geometry block belong to the reference. They go into
				// geomDescription here and never into this item's matrix.
				if (!bInsideGeomDescription)
					RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				else
					geomDescription.add(line);
				break;

			// The tag lines themselves are never added to geomDescription. Only the lines between
			// the two tags are passed on.
			case GEOM_DESCRIPTION: // balise d'ouverture et de fermeture des objets geometryReference
				bInsideGeomDescription = true;
				break;
			case GEOM_DESCRIPTION_END:
				bInsideGeomDescription = false;
				// traitemetn des instructions préalablement lues
				m_itemReference =
						RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);
				break;
			// Cela devrait suffir à cet item. Tout le reste est en général obsolete ou
			// fait double emploi
			default:
				if (bInsideGeomDescription) {
					geomDescription.add(line);
				}
				break;
			}
		}
		// The matrix must be set before calculateInnerFields, which reads it to transform the
		// bounding box.
		setTransformationMatrix_DUM(mtx);
		// finalement, recalcule
		calculateInnerFields();
		setFullyCreated(true);
	} // instantiateInnerFieldsWithThisDescription
		// =============================================================================/

	@Override
	public List<String> getMyInnerDescription() {// les axes liés
		// The written order is the matrix lines, then GEOMDESCRIPTION, NAME, CLASSID, SPECIFIC DATA, the
		// reference's lines, END SPECIFIC DATA, GEOMDESCRIPTION_END. The reader passes everything
		// between the two outer tags to the legacy item factory.
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());

		// définition de l'item géométrique associé
		if (m_itemReference != null) {
			lines.add(GEOM_DESCRIPTION);
			lines.add("NAME:: " + m_itemReference.getName());
			lines.add("CLASSID:: " + m_itemReference.classId());
			lines.add("SPECIFIC DATA");
			List<String> geomDescription = m_itemReference.getMyInnerDescription();
			if (geomDescription != null)
				lines.addAll(geomDescription);
			lines.add("END SPECIFIC DATA");
			lines.add(GEOM_DESCRIPTION_END);
		}
		return lines;
	} // getMyInnerDescription
		// --------------------------------

	@Override
	public void writeBinarySpecificData(final @NotNull WriteBinaryParameters params) {

		try {
			// Any exception is logged and not rethrown, so callers get no signal of a failed
			// write.
			DataOutputStream dataOut = params.getDataOut();

			// 1. Matrices de transformation.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(),
					params.getFormat());

			// 2. justement les transparences...
			dataOut.writeFloat(overridenTransparency());

			// The binary layout is the matrix, then the transparency float, then this presence
			// flag, then the reference's own binary. readBinarySpecificData reads the fields in
			// the same order, so both methods must change together.
			dataOut.writeBoolean(m_itemReference != null); // non-nul: count as true
			if (m_itemReference != null)
				m_itemReference.writeBinary(params);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing RvChildItem: " + Rvlog.toString(e));
		}
	} // writeBinarySpecificData
	// ==============================================================================

	@Override
	public boolean readBinarySpecificData(final DataInputStream dis, final String versionId, final String format) {
		Matrices.Mat4f mtx = null;
		try {
			// récupération des matrices de transfo
			mtx = RvMatrixTransformation.readBinary(dis, false);
			if (mtx != null) {
				setTransformationMatrix_DUM(mtx);
			}

			// The transparency float comes right after the matrix, in the order
			// writeBinarySpecificData writes it.
			setOverriddenTransparency(dis.readFloat(), false);

			// The reference is cleared before the flag is read, so a false flag leaves no
			// reference from an earlier read.
			m_itemReference = null; // on écrase si nécesaire
			if (dis.readBoolean()) {
				setReference(RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null));
				// pour la couleur: l'item mère propage sa couleur de base au fils
				m_itemReference.setOverrideColor(getBasisColor(), false, false);
				if (mtx != null)
					setTransformationMatrix_DUM(mtx);
			}

			calculateInnerFields();
			setFullyCreated(true);
			// True is returned only after the inner fields are recomputed and the item is marked
			// fully created.
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(
					"Error occured while reading binary of ItemContainer : " + e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
			// Any failure, including one while building the reference, is logged and reported as
			// false.
			return false;
		}
	} // readBinarySpecificData
		// ==============================================================================

	// =============================================================================
	// rien de spécifique
	// =============================================================================
	@Override
	public void resumeGhostMode() {
	} // resumeGhostMode

	// =============================================================================
	// rien de spécifique
	// =============================================================================
	@Override
	public void setInsertVertexMode(final boolean val) {
	} // setInsertVertexMode()

	// =============================================================================
	// rien de spécifique
	// =============================================================================
	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		return true;
	} // requiresBoundingBoxDisplayWhenSelectedOrHovered

	// Les méthodes rawContains_distanceTo doivent pré-calculer les points memoires, si besoin
	// est.
	// =============================================================================
	// =============================================================================
	@Override
	public boolean contains_raw(double x, double y, double z) {
		// With no reference, no point is contained.
		if (m_itemReference == null)
			return false;
		else
			return m_itemReference.contains_raw(x, y, z);
	} // contains_raw

	// =============================================================================
	// Les méthodes rawContains_distanceTo doivent pré-calculer les points memoires, si besoin
	// est.
	// =============================================================================
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// With no reference, the distance is positive infinity, so the item never counts as
		// nearest.
		if (m_itemReference == null)
			return Double.POSITIVE_INFINITY;
		else
			return m_itemReference.distanceToSigned_raw(x, y, z);
	} // distanceToSigned_raw
		// =============================================================================

	// =============================================================================
	// Les méthodes rawContains_distanceTo doivent pré-calculer les points memoires, si besoin
	// est.
	// =============================================================================
	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		// With no reference or an invalid box, there is never an intersection.
		if ((m_itemReference == null) || (!RvBoundingBox.isValid(BB)))
			return false;
		else
			return m_itemReference.intersects_raw(BB);
	} // intersects_raw
		// =============================================================================

	@Override
	public boolean hasCartesianSystemForEdition() {
		// An edition frame is offered only while a reference exists.
		return isValid();
	} // hasCartesianSystemForEdition

	
	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	} // getManipulatorSize

	
} // class RvDEItemContainer
