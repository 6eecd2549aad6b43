package orys.object;
import app.deitem.RvDEItem;
import app.project.RvProject;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import rv3D.Reflect;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.orga.RvConfigurationManager;

/**
 * Abstract base for these items. Every per-side overload here ignores the side index and delegates
 * to the side-less version, so all sides share one texture, one locator name, one localization
 * state and one cartesian unless a subclass overrides them.
 */
public abstract class RvElementGCItem extends RvDEItem
{
	
	// ========================================================================
	//
	// Fonctionnalités associées au placage de texture (support périphérique) :
	//
	// ========================================================================
	
	// --------------------------------------------------------------------------------------------------
	/** Indique le répertoire où se trouve le fichier image de texture associé
	 * à la face donnée. */
	public String textureDirectory( int iSide )
	{
		return textureDirectory();
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Indique le nom du fichier image de texture associé à la face donnée. */
	public String boundingTextureFilename( int iSide )
	{
		return boundingTextureFilename();
	}

	// --------------------------------------------------------------------------------------------------
	/** Indique le nom du fichier buffer de points associé à la face donnée. */
	public String boundingPointBufferFilename( int iSide )
	{
		return boundingPointBufferFilename();
	}

	// --------------------------------------------------------------------------------------------------
	/** Cartésienne locale spécifique à une face donnée d'un objet structurel. */
	public RvCartesianSystem theoricBoundingCartesian( int iSide )
	{
		return theoricBoundingCartesian();
	}

	// --------------------------------------------------------------------------------------------------
	/** Méthode interdite sur un GCItem */
	@Override
	public boolean initializeRealStructureFromTheoric_DUM()
	{
		// Always false, so this operation never succeeds on these items.
		return false;
	}
	
	
	// ========================================================================
	//
	// Fonctionnalités associées à l'allocation :
	//
	// ========================================================================
	/** Retourne la position structurale de la partie.
	 * La position structurale est donnée par la composition :
	 * type_structural + position_structurale
	 * Dans cette classe elle est vide. */
	public String getStructuralPosition()
	{
		// Empty in this class, so the normal-offset tolerance lookup at offsetPositionAllowed
		// receives an empty position unless a subclass overrides it.
		return "";
	}
	
	/** Retourne le type structural de la partie.
	 * Dans cette classe de base, il correspond au DEItem.type */
	public String getStructuralType()
	{
		return type();
	}

	/** Donne le range de décalage de position autorisé selon l'axe réel donné. */
	public Points.Point2d offsetPositionAllowed( String realAxisId )
	{
		// With no theoric cartesian there is no plane to test against, so no range is given.
		if( getTheoricCartesian()==null )
		{
			return null;
		}
		// Détermine quel axe est à considérer :
		Vectors.Vector3d realAxis = null;
		// A null realAxisId throws NullPointerException here, because it is a String switch. Any
		// id other than the three listed leaves realAxis null and the method returns null.
		switch( realAxisId )
		{
			case "POSITION_X":
				realAxis = new Vectors.Vector3d( 1.0, 0.0, 0.0 );
				break;
			case "POSITION_Y":
				realAxis = new Vectors.Vector3d( 0.0, 1.0, 0.0 );
				break;
			case "POSITION_Z":
				realAxis = new Vectors.Vector3d( 0.0, 0.0, 1.0 );
				break;
		}
		if( realAxis==null )
		{
			return null;
		}
		// The theoric Z axis goes through the project's getCopyDataToNatif before it is compared
		// with the fixed real axes.
		Vectors.Vector3d nReal = getRelatedProject().getCopyDataToNatif( getTheoricAxisZ(), true );
		final double scalN = RvUtilGeom.produitScalaire( realAxis, nReal );
		// A near-zero dot product means the requested real axis lies in the element's plane. If
		// nReal is a unit vector, 0.001 is about 0.06 degrees from perpendicular. The in-plane
		// range is symmetric around the type's tolerance, for example a stored -5 gives (-5, 5).
		// Any other axis gets the normal tolerance looked up by structural position.
		if( Math.abs( scalN )<0.001 )
		{
			final double threshold		= Math.abs( RvDUS.getOffsetPositionPlaneAllowed( getStructuralType() ) );
			final Points.Point2d result		= new Points.Point2d( -threshold, threshold );
			return result;
		}
		else
		{
			return RvDUS.getOffsetPositionNormalAllowed( getStructuralPosition() );
		}
	}
	
	/** Donne sous forme de texte le range de décalage de position autorisé selon l'axe réel donné. */
	public String offsetPositionAllowedStr( String realAxisId )
	{
		// offsetPositionAllowed may return null, for an unknown axis or a missing cartesian, and
		// that null is passed on unchanged.
		return RvDUS.metricRangeAllowedStr( offsetPositionAllowed( realAxisId ) );
	}
	
	// ---------------------------------------------------------------------------
	/** Identité de l'objet ayant identifié cette source. */
	public String sourceLocatorName( int iSide )
	{
		return sourceLocatorName();
	}
	
	@Reflect
	public String sourceLocatorName( String side )
	{
		// Reflective entry point taking the side as text. A non-numeric side throws
		// NumberFormatException, even though the int overload then ignores the side.
		return sourceLocatorName( Integer.parseInt( side ) );
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Teste si l'objet a été localisé par la source demandée. */
	public boolean isLocalized( String side )
	{
		return isLocalized();
	}

	/** Teste si l'objet a été localisé par la source demandée. */
	public boolean isLocalized( int iSide )
	{
		return isLocalized();
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Teste si l'objet a été localisé par la source demandée. */
	public String isLocalizedString( String side )
	{
		return isLocalizedString();
	}

	/** Teste si l'objet a été localisé par la source demandée. */
	public String isLocalizedString( int iSide )
	{
		return isLocalizedString();
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Dédit la conformité à partir du critère nommé */
	public String isCompliantStr( String criteriaName )
	{
		// Any value other than 0 or 1 falls through the default into the -1 case and is shown as
		// unknown.
		int val = isCompliant( criteriaName );
		switch( val )
		{
			default:
			case -1:
				return "?";
			case 0:
				return "NC-Non conforme";
			case 1:
				return "C-Conforme";
		}
	}

	/** Dédit la conformité à partir du critère nommé */
	public String isCompliantShortStr( String criteriaName )
	{
		// In the short form, unknown is an empty string, not "?".
		int val = isCompliant( criteriaName );
		switch( val )
		{
			default:
			case -1:
				return "";
			case 0:
				return "NC";
			case 1:
				return "C";
		}
	}

	/** Dédit la conformité à partir de tous les critères */
	public String isAllCompliantStr( boolean bOnlyMe )
	{
		int val = isAllCompliant( bOnlyMe );
		switch( val )
		{
			default:
			case -1:
				return "?";
			case 0:
				return "NC-Non conforme";
			case 1:
				return "C-Conforme";
		}
	}

	/** Dédit la conformité à partir de tous les critères */
	public String isAllCompliantShortStr( boolean bOnlyMe )
	{
		int val = isAllCompliant( bOnlyMe );
		switch( val )
		{
			default:
			case -1:
				return "";
			case 0:
				return "NC";
			case 1:
				return "C";
		}
	}

	/** Dédit la conformité de la face donnée à partir du critère nommé */
	public String isCompliantStr( String criteriaName, int iSide )
	{
		int val = isCompliant( criteriaName, iSide );
		switch( val )
		{
			default:
			case -1:
				return "?";
			case 0:
				return "NC-Non conforme";
			case 1:
				return "C-Conforme";
		}
	}

	/** Dédit la conformité de la face donnée à partir du critère nommé */
	public String isCompliantShortStr( String criteriaName, int iSide )
	{
		int val = isCompliant( criteriaName, iSide );
		switch( val )
		{
			default:
			case -1:
				return "";
			case 0:
				return "NC";
			case 1:
				return "C";
		}
	}

	/** Dédit la conformité de la face donnée à partir de tous les critères */
	public String isAllCompliantStr( int iSide )
	{
		int val = isAllCompliant( iSide );
		switch( val )
		{
			default:
			case -1:
				return "?";
			case 0:
				return "NC-Non conforme";
			case 1:
				return "C-Conforme";
		}
	}

	/** Dédit la conformité de la face donnée à partir de tous les critères */
	public String isAllCompliantShortStr( int iSide )
	{
		int val = isAllCompliant( iSide );
		switch( val )
		{
			default:
			case -1:
				return "";
			case 0:
				return "NC";
			case 1:
				return "C";
		}
	}
	
	// ---------------------------------------------------------------------------
	/** Donne le gestionnaire des critères et scores de conformité associés
	 * à la position d'un élément */
	public RvConfigurationManager getPositionComplianceManager()
	{
		// The base class has no position compliance manager, so callers must handle null.
		return null;
	}
	
	// --------------------------------------------------------------------------------------------------
	/** Teste si l'élément est hors zone de numérisation. */
	protected boolean isStatusOutsideScanningZone()
	{
		boolean matchString = false;
		// A status counts as outside the scanning zone if it equals the current translation of the
		// label or any of the three fixed labels. The fixed labels make a status stored in another
		// language still match. All four checks always run, and any single match gives true.
		final RvTranslation statusOutsideScanningAreaTranslated = new RvTranslation( "RvElementGCFrame.ttc.statut-horsZone" );
		if( isSameWorkflowStatus( statusOutsideScanningAreaTranslated.toString() ) )
		{
			matchString = true;
		}
		if( isSameWorkflowStatus( "Outside of the scanning zone" ) )
		{
			matchString = true;
		}
		if( isSameWorkflowStatus( "Hors zone" ) )
		{
			matchString = true;
		}
		if( isSameWorkflowStatus( "Fuera del \u00e1rea" ) )
		{
			matchString = true;
		}
		return matchString;
	}
	
	/** Détermine le fait qu'une donnée réelle associée à 
	 * l'item puisse manquer en cas d'évaluation de couples. 
	 * Dans ce cas le couple peut quand-même être évalué. 
	 * Une classe donnée peut surcharger cette méthode si pertinent. */
	protected boolean isRealDataMandatoryForCoupleAssessment()
	{
		// Real data is required for couple assessment unless the item's status is the
		// outside-scanning-zone one. In that case the couple can still be assessed without it.
		return !isStatusOutsideScanningZone();
	}

	// --------------------------------------------------------------------------------------------------
	/** Calcule et consigne les critères de position d'un rectangle.
	 * On le renseigne pour chacune des PARTIES constituant ce support.
	 * @param mgr : Gestionnaire dans lequel les critères sont consignés.
	 * @param partIndex : Indice de la partie considérée.
	 * @param detailedFamily : Type détaillé de support (ex:"RAIL")
	 * @param	theoricCartesian 	: Cartésienne théorique de référence
	 * @param	theoricLengthU			: Dimension théorique selon l'axe U
	 * @param	theoricLengthV			: Dimension théorique selon l'axe V
	 * @param	mesCartesian 	: Cartésienne mesurée
	 * @param	refProject		: Projet de référence.
	 * */
	public static void calculateRectanglePositionComplianceManager(
		RvConfigurationManager 	mgr,
		int				partIndex,
		String 			detailedFamily,
		RvCartesianSystem 	theoricCartesian,
		double				theoricLengthU,
		double				theoricLengthV,
		RvCartesianSystem	mesCartesian,
		RvProject 			refProject )
	{	
		// Manipulations de base et contrôles à l'entrée :
		final RvElementGCSupportFields supportFields = new RvElementGCSupportFields( theoricCartesian, mesCartesian, theoricLengthU, refProject );
		// If the theoric data is invalid, nothing at all is written into mgr for this part.
		if( !supportFields.isTheoValid )
		{
			return;
		}
		
		// ==>  	CRITÈRES THÉORIQUES
		// Renseigne les critères de position du support par son centre et la cartésienne associée :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_X", -1, partIndex, true, false, false, false, false ), supportFields.theoCenterReal.x );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Y", -1, partIndex, true, false, false, false, false ), supportFields.theoCenterReal.y );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Z", -1, partIndex, true, false, false, false, false ), supportFields.theoCenterReal.z );
		// For a RAIL, P comes from the TP point and RP entries are added. Every other family uses
		// the center as P and writes no RP keys. A null detailedFamily throws
		// NullPointerException.
		switch( detailedFamily )
		{
			case "RAIL":
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, true, false, false, false, false  ), supportFields.theoTPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, true, false, false, false, false  ), supportFields.theoTPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, true, false, false, false, false  ), supportFields.theoTPreal.z );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_X", -1, partIndex, true, false, false, false, false ), supportFields.theoTRPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Y", -1, partIndex, true, false, false, false, false ), supportFields.theoTRPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Z", -1, partIndex, true, false, false, false, false ), supportFields.theoTRPreal.z );		
				break;
			default:	
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, true, false, false, false, false  ), supportFields.theoCenterReal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, true, false, false, false, false  ), supportFields.theoCenterReal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, true, false, false, false, false  ), supportFields.theoCenterReal.z );
				break;
		}
		
		// ==> 	CRITÈRES DIMENSIONNELS :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_U", -1, partIndex, true, false, false, false, false  ), theoricLengthU );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_V", -1, partIndex, true, false, false, false, false ), theoricLengthV );
		// Et en vrai ? (car on est en compliance manager) :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_U", -1, partIndex, false, false, false, false, false ), theoricLengthU );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "LENGTH_V", -1, partIndex, false, false, false, false, false ), theoricLengthV );
		// Et en delta :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_LENGTH_U", -1, partIndex, false, false, false, false, false ), 0.0d  );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_LENGTH_V", -1, partIndex, false, false, false, false, false ), 0.0d  );
		
		// ==> 	CRITÈRES DIRECTIONNELS :
		{
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "L_DIR", -1, partIndex, true, false, false, false, false ), supportFields.theoLDir  );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "F_DIR", -1, partIndex, true, false, false, false, false ), supportFields.theoFDir  );
		}
		
		// Sortie rapide pour passer les éléments non numérisés :
		if( !supportFields.isMesValid )
		{
			// Unscanned elements stop here with only the theoric criteria set. Measured keys
			// already in mgr for this part are left unchanged, not cleared.
			return;
		}		

		// ==>  	CRITÈRES MESURÉS
		// Recalcule l'angle entre l'axe Z théo et l'axe Z réel :
		double thetaN = Math.acos( RvUtilGeom.produitScalaire( supportFields.mesNReal, supportFields.theoNReal ) );
		
		// Recalcule un DELTA_UV qui ne peut pas dépasser 180° :
		final Vectors.Vector3d mesURealProj = RvUtilGeom.projectionSurPlan( supportFields.mesUReal, supportFields.theoNReal, false );
		mesURealProj.normalize();
		// acos gives a value in [0, pi]. The % pi step maps exactly pi to 0, so a measured U
		// opposite to the theoric U reads as aligned: acos(-1) = pi, and pi % pi = 0.
		double thetaU = Math.acos( RvUtilGeom.produitScalaire( mesURealProj, supportFields.theoUReal ) )%Math.PI;
		// If the measured U is parallel to the theoric normal, its projection is a zero vector and
		// the angle comes out NaN. It is then treated as no rotation.
		if( Double.isNaN( thetaU ) )
		{
			thetaU = 0d;
		}
		final Vectors.Vector3d crossReal = RvUtilGeom.produitVectoriel( supportFields.theoUReal, mesURealProj );
		// The sign of (theoU x mesU) . N gives the direction of the rotation about N. A positive
		// sign flips the angle, so a +0.1745 rad (10 degree) turn is stored as -0.1745. The stored
		// range is therefore (-pi, pi].
		final double sign = RvUtilGeom.produitScalaire( crossReal, supportFields.theoNReal );
		{
			if( sign>0 )
			{
				thetaU = - thetaU;
			}
		}
		// Le désalignement reprend l'axe local Y de la cartésienne théorique dans sa version réelle :
		final RvCartesianSystem theoCartesianReal	= supportFields.theoCartesianReal;
		// The misalignment is the negated local Y component, in the theoric real cartesian, of the
		// vector between the measured RP and P points. It is computed and written for every
		// family, not only RAIL.
		final Vectors.Vector3d RP_P 	= RvUtilGeom.vecteur( supportFields.mesTRPreal, supportFields.mesTPreal );
		final double misalignment	= - theoCartesianReal.getLocalY_Vector( RP_P.x, RP_P.y, RP_P.z );
		{
			// La position de base correspond au centre :
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_X", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "POSITION_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.z );
			// On va ensuite voir s'il faut des infos un peu plus fines suivant le type.
			
			// Directions mesurées :
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "L_DIR", -1, partIndex, false, false, false, false, false ), supportFields.mesLDir );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "F_DIR", -1, partIndex, false, false, false, false, false ), supportFields.mesFDir );
		}
		
		// Si c'est un RAIL :
		boolean bUseDeltaP = false;
		// Only a RAIL switches the D_* criteria to the TP/TRP point deltas.
		switch( detailedFamily )
		{
			case "RAIL":
				bUseDeltaP = true;
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, false, false, false, false, false ), supportFields.mesTPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesTPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesTPreal.z );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_X", -1, partIndex, false, false, false, false, false ), supportFields.mesTRPreal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesTRPreal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "RP_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesTRPreal.z );
				break;
			default:
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_X", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.x );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Y", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.y );
				mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "P_Z", -1, partIndex, false, false, false, false, false ), supportFields.mesCenterReal.z );
				break;  
		}
		// ==>>	CRITÈRES DIRECTEMENT COMPARABLES
		// Le vecteur DELTA :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_X", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.x );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_Y", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.y );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_Z", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.z );
		if( bUseDeltaP )
		{
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_X", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTPreal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Y", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTPreal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Z", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTPreal.z );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_X", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTRPreal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_Y", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTRPreal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_Z", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaTRPreal.z );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_U", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaU_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_V", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaV_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_UV", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaUV_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_N", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaN_P );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_U", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaU_RP );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_V", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaV_RP );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_UV",	 -1, partIndex, false, false, false, false, false  ), supportFields.deltaUV_RP );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DR_N", 	-1, partIndex, false, false, false, false, false ), supportFields.deltaN_RP );
		}
		else
		{
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_X", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.x );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Y", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.y );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_Z", -1, partIndex, false, false, false, false, false ), supportFields.deltaCreal.z );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_U", -1, partIndex, false, false, false, false, false ), supportFields.deltaU );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_V", -1, partIndex, false, false, false, false, false ), supportFields.deltaV );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_UV", -1, partIndex, false, false, false, false, false ), supportFields.deltaUV );
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "D_N", -1, partIndex, false, false, false, false, false ), supportFields.deltaN );
		}
		
		// Le vecteur de translation amené dans le repère local de la cartésienne de référence :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_U", -1, partIndex, false, false, false, false, false ), supportFields.deltaU );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_V", -1, partIndex, false, false, false, false, false ), supportFields.deltaV );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_UV", -1, partIndex, false, false, false, false, false ), supportFields.deltaUV );
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "DELTA_N", -1, partIndex, false, false, false, false, false ), supportFields.deltaN );

		// Angle entre les axes Z associés :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "ANGLE_N", -1, partIndex, false, false, false, false, false ), thetaN );
		
		// Angle signé entre les axes U associés :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "ANGLE_UV", -1, partIndex, false, false, false, false, false ), thetaU );

		// ==>	CRITÈRES ANNEXES
		// CAS SPÉCIFIQUE DE LA PENTE :
		final RvBoundingBox BBinTheo = RvBoundingBox.getRectangleBoundingBox( mesCartesian, theoricCartesian, theoricLengthU, theoricLengthV );
		// SLOPE_AS_PLANNED is written only when the box is valid. Otherwise any earlier value for
		// this part stays in mgr.
		if( RvBoundingBox.isValid( BBinTheo ) )
		{
			// The slope is the Z extent of the rectangle's bounding box built from the two
			// cartesians and the theoric lengths.
			double slopeTheo =  BBinTheo.lengthZ();
			mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "SLOPE_AS_PLANNED", -1, partIndex, false, false, false, false, false  ), slopeTheo );
		}
		
		// CAS SPÉCIFIQUE DU DÉSALIGNEMENT :
		mgr.setConfigurationItem( RvComplianceRequestDUS.askedKey( "MISALIGNMENT", -1, partIndex, false, false, false, false, false ), misalignment );
	}
	

}
