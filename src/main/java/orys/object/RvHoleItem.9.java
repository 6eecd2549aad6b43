package orys.object;

import io.project.IRvProject;
import io.util.RvUtilFormat;
import java.util.Map;
import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * A hole item exported from two calculated coordinate systems, front and back. Each side is given
 * as a diameter or as width and height. Its hole properties cannot be set and it provides no mesh.
 */
public class RvHoleItem extends RvElementGCItem
{

	/**
	 * The value 2 marks a circular hole, and getValuesAsMapStrings picks the exported fields by
	 * it.
	 */
	private int m_holeType = 1;
	/**
	 * Per-side radius and U/V lengths, used when exporting the diameter or the width and height.
	 */
	private double m_calculatedRadiusFront = 0;
	private double m_calculatedRadiusBack = 0;
	private double m_calculatedLengthUFront = 0;
	private double m_calculatedLengthVFront = 0;

	private double m_calculatedLengthUBack = 0;
	private double m_calculatedLengthVBack = 0;


	/**
	 * This fills the headers for the width/height layout. Each side gets a center, width, depth,
	 * height and three axis directions, labelled with an F- or B- prefix. The given map is
	 * modified and returned.
	 */
	private Map<IProperty, String> exportToLineFieldsTypeT(
			 Map<IProperty, String> vHeaders
	) {

		vHeaders.put( HoleProperty.CENTER_F_X, "F-center.x");
		vHeaders.put( HoleProperty.CENTER_F_Y, "F-center.y");
		vHeaders.put( HoleProperty.CENTER_F_Z, "F-center.z");

		vHeaders.put( HoleProperty.WIDTH_F, "F-Width");
		vHeaders.put( HoleProperty.DEPTH_F, "F-Depth");
		vHeaders.put( HoleProperty.HEIGHT_F, "F-Height");

		vHeaders.put( HoleProperty.DIR_F_X_X, "F-DirX.x");
		vHeaders.put( HoleProperty.DIR_F_X_Y, "F-DirX.y");
		vHeaders.put( HoleProperty.DIR_F_X_Z, "F-DirX.z");

		vHeaders.put( HoleProperty.DIR_F_Y_X, "F-DirY.x");
		vHeaders.put( HoleProperty.DIR_F_Y_Y, "F-DirY.y");
		vHeaders.put( HoleProperty.DIR_F_Y_Z, "F-DirY.z");

		vHeaders.put( HoleProperty.DIR_F_Z_X, "F-DirZ.x");
		vHeaders.put( HoleProperty.DIR_F_Z_Y, "F-DirZ.y");
		vHeaders.put( HoleProperty.DIR_F_Z_Z, "F-DirZ.z");

		vHeaders.put( HoleProperty.CENTER_B_X, "B-center.x");
		vHeaders.put( HoleProperty.CENTER_B_Y, "B-center.y");
		vHeaders.put( HoleProperty.CENTER_B_Z, "B-center.z");

		vHeaders.put( HoleProperty.WIDTH_B, "B-Width");
		vHeaders.put( HoleProperty.DEPTH_B, "B-Depth");
		vHeaders.put( HoleProperty.HEIGHT_B, "B-Height");

		vHeaders.put( HoleProperty.DIR_B_X_X, "B-DirX.x");
		vHeaders.put( HoleProperty.DIR_B_X_Y, "B-DirX.y");
		vHeaders.put( HoleProperty.DIR_B_X_Z, "B-DirX.z");

		vHeaders.put( HoleProperty.DIR_B_Y_X, "B-DirY.x");
		vHeaders.put( HoleProperty.DIR_B_Y_Y, "B-DirY.y");
		vHeaders.put( HoleProperty.DIR_B_Y_Z, "B-DirY.z");

		vHeaders.put( HoleProperty.DIR_B_Z_X, "B-DirZ.x");
		vHeaders.put( HoleProperty.DIR_B_Z_Y, "B-DirZ.y");
		vHeaders.put( HoleProperty.DIR_B_Z_Z, "B-DirZ.z");


		return vHeaders;
	}

	/**
	 * This works like exportToLineFieldsTypeT, but each side has a single diameter header instead
	 * of width, depth and height.
	 */
	private Map<IProperty, String> exportToLineFieldsTypeF(
			   Map<IProperty, String> vHeaders
	) {

		vHeaders.put( HoleProperty.CENTER_F_X, "F-center.x");
		vHeaders.put( HoleProperty.CENTER_F_Y, "F-center.y");
		vHeaders.put( HoleProperty.CENTER_F_Z, "F-center.z");

		vHeaders.put( HoleProperty.DIAMETER_F, "F-Diameter");

		vHeaders.put( HoleProperty.DIR_F_X_X, "F-DirX.x");
		vHeaders.put( HoleProperty.DIR_F_X_Y, "F-DirX.y");
		vHeaders.put( HoleProperty.DIR_F_X_Z, "F-DirX.z");

		vHeaders.put( HoleProperty.DIR_F_Y_X, "F-DirY.x");
		vHeaders.put( HoleProperty.DIR_F_Y_Y, "F-DirY.y");
		vHeaders.put( HoleProperty.DIR_F_Y_Z, "F-DirY.z");

		vHeaders.put( HoleProperty.DIR_F_Z_X, "F-DirZ.x");
		vHeaders.put( HoleProperty.DIR_F_Z_Y, "F-DirZ.y");
		vHeaders.put( HoleProperty.DIR_F_Z_Z, "F-DirZ.z");

		vHeaders.put( HoleProperty.CENTER_B_X, "B-center.x");
		vHeaders.put( HoleProperty.CENTER_B_Y, "B-center.y");
		vHeaders.put( HoleProperty.CENTER_B_Z, "B-center.z");

		vHeaders.put( HoleProperty.DIAMETER_B, "B-Diameter");

		vHeaders.put( HoleProperty.DIR_B_X_X, "B-DirX.x");
		vHeaders.put( HoleProperty.DIR_B_X_Y, "B-DirX.y");
		vHeaders.put( HoleProperty.DIR_B_X_Z, "B-DirX.z");

		vHeaders.put( HoleProperty.DIR_B_Y_X, "B-DirY.x");
		vHeaders.put( HoleProperty.DIR_B_Y_Y, "B-DirY.y");
		vHeaders.put( HoleProperty.DIR_B_Y_Z, "B-DirY.z");

		vHeaders.put( HoleProperty.DIR_B_Z_X, "B-DirZ.x");
		vHeaders.put( HoleProperty.DIR_B_Z_Y, "B-DirZ.y");
		vHeaders.put( HoleProperty.DIR_B_Z_Z, "B-DirZ.z");

		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		// Starting from the superclass map keeps the inherited values, and the hole keys are added
		// on top.
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		IRvProject myProject = getRelatedProject();

		// Only hole type 2 is treated as circular. Any other value, including the default 1,
		// exports width and height instead of a diameter.
		boolean bCircular=(m_holeType == 2);


		// System 1 fills the front (F) keys and system 2 below fills the back (B) keys. When
		// either system is null, none of that side's keys are added, so the map may lack some
		// HoleProperty entries.
		RvCartesianSystem cartesian = getCalculatedCartesian(1);
		if (cartesian != null) {
			Points.Point3f center = cartesian.origin();
			Points.Point3d centerReal=myProject.getCopyDataToNatif(center, true);

			Vectors.Vector3f dirX = cartesian.axisX();
			Vectors.Vector3f dirY = cartesian.axisY();
			Vectors.Vector3f dirZ = cartesian.axisZ();
			Vectors.Vector3d dirRealX=myProject.getCopyDataToNatif(dirX, true);
			Vectors.Vector3d dirRealY=myProject.getCopyDataToNatif(dirY, true);
			Vectors.Vector3d dirRealZ=myProject.getCopyDataToNatif(dirZ, true);

			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Z, centerReal.z, vValues);


			if(bCircular) {
				// The diameter is twice the stored radius, so a front radius of 12.5 exports as
				// 25.
				RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_F, ( m_calculatedRadiusFront*2), vValues);
			} else {
				RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_F, m_calculatedLengthUFront, vValues);
				RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_F, m_calculatedLengthVFront, vValues);
			}
			// Depth is written as 0 for both hole types.
			RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_F, 0, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Y,dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Z, dirRealX.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Z, dirRealY.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Z, dirRealZ.z, vValues);

		}

		cartesian = getCalculatedCartesian(2);
		if (cartesian != null) {
			Points.Point3f center = cartesian.origin();
			Points.Point3d centerReal = myProject.getCopyDataToNatif(center, true);

			Vectors.Vector3f dirX = cartesian.axisX();
			Vectors.Vector3f dirY = cartesian.axisY();
			Vectors.Vector3f dirZ = cartesian.axisZ();
			Vectors.Vector3d dirRealX=myProject.getCopyDataToNatif(dirX, true);
			Vectors.Vector3d dirRealY=myProject.getCopyDataToNatif(dirY, true);
			Vectors.Vector3d dirRealZ=myProject.getCopyDataToNatif(dirZ, true);

			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Z, centerReal.z, vValues);

			if(bCircular) {
				RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_B, (m_calculatedRadiusBack*2), vValues);
			}
			else 				{
				RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_B, (m_calculatedLengthUBack), vValues);
				RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_B, (m_calculatedLengthVBack), vValues);

			}
			RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_B, 0, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Y, dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Z, dirRealX.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Z, dirRealY.z, vValues);

			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Z, dirRealZ.z, vValues);

		}


		return vValues;
	}


	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Inherited properties come first, followed by every HoleProperty in declaration order.
		return Stream.concat(
				super.getAllPropertiesStream(),
				Stream.of( (IProperty[])HoleProperty.values())
		);
	}

	@Override
	public Object getValue(IProperty prop) {
		// Properties that are not HoleProperty go to the superclass unchanged.
		HoleProperty propHole = prop.as( HoleProperty.class );
		if( propHole == null ) {
			return super.getValue( prop );
		}

		switch ( propHole ) {

			case DIAMETER_F:
			// DIAMETER_F is read from theoricLengthU() here, while the export above doubles
			// m_calculatedRadiusFront.
			return new RvMeasurement<UnitOfLength>(UnitOfLength.PIVOT, theoricLengthU());

		case DIR_B_X_X :
		case DIR_B_X_Y :
		case DIR_B_X_Z :
		case DIR_B_Y_X :
		case DIR_B_Y_Y :
		case DIR_B_Y_Z :
		case DIR_B_Z_X :
		case DIR_B_Z_Y :
		case DIR_B_Z_Z :
		case DIR_F_X_X :
		case DIR_F_X_Y :
		case DIR_F_X_Z :
		case DIR_F_Y_X :
		case DIR_F_Y_Y :
		case DIR_F_Y_Z :
		case DIR_F_Z_X :
		case DIR_F_Z_Y :
		case DIR_F_Z_Z :
		case CENTER_B_X :
		case CENTER_B_Y :
		case CENTER_B_Z :
		case CENTER_F_X :
		case CENTER_F_Y :
		case CENTER_F_Z :
		case DEPTH_B :
		case DEPTH_F :
		case DIAMETER_B :
		case HEIGHT_B :
		case HEIGHT_F :
		case WIDTH_B :
		case WIDTH_F :
		// Every other hole property, listed or not, is logged as unhandled and yields null.
		default :
			Rvlog.logger.error( "Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")" );
			return null;
		}

	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue,
			   boolean bFireEvents
	) {
		HoleProperty propHole = prop.as( HoleProperty.class );
		if( propHole == null ) {
			return super.setValueDirect( prop, newValue, bFireEvents );
		}

		// Hole properties cannot be set through this method. The call is logged, nothing is
		// stored, no events are fired, and false is returned.
		Rvlog.logger.error( "Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")" );

		return false;

	}

	@Override
	public RvPrimIndexedMesh getMesh(
									  boolean bWithTexture,
									  boolean bUsingPanoForTextures,
									  double precisionTexture,
									  int maxTextureSizeAllowed,
									  double searchHalfThickness,
			boolean withTransparency, boolean colored
	) {
		// This always returns null, matching canProvideMesh() returning false.
		return null;
	}

	/**
	 * Front (F) and back (B) hole fields. Each constant carries the TypeField returned by
	 * getTypeField().
	 */
	public static enum HoleProperty implements IProperty {

		DIAMETER_F( (TypeField.LENGTH) ),
		CENTER_F_X( (TypeField.LENGTH) ),
		CENTER_F_Y( (TypeField.LENGTH) ),
		CENTER_F_Z( (TypeField.LENGTH) ),
		WIDTH_F( (TypeField.LENGTH) ),
		DEPTH_F( (TypeField.LENGTH) ),
		HEIGHT_F( (TypeField.LENGTH) ),
		DIR_F_X_X( (TypeField.LENGTH) ),
		DIR_F_X_Y( (TypeField.LENGTH) ),
		DIR_F_X_Z( (TypeField.LENGTH) ),

		DIR_F_Y_X( (TypeField.LENGTH) ),
		DIR_F_Y_Y( (TypeField.LENGTH) ),
		DIR_F_Y_Z( (TypeField.LENGTH) ),

		DIR_F_Z_X( (TypeField.LENGTH) ),
		DIR_F_Z_Y( (TypeField.LENGTH) ),
		DIR_F_Z_Z( (TypeField.LENGTH) ),

		DIAMETER_B( (TypeField.LENGTH) ),
		CENTER_B_X( (TypeField.LENGTH) ),
		CENTER_B_Y( (TypeField.LENGTH) ),
		CENTER_B_Z( (TypeField.LENGTH) ),
		WIDTH_B( (TypeField.LENGTH) ),
		DEPTH_B( (TypeField.LENGTH) ),
		HEIGHT_B( (TypeField.LENGTH) ),
		DIR_B_X_X( (TypeField.LENGTH) ),
		DIR_B_X_Y( (TypeField.LENGTH) ),
		DIR_B_X_Z( (TypeField.LENGTH) ),

		DIR_B_Y_X( (TypeField.LENGTH) ),
		DIR_B_Y_Y( (TypeField.LENGTH) ),
		DIR_B_Y_Z( (TypeField.LENGTH) ),

		DIR_B_Z_X( (TypeField.LENGTH) ),
		DIR_B_Z_Y( (TypeField.LENGTH) ),
		DIR_B_Z_Z( (TypeField.LENGTH) ),

		;

		private TypeField m_typeField;

		private HoleProperty(
				TypeField typeField
		) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}

	@Override
	public boolean canProvideMesh() {
		return false;
	}


}
