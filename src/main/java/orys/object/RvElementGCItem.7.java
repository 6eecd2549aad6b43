package orys.object;
import algo.primitives.IRvPolygonCalculator;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.site.RvSiteStructure;
import io.rv3d.RvIoBinaryRV3D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import orys.view.platines.RvElementGCFrame;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import ui.edition.RvManipulatorManager;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.picking.RvPickingManager;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import view.gen.RvPanel;

public abstract class RvElementGCItem extends RvDEItem {
	
	/**
	 * Default workflow status, applied on construction and at the start of every binary read.
	 */
	public static String STATUS_UNCHECKED = "A vérifier";

	public enum GCProperty implements IProperty {
		CENTER(TypeField.POSITION3),
		CENTER_ACTUAL(TypeField.POSITION3),
		DIMENSIONS(TypeField.DISPLACEMENT2_LITERAL),
		
		PERIMETER(TypeField.LENGTH),
		AREAUV(TypeField.SURFACE),

		LOCAL_GEN(TypeField.STRING);

		private TypeField m_typeField;

		GCProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}
	
	
	@Override
	public List<Point3d> getUtilSurface(Point3d eye) {
		ArrayList<Point3d> utilSurface = new ArrayList<>();
		for (Point3f P: this.m_calculatedVertices) {
			utilSurface.add(new Point3d(P));
		}
		return utilSurface;
	}

	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		// With no valid polygon calculator the element never intersects any box.
		if( m_polyParam != null && m_polyParam.isValid() ) {
			return m_polyParam.intersectsBoundingBox(BB) ;
		}
		else
			return false ;
	}

	@Override
	public boolean contains_raw(double x, double y, double z) {
		// A point counts as contained within 0.001 of the element in distance units.
		if( distanceTo_raw(x, y, z) < 0.001) return true ;
		else return false;
	}
	
	
	
	
	@Override
	public String contextDependentType() {
		return type();
	}
	

	@Override
	public String type() {
		return "Element GC";
	}


	@Override
	/** Réinitialise les données réelles lors de l'abandon de la création */
	public boolean abortFullCreation() {
		resetRealData_DUM();
		// Resets the real data and always reports false.
		return false;
	}

	@Override
	/** Nombre de points du polygone */
	public int nbPoints3DHR() {
		// The element is a quadrilateral drawn as two triangles.
		return 4 ;
	}

	@Override
	/** Nombre de triangles */
	public int nbTriangles3DHR() {
		return 2 ;
	}

	@Override
	/** Nombre de points du polygone */
	public int nbPoints3DInShape() {
		return 4 ;
	}

	@Override
	/** Nombre de triangles */
	public int nbTriangles3DInShape() {
		return 2 ;
	}



   public double perimeter() {
		if (m_calculatedVertices == null || m_calculatedVertices.size() != 4)return 0d;
		double perimeter = 0;
		// Index (i+1)%4 closes the loop from vertex 3 back to vertex 0.
		for (int i=0;i<4;i++) {
			Point3f P1 = m_calculatedVertices.get(i);
			Point3f P2 = m_calculatedVertices.get((i+1)%4);
			perimeter += RvUtilGeom.distance(P1, P2);
		}
		return perimeter;
   }
   
   
   public double area() {
		if (m_calculatedVertices == null || m_calculatedVertices.size() != 4)return 0d;
		return areaUV_raw();
   }
   
   
   /** Surface */
   @Override
   public double areaUV_raw() {
	   // -1 marks a shape without exactly four vertices; area() returns 0 in that case instead.
	   if (m_calculatedVertices == null || m_calculatedVertices.size()!= 4) return -1;
	   // Treats the quad as a rectangle: side 0-1 times side 1-2. For (0,0),(2,0),(2,3),(0,3) this
	   // gives 2 × 3 = 6, and perimeter() gives 10.
	   double L1 = RvUtilGeom.distance( m_calculatedVertices.get(0),  m_calculatedVertices.get(1));
	   double L2 = RvUtilGeom.distance( m_calculatedVertices.get(1),  m_calculatedVertices.get(2));
	   return L1*L2;
   }

   
   
  @Override
public Object getAttribute(String methodNameWithPossibleStringArgument) {
	// The name may carry a string argument; resolution is left to RvMethodHandler.
	return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument,this);
}

   
   @Override
public String getAttributeString(String methodNameWithPossibleStringArgument) {
	Object attrib = getAttribute(methodNameWithPossibleStringArgument);
	// A null attribute is shown as an empty string.
	if (attrib==null) return "";
	return attrib.toString();
}






	@Override
	public Point3f getCenter() {
	   if (m_calculatedVertices == null)
		   return null;
	   else if (m_calculatedVertices.size() < 4)
		   return null;
	   // The midpoint of the 0-2 diagonal, which is the centre only when the vertices are stored
	   // in order around the quad.
	   return new Point3f(RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2))) ;
	}
	
	public double getLengthX() {
	   if (m_calculatedVertices == null)
		   return 0d;
	   else if (m_calculatedVertices.size() < 2)
		   return 0d;
	   return RvUtilGeom.distance(m_calculatedVertices.get(0),m_calculatedVertices.get(1)) ;
	}
	
	public double getLengthY() {
	   if (m_calculatedVertices == null)
		   return 0d;
	   else if (m_calculatedVertices.size() < 3)
		   return 0d;
	   return RvUtilGeom.distance(m_calculatedVertices.get(1),m_calculatedVertices.get(2)) ;
	}

	
	
	
	@Override
	/** Magnétise le Picking le long du contour formé par les sommets calculés */
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
		 if (m_calculatedVertices == null)
			   return false;
		 List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		 return pickedPointMgr.magnetizeOnLine(calculatedVerticesInCommonSys, true) ;
	}
	
	
	
	
	
	// Ajout d'un nouveau sommet: FAUX
	@Override
	public boolean allowsVertexInsertionOrDeletion() { 
		return false;
	}
	
	

	@Override
	/** Réinitialise les formes manipulables */
	public void acknowledgeStructureModificationDone() {
		// Manipulators are cleared before the parent handles the modification.
		RvManipulatorManager.getInstance().clear();
		super.acknowledgeStructureModificationDone();
	}
	
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		// Field order must match readBinarySpecificData exactly. Any exception is logged and
		// swallowed, leaving the stream cut short, and attached data is still copied below.
		try {
			DataOutputStream dataOut = params.getDataOut();
			// These four strings occupy the per-vertex locator-name slots that the reader consumes
			// first; they are always written empty, so the reader never takes a locator from them
			// for data written here.
			dataOut.writeUTF("");
			dataOut.writeUTF("");
			dataOut.writeUTF("");
			dataOut.writeUTF("");
			
			
			int nbCalcV = m_calculatedVertices != null ? m_calculatedVertices.size() : 0;
			dataOut.writeInt(nbCalcV);
			for (int i=0;i<nbCalcV;i++) {
				Point3f p = calculatedVertex(i);
				RvLocator locator = null;
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, locator, dataOut);
			}
			
			dataOut.writeBoolean(m_theoricDataManager != null); // Gestion du fait que si théoricDataManager = null, la lecture est normale => pas d'erreur grave
			if (m_theoricDataManager != null) {
				dataOut.writeInt(m_theoricDataManager.nbConfigurationItems());
				Set<Entry<Object, Object>> set =  m_theoricDataManager.getiterableSet();
				for (Entry<Object, Object> entry: set) {
					// Keys must be Strings; another type throws here and the rest of the record is
					// not written. A null value is written as the text "null".
					String key = (String) entry.getKey();
					String val = String.valueOf(entry.getValue());
					dataOut.writeUTF(key+"#"+val);
				}
			}
			
			
			// Always false so the reader's skip block finds nothing to read.
			dataOut.writeBoolean(/*N/A*/false);
			dataOut.writeBoolean(m_fitAlgoDataManager != null);
			if (m_fitAlgoDataManager != null) {
				dataOut.writeInt(m_fitAlgoDataManager.nbConfigurationItems());
				Set<Entry<Object, Object>> set =  m_fitAlgoDataManager.getiterableSet();
				for (Entry<Object, Object> entry: set) {
					String key = (String) entry.getKey();
					String val = String.valueOf(entry.getValue());
					dataOut.writeUTF(key+"#"+val);
				}
			}
			
			// Writes 0 for both a null and an empty list.
			dataOut.writeInt(m_bestVisibleLocatorNames != null ? m_bestVisibleLocatorNames.size() : 0);
			if (m_bestVisibleLocatorNames!=null && m_bestVisibleLocatorNames.size() >0) {
				for (String s:m_bestVisibleLocatorNames) {
					dataOut.writeUTF(s);
				}
			}
			
			dataOut.writeBoolean(m_realDataAvailable); 
			dataOut.writeUTF(m_workflowStatus != null ? m_workflowStatus : "");
			
			dataOut.writeBoolean(m_bVisibilityOptimizationCalculated);
			
			
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		
		// Copie des éventuels fichiers annexes: 
		   if (params.isCopyAttachedData() && params.getOutputDirectory() != null) {
			  // Copies the folder named by id() under the DE directory to a folder of the same
			  // name under the output directory; a failed copy is logged and ignored.
			  String DEDirectory = m_project.getDE().DEDirectory();
			   String dataDirectory = DEDirectory + "/" + id() ;
			   File srcDir = new File(dataDirectory);
			   if (srcDir.exists() && srcDir.isDirectory()) {
					File destDir = params.getOutputDirectory().resolve(String.valueOf(id())).toFile(); ;
					try {
						FileUtils.copyDirectory(srcDir, destDir);
					} catch (Exception e) {
						Rvlog.logger.error("Unable to copy directory "+srcDir+" to "+destDir);
					}
			   }
		   }
	}
	
	
	
	/** Lit les données binaires.
	 * @param versionId généralement "V1.0", "V1.1"..*/
	@Override
	public boolean readBinarySpecificData( DataInputStream dis, String versionId, String format) { // On ne laisse pas d'exception, à la place on retourne un boolean pour indiquer s'il s'agit d'une avarie
		// A null version counts as "v1.0", and trimming plus lowercasing lets " V1.2" match the
		// "v1.2" case below; any unlisted version reads vertices with no locator.
		String formatVersion = (versionId!=null? versionId : "V1.0").trim().toLowerCase();
		String defaultLocatorName = "";
		// Reset before reading so that blocks flagged absent leave defaults rather than the
		// previous contents; a read that fails midway keeps whatever was filled in by then.
		m_theoricDataManager = new RvConfigurationManager(); // RAZ
		m_fitAlgoDataManager = new RvConfigurationManager(); // RAZ
		m_bestVisibleLocatorNames = null;
		m_workflowStatus = STATUS_UNCHECKED;
		m_calculatedVertices = new ArrayList<>();
		
		RvSiteStructure siteStructure = getRelatedProject() != null ? getRelatedProject().getRelatedSiteStructure() : null;
		try {
			//--------------------------------------- PARTIE 1: POSITIONS ---------------------------------------
			
				  String m_realP1LocatorName = dis.readUTF();
				  // defaultLocatorName ends up as the first non-empty name, e.g. names "", "A",
				  // "", "B" give P1 and P3 the locator "A"; if all four are empty they all stay
				  // "".
				  if (defaultLocatorName.equals("") && m_realP1LocatorName != null) defaultLocatorName = m_realP1LocatorName; // récupération du premier locator de la DE en prévision d'un éventuel affectation au point brut lorsque les locators réels sont inconnus
				  
				  String m_realP2LocatorName = dis.readUTF();
				  if (defaultLocatorName.equals("") && m_realP2LocatorName != null) defaultLocatorName = m_realP2LocatorName;

				  String m_realP3LocatorName = dis.readUTF();
				  if (defaultLocatorName.equals("") && m_realP3LocatorName != null) defaultLocatorName = m_realP3LocatorName;

				  String m_realP4LocatorName = dis.readUTF();
				  if (defaultLocatorName.equals("") && m_realP4LocatorName != null) defaultLocatorName = m_realP4LocatorName;

				  if (m_realP1LocatorName.equals("")) m_realP1LocatorName = defaultLocatorName; // On s'assure qu'il reste toujours une correspondance de Locator (sinon, c'est une grosse avarie...)
				  if (m_realP2LocatorName.equals("")) m_realP2LocatorName = defaultLocatorName;
				  if (m_realP3LocatorName.equals("")) m_realP3LocatorName = defaultLocatorName;
				  if (m_realP4LocatorName.equals("")) m_realP4LocatorName = defaultLocatorName;
			
			
			int nbVertices = dis.readInt(); // Lecture systématique des points
			for (int i=0;i<nbVertices;i++) {
			  Point3f P = new Point3f();
			  RvLocator locator = null;
			  // Les anciens formats associent à chaque sommet le locator nommé en entête
			  switch  (formatVersion) {
				case "v1.0":
				case "v1.1":
				case "v1.2":
							   String realPLocatorName = "";
							   switch (i) {
							    case 0: realPLocatorName=m_realP1LocatorName; break;
							    case 1: realPLocatorName=m_realP2LocatorName; break;
							    case 2: realPLocatorName=m_realP3LocatorName; break;
							    case 3: realPLocatorName=m_realP4LocatorName; break;
							   }
							   locator = siteStructure !=null ? siteStructure.getLocator(realPLocatorName) : null;
							   break;
				
				case "v1.3":
				default: locator = null; break;
			}
			  RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor( dis, versionId, locator, P);
			  setCalculatedVertex(P, i, locator, false, false);
			}

				// ============ Lecture comptage de points et configuration manager théorique ======================
		   	    if (dis.readBoolean()) {
				   m_theoricDataManager = new RvConfigurationManager();
				   int ctr = dis.readInt();
				   for (int i=0;i<ctr;i++) {
					   // Entries are "key#value"; only the first two pieces are kept, so neither
					   // part may contain '#'. "k#" splits to just "k" and is stored with value
					   // "".
					   String strSplit[] = dis.readUTF().trim().split("#");
					   if (strSplit.length > 1) m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
					   else m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), ""); // "" plutôt que null
				   }
			    }
		   	    
			   
			    // Skips the slot the writer always marks false; a true flag here only has its
			    // strings consumed and discarded.
			    if (dis.readBoolean()) {
				   int ctr = dis.readInt();
				   for (int i=0;i<ctr;i++) {
					   dis.readUTF();
				   }
			    }
		   	    
		   	    

			    if (dis.readBoolean()) {
				   m_fitAlgoDataManager = new RvConfigurationManager();
				   int ctr = dis.readInt();
				   for (int i=0;i<ctr;i++) {
					   String strSplit[] = dis.readUTF().trim().split("#");
					   if (strSplit.length > 1) m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
					   else m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), ""); // "" plutôt que null
				   }
		   	    }

		   	    // A count of zero leaves the list null, not empty, so an empty list written out
		   	    // reads back as null.
		   	    int ctr = dis.readInt();
		   	    if ( ctr > 0) {
		   	        m_bestVisibleLocatorNames = new ArrayList<>();
					for (int i=0;i<ctr;i++) {
					  m_bestVisibleLocatorNames.add(dis.readUTF());
				    }
					
		   	    }
				
				
				m_realDataAvailable = dis.readBoolean(); // Drapeau indiquant que des données réelles sont disponibles
				
				// The writer stores "" for a null status, so this yields "" rather than
				// STATUS_UNCHECKED in that case.
				m_workflowStatus = dis.readUTF(); // Lecture du statut du workflow de construction
				
				m_bVisibilityOptimizationCalculated = dis.readBoolean(); // Lecture du booléen indiquant que les attributs d'optimisation de requêtes d'affichage ont bien été calculés
			
			// Reached only when every field was read; any exception is logged at debug level and
			// returns false without marking the item created.
			setFullyCreated(true);
			return true;

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}

	}
	

	
	@Override
	 public boolean checkIfShouldBeDisplayed(RvPanel panel) {
		// In the two GC-specific panels only the item selected in the current GC frame is
		// displayed.
		if ("ELEMENTS_GC_3D_VIEW".equals(panel.customKey()) || "ELEMENT_GC_PANEL".equals(panel.customKey())) {
			RvElementGCFrame frame = RvElementGCFrame.getCurrent();
			RvElementGCItem selectedItem = frame.getSelectedItem();
			if (selectedItem == this)
				return true;
			else 
				return false;
		}
		return super.checkIfShouldBeDisplayed(panel);
	}
	
	
	public double getEcartZ(Point3d P, int iSide) {
		if (m_calculatedCartesian == null)
			return Double.POSITIVE_INFINITY;
		// Returns P's Z in the computed local system; without that system the result is positive
		// infinity.
		return m_calculatedCartesian.getLocalZ(P.x, P.y, P.z);
	}
	
	
	protected int m_surfacePlaneityStatusIndex = 0;
	public static final String [] surfacePlaneityStatusList;
	public String getSurfacePlaneityStatus() { return surfacePlaneityStatusList[m_surfacePlaneityStatusIndex]; }
	/**
	 * With three entries, 4 becomes 1; a negative index stays negative after %, and the getter
	 * then throws.
	 */
	public void setSurfacePlaneityStatusIndex_DUM(int ind) { m_surfacePlaneityStatusIndex = ind % surfacePlaneityStatusList.length; }
	
	
	
	/** Noms des locators offrant la meilleure visibilité sur l'élément */
	protected List<String> m_bestVisibleLocatorNames = null;

	
	// ------------------------------------------------   Configuration -----------------------------------------------------
	/** Ensemble des données de configuration théoriques */
	protected RvConfigurationManager m_theoricDataManager = new RvConfigurationManager();
	/** Ensemble des données de configuration: celles ayant permis l'ajustement */
	protected RvConfigurationManager m_fitAlgoDataManager = new RvConfigurationManager();
	// ----------------------------------------------------------------------------------------------------------------------

	
	/** Drapeau indiquant que des données réelles sont disponibles */
	protected boolean m_realDataAvailable = false;
	

	/** Système de coordonnées cartésiennes calculé de l'élément GC */
	protected RvCartesianSystem m_calculatedCartesian;  
	
	 
	 protected boolean m_bVisibilityOptimizationCalculated = false;
	 
	/** Statut actuel du workflow de construction (à vérifier, etc.) */
	protected String m_workflowStatus = STATUS_UNCHECKED;
	

	 
	/** Sommets calculés de l'élément */
	protected List<Point3f> m_calculatedVertices = new ArrayList<>();

	 
	protected IRvPolygonCalculator m_polyParam;

	
	
	
	

	@Override
	/** Obtention de la valeur d'une propriété pour remplissage du panneau editeur */
	public Object getValue(IProperty prop) {
		final GCProperty propBox = prop.as(GCProperty.class);
		if (propBox == null)
			return super.getValue(prop);

		switch (propBox) {
		case CENTER:
			return getTheoricCenter();
		case CENTER_ACTUAL:
			return getActualCenter();
		case DIMENSIONS:
			// Theoretical U and V lengths are carried as x and y; z is always 0.
			return new Point3d(theoricLengthU(), theoricLengthV(), 0d);
		case PERIMETER:
			return new RvMeasurement<UnitOfLength>(UnitOfLength.PIVOT, perimeter());
		case AREAUV:
			return new RvMeasurement<UnitOfSurface>(UnitOfSurface.PIVOT, area());
		case LOCAL_GEN:
			return localGEN();
		default:
			// Ce message ne doit jamais apparaître car cela signifie qu'une propriété a été
			// ajoutée à l'enum sans avoir été gérée.
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		}
		return null;
	}

	
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		final GCProperty propBox = prop.as(GCProperty.class);

		if (propBox == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		switch (propBox) {
		case CENTER:
		case CENTER_ACTUAL:
		case DIMENSIONS:
		case PERIMETER:
		case AREAUV:
			// These values are derived from the geometry, so edits are refused.
			return false; // Ces propriétés ne peuvent pas être modifiées directement

		case LOCAL_GEN:
			setLocalGEN((String) newValue, bFireEvents);
			return true;

		default:
			// Ce message ne doit jamais apparaître car cela signifie qu'une propriété a été
			// ajoutée à l'enum sans avoir été gérée.
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
		}
		return false;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(GCProperty.values()));
	}
	

	
	@Override
public Object invoke(String name, String... params) {

		switch (name) {
		
		case "getEnhancedDetailedFamily": return getEnhancedDetailedFamily();
		case "fitAlgoStructureComplianceFlag": return fitAlgoStructureComplianceFlag();
		case "fitAlgoStructureComplianceFlagStr": return fitAlgoStructureComplianceFlagStr();
		case "realDataCreationMode": return realDataCreationMode();
		case "realDataCreationModeStr": return realDataCreationModeStr();
		case "detailedFamily":  return detailedFamily();
		case "contextDependentType": return contextDependentType();
		case "type":  return type();
		case "workflowStatus": return workflowStatus();
		// The single-argument overload is used only when exactly one parameter is given.
		case "sourceLocatorName": if (params.length==1) return sourceLocatorName(params[0]); else return sourceLocatorName();
		case "getSourceLocatorName": if (params.length==1) return sourceLocatorName(params[0]); else return sourceLocatorName();
		case "isLocalizedString":  if (params.length==1) return isLocalizedString(params[0]); else return isLocalizedString();
		// With a parameter count other than one these cases break out and fall through to
		// super.invoke.
		case "getStringDAC":    if (params.length==1) return getStringDAC(params[0]); break;
		case "getStringUniqueRefDACNoUnit":   if (params.length==1) return getStringUniqueRefDACNoUnit(params[0]);  break;
		case "getUniqueRefValueDACNoUnit":    if (params.length==1) return getUniqueRefValueDACNoUnit(params[0]);  break;
	    case "getUniqueRefComments":  return getUniqueRefComments();
	    case "getUniqueRefLocalGEN":  return getUniqueRefLocalGEN();
	    case "getUniqueRefWorkflowStatus":  return getUniqueRefWorkflowStatus();
	    case "getUniqueRefUpdateDateP":  return getUniqueRefUpdateDateP();
	    case "getUniqueRefUpdateDateRP":  return getUniqueRefUpdateDateRP();
	    case "getSurfacePlaneityStatus":  return getSurfacePlaneityStatus();
		case"equipment": return equipment();
		case "cotraitant": return cotraitant();
		case "typeGC": return typeGC();
		case "voile": return voile();
		case "localGEN": return localGEN();
		case "position": return position();
		}
		// Names not matched above are delegated to the parent.
		return super.invoke(name, params);
}
	

	public String getDateStringForExport(java.util.Date d) {
		return d.toString() ;
	}

	public Date getUniqueRefUpdateDateP() {
		// Returns the current time, not a stored date, whenever real data is available.
		return realDataAvailable() ?  new Date() : null;
	}
	
	
	public Date getUniqueRefUpdateDateRP() {
		return null;
	}
	

    public boolean fitToPointCloud() {
        return false;
    }


}
