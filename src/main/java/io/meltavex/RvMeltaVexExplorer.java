/*
 * Turns a CAD file into application items and a binary msb file. The constructor picks a reader
 * from a static extension registry and fills the caller's model with it, then sets up the progress
 * callback, the world matrix and the temporary file paths. Next, convertSceneGraph (a flat layout)
 * or exploreSceneGraph (a tree layout) walks the model with a visitor that gets this explorer. The
 * mesh-building methods pass each item to that visitor through addItemToCurrentLevel. An
 * appearance stack supplies inherited colours, and a map records where each source texture goes
 * inside the msz stream.
 */
package io.meltavex;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import cadex.Base_ProgressStatus;
import cadex.Base_Reader;
import cadex.Base_UTF16String;
import cadex.ModelAlgo_BRepMesher;
import cadex.ModelAlgo_BRepMesherParameters;
import cadex.ModelData_Appearance;
import cadex.ModelData_Assembly;
import cadex.ModelData_Axis2Placement;
import cadex.ModelData_Axis3Placement;
import cadex.ModelData_BRepRepresentation;
import cadex.ModelData_Body;
import cadex.ModelData_BodyList;
import cadex.ModelData_BodyType;
import cadex.ModelData_Color;
import cadex.ModelData_Direction;
import cadex.ModelData_Face;
import cadex.ModelData_IndexedTriangleSet;
import cadex.ModelData_Model;
import cadex.ModelData_Part;
import cadex.ModelData_Point;
import cadex.ModelData_Point2d;
import cadex.ModelData_PolyLineSet;
import cadex.ModelData_PolyRepresentation;
import cadex.ModelData_PolyShapeList;
import cadex.ModelData_PolyVertexSet;
import cadex.ModelData_SceneGraphElement;
import cadex.ModelData_Shape;
import cadex.ModelData_ShapeType;
import cadex.ModelData_SurfaceType;
import cadex.ModelData_Transformation;
import cadex.ModelData_Vector;
import cadex.ModelData_Vectorf;

import io.ImportFinalizer;
import io.files.RvExportOperation;
import io.files.RvImportOperation;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.util.Pair;

import javax.swing.SwingUtilities;

import notifications.IRvNotifProgress;

import object.obj3d.lines.RvLineItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jogamp.vecmath.TexCoord2f;

import rv3D.NotNull;

import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvSystemDef;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvAppearanceDescriptor;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvMeltaVexExplorer {
	/**
	 * One set of Fine-granularity mesher parameters, shared by every body meshed in
	 * computeMeshForTheBody.
	 */
	private ModelAlgo_BRepMesherParameters m_BRepParameters = new ModelAlgo_BRepMesherParameters(
	    ModelAlgo_BRepMesherParameters.Granularity.Fine);

	public static double m_height = 0;
	public static double m_radius = 0;
	public static Points.Point3d m_center = null;

	/**
	 * These are static, so each constructor call overwrites them for every instance; items are
	 * created with whatever the latest constructor stored.
	 */
	private static RvAppState m_appState;
	private static RvProject m_project;

	// will be different according to visitor used
	private AbstractSceneVisitor m_visitor;

	/**
	 * The user's matrix, applied to every vertex and normal after the cumulative CAD
	 * transformation and the division by 1000.
	 */
	private Matrices.Mat4d m_transformationToWorld;

	/**
	 * Colour stack whose head is the most recent push. An appearance without a colour pushes
	 * Optional.empty, so every push still has a matching pop.
	 */
	private final Deque<Optional<Color>> m_currentColor = new ArrayDeque<>(500);

	/**
	 * Walks from the head, so the nearest ancestor with a colour wins. For example, with [empty,
	 * red, blue] it returns red; with only empty entries, or none at all, it returns the default
	 * colour.
	 */
	Color getTopColor() {
		for (final Optional<Color> c : m_currentColor) {
			if (c.isPresent()) {
				return c.get();
			}
		}
		return RvColorSettings.DEFAULTCOLOR;
	}

	/**
	 * A null appearance, or one with no colour, pushes an empty entry. Callers must balance each
	 * push with popAppearence.
	 */
	public Color pushAppearance(final ModelData_Appearance app) {
		final Color detectedColor = detectedColor(app);
		var c = RvUtil.defaultIfNull(detectedColor, RvUtil::colorToHEX, "NOTHING");
		if (app != null) {
			Rvlog.logger.debug("adding color {} for appearence {}", c, app.Name().toString());
		} else {
			Rvlog.logger.debug("adding color {} for appearence null", c);
		}
		m_currentColor.addFirst(Optional.ofNullable(detectedColor));
		return detectedColor;
	}

	/**
	 * ArrayDeque.pop removes the head and throws NoSuchElementException if the stack is empty.
	 */
	public void popAppearence() {
		m_currentColor.pop();
	}

	public static Color detectedColor(final ModelData_SceneGraphElement theElement) {
		final ModelData_Appearance anAttr = theElement.Appearance();
		return detectedColor(anAttr);
	}

	/**
	 * Returns null when there is no appearance or ToColor cannot produce a colour, so callers can
	 * fall back to a parent colour.
	 */
	public static Color detectedColor(final ModelData_Appearance anAttr) {
		if (anAttr == null) {
			return null;
		}
		// else
		Color c = null;

		final ModelData_Color theColor = new ModelData_Color();
		if (anAttr.ToColor(theColor) == false) {
			return null;
		}
		// else
		c = new Color(theColor.R(), theColor.G(), theColor.B(), theColor.A());

		return c;
	}

	/**
	 * In-memory msz output together with the version and format tags the constructor sets.
	 */
	private ByteArrayOutputStream m_baosMSZ;
	private String m_versionIdMSZ;
	private String m_formatMSZ;

	// resource indirection:
	// key = the path and name of the original texture file
	// value = the path of the texture inside the msz stream
	private Map<Path, Path> m_texturePathIndirectSrcToMszMap = new HashMap<>();

	final ExecutorService exec = Executors.newWorkStealingPool(2);

	/**
	 * Keys are upper-case extensions: registerExtension writes them and importFile reads them, so
	 * a reader must be registered before construction.
	 */
	private static final Map<String, Class<? extends Base_Reader>> s_extmap = new HashMap<>();

	// debugging counters
	public static int m_nbTotalCylinders = 0;
	public static int m_nbTotalCones = 0;
	public static int m_nbTotalSpheres = 0;
	public static int m_nbTotalMeshes = 0;

	/**
	 * The main temporary file is created in the constructor. The groups and items files go to the
	 * flat visitor and are later appended into the final msb.
	 */
	private File m_temporeryMSBFile;
	private File m_temporaryMSBFileGroups;
	private File m_temporaryMSBFileItems;
	private Pair<Path, Boolean> m_infoDestPathMSB;

	private boolean m_bReadOnly;
	private boolean m_bStoreInDB;
	private boolean m_bTryToOptimize;

	public ByteArrayOutputStream getByteArrayOutputStream() {
		return m_baosMSZ;
	}

	public String getVersionIdMSZ() {
		return m_versionIdMSZ;
	}

	public String getFormatMSZ() {
		return m_formatMSZ;
	}

	/**
	 * The answer depends on which visitor was chosen, and one exists only after convertSceneGraph
	 * or exploreSceneGraph has run.
	 */
	public boolean providesTreeStructuredMSZ() {
		if (m_visitor == null) {
			throw new IllegalStateException("we don't know before calling load or convert");
		}
		return m_visitor.providesTreeStructuredMSZ();
	}

	public Map<Path, Path> getTextureIndirectionMap() {
		return m_texturePathIndirectSrcToMszMap;
	}

	public void addTextureIndirection(@NotNull final Path srcTexturePathAndName, final Path destTextureSubPathAndNameInMSZ) {
		m_texturePathIndirectSrcToMszMap.put(srcTexturePathAndName, destTextureSubPathAndNameInMSZ);
	}

	public File getTemporeryMSBFile() {
		return m_temporeryMSBFile;
	}

	public Pair<Path, Boolean> getInfoTemporaryDestPathMSB() {
		return m_infoDestPathMSB;
	}

	/**
	 * The progress consumer is set before importFile so that reader progress can be reported. A
	 * failed read is only logged, and construction continues with whatever the model holds.
	 */
	public RvMeltaVexExplorer(final String fileToConvert, @NotNull final RvImportOperation parameters,
			final ModelData_Model sceneModel, final RvProject project) {

		// set progressBar
		if (parameters.getTask() != null) {
			parameters.getTask().setPercent(0);

			this.m_progressConsumer = f -> parameters.getTask().setPercent(f);
		}

		if (!importFile(fileToConvert, sceneModel)) {
			Rvlog.logger.error("Failed to read the selected file: " + fileToConvert);
		}

		m_appState = parameters.getAppState();
		m_project = project;

		m_transformationToWorld = parameters.getUserMatrixMotor();
		m_bReadOnly = parameters.getReadOnly();
		m_bStoreInDB = parameters.getStoreInDB();
		m_versionIdMSZ = RvSystemDef.get_Version_File_MSB();
		m_formatMSZ = "complete";

		m_baosMSZ = new ByteArrayOutputStream();
		// The key of the returned pair is the folder that holds the temporary msb files below.
		m_infoDestPathMSB = ImportFinalizer.getDestinationPath(project, true);

		m_temporeryMSBFile = m_infoDestPathMSB.getKey().resolve("TempImport.msb").toFile();
		// Only the main file is made to exist here; the groups and items paths are just resolved.
		RvUtilFile.ensureFileExists(m_temporeryMSBFile);
		m_temporaryMSBFileGroups = m_infoDestPathMSB.getKey().resolve("TempImportGroups.msb").toFile();
		m_temporaryMSBFileItems = m_infoDestPathMSB.getKey().resolve("TempImportItems.msb").toFile();

		m_bTryToOptimize = parameters.tryToOptimize();

	}

	/**
	 * The returned list is also already registered with the visitor by computeMeshForTheBody.
	 */
	List<RvDEItem> exploreBody(final ModelData_Body theBody, final ModelData_Transformation actualCumulativeTrsf,
	        final Color partColor) {
		// on suppose que theTrsf contient les transformations cumulées à appliquer au
		// body
		final List<RvDEItem> bodyItems = computeMeshForTheBody(theBody, actualCumulativeTrsf, partColor);

		return bodyItems;
	}

	/**
	 * Shared scratch vector that each printVector3 call overwrites before converting it to a
	 * string.
	 */
	static final Vectors.Vector3d helperVector = new Vectors.Vector3d(0, 0, 0);

	/**
	 * Compute mesh for the body
	 * @param aBody
	 * @param actualCumulativeTrsf
	 * @param partColor
	 */
	protected List<RvDEItem> computeMeshForTheBody(final ModelData_Body aBody,
	        final ModelData_Transformation actualCumulativeTrsf, final Color partColor) {
		// A single cylinder or trimmed face marks the whole body's face orientation as untrusted,
		// so the scan stops at the first match.
		boolean trustFaceOrientation = true;
		final ModelData_Shape.Iterator it = new ModelData_Shape.Iterator(aBody, ModelData_ShapeType.ModelData_ST_Face);
		while (it.HasNext()) {
			final ModelData_Face face = ModelData_Face.Cast(it.Next());
			if (face.Surface().Type() == ModelData_SurfaceType.ModelData_ST_Cylinder ||
			        face.Surface().Type() == ModelData_SurfaceType.ModelData_ST_Trimmed) {
				trustFaceOrientation = false;
				break;
			}
		}

		// Body-level colour, used when a mesh shape carries no colour of its own.
		final ModelData_BRepRepresentation rep = new ModelData_BRepRepresentation(aBody);
		final ModelData_Appearance app = rep.Appearance(aBody);
		final Color bodyColor = detectedColor(app);

		final ModelAlgo_BRepMesher aMesher = new ModelAlgo_BRepMesher(m_BRepParameters);
		// Each vertex set in the mesher's result becomes at most one item.
		final ModelData_PolyShapeList polyShapeList = aMesher.Compute(aBody);

		final List<RvDEItem> ret = new ArrayList<RvDEItem>();

		// We create one RvDEItem for each vertex set
		// we transform all vertices with cumulative transformation
		for (long i = 0; i < polyShapeList.Size(); i++) {
			final ModelData_PolyVertexSet aPVS = polyShapeList.Access(i);
			RvDEItem item = null;
			// Vertex sets are dispatched by type id: triangle sets become meshes, polyline sets
			// become line items, and any other type is logged and skipped.
			if (aPVS.TypeId() == ModelData_IndexedTriangleSet.GetTypeId()) {
				item = createItemFromIndexedTriangleSet_Indexed(aPVS, actualCumulativeTrsf, trustFaceOrientation, app);
			} else if (aPVS.TypeId() == ModelData_PolyLineSet.GetTypeId()) {
				item = createItemFromPolyLineSet(ModelData_PolyLineSet.Cast(aPVS), actualCumulativeTrsf);
			} else {
				Rvlog.logger.info("We don't manage following vertex set type for the moment: " + aPVS.TypeId());
			}

			if (item != null) {
				// shape color first, then body color, then part color
				final Color shapeColor = detectedColor(aPVS.Appearance());
				if (shapeColor != null) {
					item.setOverrideColor(shapeColor, false, false);
				} else if (bodyColor != null) {
					item.setOverrideColor(bodyColor, false, false);
				} else if (partColor != null) {
					item.setOverrideColor(partColor, false, false);
				}
				// add aItem in a list
				ret.add(item);

				// The loop index serves as the item's position within the current level.
				m_visitor.addItemToCurrentLevel(item, (int) i);
			} // if

		} // for

		return ret;
	}

	/**
	 * Every polyline in the set is flattened into one ordered vertex list for a single line item.
	 * A null set gives null.
	 */
	private RvDEItem createItemFromPolyLineSet(final ModelData_PolyLineSet thePLS,
	        final ModelData_Transformation actualCumulativeTrsf) {
		if (thePLS != null) {
			final ArrayList<Points.Point3f> tabVertices = new ArrayList<>();

			// buffers reused for every transformed vertex
			final double[] aX = new double[1];
			final double[] aY = new double[1];
			final double[] aZ = new double[1];

			for (int i = 0; i < thePLS.NumberOfPolyLines(); ++i) {
				for (int j = 0; j < thePLS.NumberOfVertices(i); ++j) {
					final ModelData_Point point = thePLS.Coordinate(i, j);
					aX[0] = point.X();
					aY[0] = point.Y();
					aZ[0] = point.Z();

					actualCumulativeTrsf.Transform(aX, aY, aZ);

					// Scaled down by 1000, the same factor castMatrix4 applies to translations.
					// For example, 2500 becomes 2.5.
					double srcX = aX[0] / 1000.0;
					double srcY = aY[0] / 1000.0;
					double srcZ = aZ[0] / 1000.0;

					// A w of 1.0 treats the value as a point, so the world matrix's translation is
					// applied.
					double xCorr = RvMatrixTransformation.getTransformedX(srcX, srcY, srcZ, 1.0, m_transformationToWorld);
					double yCorr = RvMatrixTransformation.getTransformedY(srcX, srcY, srcZ, 1.0, m_transformationToWorld);
					double zCorr = RvMatrixTransformation.getTransformedZ(srcX, srcY, srcZ, 1.0, m_transformationToWorld);

					final Points.Point3f point3f = new Points.Point3f((float) xCorr, (float) yCorr, (float) zCorr);
					tabVertices.add(point3f);
				}
			} // for

			// The geometry must be set before doneCreating_DUM finishes the item.
			RvDEItem item = new RvLineItem(m_appState, m_project);
			((RvLineItem) item).setGeometry_DUM(tabVertices);
			item.doneCreating_DUM();
			return item;
		} // if !null

		return null;
	}

	/**
	 * Creates one RvDEItem from the passed indexed triangle set.
	 *
	 * The vertices get transformed by the motor transformation.
	 *
	 * @param aPVS polygon vertex set
	 * @param actualCumulativeTrsf
	 * @param trustFaceOrientation
	 * @param app
	 *
	 * @return the created rv item
	 */
	private RvDEItem createItemFromIndexedTriangleSet_Indexed(final ModelData_PolyVertexSet aPVS,
	        final ModelData_Transformation actualCumulativeTrsf, final boolean trustFaceOrientation,
	        final ModelData_Appearance app) {
		// A null texture path leaves materialName and currentAppearance null, so no material tag
		// or appearance info is attached.
		final Path texPath = m_visitor.getTexturePath(app);

		String materialName = null;
		RvAppearanceDescriptor currentAppearance = null;

		if (texPath != null) {
			// Every textured mesh uses the same material name, so each mesh's appearance map holds
			// one entry under that key.
			materialName = "matDefault";

			final Path srcTexturePathAndName = texPath; // f.ex: /drive/dir/subdir/img.png
			final Path textureName = srcTexturePathAndName.getFileName(); // img.png

			final Path destTextureSubFolder = RvExportOperation.textureSubFolder; // /texture/
			final Path destTextureSubPathAndNameInMSZ = destTextureSubFolder.resolve(textureName); // /texture/img.png

			// keep track of (srcPath, msbPath)
			this.addTextureIndirection(srcTexturePathAndName, destTextureSubPathAndNameInMSZ);

			// material name that will be used later to tag the mesh
			currentAppearance = new RvAppearanceDescriptor();
			currentAppearance.setPolygonAttributes(true, 0, 2);
			currentAppearance.setName(materialName);
			currentAppearance.setTexture(textureName.toString(), null, // invert: none
			        destTextureSubPathAndNameInMSZ);
		}

		final List<Points.Point3d> tabVertices = new ArrayList<>();
		final List<Vectors.Vector3f> tabNormals = new ArrayList<>();
		final List<TexCoord2f> tabTexCoord = new ArrayList<>();
		final List<RvIndexedGroup> groups = new ArrayList<>();

		// One unnamed group holds every triangle of the set.
		final RvIndexedGroup theWholeGroup = new RvIndexedGroup("");
		groups.add(theWholeGroup);

		final ModelData_IndexedTriangleSet theTS = ModelData_IndexedTriangleSet.Cast(aPVS);
		// Vertices keep their source order, so the face indices read below still address the right
		// entries.
		for (int i = 0; i < theTS.NumberOfVertices(); i++) {
			final ModelData_Point aV = theTS.Coordinate(i);
			final double[] aX = new double[1];
			final double[] aY = new double[1];
			final double[] aZ = new double[1];

			aX[0] = aV.X();
			aY[0] = aV.Y();
			aZ[0] = aV.Z();

			actualCumulativeTrsf.Transform(aX, aY, aZ);

			double srcX = aX[0] / 1000.0;
			double srcY = aY[0] / 1000.0;
			double srcZ = aZ[0] / 1000.0;

			double xCorr = RvMatrixTransformation.getTransformedX(srcX, srcY, srcZ, 1.0, m_transformationToWorld);
			double yCorr = RvMatrixTransformation.getTransformedY(srcX, srcY, srcZ, 1.0, m_transformationToWorld);
			double zCorr = RvMatrixTransformation.getTransformedZ(srcX, srcY, srcZ, 1.0, m_transformationToWorld);

			final Points.Point3d P = new Points.Point3d(xCorr, yCorr, zCorr);
			tabVertices.add(P);
		}

		// Each normal goes through the cumulative transformation, then through the world matrix
		// with w = 0 so translation is ignored. It is then normalized, because scaling can change
		// its length. For example, (0,0,1) under a pure translation stays (0,0,1).
		for (int i = 0; i < theTS.NumberOfNormals(); i++) {
			final ModelData_Vectorf aN = theTS.Normal(i);

			final ModelData_Vector aNV = new ModelData_Vector(aN.X(), aN.Y(), aN.Z());
			aNV.Transform(actualCumulativeTrsf);
			double nxCorr = RvMatrixTransformation.getTransformedX(aNV.X(), aNV.Y(), aNV.Z(), 0, m_transformationToWorld);
			double nyCorr = RvMatrixTransformation.getTransformedY(aNV.X(), aNV.Y(), aNV.Z(), 0, m_transformationToWorld);
			double nzCorr = RvMatrixTransformation.getTransformedZ(aNV.X(), aNV.Y(), aNV.Z(), 0, m_transformationToWorld);
			final Vectors.Vector3f normal = new Vectors.Vector3f((float) nxCorr, (float) nyCorr, (float) nzCorr);
			normal.normalize();
			tabNormals.add(normal);
		}

		// texture coordinates
		if (theTS.HasUVCoordinates()) {
			for (int i = 0; i < theTS.NumberOfUVCoordinates(); i++) {
				final ModelData_Point2d aUV = theTS.UVCoordinate(i);
				tabTexCoord.add(new TexCoord2f((float) aUV.X(), (float) aUV.Y()));
			}
		}

		final int n = theTS.NumberOfFaces();
		for (int j = 0; j < n; j++) {
			final RvIndexedFace aFace = new RvIndexedFace();

			// spot the material by material name
			if (materialName != null) {
				aFace.material = materialName;
			}
			// Each face has exactly three corners, each with a vertex index and a normal index. UV
			// indices are added only when UVs exist, so faces never point into an empty texture
			// array.
			for (int k = 0; k < 3; ++k) {
				aFace.addVertexIndex(theTS.CoordinateIndex(j, k));
				aFace.addNormalIndex(theTS.NormalIndex(j, k));
				if (theTS.HasUVCoordinates()) {
					aFace.addTextureCoordinateIndex(theTS.UVCoordinateIndex(j, k));
				}
			}

			theWholeGroup.addFace(aFace);
		}

		// convert the lists to arrays and put them in the indexed mesh
		Points.Point3d[] vertices = new Points.Point3d[tabVertices.size()];
		vertices = tabVertices.toArray(vertices);

		Vectors.Vector3f[] normals = new Vectors.Vector3f[tabNormals.size()];
		normals = tabNormals.toArray(normals);

		TexCoord2f[] texCoords = null;
		// When there are no UVs, texCoords stays null and the mesh's texture coordinate field is
		// left unset.
		if (!RvUtil.isNullOrEmpty(tabTexCoord)) {
			texCoords = new TexCoord2f[tabTexCoord.size()];
			texCoords = tabTexCoord.toArray(texCoords);
		}

		final RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.tabVerticesLocal = vertices;
		mesh.tabNormalsLocal = normals;
		if (texCoords != null) {
			mesh.tabTextureCoordinates = texCoords;
		}
		mesh.indexedGroups = groups;
		// Compiled only after the vertex, normal, texture and group fields are all assigned.
		mesh.compile();

		// The appearance map is created lazily and filled only for textured meshes.
		if (materialName != null && currentAppearance != null) {
			if (mesh.appearanceInfo == null) {
				mesh.appearanceInfo = new HashMap<>();
			}
			mesh.appearanceInfo.put(materialName, currentAppearance);
		}

		// create DE item corresponding to that mesh
		final RvDEItem item = mesh.createDEItem(true, m_appState, m_project, true, m_bTryToOptimize);

		// The counter is checked before it is incremented, so the message is logged at counts 0,
		// 1000, 2000 and so on.
		if (m_nbTotalMeshes % 1000 == 0) {
			Rvlog.logger.debug("m_nbTotalMeshes = " + m_nbTotalMeshes);
		}
		m_nbTotalMeshes++;
		return item;
	}

	static String printVector3(final ModelData_Point location) {
		helperVector.set(location.X(), location.Y(), location.Z());
		return helperVector.toString();
	}

	static String printVector3(final ModelData_Direction direction) {
		helperVector.set(direction.X(), direction.Y(), direction.Z());
		return helperVector.toString();
	}

	static String printVector3(final ModelData_Axis3Placement position) {
		helperVector.set(position.Axis().X(), position.Axis().Y(), position.Axis().Z());
		return helperVector.toString();
	}

	static String printVector3(final ModelData_Axis2Placement position) {
		helperVector.set(position.Axis().X(), position.Axis().Y(), position.Axis().Z());
		return helperVector.toString();
	}

	/**
	 * Copies the 3x3 rotation part unchanged and divides the translation column by 1000, with a
	 * bottom row of 0 0 0 1. For example, Data(0,3) = 1500 gives m03 = 1.5.
	 */
	static Matrices.Mat4d castMatrix4(final ModelData_Transformation matrix) {
		final Matrices.Mat4d castedMatrix = new Matrices.Mat4d();
		castedMatrix.m00 = matrix.Data(0, 0);
		castedMatrix.m10 = matrix.Data(1, 0);
		castedMatrix.m20 = matrix.Data(2, 0);
		castedMatrix.m30 = 0;
		castedMatrix.m01 = matrix.Data(0, 1);
		castedMatrix.m11 = matrix.Data(1, 1);
		castedMatrix.m21 = matrix.Data(2, 1);
		castedMatrix.m31 = 0;
		castedMatrix.m02 = matrix.Data(0, 2);
		castedMatrix.m12 = matrix.Data(1, 2);
		castedMatrix.m22 = matrix.Data(2, 2);
		castedMatrix.m32 = 0;
		castedMatrix.m03 = matrix.Data(0, 3) / 1000;
		castedMatrix.m13 = matrix.Data(1, 3) / 1000;
		castedMatrix.m23 = matrix.Data(2, 3) / 1000;
		castedMatrix.m33 = 1;
		return castedMatrix;
	}

	/**
	 * Each output line is indented and lists getElement(j, i) for j = 0..3, which is the reverse
	 * index order of the one-argument overload.
	 */
	static void printMatrix4(final Matrices.Mat4d matrix, final int indentation) {

		for (int i = 0; i < 4; ++i) {
			for (int k = 0; k < indentation; ++k) {
				System.out.print("\t\t\t");
			}
			for (int j = 0; j < 4; ++j) {
				System.out.print(String.format("%.2f", matrix.getElement(j, i)) + " ");
			}
			System.out.println();
		}
	}

	static void printMatrix4(final Matrices.Mat4d matrix) {

		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 4; ++j) {
				System.out.print(String.format("%.2f", matrix.getElement(i, j)) + " ");
			}
			System.out.println();
		}
	}

	/**
	 * Handles only indexed triangle sets, with face orientation always trusted. The colour comes
	 * from the vertex set, or else from the top of the appearance stack.
	 */
	void explorePolyRep(final ModelData_PolyRepresentation thePolyRep, final ModelData_Transformation theTrsf,
	        final ModelData_Appearance partAppearance, final Color partColor) {
		if (thePolyRep == null) {
			return;
		}

		final ModelData_PolyShapeList polyShapeList = thePolyRep.Get();
		if (polyShapeList == null) {
			return;
		}

		for (int i = 0; i < polyShapeList.Size(); i++) {
			final ModelData_PolyVertexSet vertexSet = polyShapeList.Access(i);
			if (vertexSet.TypeId() == ModelData_IndexedTriangleSet.GetTypeId()) {
				final RvDEItem item = createItemFromIndexedTriangleSet_Indexed(vertexSet, theTrsf, true, partAppearance);

				final Color vColor = detectedColor(vertexSet.Appearance());
				if (vColor != null) {
					item.setOverrideColor(vColor, false, false);
				} else {
					item.setOverrideColor(getTopColor(), false, false);
				}
				m_visitor.addItemToCurrentLevel(item, i);

				// release the memorized geometry of the item
				item.freeMemorizedGeometry();
			} else {
				Rvlog.logger.error("The vertexSet is not an indexed triangle set ! type id = {}", vertexSet.TypeId());
			}
		} // for
	}

	/**
	 * Wireframe, sheet and solid bodies are meshed; other body types are logged and skipped. The
	 * lists that exploreBody returns are not kept here, because the items already sit with the
	 * visitor.
	 */
	void exploreBRep(final ModelData_BRepRepresentation theBRep, final ModelData_Transformation theTrsf,
	        final Color partColor) {
		if (theBRep == null) {
			return;
		}

		final ModelData_BodyList aList = theBRep.Get();
		if (aList == null) {
			return;
		}

		for (long i = 0; i < aList.Size(); ++i) {
			final ModelData_Body aBody = aList.Access(i);
			boolean bProcessThisBody = false;
			final ModelData_BodyType bodyType = aBody.BodyType();
			switch (bodyType) {
			case ModelData_BT_Wireframe:
			case ModelData_BT_Sheet:
			case ModelData_BT_Solid:
				bProcessThisBody = true;
				break;
			default:
				Rvlog.logger.info("Can't manage the following body type for the moment : " + bodyType);
				break;
			}

			if (bProcessThisBody) {
				exploreBody(aBody, theTrsf, partColor);
			}
		} // for
	}

	/**
	 * The first pass counts parts and assemblies to give the progress bar its denominator, and the
	 * second fills the temporary files. The final msb goes in a folder named after the base name,
	 * next to outputFile: for /a/b/model.x that is /a/b/model/model.msb. A null model returns null
	 * before any pass runs.
	 */
	public RvDEItemGroup convertSceneGraph(final File outputFile, final ModelData_Model sceneModel, final boolean useBRepData,
	        final boolean usePolyData, @NotNull final RvImportOperation parameters, final IRvNotifProgress notif) {
		final String filenameOnly = FilenameUtils.getBaseName(outputFile.getName());

		if (sceneModel == null) {
			return null;
		}

		final VoidElementVisitorExtension voidElementVisitor = new VoidElementVisitorExtension();
		sceneModel.Accept(voidElementVisitor);
		m_maxNumberOfParts = voidElementVisitor.parts;

		final SceneVisitorFlat flatVisitor = new SceneVisitorFlat(filenameOnly, useBRepData, usePolyData, m_appState, this,
		        m_temporaryMSBFileGroups, m_temporaryMSBFileItems, notif, m_maxNumberOfParts);
		flatVisitor.itemWatcher = parameters.itemWatcher;
		m_visitor = flatVisitor;

		sceneModel.Accept(flatVisitor);

		// create directory
		final File outputFolder = outputFile.getParentFile();
		final File exportFolderTemp = new File(outputFolder, filenameOnly);
		RvUtilFile.ensureFolderExists(exportFolderTemp.toPath());

		// msb
		final File temporeryMSBFileFlat = exportFolderTemp.toPath().resolve(filenameOnly + ".msb").toFile();

		// write header, groups and items into the flat msb file
		try (FileOutputStream fileOutputStreamFlat = new FileOutputStream(temporeryMSBFileFlat);
		     DataOutputStream daos = new DataOutputStream(new BufferedOutputStream(fileOutputStreamFlat));
		     FileInputStream fileInputStreamGroups = new FileInputStream(m_temporaryMSBFileGroups);
		     FileInputStream fileInputStreamItems = new FileInputStream(m_temporaryMSBFileItems);) {

			flatVisitor.writeHeader(m_appState, "", "", daos);

			// Each record block is preceded by its count, so a reader knows how many groups and
			// items to expect.
			daos.writeInt(flatVisitor.m_groupCounter);
			IOUtils.copy(fileInputStreamGroups, daos);

			daos.writeBoolean(true);
			daos.writeInt(flatVisitor.m_itemCounter);
			IOUtils.copy(fileInputStreamItems, daos);

			// close file
			flatVisitor.closeFile();

			// delete temporary files
			SwingUtilities.invokeLater(() -> {
				try {
					FileUtils.delete(m_temporaryMSBFileGroups);
					FileUtils.delete(m_temporaryMSBFileItems);
				} catch (final IOException e) {
					Rvlog.logger.error("Closing msb file Error " + e.getMessage());
				}
			});

		} catch (final IOException e) {
			// I/O errors are logged, and the top group is still returned.
			Rvlog.logger.error(e.getMessage());
		}

		return flatVisitor.getHighestParentGroup();
	}

	/**
	 * Uses the tree visitor. A cancelled walk returns false without writing anything; otherwise an
	 * END_STRUCTURE marker is written before the file is closed.
	 */
	public boolean exploreSceneGraph(final String filenameOnly, final ModelData_Model sceneModel, final boolean useBRepData,
	        final boolean usePolyData, @NotNull final RvImportOperation parameters) {

		if (sceneModel == null) {
			return false;
		}

		final long timeStarted = System.currentTimeMillis();

		final VoidElementVisitorExtension voidElementVisitor = new VoidElementVisitorExtension();
		sceneModel.Accept(voidElementVisitor);
		m_maxNumberOfParts = voidElementVisitor.parts;

		final SceneVisitor sceneVisitorTree = new SceneVisitor(filenameOnly, useBRepData, usePolyData, m_appState, this);
		m_visitor = sceneVisitorTree;

		sceneModel.Accept(m_visitor);

		if (sceneVisitorTree.cancelImport) {
			return false;
		}

		final long timeEnded = System.currentTimeMillis();
		Rvlog.logger.info("monothread import : time after accept : {}", timeEnded - timeStarted);

		sceneVisitorTree.writeToFile(dosMSZ -> {
			try {
				dosMSZ.writeUTF("END_STRUCTURE");
			} catch (final IOException e) {
				Rvlog.logger.error("error in SceneVisitor" + Rvlog.toString(e));
			}
		});

		sceneVisitorTree.closeFile();

		return true;
	}

	/**
	 * Copies in 8192-byte chunks until end of stream and flushes the output, but closes neither
	 * stream.
	 */
	private void copyStream(final InputStream input, final OutputStream output) throws IOException {
		final byte[] buffer = new byte[8192]; // Adjust if you want
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
		output.flush();
	}

	// for prog bar:
	private Consumer<Float> m_progressConsumer;
	private int m_maxNumberOfParts;

	/**
	 * Part progress fills the last 80 percent. For example, index 5 of 10 parts gives 50, so 20 +
	 * 0.8 * 50 = 60. A count of zero returns early and never divides.
	 */
	void updatePartCounterForProgressBar(final int index) {
		if (m_maxNumberOfParts <= 0) {
			return;
		}
		final float progress = ((float) index / m_maxNumberOfParts) * 100f;
		// reading takes the first 20 percent, the scene exploration the remaining 80
		if (m_progressConsumer != null) {
			m_progressConsumer.accept(20 + 0.8f * progress);
		}
	}

	/**
	 * The reader is created through its no-argument constructor. ReadFile must succeed before
	 * Transfer runs, and the progress status is closed by try-with-resources. A missing registry
	 * entry or a reflection failure returns false.
	 */
	private boolean importFile(final String theSource, final ModelData_Model sceneModel) {
		final String ext = FilenameUtils.getExtension(theSource).toUpperCase();
		final Class<? extends Base_Reader> clazz = s_extmap.get(ext);
		if (clazz == null) {
			Rvlog.logger.error("No reader registered for extension " + ext);
			return false;
		}

		try (Base_ProgressStatus progressStatus = new Base_ProgressStatus()) {

			final Base_Reader fileReader = clazz.getConstructor().newInstance();

			if (m_progressConsumer != null) {
				final Base_ProgressStatus.Observer anObs = new ObserverExtension(theSource);
				// An observer is registered only when there is a consumer to forward progress to.
				progressStatus.Register(anObs);

				fileReader.SetProgressStatus(progressStatus);
			}

			return fileReader.ReadFile(new Base_UTF16String(theSource)) && fileReader.Transfer(sceneModel);
		} catch (ReflectiveOperationException | IllegalArgumentException | SecurityException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}

	public static void registerExtension(final String ext, final Class<? extends Base_Reader> clazz) {
		// Upper-casing makes lookups case-insensitive. Registering an extension again replaces its
		// reader.
		s_extmap.put(ext.toUpperCase(), clazz);
	}

	private final class ObserverExtension extends Base_ProgressStatus.Observer {
		private String fileName;

		public ObserverExtension(final String fn) {
			fileName = fn;
		}

		@Override
		public void Completed(final Base_ProgressStatus theStatus) {
			Rvlog.logger.info(RvUtil.sprintf("import of file %s completed", fileName));
		}

		@Override
		public void ChangedValue(final Base_ProgressStatus theStatus) {
			// Scales the status value by 0.2, so a value of 100 reaches 20, where
			// updatePartCounterForProgressBar takes over.
			m_progressConsumer.accept(0.2f * theStatus.Value());
		}

	}

	/**
	 * Counts parts and assemblies together. VisitEnter returns true so that the walk descends into
	 * assembly children.
	 */
	private final class VoidElementVisitorExtension extends ModelData_Model.VoidElementVisitor {

		int parts = 0;

		@Override
		public void Apply(final ModelData_Part thePart) {
			parts++;
		}

		@Override
		public boolean VisitEnter(final ModelData_Assembly theAssembly) {
			parts++;
			return true;
		}

	}

}
