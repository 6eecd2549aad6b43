/*
 * Anchors a list of photo files at a single 3D point and draws it as a small textured square icon.
 * The icon's look depends on whether the item is selected, hovered or neither. The item saves its
 * position, locator name and photo paths to a tagged text description and to a binary stream, and
 * reads them back. createAndFillShapeManager builds the square and stores it in the shape
 * manager's additional data under "SQUARE SHAPE"; updateAppearance later looks it up there to
 * change its look. Relative photo paths resolve under the project data directory, in a subfolder
 * named after the item id.
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;

import util.RvTranslation;
import util.appearance.RvBasicAppearanceManager;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

/**
 * A point-like item with one centre vertex; the constructors and setProject stop it from
 * contributing to picking.
 */
public class RvPhotoItem extends RvPointBaseItem {
	/* static */
	public final static int classId = 3203;
	private final static int NB_LOCAL_FIELDS = 3;

	/**
	 * Path des photos liées à l'item, relatives au répertoire de données du project (!)
	 */
	private ArrayList<Path> m_listPhotosPath = new ArrayList<> ();

	/**
	 * Returns the stored list itself, so changes made through it skip makeShapeObsolete and the
	 * modification-date update that addListPhotoPath performs.
	 */
	public List<Path> getListPhotoPath () { return m_listPhotosPath; }

	/**
	 * Ajoutée en plus des précédents
	 * @param pPhotoURL
	 * @param bRecalculateShape
	 * @param bFireEvent
	 */
	public void addListPhotoPath (Path pPhotoURL, boolean bRecalculateShape, boolean bFireEvent) {
		// No duplicate check: adding the same path twice stores it twice.
		m_listPhotosPath.add (pPhotoURL);
		
		// Marks the shape obsolete whether or not a recalculation event is fired, so the next
		// rebuild picks up the change.
		makeShapeObsolete ();
		
		if (bRecalculateShape) {
			fireEvent (RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
		
		if (bFireEvent) {
			// Updating the modification date is the only way this method signals a data change.
			setDateModified (new Date (), true);
		}
	}

	public void removeAnElementFromListPhotoPath (int index, boolean bFireEvent) {
		// The index must be within 0..size-1, or ArrayList throws IndexOutOfBoundsException; the
		// shape is not marked obsolete here.
		m_listPhotosPath.remove (index);

		if (bFireEvent) {
			setDateModified (new Date (), true);
		}
	}

	
	/**
	 * Recherche le File relatif à cet item photo 
	 *  
	 * @param path
	 * 			chemin à rechercher
	 * @return
	 * 			un file absolu ou relatif au répertoire de données du projet, null s'il n'existe pas
	 */
	public File getImageFile (Path path) {
		// An absolute path is used as it is; only a relative one is resolved against the project.
		File f = path.toFile ();
		
		if (! f.isAbsolute()) {
			if (m_project == null) { Rvlog.logger.error ("Item " + getName () + " is attached to no project (not allowed)"); return null; }

			String strDE = m_project.getDEDirectory ();
			String strID = Long.toString (id ());
			String strPath = path.toString ();
			// A relative path resolves to <data directory>/<item id>/<path>; for example "img.jpg"
			// on item 42 becomes <data directory>/42/img.jpg.
			f = Paths.get (strDE, strID, strPath).toFile ();
		}

		// A path that does not exist returns null, so callers must check the result before using
		// it.
		if (! f.exists()) { return null; }

		return f;
	}

	
	public BufferedImage getImage (Path path) {
		// A missing file or a missing project gives null instead of an attempt to load.
		File f = getImageFile (path);
		if (f == null) return null;
		
		return RvUtilImage.load (f);
	}

	
	/* life */

	public RvPhotoItem () {}

	/**
	 * Sets group 0, point-like and no picking contribution; setProject repeats these steps so a
	 * re-attached item ends up in the same state.
	 */
	public RvPhotoItem (RvAppState appState, RvProject project) {
		super (appState, project);
		setItemGroupId_insideCurrentProject (0L, false);
		setPointLike (true);
		
		setPickingContributor (false, false);
	}
	
	@Override
	public void setProject (RvAppState appState, RvProject project) {
		super.setProject (appState, project);
		setItemGroupId_insideCurrentProject (0L, false);
		setPointLike (true);
		
		setPickingContributor (false, false);
	}

	/* redefinition-implementation */
	
	@Override public boolean allowsVertexInsertionOrDeletion () { return false; }
	
	/**
	 * The configuration value is cast to Double and unboxed, so it must be stored as a Double, or
	 * the cast fails.
	 */
	@Override public double radiusWhenPointLike () { return (double)appState().configurationManager ().getConfigurationItem ("ANNOTATION3D ITEM DEFAULT SIZE"); }
	@Override public boolean updateAppearance (RvDEItemShapeManager mgrShapeBG) {
		final boolean bFonctionExists = true;
		
		// Returns true even when there is nothing to update, because the result means the item
		// supports appearance updates, not that one took place.
		if (mgrShapeBG == null) return bFonctionExists;
		RvConfigurationManager mgr = (RvConfigurationManager)mgrShapeBG.getAdditionalData ();
		if (mgr == null) return bFonctionExists;
		// This shape exists only if createAndFillShapeManager has already run for this manager.
		Shape3D shp = (Shape3D)mgr.getConfigurationItem ("SQUARE SHAPE");
		if (shp == null) return bFonctionExists;
		
		// Selected takes priority over hovered, which gives keys such as "PHOTO ICON SELECTED" or
		// "PHOTO ICON HOVERED".
		String appKey = "PHOTO ICON";
		if (isSelected ()) { appKey += " SELECTED"; 
		} else if (isHovered ()) { appKey += " HOVERED";
		} else { appKey += " UNSELECTED"; }
		
		Canvas3D canvas = mgrShapeBG.canvas; 
		Appearance app = RvBasicAppearanceManager.getAppearance (appKey, canvas);
		shp.setAppearance (app);
		
		return bFonctionExists;
	}

	/**
	 * Returns false, so no change is made to an existing shape manager.
	 */
	@Override public boolean updateShapeManager (RvDEItemShapeManager mgrShapeBG, int actionMask) { return false; }
	@Override public RvDEItemShapeManager createAndFillShapeManager (RvCanvas3D canvas, Object referenceElement) {
		// Builds on the parent's manager and adds the icon under its item branch group.
		RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager (canvas, referenceElement);
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		
		String appKey = "PHOTO ICON";
		if (isSelected ()) { appKey = appKey + " SELECTED"; 
		} else if (isHovered ()) { appKey = appKey + " HOVERED";
		} else { appKey = appKey + " UNSELECTED"; }
		Appearance iconAppearance = RvBasicAppearanceManager.getAppearance (appKey, canvas);
		
		// Calcul de la taille voulue du carré réel
		double defaultSize = (double)appState ().configurationManager ().getConfigurationItem ("ANNOTATION3D ITEM DEFAULT SIZE");
		// In an orthographic panel that has a display manager, that manager's point size and
		// annotation scale replace the configured size; for example, size 0.2 with scale 2 gives
		// half-sides of 0.2.
		double scaleFactor = 1.0;
		if (canvas.panel () instanceof RvPanelOrtho) {
			RvPanelOrtho panelOrtho = (RvPanelOrtho)canvas.panel ();
			RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager ();
			if (displayMgr != null) {
				scaleFactor = displayMgr.displayAnnotationScaleFactor ();
				defaultSize = displayMgr.getItemPointDisplaySize ();
			}
		}
		// The eye position is in the data system, like getCenter, so the viewing direction below
		// can be computed without converting either point.
		Points.Point3d eyeInDataSystem = canvas.getCameraCoordinates (getRelatedProject ());
		double halfSizeU = 0.5 * defaultSize * scaleFactor;
		double halfSizeV = 0.5 * defaultSize * scaleFactor;

		Shape3D shp = null;
		RvPov attachedPov = canvas.getPointOfView ();
		// With a point of view, the square is laid out once, facing the eye, in the plane spanned
		// by the horizontal and vertical axes; its geometry is fixed until the shape is rebuilt.
		if (attachedPov != null) {
			RvLocator attachedLocator = attachedPov.usedLocator ();
			// The vertical comes from the view's locator when there is one, otherwise from the
			// global Y axis.
			Vectors.Vector3d verticaleInDataSystem = attachedLocator != null ? attachedLocator.axisY () : RvUtilGeom.axisY ();
			Points.Point3f CinDataSystem = getCenter (); // crdonnees dans le systeme de donnees brutes !
			Vectors.Vector3d dirInDataSystem = RvUtilGeom.vecteurUnitaire (eyeInDataSystem, CinDataSystem);
			// The horizontal axis is the cross product of the viewing direction and the vertical,
			// so it lies in the square's plane, perpendicular to the vertical.
			Vectors.Vector3d horizontaleInDataSystem = RvUtilGeom.produitVectoriel (dirInDataSystem, verticaleInDataSystem);

			// Construit le carre
			RvCartesianSystem cartesian = new RvCartesianSystem ();
			cartesian.setOrigin (CinDataSystem);
			cartesian.setAxis (horizontaleInDataSystem, verticaleInDataSystem, false,false);
			
			// The corners go counter-clockwise in the local frame, and each corner gets the
			// matching corner of the texture, so the icon appears upright.
			QuadArray square = new QuadArray (4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
			square.setCoordinate (0, cartesian.localToGlobal (-halfSizeU, -halfSizeV, 0.));
			square.setCoordinate (1, cartesian.localToGlobal ( halfSizeU, -halfSizeV, 0.));
			square.setCoordinate (2, cartesian.localToGlobal ( halfSizeU,  halfSizeV, 0.));
			square.setCoordinate (3, cartesian.localToGlobal (-halfSizeU,  halfSizeV, 0.));
			square.setTextureCoordinate (0, 0, new TexCoord2f (0f, 0f));
			square.setTextureCoordinate (0, 1, new TexCoord2f (1f, 0f));
			square.setTextureCoordinate (0, 2, new TexCoord2f (1f, 1f));
			square.setTextureCoordinate (0, 3, new TexCoord2f (0f, 1f));
			
			// Construit la shape 3D
			shp = new Shape3D (square, iconAppearance);
			// The reference element is stored on the shape so a pick on the shape can be traced
			// back to its source.
			shp.setUserData (referenceElement);
			shp.setCapability (15);
			bg.addChild (shp);

		} else {
			// Without a point of view, the square is built around the origin and moved to the
			// centre by a transform group, and the shape turns itself to face the viewer.
			QuadArray square = new QuadArray (4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
			square.setCoordinate (0, new Points.Point3d (-halfSizeU, -halfSizeV, 0.));
			square.setCoordinate (1, new Points.Point3d (halfSizeU, -halfSizeV, 0.));
			square.setCoordinate (2, new Points.Point3d (halfSizeU, halfSizeV, 0.));
			square.setCoordinate (3, new Points.Point3d (-halfSizeU, halfSizeV, 0.));
			square.setTextureCoordinate (0, 0, new TexCoord2f (0f, 0f));
			square.setTextureCoordinate (0, 1, new TexCoord2f (1f, 0f));
			square.setTextureCoordinate (0, 2, new TexCoord2f (1f, 1f));
			square.setTextureCoordinate (0, 3, new TexCoord2f (0f, 1f));

			Transform3D translation = new Transform3D ();
			translation.setTranslation (new Vectors.Vector3d (getCenter ()));
			// Write access to the transform is enabled so the centre can be moved after the group
			// is live.
			TransformGroup orientedRectTG = new TransformGroup (translation);
			// Update de la transformation !
			orientedRectTG.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);

			// Construit la shape 3D
			shp = new OrientedShape3D ();
			// Update de la geometrie et de l'aspect general !
			shp.setCapability (5);
			shp.setCapability (12);
			shp.setCapability (22);
			shp.setCapability (24);
			shp.setCapability (20);
			shp.setCapability (26);
			shp.setCapability (14);
			shp.setCapability (15);
			shp.setCapability (9);
			shp.setCapability (3);
			shp.setCapability (16);

			// Associe l'item a la shape 3D
			shp.addGeometry (square);
			shp.setAppearance (iconAppearance);
			shp.setUserData (referenceElement);
			// Unlike the other branch, this shape follows the item's pickable flag.
			shp.setPickable (isPickable ());
			((OrientedShape3D)shp).setAlignmentMode (OrientedShape3D.ROTATE_ABOUT_POINT);
			((OrientedShape3D)shp).setRotationPoint (new Points.Point3f (0f,0f,0f));
			
			// Ajout au groupe de transformation
			orientedRectTG.addChild (shp);
			// et ajout dans le graphe, en tant qu'objet alloué !
			bg.addChild (orientedRectTG);
		}
		
		// Stockage dans les donnees additionnelles du shape manager
		RvConfigurationManager additionnalData = new RvConfigurationManager ();
        // Storing the shape under this key is what lets updateAppearance swap the icon's look
        // later without rebuilding the geometry.
        additionnalData.setConfigurationItem ("SQUARE SHAPE", shp);
        mgrShapeBG.setAdditionalData (additionnalData);
		
		return mgrShapeBG;
	}

	@Override
	public void moveVertex (RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d toThisPosition,
				int vertexIndex, RvLocator locator, boolean bRecalculateShape) {
		String locname = "";
		if (locator != null) { locname = locator.name (); }
		// Records the locator used for the latest move, or an empty string when there is none; the
		// description, the binary output and the overlay all use this name.
		m_srcLocatorName = locname;
		super.moveVertex (editContextManager, canvas, toThisPosition, vertexIndex, locator, bRecalculateShape);
	} 

	@Override
	public void instantiateInnerFieldsWithThisDescription (List<String> lines, RvSiteStructure siteStructure) {
		// Donnees membres
		m_listPhotosPath = new ArrayList<Path> ();
		
		// Le type de coordonnees
		boolean bInProjectNativeSystem = false;
		
		for (String line : lines) {
			// Each line has the form "TAG:: value"; a line that splits into anything other than
			// exactly two parts gets empty data.
			String[] tmpSplit = line.split ("::");
			String tag = tmpSplit [0];
			String dataStr = tmpSplit.length == 2 ? tmpSplit [1].trim () : "";

			// Lines are handled in order, so the coordinate-system and locator lines must come
			// before VERTEX, which uses them right away.
			switch (tag) {
			case "COORD NATIVE":
				// Only the value "1" selects native coordinates; anything else, or a missing line,
				// means coordinates relative to the named locator.
				bInProjectNativeSystem = "1".equals (dataStr);
				
				break;

			case "VERTEX LOCATOR NAME":
			case "VERTEX ATTACHED LOCATOR":
				m_srcLocatorName = dataStr;
				break;

			case "VERTEX":
				// Native coordinates are read without a locator, so the locator name is then kept
				// only as a label.
				RvLocator locator = bInProjectNativeSystem ? null : siteStructure.getLocator (m_srcLocatorName);
				setCenter_raw (RvIoBinaryRV3D.readCoordinatesRealToMotor (dataStr, locator), false);
				break;
				
			case "PHOTO_PATH":
				Path photoPath = null;
				photoPath = Paths.get (dataStr);
				if (RvUtil.isNullOrEmpty (photoPath)) {
					// A rejected path is logged and skipped, and the remaining lines are still
					// parsed.
					Rvlog.logger.error ("Invalid path for PhotoItem " + dataStr); continue;
				}
				m_listPhotosPath.add (photoPath);
				break;
			}
		}

		// Runs only after every line has been read, so the bounding boxes use the final centre.
		calculateInnerFields ();
		setFullyCreated (true);
	}
	
	@Override
	public List<String> getMyInnerDescription () {
		List<String> lines = new ArrayList<String> ();
		
		// Always writes native coordinates, and the vertex below is written without a locator,
		// which matches how the parser reads it back.
		lines.add ("COORD NATIVE:: 1");
		
		lines.add ("VERTEX ATTACHED LOCATOR:: " + m_srcLocatorName);

		Points.Point3f p = getCenter ();
		// The tags are written in the order the parser needs: coordinate flag, locator, then
		// vertex.
		if (p != null) { lines.add ("VERTEX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal (p)); }

		if (! m_listPhotosPath.isEmpty ()) {
			for (int i = 0; i < m_listPhotosPath.size (); i++) {
				lines.add ("PHOTO_PATH::" + m_listPhotosPath.get (i));
			}
		}
		
		return lines;
	}

	@Override
	public void resumeGhostMode () {
		// void
	}

	@Override
	public boolean updateStructure (boolean bClicked, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, boolean bSetGhostMode) {
		// The flag is never set here, and the result reports the state of the edit instead.
		boolean bRecalculateShape = false;
		
		// On utilise un locator si possible
		// a l'appel une edition est en cours, donc on peut obtenir le canvas et donc un eventuel point of view
		RvPov pov = null;
		if (srcCanvas != null) {
			pov = srcCanvas.getPointOfView ();
		}
		
		// Locator utilise par le point de vue, s'il y en a un
		RvLocator locator = null;
		if (pov != null) {
			locator = pov.usedLocator ();
		}

		// On obtient l'etat courant de l'edition pour deduire s'il faut un point du nuage
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent ();
		// The return value says whether the current edit state needs a point of the cloud, not
		// whether the item was moved.
		boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud (editContextManager, srcCanvas);
		
		// Deuxieme demande : est-ce qu'on a un point sous le curseur ?
		if (bIsAPointOfTheCloud) {
			setDateLastModified_DUM (new Date ());
			// The clicked point is in the common system, so it is converted to the project data
			// system before being stored.
			setPosition_raw (IRvProject.common2Data (clickedPoint, getRelatedProject ()), locator, true);

			calculateInnerFields ();
			setFullyCreated (true);
			// Inner fields are recalculated before the event fires, so listeners see up-to-date
			// bounding boxes.
			fireEvent (RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
		}
		
		return bUpdateRequiresARealPointOfTheCloud;
	}
	
	@Override public void setInsertVertexMode (boolean val) { }
	@Override public void write3D (RvWriterOBJ writer, Matrices.Mat4d matDataToCS) { }
	@Override
	public String type () { return "Photo"; }
	@Override
	public String contextDependentType () { return type (); }

	@Override
	public void drawOverlay (RvCanvas3D canvas, Graphics2D draw) {
		/* si selectionne */
		if (isSelected ()) {
			/* position et locator courants */
			RvPov pov = canvas.getPointOfView ();
			// The centre is converted to the common system because both drawing helpers take
			// common coordinates.
			Points.Point3d PInCommonSys = IRvProject.data2Common (getCenter (), getRelatedProject ());

			if (pov != null) {
				// The orange circle appears only when the view uses the locator this item was
				// placed with; the coordinate information is drawn for any selected item.
				if (pov.usedLocator () != null) { if (pov.usedLocator ().name ().equals (m_srcLocatorName)) {
						RvUtilJava2D.drawCircleVertex (PInCommonSys, 8, canvas, draw, Color.ORANGE,
										null, true, false, null); } } }

			RvSelectionManager selectionManager = RvSelectionManager.getCurrent ();
			RvUtilJava2D.drawCoordinatesInfo (PInCommonSys, null, selectionManager.getCopyCurrentCoordinateSystem (),
						paramDraw2D (RvAppState.ElementStatus.SELECTED), canvas, draw);
		}

		// The parent overlay is drawn whether or not the item is selected.
		super.drawOverlay (canvas, draw);
	}

	/**
	 * Four points and two triangles make the single icon square.
	 */
	@Override
	public int nbPoints3DHR () { return 4 ; }
	@Override
	public int nbTriangles3DHR () { return 2 ; }

	@Override
	public int nbPoints3DInShape () { return 4 ; }
	@Override
	public int nbTriangles3DInShape () { return 2 ; }

	@Override
	public int classId () { return classId; }
	
	@Override
	public Map<IProperty, String> getHeadersCSV () {
		Map<IProperty, String> vHeaders = super.getHeadersCSV ();
		// Adds X, Y and Z centre columns; the same keys are filled in getValuesAsMapStrings
		// through addCenterToLineCSV.
		vHeaders.put (RvDEItem.ItemProperty.CENTER_X, RvTranslation.getString ("Items.ttc.PtX"));
		vHeaders.put (RvDEItem.ItemProperty.CENTER_Y, RvTranslation.getString ("Items.ttc.PtY"));
		vHeaders.put (RvDEItem.ItemProperty.CENTER_Z, RvTranslation.getString ("Items.ttc.PtZ"));
		return vHeaders;
	}

	@Override
	public Map<IProperty, String > getValuesAsMapStrings () {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings ();
		addCenterToLineCSV (vValues);
		return vValues;
	}

	@Override
    public RvEditMode.ActionType[] getStandardActionTypes () {
        return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
    }
	
	@Override
    public float getManipulatorSize () { return 1.0f; }
	
	/**
	 * Binary layout: locator name as UTF (empty when null), centre coordinates, photo count as an
	 * int, then that many UTF paths; readBinarySpecificData expects this order.
	 */
	@Override
	public void writeBinarySpecificData (@NotNull WriteBinaryParameters params) {
		String formatVersion = params.getVersionIdSanitized ();
		RvSiteStructure siteStructure = getRelatedSiteStructure ();
		RvLocator locator = siteStructure != null ? siteStructure.getLocator (m_srcLocatorName) : null;

		try {
			final DataOutputStream dataOut = params.getDataOut ();

			// Nom du locator
			dataOut.writeUTF ((m_srcLocatorName != null ? m_srcLocatorName : ""));

			// Coordonnees brutes du centre (sans locator), sauf format "light" exclu, pour les versions v1.0 a v1.2
			RvLocator locatorToUseForWriting = locator;
			// The "light" format, and any version other than v1.0 to v1.2, store raw coordinates;
			// only those three versions convert through the locator.
			if (params.getFormat ().equals ("light")) {
				locatorToUseForWriting = null;
			} else {
				switch (formatVersion) {
				case "v1.0": case "v1.1": case "v1.2":
					locatorToUseForWriting = locator;
					break;

				default:
					locatorToUseForWriting = null;
					break;
				}
			}
			RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal (getCenter (), locatorToUseForWriting, dataOut);

			dataOut.writeInt (m_listPhotosPath.size ());
			if (! m_listPhotosPath.isEmpty ()) {
				for (int i = 0; i < m_listPhotosPath.size (); i++) {
					Path pathToImage = m_listPhotosPath.get (i);

					// Copy du fichier si necessaire
					if (params.isCopyAttachedData () && params.getOutputDirectory () != null) {
						File srcFile = getImageFile (pathToImage);

						if (srcFile != null && srcFile.exists () && ! srcFile.isDirectory ()) {
							String fname = srcFile.getName ();
							File destFile = new File (params.getOutputDirectory () + File.separator + id () + File.separator + fname);

							try {
								// Commons IO keeps the source file's date, and on success the
								// written path becomes just the file name, relative to that
								// per-item folder.
								FileUtils.copyFile (srcFile, destFile, true);
								pathToImage = Paths.get (fname);
							} catch (Exception e) {
								// When the copy fails, the original path is written instead.
								Rvlog.logger.error ("Unable to copy file " + srcFile + " to " + destFile);
							}
						}
					}

					dataOut.writeUTF (pathToImage.toString ());
				}
			}
		} catch (Exception e) {
			// Any exception stops the write, and the stream may be left partly written.
			Rvlog.logger.error ("error writing PhotoItem " + m_name + " : " + e.getMessage());
		}
	}
	
	@Override
	public boolean readBinarySpecificData (DataInputStream dis, String versionId, String format) {
		// A missing version is treated as "v1.0", the lowercase form the cases below compare
		// against, so it is read through the locator.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim ().toLowerCase ();
		Points.Point3f position = new Points.Point3f ();
		
		RvLocator locator = null;
		boolean bOk = false;
		RvSiteStructure siteStructure = getRelatedProject () != null ? getRelatedProject ().getRelatedSiteStructure () : null;

		// The light format always reads raw coordinates, whatever the version, to mirror the
		// writer.
		if (format != null && format.equals ("light")) {
			try {
				m_srcLocatorName = dis.readUTF ();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor (dis, versionId, null, position);
				bOk = true;

				// Les chemins de photos
				m_listPhotosPath = new ArrayList<Path> ();
				// The count read first determines how many UTF paths follow; the previous list is
				// replaced, not appended to.
				int nbPaths = dis.readInt ();
				for (int i = 0; i < nbPaths; i++) {
					Path photoPath = Paths.get (dis.readUTF ());
					m_listPhotosPath.add (photoPath);
				}

				setFullyCreated (true);
			} catch (Exception e) {
				Rvlog.logger.debug (Rvlog.toString (e));
				// Any read error returns false after a debug log, and leaves the item as far as it
				// had been filled.
				return false;
			}

		} else {
			try {
				m_srcLocatorName = dis.readUTF ();

				// Coordonnees brutes du centre (sans locator), sauf pour les versions v1.0 a v1.2
				RvLocator locatorToUseForReading = null;
				// The version decides whether the stored coordinates are locator-relative,
				// mirroring the writer's switch.
				switch (formatVersion) {
				case "v1.0": case "v1.1": case "v1.2":
					locatorToUseForReading = siteStructure != null ? siteStructure.getLocator (m_srcLocatorName) : null;
					break;

				default:
					locatorToUseForReading = null;
				}

				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor (dis, versionId, locatorToUseForReading, position);
				bOk = true;

				// Les chemins de photos
				m_listPhotosPath = new ArrayList<Path> ();
				int nbPaths = dis.readInt ();
				for (int i = 0; i < nbPaths; i++) {
					Path photoPath = Paths.get (dis.readUTF ());
					m_listPhotosPath.add (photoPath);
				}

				setFullyCreated (true);
			} catch (Exception e) {
				Rvlog.logger.debug (Rvlog.toString (e));
				return false;
			}
		}

		if (bOk) {
			// The reader has already applied any locator conversion, so the position is set here
			// with a null locator.
			setPosition_raw (new Points.Point3d (position), locator, false);
			setFullyCreated (true);
		}
		
		// Returns true whenever both reads complete without exception.
		return true;
	}	

	@Override
	public void calculateInnerFields () {
		// An invalid item keeps its previous transform and bounding boxes.
		if (! m_isValid) { return; }

		setTransformationMatrix_DUM (getTransformationMatrix ());

		m_innerBB = new RvBoundingBox ();
		m_BB = new RvBoundingBox ();

		// The local box holds only the origin and the world box only the centre, so both have zero
		// size, just as a single point would.
		m_innerBB.add (0.,0.,0.);
		m_BB.add (getCenter ());

		/* la bounding box change donc les octrees */
		updateModelOctreeLink ();
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream () {
		// The photo properties are listed after all inherited ones.
		return Stream.concat (super.getAllPropertiesStream (), Stream.of (PhotoProperty.values ()));
	}

	@Override
	public IProperty.EditableState isPropertyEditable (IProperty prop, Object context) {
		PhotoProperty propPhoto = prop.as (PhotoProperty.class);
		if (propPhoto == null) {
			return super.isPropertyEditable (prop, context);
		}

		switch (propPhoto) {
		case SHOW_PHOTO_VIEWER:
			// The viewer button can be used unless the item is in the recycle bin; any other photo
			// property is read-only.
			return enabledUnlessInRecycleBin ();

		default:
			break;
		}

		return IProperty.EditableState.READ_ONLY;
	}

	@Override
	public boolean setValueDirect (IProperty prop, Object newValue, boolean bFireEvents) {
		PhotoProperty propPhoto = prop.as (PhotoProperty.class);
		if (propPhoto == null) {
			// Any inherited property change marks the shape obsolete before delegating, since it
			// might affect the icon.
			makeShapeObsolete ();
			return super.setValueDirect (prop, newValue, bFireEvents);
		}

		switch (propPhoto) {
		case SHOW_PHOTO_VIEWER:
			// Pressing the button opens the photo window for this item; no value is stored.
			RvAppState.getCurrent ().getPhotoPanel ().showWindow (this);
			return true;

		default:
			Rvlog.logger.error ("Unhandled " + getClass ().getSimpleName () + ".setValue("+prop+")");
			return false;
		}
	}

	@Override
	public Object getValue (IProperty prop) {
		PhotoProperty propPhoto = prop.as (PhotoProperty.class);
		if (propPhoto == null) {
			return super.getValue (prop);
		}

		switch (propPhoto) {
		case SHOW_PHOTO_VIEWER:
			// The button has no value, so null is returned.
			break;

		default:
			Rvlog.logger.error ("Unhandled " + getClass ().getSimpleName () + ".getValue("+prop+")");
			break;
		}

		return null;
	}

	/**
	 * Photo-specific properties; SHOW_PHOTO_VIEWER is shown as a button.
	 */
	public enum PhotoProperty implements IProperty {
		SHOW_PHOTO_VIEWER (TypeField.BUTTON);

		private TypeField m_typeField;

		private PhotoProperty (TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField () {
			return m_typeField;
		}
	}
}
