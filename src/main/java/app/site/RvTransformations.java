/*
 * Converts geometry between a "real" axis frame and a "motor" axis frame, in which x is negated
 * and y and z swap places, and between those frames and project or coordinate-system data. Fixed
 * axis-swap matrices, built once in static blocks, feed a family of point, vector, matrix and
 * roll-pitch-yaw converters; the "get" forms copy their input and the plain forms change it in
 * place. A second part reads and writes orientations as compass text such as "X is E 30 N and Y is
 * N", which parseLineOri and getRotationAsString turn into rotation matrices and back. The main
 * method reads an XML file of axis sets, describes each, re-parses the source description and logs
 * both results for comparison.
 */
package app.site;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem.ItemProperty;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import object.misc.RvTrihedronItem.TrihedronProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

public class RvTransformations {

    // Real to motor axes: x is negated, y and z are swapped
    public final static Mat4d MATRIX_REAL2MOTOR;
    public final static Mat4f MATRIX_REAL2MOTOR_F;
    public final static Mat3f MATRIX_REAL2MOTOR_3F;
    public final static Mat3d MATRIX_REAL2MOTOR_3;

    static {
        // A point (x, y, z) maps to (-x, z, y) under this matrix, so (1, 2, 3) becomes (-1, 3, 2);
        // m33 keeps the homogeneous coordinate at 1.
        MATRIX_REAL2MOTOR = new Mat4d();
        MATRIX_REAL2MOTOR.m00 = -1.0;
        MATRIX_REAL2MOTOR.m12 = 1.0;
        MATRIX_REAL2MOTOR.m21 = 1.0;
        MATRIX_REAL2MOTOR.m33 = 1.0;

        MATRIX_REAL2MOTOR_F = new Mat4f();
        MATRIX_REAL2MOTOR_F.m00 = -1.0f;
        MATRIX_REAL2MOTOR_F.m12 = 1.0f;
        MATRIX_REAL2MOTOR_F.m21 = 1.0f;
        MATRIX_REAL2MOTOR_F.m33 = 1.0f;

        // The 3x3 forms carry only the linear part, so they have no m33 entry.
        MATRIX_REAL2MOTOR_3F = new Mat3f();
        MATRIX_REAL2MOTOR_3F.m00 = -1.0f;
        MATRIX_REAL2MOTOR_3F.m12 = 1.0f;
        MATRIX_REAL2MOTOR_3F.m21 = 1.0f;

        MATRIX_REAL2MOTOR_3 = new Mat3d();
        MATRIX_REAL2MOTOR_3.m00 = -1.0;
        MATRIX_REAL2MOTOR_3.m12 = 1.0;
        MATRIX_REAL2MOTOR_3.m21 = 1.0;
    }

    // The real to motor matrices are their own inverses
    private final static Mat4d MATRIX_MOTOR2REAL;
    private final static Mat4f MATRIX_MOTOR2REAL_F;
    private final static Mat3d MATRIX_MOTOR2REAL_3;
    private final static Mat3f MATRIX_MOTOR2REAL_3F;

    static {
        // Each motor-to-real matrix is built by copying its real-to-motor counterpart.
        MATRIX_MOTOR2REAL = new Mat4d(MATRIX_REAL2MOTOR);
        MATRIX_MOTOR2REAL_F = new Mat4f(MATRIX_REAL2MOTOR_F);
        MATRIX_MOTOR2REAL_3 = new Mat3d(MATRIX_REAL2MOTOR_3);
        MATRIX_MOTOR2REAL_3F = new Mat3f(MATRIX_REAL2MOTOR_3F);
    }

    private RvTransformations() {

    }

    /**
     * Each getter returns a fresh copy, so callers may modify the result without touching the
     * shared constants.
     */
    public static Mat3d getMatMotor2Real3d() {
        return new Mat3d(MATRIX_MOTOR2REAL_3);
    }

    public static Mat4d getMatMotor2Real() {
        return new Mat4d(MATRIX_MOTOR2REAL);
    }

    public static Mat4d getMatReal2Motor() {
        return new Mat4d(MATRIX_REAL2MOTOR);
    }


    /**
     * Builds the float matrix from the double-precision constant.
     */
    public static Mat4f getMatMotor2RealF() {
        return new Mat4f(MATRIX_MOTOR2REAL);
    }

    public static Mat4f getMatReal2MotorF() {
        return new Mat4f(MATRIX_REAL2MOTOR);
    }

    /**
     * Creates a new point and applies the axis swap, so (-1, 3, 2) in motor axes gives (1, 2, 3).
     */
    public static Point3d motorToReal(final double x, final double y, final double z) {
        Point3d p = new Point3d(x, y, z);
        MATRIX_MOTOR2REAL.transform(p);
        return p;
    }

    /**
     * The result equals matInput times MATRIX_REAL2MOTOR_3F: columns 1 and 2 swap and column 0 is
     * negated. With bClone false, matInput itself is changed and returned.
     */
    public static Mat3f motorToRealMajor(final Mat3f matInput, boolean bClone) {
        Vector3f v1 = new Vector3f();
        Vector3f v2 = new Vector3f();
        Mat3f mat = bClone ? new Mat3f() : matInput;
        // Columns 1 and 2 are both read before either is written, because mat may be the same
        // object as matInput.
        matInput.getColumn(1, v1);
        matInput.getColumn(2, v2);
        mat.setColumn(1, v2);
        mat.setColumn(2, v1);
        // Column 0 is read only after columns 1 and 2 are written, which is safe because those
        // writes leave column 0 untouched.
        matInput.getColumn(0, v1);
        v1.negate();
        mat.setColumn(0, v1);
        return mat;
    }

    public static Point3d realToMotor(final double x, final double y, final double z) {
        Point3d p = new Point3d(x, y, z);
        MATRIX_REAL2MOTOR.transform(p);
        return p;
    }

    /**
     * Changes both the input side and the output side of a real-axis matrix to motor axes by
     * wrapping it between MATRIX_REAL2MOTOR and MATRIX_MOTOR2REAL through
     * RvMatrixTransformation.prod.
     */
    public static Mat4d realInOutToMotorInOut(Mat4d matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR, matrixInOutReal, MATRIX_MOTOR2REAL);
    }

    public static Mat4f realInOutToMotorInOut(Mat4f matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR_F, matrixInOutReal, MATRIX_MOTOR2REAL_F);
    }

    /**
     * For the 3x3 forms the same swap matrix appears on both sides, because swapping the axes
     * twice restores them.
     */
    public static Mat3f realInOutToMotorInOut(Mat3f matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR_3F, matrixInOutReal, MATRIX_REAL2MOTOR_3F);
    }

    public static Mat3d realInOutToMotorInOut(Mat3d matrixInOutReal) {
        return RvMatrixTransformation.prod(MATRIX_REAL2MOTOR_3, matrixInOutReal, MATRIX_REAL2MOTOR_3);
    }

    public static Mat4d motorInOutToRealInOut(Mat4d matrixInOutMotor) {
        return RvMatrixTransformation.prod(MATRIX_MOTOR2REAL, matrixInOutMotor, MATRIX_REAL2MOTOR);
    }

    public static Mat4f motorInOutToRealInOut(Mat4f matrixInOutMotor) {
        return RvMatrixTransformation.prod(MATRIX_MOTOR2REAL_F, matrixInOutMotor, MATRIX_REAL2MOTOR_F);
    }

    public static Mat3f motorInOutToRealInOut(Mat3f matrixInOutMotor) {
        return RvMatrixTransformation.prod(MATRIX_MOTOR2REAL_3F, matrixInOutMotor, MATRIX_REAL2MOTOR_3F);
    }

    /**
     * The in-place converters below change and return the passed object, and pass null through
     * unchanged.
     */
    @Nullable
    public static Point3d motorToReal(@Nullable Point3d p) {
        if (p != null) {
            MATRIX_MOTOR2REAL.transform(p);
        }
        return p;
    }

    @Nullable
    public static Point3d realToMotor(@Nullable Point3d p) {
        if (p != null) {
            MATRIX_REAL2MOTOR.transform(p);
        }
        return p;
    }

    @Nullable
    public static Point3f motorToReal(@Nullable Point3f p) {
        if (p != null) {
            MATRIX_MOTOR2REAL_F.transform(p);
        }
        return p;
    }

    @Nullable
    public static Point3f realToMotor(@Nullable Point3f p) {
        if (p != null) {
            MATRIX_REAL2MOTOR_F.transform(p);
        }
        return p;
    }

    public static Vector3d motorToRealVector(final double x, final double y, final double z) {
        Vector3d v = new Vector3d(x, y, z);
        MATRIX_MOTOR2REAL.transform(v);
        return v;
    }

    public static Vector3d realToMotorVector(final double x, final double y, final double z) {
        Vector3d v = new Vector3d(x, y, z);
        MATRIX_REAL2MOTOR.transform(v);
        return v;
    }

    @Nullable
    public static Vector3d motorToReal(@Nullable Vector3d v) {
        if (v != null) {
            MATRIX_MOTOR2REAL.transform(v);
        }
        return v;
    }

    @Nullable
    public static Vector3d realToMotor(@Nullable Vector3d v) {
        if (v != null) {
            MATRIX_REAL2MOTOR.transform(v);
        }
        return v;
    }

    @Nullable
    public static Vector3f motorToReal(@Nullable Vector3f v) {
        if (v != null) {
            MATRIX_MOTOR2REAL_F.transform(v);
        }
        return v;
    }

    @Nullable
    public static Vector3f realToMotor(@Nullable Vector3f v) {
	if (v != null) {
	    MATRIX_REAL2MOTOR_F.transform(v);
	}
	return v;
    }

    /**
     * These "get" variants copy the argument first, so the caller's tuple keeps its values; null
     * gives null.
     */
    @Nullable
    public static Point3d getMotorToReal(@Nullable Point3d p) {
	return (p == null) ? null : motorToReal(new Point3d(p));
    }

    @Nullable
    public static Point3d getRealToMotor(@Nullable Point3d p) {
	return (p == null) ? null : realToMotor(new Point3d(p));
    }

    @Nullable
    public static Point3f getMotorToReal(@Nullable Point3f p) {
	return (p == null) ? null : motorToReal(new Point3f(p));
    }

    @Nullable
    public static Point3f getRealToMotor(@Nullable Point3f p) {
	return (p == null) ? null : realToMotor(new Point3f(p));
    }

    @Nullable
    public static Vector3d getMotorToReal(@Nullable Vector3d v) {
	return (v == null) ? null : motorToReal(new Vector3d(v));
    }

    @Nullable
    public static Vector3d getRealToMotor(@Nullable Vector3d v) {
	return (v == null) ? null : realToMotor(new Vector3d(v));
    }

    @Nullable
    public static Vector3f getMotorToReal(@Nullable Vector3f v) {
	return (v == null) ? null : motorToReal(new Vector3f(v));
    }

    @Nullable
    public static Vector3f getRealToMotor(@Nullable Vector3f v) {
	return (v == null) ? null : realToMotor(new Vector3f(v));
    }

    /**
     * Left-multiplies only, result = swap times mtx, so only the output side of mtx changes axes;
     * use realInOutToMotorInOut to change both sides.
     */
    @Nullable
    public static Mat4d getRealToMotor(@Nullable Mat4d mtx) {
        if (mtx == null) {
            return null;
        }
        Mat4d result = new Mat4d(MATRIX_REAL2MOTOR);
        result.mul(mtx);
        return result;
    }

    @Nullable
    public static Mat4d getMotorToReal(@Nullable Mat4d mtx) {
        if (mtx == null) {
            return null;
        }
        Mat4d result = new Mat4d(MATRIX_MOTOR2REAL);
        result.mul(mtx);
        return result;
    }

    @Nullable
    public static Mat4f getRealToMotor(@Nullable Mat4f mtx) {
        if (mtx == null) {
            return null;
        }
        Mat4f result = new Mat4f(MATRIX_REAL2MOTOR_F);
        result.mul(mtx);
        return result;
    }

    @Nullable
    public static Mat4f getMotorToReal(@Nullable Mat4f mtx) {
        if (mtx == null) {
            return null;
        }
        Mat4f result = new Mat4f(MATRIX_MOTOR2REAL_F);
        result.mul(mtx);
        return result;
    }


    /**
     * Builds a rotation from the real-axis roll, pitch and yaw, re-expresses it in motor axes on
     * both sides, and reads roll, pitch and yaw back from the result.
     */
    public static Vector3d getRollPitchYawFromRealToMotor(@NotNull Vector3d rpyReal) {
        Mat4d matReal = RvMatrixTransformation.getIdentity4d();
        matReal.setRotation(RvMatrixTransformation.getRotationMatrix(rpyReal));

        Mat4d matMotor = RvTransformations.realInOutToMotorInOut(matReal);
        return RvMatrixTransformation.getRollPitchYaw(matMotor);
    }

    /**
     * The inverse path of getRollPitchYawFromRealToMotor: motor angles give a rotation, which is
     * re-expressed in real axes and turned back into angles.
     */
    public static Vector3d getRollPitchYawFromMotorToReal(Vector3d rpyMotor) {
        Mat4d matMotor = RvMatrixTransformation.getIdentity4d();
        matMotor.setRotation(RvMatrixTransformation.getRotationMatrix(rpyMotor));

        Mat4d matReal = RvTransformations.motorInOutToRealInOut(matMotor);
        return RvMatrixTransformation.getRollPitchYaw(matReal);
    }

    /**
     * Maps stored motor data to display values according to the property's field type, and returns
     * null for a null tuple.
     */
    public static Tuple3 providerToGUI(
	    IProperty property,
	    Tuple3 ptDataMotor, IRvProject projSource, IRvCoordinateSystem csDest) {
	if (ptDataMotor == null) {
	    return null;
	}
	// Non-invariant types go through the source project into csDest; the _INVARIANT types only get
	// the axis swap; any other type is returned as it is.
	switch (property.getTypeField()) {
	    case POSITION3:
		return IRvProject.fromProjectDataToDestReal(ptDataMotor.toPoint3d(), projSource, csDest);
	    case DISPLACEMENT3:
	    case DIRECTION3:
		return IRvProject.fromProjectDataToSystemReal(ptDataMotor.toVector3d(), projSource, csDest);
	    case ANGLE3:
		return IRvProject.getRollPitchYawFromDataToSystem(ptDataMotor.toVector3d(),
			projSource, csDest, true);
	    case POSITION3_INVARIANT:
		return motorToReal(ptDataMotor.toPoint3d());
	    case DISPLACEMENT3_INVARIANT:
	    case DIRECTION3_INVARIANT:
		return motorToReal(ptDataMotor.toVector3d());
	    case ANGLE3_INVARIANT:
		// This branch delegates to RvSiteStructure and not to this class's own roll-pitch-yaw
		// converter.
		return RvSiteStructure.getRollPitchYawFromMotorToReal(ptDataMotor.toVector3d());
	}
	return ptDataMotor;
    }

    /**
     * The reverse of providerToGUI: a GUI value in real axes becomes project data in motor axes,
     * chosen by type.
     */
    @Nullable
    public static Tuple3 realToMotor(@Nullable Tuple3 ptRealFromGUI, IRvProject projDest,
            TypeField type) {

        if (ptRealFromGUI == null) {
            return null;
        }

        switch (type) {
            case POSITION3:
                // null is passed as the source coordinate system for every project-dependent type
                // here.
                return IRvProject.fromSystemRealToProjectData(ptRealFromGUI.toPoint3d(),
                        null, projDest);
            case DISPLACEMENT3:
            case DIRECTION3:
                return IRvProject.fromSystemRealToProjectData(ptRealFromGUI.toVector3d(),
                        null, projDest);
            case ANGLE3:
                return IRvProject.getRollPitchYawFromSystemToProjectData(ptRealFromGUI.toVector3d(),
                        null, projDest, true);
            case POSITION3_INVARIANT:
                return realToMotor(ptRealFromGUI.toPoint3d());
            case DISPLACEMENT3_INVARIANT:
            case DIRECTION3_INVARIANT:
                return realToMotor(ptRealFromGUI.toVector3d());
            case ANGLE3_INVARIANT:
                return RvSiteStructure.getRollPitchYawFromRealToMotor(ptRealFromGUI.toVector3d());
            // Literal and 2D tuple types pass through untouched with no log; only types not listed
            // at all are logged at debug level.
            case DISPLACEMENT3_LITERAL:
            case DISPLACEMENT2_LITERAL:
            case TUPLE2_LITERAL:
            case TUPLE2_INT:
                break;
            default:
                Rvlog.logger.debug("PointProperty.realToMotor unhandled " + type);
		break;
	}
	return ptRealFromGUI;
    }

    /**
     * Despite its name, vMotor is the real-axis input. When bMinorToo is true it goes through the
     * type-based conversion with the provider's related project; otherwise it is only copied, then
     * negated for the X-axis properties.
     */
    protected static Vector3 majorRealToMotor(Vector3 vMotor, boolean bMinorToo,
            IRvPropertyProvider provider, TypeField type, IProperty prop) {
        Vector3 pt = bMinorToo
                ? realToMotor(vMotor, RvProjectManager.getRelatedProject(provider), type).toVector3d() : vMotor.toVector3d();
        // An item property is checked first; the trihedron property is looked at only when prop is
        // not an ItemProperty. Among the listed cases only the X-axis members negate.
        ItemProperty propItem = prop.as(ItemProperty.class);
        if (propItem != null) {
            switch (propItem) {
                case AXISX:
                    pt.negateD();
                    break;
            }
        } else {
            TrihedronProperty propTri = prop.as(TrihedronProperty.class);
            if (propTri != null) {
                switch (propTri) {
                    case CS_AXISX:
                        pt.negateD();
                        break;
                }
            }
        }
        return pt;
    }

    /**
     * Always returns a new point; a null mtx gives an untransformed copy.
     */
    public static Point3d getTransformedPoint(Point3d P, Mat4d mtx) {
        Point3d Pstar = new Point3d(P);
        if (mtx != null) {
            mtx.transform(Pstar);
        }
        return Pstar;
    }

    public static Point3d getTransformedPoint(Point3f P, Mat4d mtx) {
        Point3d Pstar = new Point3d(P);
        if (mtx != null) {
            mtx.transform(Pstar);
        }
        return Pstar;
    }

    /**
     * Takes x and z of a motor point as 2D x and y and sets the third component to 1 for a point;
     * for example (2, 5, 7) gives (2, 7, 1).
     */
    public static Point3d convertXZtoXY(Point3d pMotorXZ) {
        return new Point3d(pMotorXZ.x, pMotorXZ.z, 1.);
    }

    public static Point3f convertXZtoXY(Point3f pMotorXZ) {
	return new Point3f(pMotorXZ.x, pMotorXZ.z, 1.f);
    }

    /**
     * Vectors get a 0 third component so that a translation will not move them, unlike the points
     * above.
     */
    public static Vector3d convertXZtoXY(Vector3d vMotorXZ) {
        return new Vector3d(vMotorXZ.x, vMotorXZ.z, 0.);
    }

    public static Vector3f convertXZtoXY(Vector3f vMotorXZ) {
        return new Vector3f(vMotorXZ.x, vMotorXZ.z, 0.f);
    }

    /**
     * Puts 2D y back into z and sets y to 0, so (2, 7, 1) gives (2, 0, 7); the third input
     * component is dropped.
     */
    public static Point3d convertXYtoXZ(Point3d pMotorXY) {
        return new Point3d(pMotorXY.x, 0., pMotorXY.y);
    }

    public static Point3f convertXYtoXZ(Point3f pMotorXY) {
        return new Point3f(pMotorXY.x, 0.f, pMotorXY.y);
    }

    /**
     * Builds the matrix in this order: rotation, scale, pivot, translation, then the change from
     * csSource to csDest. rpyReal is in degrees and is changed in place by realToMotorRPY, so the
     * caller's vector comes back in motor-axis radians.
     */
    public static Mat4d calcTransformMatrix(boolean bDestination, Point3d pivotReal, Vector3d vDispReal, Vector3d rpyReal, Vector3d vScale,
            RvProject projGroup, IRvCoordinateSystem csSource, IRvCoordinateSystem csDest) {

        Mat4d matResult = RvMatrixTransformation.getIdentity4d();

        Mat4d matRotMotor = buildRotationMatrix(realToMotorRPY(rpyReal));
        matResult = RvMatrixTransformation.prod(matRotMotor, matResult);

        RvMatrixTransformation.applyScale(matResult, vScale);

        // The pivot and the displacement are read in the current selection's coordinate system,
        // not in csSource.
        IRvCoordinateSystem currentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        Point3d pivotMotorProj = IRvProject.fromSystemRealToProjectData(pivotReal, currentCS, projGroup);
        RvMatrixTransformation.applyPivot(matResult, pivotMotorProj);

        // With bDestination set, vDispReal is taken as a target position and the motion is
        // measured from the pivot; otherwise it is taken as a plain displacement.
        applyTranslation(matResult, currentCS, projGroup, vDispReal, bDestination ? pivotMotorProj : null);

        applyTransition(matResult, csSource, csDest);
        return matResult;
    }

    /**
     * Chains the scale, the source-project matrix, the user-to-common matrix and the
     * common-to-project matrix; the scale matrix is built only when the factor differs from 1, and
     * null is passed otherwise.
     */
    public static Mat4d getMatrixFromSourceSystemToDestProject(double scaleFactorSrc,
            Mat4d mtxToSrcProj, Mat4d mtxUserToCommon, Mat4d mtxCommonToProj) {
        Mat4d matScaleSrc = null;
        if (scaleFactorSrc != 1.) {
            matScaleSrc = RvMatrixTransformation.getIdentity4d();
            matScaleSrc.setScale(scaleFactorSrc);
        }
        return RvMatrixTransformation.prod(mtxCommonToProj, mtxUserToCommon, mtxToSrcProj, matScaleSrc);
    }

    /**
     * Inverts a copy, so the argument is unchanged; null gives null.
     */
    public static Mat4d getInverse(Mat4d mtx) {
	if (mtx == null) {
	    return null;
	}
	Mat4d mtxInverse = new Mat4d(mtx);
	mtxInverse.invert();
	return mtxInverse;
    }

    /**
     * Left-multiplies the coordinate-system transition and writes the result back into matResult,
     * so the caller's matrix object is the one updated.
     */
    public static void applyTransition(Mat4d matResult, IRvCoordinateSystem csSource, IRvCoordinateSystem csDest) {
	Mat4d matCSTransition = IRvCoordinateSystem.calcTransitionMatrix(csSource, csDest);
	matResult.set(RvMatrixTransformation.prod(matCSTransition, matResult));
    }

    public static Mat4d buildRotationMatrix(Vector3d rollPitchYaw) {
        return RvMatrixTransformation.applyRotation(RvMatrixTransformation.createIdentityMatrix(), rollPitchYaw);
    }

    // Converts degrees to radians in place, then to motor axes
    public static Vector3d realToMotorRPY(Vector3d rollPitchYaw) {
        rollPitchYaw.scale(Math.PI / 180.);
	return realToMotor(rollPitchYaw);
    }

    /**
     * In pivot mode the displacement is converted as a point and the pivot is subtracted: a pivot
     * of (1, 0, 0) and a converted target of (4, 2, 0) add (3, 2, 0).
     */
    private static void applyTranslation(Mat4d matResult, IRvCoordinateSystem currentCS, IRvProject projDest, Vector3d vDispReal, Point3d pivotMotorProj) {
        Vector3d vDispMotor = new Vector3d();
        if (pivotMotorProj != null) {
            Point3d pivotDestMotor = IRvProject.fromSystemRealToProjectData(vDispReal.x, vDispReal.y, vDispReal.z,
                    currentCS, projDest);
            vDispMotor.set(pivotDestMotor.x - pivotMotorProj.x,
                    pivotDestMotor.y - pivotMotorProj.y, pivotDestMotor.z - pivotMotorProj.z);
        } else {
            vDispMotor = IRvProject.fromSystemRealToProjectData(vDispReal, currentCS, projDest);
        }

        // Reads the translation already in matResult and adds the new displacement to it, so
        // earlier pivot offsets are kept.
        Vector3d transMat = new Vector3d();
        matResult.get(transMat);
        transMat.add(vDispMotor);
        matResult.setTranslation(transMat);
    }

    /**
     * The match is case-insensitive; X, Y and Z are aliases of E, N and U. An unknown token logs
     * an error and returns null.
     */
    public static Vector3d getDirVec(String sDir) {
        if (sDir == null) {
            return null;
        }
        Vector3d v;
        switch (sDir.toUpperCase()) {
            case "E":
            case "X":
                v = new Vector3d(1, 0, 0);
                break;
            case "N":
            case "Y":
                v = new Vector3d(0, 1, 0);
                break;
            case "U":
            case "Z":
                v = new Vector3d(0, 0, 1);
                break;
            case "W":
                v = new Vector3d(-1, 0, 0);
                break;
            case "S":
                v = new Vector3d(0, -1, 0);
                break;
            case "D":
                v = new Vector3d(0, 0, -1);
                break;
            default:
                Rvlog.logger.error(String.format("Invalid direction for dimension: %s", sDir));
                return null;
        }
        return v;
    }

    /**
     * Reads space-separated pairs of direction and measurement, such as "W a U b", into (-a, 0, b)
     * in metres. A missing axis stays 0, a repeated axis keeps its last value, and an unknown
     * direction logs an error and returns null.
     */
    public static Point3d parseLinePos(String sLine) {
        if (sLine == null) {
            return null;
        }
        String[] vComps = sLine.split(" ");
        Point3d posReal = new Point3d();
        for (int i = 0; i < vComps.length; i += 2) {
            // The value token is parsed by RvMeasurement and converted to metres before the
            // direction sets its sign and axis.
            double dMeters = RvMeasurement.toMeasurement(vComps[i + 1]).convertTo(UnitOfLength.METRE).doubleValue();

            switch (vComps[i].toUpperCase()) {
                case "E":
                    posReal.x = dMeters;
                    break;
                case "W":
                    posReal.x = -dMeters;
                    break;
                case "N":
                    posReal.y = dMeters;
                    break;
                case "S":
                    posReal.y = -dMeters;
                    break;
                case "U":
                    posReal.z = dMeters;
                    break;
                case "D":
                    posReal.z = -dMeters;
                    break;
                default:
                    Rvlog.logger.error(String.format("Invalid direction for line: %s", sLine));
                    return null;
            }
        }
        return posReal;
    }

    /**
     * Each entry reads like "X is E 30 N": a base direction, then angle/direction pairs, each
     * turning the current vector by that many degrees toward that direction. The first entry is
     * the primary axis and the second the secondary. Only the first two entries are read, since
     * the arrays hold two; any further entry is ignored.
     */
    public static Mat3f getCompsOri(String[] vVectors) {
        Vector3d[] vReals = new Vector3d[2];
        RvCartesianSystem.AxisIndex[] vAxes = new RvCartesianSystem.AxisIndex[2];
        RvCartesianSystem.PrecedenceManager axes = new RvCartesianSystem.PrecedenceManager();

        for (int i = 0; i < Math.min(vVectors.length, 2); i++) {
            // Splits "X is E 30 N" into the axis name and the direction text. A bare direction
            // such as "N" skips the rotation loop.
            String[] vPairs = vVectors[i].split(" is ");
            Vector3d vStart, vCurrent;
            String[] vAll = vPairs[1].split(" ");
            if (vAll.length == 1) {
                vCurrent = getDirVec(vAll[0]);
            } else {
                vStart = getDirVec(vAll[0]);
                vCurrent = new Vector3d(vStart);

                // Angles are read in degrees and applied one after another; in "E 30 N", (1, 0, 0)
                // is turned 30 degrees toward (0, 1, 0).
                for (int j = 1; j < vAll.length - 1; j = j + 2) {
                    double dAngle = RvUtilGeom.deg2rad(Double.parseDouble(vAll[j]));
                    Vector3d vToward = getDirVec(vAll[j + 1]);
                    vCurrent = RvMatrixTransformation.getRotatedVector(vCurrent, vToward, dAngle);
                }
            }
            // X, Y and Z become the U, V and W axes; any other name falls back to U.
            switch (vPairs[0]) {
                case "X":
                    vAxes[i] = RvCartesianSystem.AxisIndex.U;
                    break;
                case "Y":
                    vAxes[i] = RvCartesianSystem.AxisIndex.V;
                    break;
                case "Z":
                    vAxes[i] = RvCartesianSystem.AxisIndex.W;
                    break;
                default:
                    vAxes[i] = RvCartesianSystem.AxisIndex.U;
            }
            axes.setAxisPrecedence(vAxes[i], (i == 0) ? RvCartesianSystem.AxisPrecedence.PRIMARY : RvCartesianSystem.AxisPrecedence.SECONDARY);
            vReals[i] = vCurrent;
        }

        RvCartesianSystem cs = new RvCartesianSystem();

        // Both axes are set with the full precedence table, so the cartesian system knows which
        // axis to keep exactly and which to adjust.
        for (int i = 0; i < 2; i++) {
            cs.setAxis(new Vector3f(vReals[i]), vAxes[i], axes.getPrecedences());
        }

        return RvMatrixTransformation.copyRotation(new Mat3f(), cs.getTransformationMatrix());
    }

    /**
     * With bToMotor, the parsed point is axis-swapped in place; a null parse result stays null.
     */
    public static Point3d parseLinePos(String sLine, boolean bToMotor) {
        Point3d posReal = parseLinePos(sLine);
        if (bToMotor) {
            realToMotor(posReal);
        }
        return posReal;
    }

    /**
     * Entries are separated by " and ". With bToMotor, both sides of the rotation are swapped to
     * motor axes before the rotation is copied into mat. The method returns true whenever it
     * returns.
     */
    public static boolean parseLineOri(String sLine, Mat4f mat, boolean bToMotor) {
        String[] vVectors = sLine.split(" and ");

        Mat3f rot = getCompsOri(vVectors);

        if (bToMotor) {
            rot = realInOutToMotorInOut(rot);
        }

        RvMatrixTransformation.copyRotation(mat, rot);

        return true;
    }


    /**
     * Each overload without bAllThreeAxes describes all three axes.
     */
    @Nullable
    public static String getRotationAsString(@Nullable Mat4f mat, boolean bToReal) {
        return getRotationAsString(mat, bToReal, true);
    }
    @Nullable
    public static String getRotationAsString(@Nullable Mat4f mat, boolean bToReal, boolean bAllThreeAxes) {
        if (mat == null) {
            return null;
        }

        // Only the rotation and scale block of the 4x4 matrix is read; the translation is ignored.
        Mat3f rot = new Mat3f();
        mat.getRotationScale(rot);
        return getRotationAsString(rot, bToReal, bAllThreeAxes);
    }

    @Nullable
    public static String getRotationAsString(@Nullable Mat3f rot, boolean bToReal) {
        return getRotationAsString(rot, bToReal, true);
    }

    public static String getRotationAsString(@Nullable Mat3f rot, boolean bToReal, boolean bAllThreeAxes) {
        if (rot == null) {
            return null;
        }
        if (bToReal) {
            rot = motorInOutToRealInOut(rot);
        }

        // Each column is the image of one axis; it is normalised to unit length so that the angle
        // code below gets direction cosines.
        Vector3d rotX = RvUtilGeom.vecteurUnitaire(0., 0., 0., rot.m00, rot.m10, rot.m20);
        Vector3d rotY = RvUtilGeom.vecteurUnitaire(0., 0., 0., rot.m01, rot.m11, rot.m21);
        Vector3d rotZ = RvUtilGeom.vecteurUnitaire(0., 0., 0., rot.m02, rot.m12, rot.m22);

        // Gives "X is ... and Y is ..." plus an optional Z part, in the format parseLineOri reads;
        // getCompsOri reads only the first two entries.
        return "X is " + getRotationAsString(rotX) + " and " + "Y is " + getRotationAsString(rotY)
                + (bAllThreeAxes ? (" and Z is " + getRotationAsString(rotZ)) : "");
    }

    public static String getRotationAsString(Vector3d V) {
        if (V == null) {
            return null;
        }
        return getRotationAsString(V.x, V.y, V.z);
    }

    /**
     * A component below EPSILON means the vector lies in a coordinate plane, so only the 2D helper
     * is used, with the names for the two remaining axes.
     */
    public static String getRotationAsString(double ux, double uy, double uz) {
        if (Math.abs(ux) < RvAlgoSettings.EPSILON) {
            return getRotationAsString(uy, uz, "S", "N", "D", "U");
        }
        if (Math.abs(uy) < RvAlgoSettings.EPSILON) {
            return getRotationAsString(ux, uz, "W", "E", "D", "U");
        }
        if (Math.abs(uz) < RvAlgoSettings.EPSILON) {
            return getRotationAsString(ux, uy, "W", "E", "S", "N");
        }

        double precision = 1.e4;
        double x3;
        double rotate = 0;
        int i;
        // Pick the first component whose tilt out of the plane of the other two is at most 45 degrees
        for (i = 0; i < 3; i++) {
            x3 = (i == 0 ? ux : (i == 1 ? uy : uz));
            rotate = Math.asin(Math.abs(x3));
            if (!(rotate > Math.PI / 4.)) {
                break;
            }
        }
        if (i == 3) {
            Rvlog.logger.error("getRotationAsString : failed trying to describe rotations for axis : "
                    + ux + " " + uy + " " + uz);
            return null;
        }
        // The other two components are taken in cyclic order: for i = 0 they are y and z, with N/S
        // and U/D.
        x3 = (i == 0 ? ux : (i == 1 ? uy : uz));
        double x1 = (i == 0 ? uy : (i == 1 ? uz : ux));
        double x2 = (i == 0 ? uz : (i == 1 ? ux : uy));

        String forwardX1 = (i == 0 ? "N" : (i == 1 ? "U" : "E"));
        String forwardX2 = (i == 0 ? "U" : (i == 1 ? "E" : "N"));
        String backwardX1 = (i == 0 ? "S" : (i == 1 ? "D" : "W"));
        String backwardX2 = (i == 0 ? "D" : (i == 1 ? "W" : "S"));

        // Example (0.6, 0.48, 0.64): i = 0, and (0.48, 0.64) gives "U 36.8699 N"; the tilt
        // asin(0.6) appends " 36.8699 E".
        String result = getRotationAsString(x1, x2, backwardX1, forwardX1, backwardX2, forwardX2);

        String forwardX3 = (i == 0 ? "E" : (i == 1 ? "N" : "U"));
        String backwardX3 = (i == 0 ? "W" : (i == 1 ? "S" : "D"));

        // Rounds to four decimal places, so 36.8698976 becomes 36.8699; a tilt that rounds to 0
        // adds nothing.
        double rotateInDegrees = Math.round(RvUtilGeom.rad2deg(rotate) * precision) / precision;
        if (rotateInDegrees == 0.) {
            return result;
        }

        result = result + " " + rotateInDegrees + " " + (x3 < 0 ? backwardX3 : forwardX3);

        return result;
    }

    /**
     * Describes a 2D direction as the nearer named axis turned toward the other. Names are given
     * as backward then forward for each axis; a zero vector gives null.
     */
    public static String getRotationAsString(double ux, double uy, String backwardX, String forwardX,
            String backwardY, String forwardY) {
        double norm = Math.sqrt(ux * ux + uy * uy);
        if (norm == 0.) {
            return null;
        }
        double x = ux / norm;
        double y = uy / norm;

        final String[] dirNames = {forwardX, forwardY, backwardX, backwardY};
        // The sign of each component picks its forward or backward name; a component that is
        // exactly 0 takes the backward name.
        final int[] indices = {(x > 0. ? 0 : 2), (y > 0 ? 1 : 3)};
        final double[] absCoords = {Math.abs(x), Math.abs(y)};

        // On a tie, |x| equal to |y|, x is the source, which gives a 45 degree turn toward y.
        int closestInd = (Math.abs(y) > Math.abs(x) ? 1 : 0);

        String source = dirNames[indices[closestInd]];
        String toward = dirNames[indices[(closestInd + 1) % 2]];
        // The angle is acos of the larger normalised magnitude, so it is always between 0 and 45
        // degrees.
        double rotate = Math.acos(absCoords[closestInd]);

        double precision = 1.e4;
        double rotateInDegrees = Math.round(RvUtilGeom.rad2deg(rotate) * precision) / precision;
        // An axis-aligned vector returns just the source name, such as "N".
        if (rotateInDegrees == 0.) {
            return source;
        }
        return ((source == null) ? "" : source + " ") + rotateInDegrees + " " + toward;
    }

  
    /**
     * Logs, for each complete cartesian entry, its source description, the description computed
     * from its axes, and the description after re-parsing the source text.
     */
    public static void main(String[] args) {

	Path fileinPath = Paths.get("C:\\tmp\\TEST_MATRICES.xml");

	Document dom = null;
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	File fileIn = fileinPath.toFile();
	try {
	    // This feature makes the parser reject any DOCTYPE declaration in the input.
	    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    dom = db.parse(fileIn);

	} catch (ParserConfigurationException | SAXException | IOException e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	    return;
	}

	if (dom == null) {
	    return;
	}

	dom.getDocumentElement().normalize();
	Element docEle = dom.getDocumentElement();

	NodeList cartesianNodes = docEle.getElementsByTagName("cartesian");
	if (cartesianNodes == null || cartesianNodes.getLength() == 0) {
	    return;
	}

	for (int i = 0; i < cartesianNodes.getLength(); i++) {
	    Element el = (Element) cartesianNodes.item(i);
	    Vector3d[] axis = new Vector3d[3];
	    axis[0] = axis[1] = axis[2] = null;
	    String name = RvXmlHelper.getTextAttribute(el, "name");

	    String rotationStr = RvXmlHelper.getTextValue(el, "rotation");
	    // Runs of spaces are collapsed into single spaces, because parseLineOri splits on single
	    // spaces; an entry without a rotation is skipped.
	    if (rotationStr != null) {
		final String[] tmpSplit = rotationStr.split(" ");
		rotationStr = "";
		for (String str : tmpSplit) {
		    if (str != "") {
			rotationStr += ((rotationStr != "" && !rotationStr.endsWith(" ")) ? " " : "") + str;
		    }
		}
		rotationStr = rotationStr.trim();
	    } else {
		continue;
	    }

	    String axisXStr = RvXmlHelper.getTextValue(el, "axisX");
	    // Each axis element holds three space-separated numbers, which are normalised after
	    // parsing.
	    if (axisXStr != null) {
		String[] tmpSplit = axisXStr.split(" ");
		double dirx, diry, dirz;
		dirx = Double.parseDouble(tmpSplit[0].trim());
		diry = Double.parseDouble(tmpSplit[1].trim());
		dirz = Double.parseDouble(tmpSplit[2].trim());
		axis[0] = new Vector3d(dirx, diry, dirz);
		axis[0].normalize();
	    }

	    String axisYStr = RvXmlHelper.getTextValue(el, "axisY");
	    if (axisYStr != null) {
		String[] tmpSplit = axisYStr.split(" ");
		double dirx, diry, dirz;
		dirx = Double.parseDouble(tmpSplit[0].trim());
		diry = Double.parseDouble(tmpSplit[1].trim());
		dirz = Double.parseDouble(tmpSplit[2].trim());
		axis[1] = new Vector3d(dirx, diry, dirz);
		axis[1].normalize();
	    }

	    String axisZStr = RvXmlHelper.getTextValue(el, "axisZ");
	    if (axisZStr != null) {
		String[] tmpSplit = axisZStr.split(" ");
		double dirx, diry, dirz;
		dirx = Double.parseDouble(tmpSplit[0].trim());
		diry = Double.parseDouble(tmpSplit[1].trim());
		dirz = Double.parseDouble(tmpSplit[2].trim());
		axis[2] = new Vector3d(dirx, diry, dirz);
		axis[2].normalize();
	    }

	    // Entries missing any of the three axes are skipped.
	    if (axis[0] == null || axis[1] == null || axis[2] == null) {
		continue;
	    }

	    // The axes form a rotation at the origin; it is described without the motor-to-real
	    // change.
	    Mat4f matSrc = RvMatrixTransformation.getTransformationMatrix_float(new Point3d(), axis[0], axis[1], axis[2]);
	    String descriptionCalculatedForExport = getRotationAsString(matSrc, false);


	    Rvlog.logger.debug("MATRIX " + name);
	    Rvlog.logger.debug("descriptionSrc                           : " + rotationStr);
	    Rvlog.logger.debug("descriptionCalculatedForExport           : " + descriptionCalculatedForExport);

	    Mat4f matCalculatedWhenParsingDennisCode = RvMatrixTransformation.createIdentityMatrix_4f();

	    // The source description is parsed into a fresh identity matrix and described again, so
	    // the two logged strings can be compared.
	    parseLineOri(rotationStr, matCalculatedWhenParsingDennisCode, false);
	    String descriptionCalculatedForExportDennisCode = getRotationAsString(matCalculatedWhenParsingDennisCode, false);
	    Rvlog.logger.debug("descriptionCalculatedForExportMorganCode : " + descriptionCalculatedForExportDennisCode);
	}
    }
}
