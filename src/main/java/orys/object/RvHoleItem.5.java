package orys.object;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;

import io.project.IRvProject;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import tuples.Points;
import tuples.Vectors;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.orga.RvConfigurationManager;

/**
 * A hole with two faces, side 1 (front) and side 2 (back). Each face keeps a theoretical frame
 * and, once detected, a calculated frame and vertices; per-side detection results are stored under
 * theoretical-data keys ending in the side number.
 */
public class RvHoleItem extends RvElementGCItem {
	
	/**
	 * Only 2 is treated specially; any other value takes the tremie detection ratios.
	 */
	private int m_holeType=1; // 1-tremie / 2-fourreau
	
	//contains the two sides' parts of collider
	private String m_srcLocatorNameFront=null;
	private String m_srcLocatorNameBack=null;
	
	private RvGenericCylinderItem m_theoricCylinder=null;
	private RvGenericBoxItem m_theoricBox=null;
	
	private int m_nbClashPointsInside=0;
	protected int m_nbPoints3DInShape=0;
	
	private List<Points.Point3f> m_calculatedVerticesFront=new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedVerticesBack=new ArrayList<Points.Point3f>();
	
	private RvCartesianSystem m_calculatedCartesianFront=null;
	private RvCartesianSystem m_calculatedCartesianBack=null;
	private RvCartesianSystem m_theoricCartesianFront=null;
	private RvCartesianSystem m_theoricCartesianBack=null;
	
	@Override
	public RvConfigurationManager getPositionComplianceManager(){
		getRelatedSiteStructure();
		IRvProject myProject=getRelatedProject();
		
		RvConfigurationManager mgr=new RvConfigurationManager();
		
		RvCartesianSystem[] theoCarts=new RvCartesianSystem[2];
		theoCarts[0]=m_theoricCartesianFront;
		theoCarts[1]=m_theoricCartesianBack;
		
		RvCartesianSystem[] calculatedCarts=new RvCartesianSystem[2];
		calculatedCarts[0]=m_calculatedCartesianFront;
		calculatedCarts[1]=m_calculatedCartesianBack;
		
		// Array index 0 maps to side 1 and index 1 to side 2, the side numbers used in the
		// compliance keys.
		int[] sides=new int[2];
		sides[0]=1;
		sides[1]=2;
		
		Object[] calculatedVertexLsts=new Object[2];
		calculatedVertexLsts[0]=m_calculatedVerticesFront;
		calculatedVertexLsts[1]=m_calculatedVerticesBack;
		
		for(int i=0;i<2;i++){
			int iSide=sides[i];
			RvCartesianSystem theoCart=theoCarts[i];
			RvCartesianSystem calculatedCart=calculatedCarts[i];
			List<Points.Point3f> calculatedVertices=(List<Points.Point3f>)calculatedVertexLsts[i];
			// A side without a theoretical frame produces no keys at all, even if a calculated
			// frame exists for it.
			if(theoCart!=null){
				Vectors.Vector3d theoricN=new Vectors.Vector3d(theoCart.axisZ());
				Vectors.Vector3d theoricU=new Vectors.Vector3d(theoCart.axisX());
				Points.Point3d theoricCenter=new Points.Point3d(theoCart.origin());
				Points.Point3d realCoordsTheo=myProject.getCopyDataToNatif(theoricCenter,true);
				
				// In these keys the fourth argument is true for theoretical values and false for
				// measured ones, so the same name can hold both.
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X",iSide,-1,true,false,false,false,false),realCoordsTheo.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y",iSide,-1,true,false,false,false,false),realCoordsTheo.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z",iSide,-1,true,false,false,false,false),realCoordsTheo.z);
				
				if(calculatedCart!=null){
					Vectors.Vector3d calculatedN=new Vectors.Vector3d(calculatedCart.axisZ());
					Vectors.Vector3d calculatedU=new Vectors.Vector3d(calculatedCart.axisX());
					Points.Point3d calculatedCenter=new Points.Point3d(calculatedCart.origin());
					// The angle is in radians, between 0 and pi, and is correct only if both axes
					// are unit length, since the dot product is taken as the cosine.
					double thetaN=Math.acos(RvUtilGeom.produitScalaire(calculatedN,theoricN));
					double thetaU=Math.acos(RvUtilGeom.produitScalaire(calculatedU,theoricU));
					// For type 2 the in-plane angle is always reported as 0, whatever the measured
					// U axis is.
					if(m_holeType==2) thetaU=0;
					Vectors.Vector3d offset=new Vectors.Vector3d(calculatedCenter.x-theoricCenter.x,calculatedCenter.y-theoricCenter.y,calculatedCenter.z-theoricCenter.z);
					
					// The centre offset is projected onto the theoretical face frame. For example,
					// an offset of 3 along U and 4 along V gives DELTA_UV 5.
					double deltaU=theoCart.getLocalX_Vector(offset.x, offset.y, offset.z);
					double deltaV=theoCart.getLocalY_Vector(offset.x, offset.y, offset.z);
					double deltaN=theoCart.getLocalZ_Vector(offset.x, offset.y, offset.z);

					Points.Point3d realCoordsMes=myProject.getCopyDataToNatif(calculatedCenter,true);
					
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X",iSide,-1,false,false,false,false,false),realCoordsMes.x);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y",iSide,-1,false,false,false,false,false),realCoordsMes.y);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z",iSide,-1,false,false,false,false,false),realCoordsMes.z);
					
					// These deltas use native project coordinates, while DELTA_U/V/N below come
					// from offsets in internal coordinates.
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_X",iSide,-1,false,false,false,false,false),(realCoordsMes.x-realCoordsTheo.x));
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Y",iSide,-1,false,false,false,false,false),(realCoordsMes.y-realCoordsTheo.y));
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Z",iSide,-1,false,false,false,false,false),(realCoordsMes.z-realCoordsTheo.z));
					
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_U",iSide,-1,false,false,false,false,false),deltaU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_V",iSide,-1,false,false,false,false,false),deltaV);
					
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_UV",iSide,-1,false,false,false,false,false),Math.sqrt(deltaU*deltaU+deltaV*deltaV));
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_N",iSide,-1,false,false,false,false,false),deltaN);

					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_N",iSide,-1,false,false,false,false,false),thetaN);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_UV",iSide,-1,false,false,false,false,false),thetaU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U",iSide,-1,true,false,false,false,false),m_theoricLengthU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V",iSide,-1,true,false,false,false,false),m_theoricLengthV);
	        		
	        		// Needs at least three calculated vertices. Edge 0-1 gives the U length and
	        		// edge 1-2 gives the V length.
	        		double calculatedLengthU=RvUtilGeom.distance(calculatedVertices.get(0),calculatedVertices.get(1));
	        		double calculatedLengthV=RvUtilGeom.distance(calculatedVertices.get(1),calculatedVertices.get(2));
	        		
        			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U",iSide,-1,false,false,false,false,false),calculatedLengthU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V",iSide,-1,false,false,false,false,false),calculatedLengthV);

					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_U",iSide,-1,false,false,false,false,false),calculatedLengthU-m_theoricLengthU);
					mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_V",iSide,-1,false,false,false,false,false),calculatedLengthV-m_theoricLengthV);
				}
			}
		}
		
		return mgr;
	}
	
	@Override
	public int nbPoints3DHR(){
		// Only clash points found inside are counted; this item reports no triangles.
		return m_nbClashPointsInside;
	}
	
	@Override
	public int nbTriangles3DHR(){
		return 0;
	}
	
	@Override
	public int nbPoints3DInShape(){
		return m_nbPoints3DInShape;
	}
	
	@Override
	public int nbTriangles3DInShape(){
		return 0;
	}

	@Override
	public void onSelected(){
		// Forwards selection to the theoretical shapes before the parent handles it.
		if (m_theoricCylinder!=null)m_theoricCylinder.onSelected();
		if (m_theoricBox!=null)m_theoricBox.onSelected();
		super.onSelected();
	}

	@Override
	public void onUnselected(){
		if (m_theoricCylinder!=null)m_theoricCylinder.onUnselected();
		if (m_theoricBox!=null)m_theoricBox.onUnselected();
		super.onUnselected();
	}
	
	public RvConfigurationManager
		getDetectionEntryParameters(String acquisitionKey,RvConfigurationManager paramManager,int side){
		// Returns null when there is no theoretical frame, no locator for the side, or no
		// viewpoint node with that name. Side 1 is front; any other value is read as back.
		if(m_theoricCartesian==null) return null;
		
		String srcLocatorName=null;
		if(side==1){srcLocatorName=m_srcLocatorNameFront;}
		else{
			srcLocatorName=m_srcLocatorNameBack;
		}
		
		if(srcLocatorName==null) return null;
		
		RvSiteStructure siteStructure=getRelatedSiteStructure();
		RvSiteStructurePov sspov=siteStructure.getPovNodeByName(srcLocatorName);
		if(sspov==null) return null;
		
		RvConfigurationManager detectionEntryParamManager=super.getDetectionEntryParameters(acquisitionKey,paramManager);
			
		RvAlgoDetectionHelperRectangle2D helper=(RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
		helper.trustTheoricOrientation=true;
		// Both sides write into one folder per item id, so the suffix below keeps their textures
		// apart. For example, side 2 gives "BoundingTextureImage_2".
		Path outputDir=Paths.get(m_project.getDE().DEDirectory(),Long.toString(id()));
		helper.algoResultPath=outputDir;
		String sideSuffix="_"+String.valueOf(side);
		helper.boundingTextureFnNoExtension="BoundingTextureImage"+sideSuffix;
		helper.textureDirectory=outputDir;
	
		RvCartesianSystem sideTheoricCartesian=new RvCartesianSystem();
		if(side==1){
			Points.Point3f theoricCFront=m_theoricCartesian.localToGlobal(0,0,(float)(m_theoricLengthN/2));
			Vectors.Vector3f theoricUFront=m_theoricCartesian.localToGlobal_Vector(1,0,0);
			Vectors.Vector3f theoricVFront=m_theoricCartesian.localToGlobal_Vector(0,1,0);
			sideTheoricCartesian.setAxis(theoricUFront,theoricVFront, false, false);
			sideTheoricCartesian.setOrigin(theoricCFront);
		}
		else{
			Points.Point3f theoricCBack=m_theoricCartesian.localToGlobal(0,0,-(float)(m_theoricLengthN/2));
			Vectors.Vector3f theoricUBack=m_theoricCartesian.localToGlobal_Vector(-1,0,0);
			Vectors.Vector3f theoricVBack=m_theoricCartesian.localToGlobal_Vector(0,1,0);
			sideTheoricCartesian.setAxis(theoricUBack,theoricVBack, false, false);
			sideTheoricCartesian.setOrigin(theoricCBack);
		}
		
		// updateTheoricDataManager reads this back and casts it to Integer to choose the key
		// suffix.
		helper.metadataset.addMetadata("SIDE",side);
		
		switch(m_holeType){
			case 2:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
			}break;
			default:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
			}
		}
		
		helper.planeSearchInHistogramStrategy=2;
			
		return detectionEntryParamManager;
	}
	
	/**
	 * This variant sets no SIDE metadata and uses an unsuffixed texture name.
	 */
	public RvConfigurationManager getDetectionEntryParameters_twoSided(String acquisitionKey,RvConfigurationManager paramManager){
		if(m_theoricCartesian==null) return null;
		
		RvConfigurationManager detectionEntryParamManager=super.getDetectionEntryParameters(acquisitionKey,paramManager);
			
		RvAlgoDetectionHelperRectangle2D helper=(RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
		helper.trustTheoricOrientation=true;
		Path outputDir=Paths.get(m_project.getDE().DEDirectory(),Long.toString(id()));
		helper.algoResultPath=outputDir;
		helper.boundingTextureFnNoExtension="BoundingTextureImage";
		helper.textureDirectory=outputDir;
		
		switch(m_holeType){
			case 2:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
			}break;
			default:{
				helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
				helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
				helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
				helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
			}
		}
			
		return detectionEntryParamManager;
	}
	
	//record detection results in theoricDataManager
	@Override
	public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper,boolean bFireEvent){
		// Every key written here ends in the side number taken from the helper's SIDE metadata.
		List<Points.Point3d> theoricBoundingRectangle=helper.theoricBoundingRectangle;
		
		String boundingRectangleText="";
		
		int nbDecimals=3;
		// Coordinates are rounded to 3 decimals. For example, 1.23456 becomes 1.235.
		double precision=Math.pow(10,nbDecimals);
		
		int side=(Integer)helper.metadataset.getMetadata("SIDE");
		
		if(theoricBoundingRectangle!=null){
			for(Points.Point3d point:theoricBoundingRectangle){
				double x=(double)Math.round(point.x*precision)/precision;
				double y=(double)Math.round(point.y*precision)/precision;
				double z=(double)Math.round(point.z*precision)/precision;
				//current theoric bounding rectangle is now in local coordinates of first layer placed in dataset
				String pointText=-x+" "+z+" "+y/*0.000 0.000 0.000*/;
				// Points are joined by single spaces with no leading separator, so the reader
				// finds three tokens per point.
				if(boundingRectangleText.equals("")) boundingRectangleText=pointText;
				else boundingRectangleText+=" "+pointText;
			}
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE"+side,boundingRectangleText);
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U"+side,String.valueOf(helper.boundingRectangleWidth));
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V"+side,String.valueOf(helper.boundingRectangleHeight));
		}
	
		// The texture keys are written only when both values are present; otherwise earlier values
		// for this side are left as they were.
		if(helper.textureDirectory!=null && helper.boundingTextureFilename!=null){
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE"+side,"1");
			m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME"+side,helper.boundingTextureFilename);
		}
	
		if(helper.textureDirectory!=null && helper.boundingPointBufferFilename!=null){
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER"+side,"1");
			m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME"+side,helper.boundingPointBufferFilename);
		}
		
		RvCartesianSystem theoBoundingCartesian=helper.adjustedPlaneCartesian;
		if(theoBoundingCartesian!=null){
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN"+side,theoBoundingCartesian.getAsString());
		}
		
		// Listeners are notified before the modification date changes; the date setter receives
		// the same flag.
		if(bFireEvent) fireEventSpecificDataModified(false);
		
		setDateModified(new Date(),bFireEvent);
	}
	
	@Override
	public boolean isLocalized(int iSide){
		// A side counts as localized only when a bounding rectangle can be read for it.
		RvBoundingRectangleManager BRMgr=getBoundingRectangleManager(iSide);
		if(BRMgr==null) return false;
		if(BRMgr.boundingRectangle==null) return false;
		return true;
	}
	
	@Override
	public boolean isLocalized(String side){
		// The side string must parse as an integer, or a NumberFormatException is thrown.
		return isLocalized(Integer.parseInt(side));
	}
	
	@Override
	public String isLocalizedString(String side){
		return isLocalizedString(Integer.parseInt(side));
	}
	
	@Override
	public String isLocalizedString(int iSide){
		// Returns French labels.
		if(isLocalized(iSide)) return "Localis\u00e9";
		return "Non localis\u00e9";
	}
	
	@Override
	public RvBoundingRectangleManager getBoundingRectangleManager(int iSide){
		RvConfigurationManager theoricDataMgr=theoricDataManager();
		ArrayList<Points.Point3d> theoBoundingRectangle=theoricBoundingRectangle(iSide);
		//bounding rectangle defines detection locus
		if(theoBoundingRectangle==null) return null;
		
		RvBoundingRectangleManager resultMgr=new RvBoundingRectangleManager();
		resultMgr.boundingRectangle=theoBoundingRectangle;
		
		String boundingRectangleLengthUStr=getTheoricDataWithFallBack(theoricDataMgr,"BOUNDING RECTANGLE LENGTH U");
		String boundingRectangleLengthVStr=getTheoricDataWithFallBack(theoricDataMgr,"BOUNDING RECTANGLE LENGTH V");
		
		if(boundingRectangleLengthUStr!=null) resultMgr.boundingRectangleLengthU=Double.parseDouble(boundingRectangleLengthUStr);
		if(boundingRectangleLengthVStr!=null) resultMgr.boundingRectangleLengthV=Double.parseDouble(boundingRectangleLengthVStr);
			
		// One texture coordinate per rectangle corner, in the same order as the four stored
		// points.
		ArrayList<Points.Point2f> boundingRectTexCoord=new ArrayList<Points.Point2f>();
		//0-0
		boundingRectTexCoord.add(new Points.Point2f(0,0));
		//0-1
		boundingRectTexCoord.add(new Points.Point2f(0,1));
		//1-1
		boundingRectTexCoord.add(new Points.Point2f(1,1));
		//1-0
		boundingRectTexCoord.add(new Points.Point2f(1,0));
		resultMgr.boundingRectangleTextureCoords=boundingRectTexCoord;
		
		setAttachedDataPaths(iSide,resultMgr);

		return resultMgr;
	}

	@Override
	public ArrayList<Points.Point3d> theoricBoundingRectangle(int iSide){
		RvConfigurationManager theoricDataMgr=theoricDataManager();
		String boundingRectangleStr=getTheoricDataWithFallBack(theoricDataMgr,"BOUNDING RECTANGLE");
		if(boundingRectangleStr==null) return null;
		
		ArrayList<Points.Point3d> boundingRectangle=new ArrayList<Points.Point3d>();
		int ctr=0;
		// At least 12 tokens are required, and only the first four points are read. Fewer tokens
		// throw ArrayIndexOutOfBoundsException, and a non-numeric token throws
		// NumberFormatException.
		String[] tmpSplit=boundingRectangleStr.trim().split(" ");
		/*points theoriques du rectangle*/
		//y and z are swapped and x is negated when reading the stored coordinates
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		boundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()),Double.parseDouble(tmpSplit[ctr+2].trim()),Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		
		return boundingRectangle;
	}
	
	@Override
	public boolean withBoundingPointBuffer(int iSide){
		RvConfigurationManager mgr=theoricDataManager();
		// A missing key means no buffer; only the exact value "1" counts as present.
		if(!mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER"+iSide)) return false;
		String value=(String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER"+iSide);
		if(value.equals("1")) return true;
		return false;
	}
	
}
