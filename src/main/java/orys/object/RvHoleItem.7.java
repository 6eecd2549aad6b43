package orys.object;

import algo.detection.RvAlgoCircle;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvTriangleCalculator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import orys.orga.RvDUS;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilModel3D;

/**
 * Classe RvHoleItem
 * une classe instance de trous...
 */
public class RvHoleItem extends RvElementGCItem {
    // un entier donne le type du trou (2 : fourreau, sinon tremie)
    private int m_holeType = 1;

    // la liste des vertices calcules (front)
    private List<Point3f> m_calculatedVerticesFront = new ArrayList<>();

    // la liste des vertices calcules (back)
    private List<Point3f> m_calculatedVerticesBack = new ArrayList<>();

    // cercles calcules (fourreau)
    private List<Point3f> m_calculatedCircleFront = new ArrayList<>();
    /**
     * Both circle lists are replaced with fixed-size lists from Arrays.asList, so adding or
     * removing points throws UnsupportedOperationException.
     */
    private List<Point3f> m_calculatedCircleBack = new ArrayList<>();

    // calculs pour fourreau
    ///////////////////////////
    private Point3f m_calculatedCenterFront = null;
    private Point3f m_calculatedCenterBack = null;

    /**
     * Radii are set only by the sleeve computation. In creation mode, front and back always get
     * the same radius.
     */
    private double m_calculatedRadiusFront = 0.0d;
    private double m_calculatedRadiusBack = 0.d;

    /**
     * For a sleeve, U and V both hold the diameter. For a tremie, U is the distance from vertex 0
     * to 1 and V the distance from vertex 1 to 2.
     */
    private double m_calculatedLengthUFront = 0.0d;
    private double m_calculatedLengthVFront =0.0d;

    private double m_calculatedLengthUBack = 0.d;
    private double m_calculatedLengthVBack = 0.d;

    // cote saisi pour la creation (1 : front)
    private int m_pivotSideUsedForCreation = 1;
    // sens de la normale
    private int m_sensN = 1;

    /**
     * Calculated frames sit at the center of each end. A tremie's two ends share the same u and v
     * axes.
     */
    private RvCartesianSystem m_calculatedCartesianFront = null;
    private RvCartesianSystem m_calculatedCartesianBack = null;

    /**
     * Per-side theoric frames. complianceUnknownEarlyOut early-outs when the asked side's frame is
     * null.
     */
    private RvCartesianSystem m_theoricCartesianFront = null;
    private RvCartesianSystem m_theoricCartesianBack = null;



    /////////////////////////////////////////////////////////////////////////////
    // calcul des elements interieurs a partir des clicks de l'utilisateur
    /////////////////////////////////////////////////////////////////////////////

    // dans le cas d'un fourreau, on cree aussi l'autre extremite...
    private void calculateInnerFields_Fourreau(){

        // Only the pivot-side list is size-checked below. The real-data branch also reads three
        // points from the other list, so both lists must hold at least three.
        List<Point3f> aVerticesList = null;
        
        // selon le cote de creation
        aVerticesList = (m_pivotSideUsedForCreation == 1)?
                m_calculatedVerticesFront : m_calculatedVerticesBack;
        

        // a priori au moins 3 pts pour discriminer un cercle...
        if (aVerticesList == null  ||  aVerticesList.size() <= 2)
            return;
        
        //////////////////////////////////////////////////////////////////////////////
        //
        //      FOURREAU
        //
        //      les 3 vertices front et back sont connus
        //////////////////////
        if(this.m_realDataAvailable)
        {
            // The circumcenter of three rim points is the sleeve axis point at this end. Three
            // collinear points have no circumcircle.
            m_calculatedCenterFront = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesFront.get(0), 
                        m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2))) ;

            // All three points lie at the same distance from the circumcenter, so the first one
            // gives the radius.
            m_calculatedRadiusFront = RvUtilGeom.distance(m_calculatedCenterFront, m_calculatedVerticesFront.get(0));

            // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUFront = m_calculatedRadiusFront;
            m_calculatedLengthVFront = m_calculatedRadiusFront;

             // Example: radius 0.05 gives U = V = 0.1.
             m_calculatedLengthUFront *= 2.f;
             m_calculatedLengthVFront *= 2.f;
            
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront);
            
            // calcul m_calculatedCartesianFront...
            Vector3d n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);
            
            Vector3d axisX = null;
            Vector3d axisY = null;

            // Theoric axes are projected into the end plane and brought to unit length. A theoric
            // axis parallel to n projects to a zero vector.
            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), n, false);
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), n, false);
            axisY.normalize();

            
            m_calculatedCartesianFront.setAxis(axisX, axisY,false,false);

            m_calculatedCenterBack = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesBack.get(0), 
                        m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2))) ;

            m_calculatedRadiusBack = RvUtilGeom.distance(m_calculatedCenterBack, m_calculatedVerticesBack.get(0));

            // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUBack = m_calculatedRadiusBack;
            m_calculatedLengthVBack = m_calculatedRadiusBack;

             m_calculatedLengthUBack *= 2.f;
             m_calculatedLengthVBack *= 2.f;

            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack);
            
            // calcul m_calculatedCartesianBack...
            n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesBack);
            
            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), n, false);
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), n, false);
            axisY.normalize();
            
            m_calculatedCartesianBack.setAxis(axisX, axisY,false,false);
            
        }
        
        else{ // creation en cours...
            
            Vector3d normaleSaisie = null;
            Vector3d normaleBackTowardsFront = null;


            //
            // dans le cas d'une saisie directe, l'autre extremite
            // est deduite du cote saisi
            Point3f centre = new Point3f(RvAlgoCircle.circumcenter(aVerticesList.get(0), 
                        aVerticesList.get(1), aVerticesList.get(2))) ;

            // This normal, flipped as m_sensN asks, places the other end m_theoricLengthN away
            // from the clicked center.
            normaleSaisie = RvTriangleCalculator.normaleAuTriangle(aVerticesList.get(0), 
                        aVerticesList.get(1), aVerticesList.get(2));

            // centres front et back selon le cote saisi
            switch(m_pivotSideUsedForCreation){
            case 1 :

                
                m_calculatedCenterFront  = centre;

                // In both cases the front center is the back center plus m_theoricLengthN along
                // normaleBackTowardsFront. The cases differ only in which center is known.
                if (m_sensN == 1)
                    normaleBackTowardsFront = normaleSaisie;
                else
                    normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z);
                
                m_calculatedCenterBack = new Point3f(RvUtilGeom.additionne(m_calculatedCenterFront, 
                        normaleBackTowardsFront, -m_theoricLengthN));
                
                break;
                
            default  :
                
                m_calculatedCenterBack = centre;
                
                if (m_sensN == 1)
                    normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z);
                else
                   normaleBackTowardsFront = normaleSaisie;
                m_calculatedCenterFront = new Point3f(RvUtilGeom.additionne(m_calculatedCenterBack, 
                        normaleBackTowardsFront, m_theoricLengthN));
                
                break;
            }
            
            // centre and aVerticesList come from the clicked end, and this radius is reused for
            // the other end.
            m_calculatedRadiusFront = RvUtilGeom.distance(centre, aVerticesList.get(0));
            
             // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUFront = m_calculatedRadiusFront;
            m_calculatedLengthVFront = m_calculatedRadiusFront;

            m_calculatedLengthUFront *= 2.f;
            m_calculatedLengthVFront *= 2.f;
            
            // Both frames project the theoric axes onto the plane of the same normal, so the two
            // ends are parallel.
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront);
            Vector3d axisX = null;
            Vector3d axisY = null;

            // calcul m_calculatedCartesianFront...
            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false);
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false);
            axisY.normalize();

            
            m_calculatedCartesianFront.setAxis(axisX, axisY, false, false);
            
            ////// BACK
            
             // meme rayon front et back
            m_calculatedRadiusBack = m_calculatedRadiusFront ;
            
             // longueurs fonction uniquement du rayon    2 * r....
            m_calculatedLengthUBack = m_calculatedRadiusBack;
            m_calculatedLengthVBack = m_calculatedRadiusBack;

            m_calculatedLengthUBack *= 2.f;
            m_calculatedLengthVBack *= 2.f;

            
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack);

            // calcul m_calculatedCartesianBack...
            axisX = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false);
            axisX.normalize();

            axisY = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false);
            axisY.normalize();

            
            m_calculatedCartesianBack.setAxis(axisX, axisY, false, false);
            
        }
        
        // les polys...
         m_calculatedCircleFront = Arrays.asList(
                           RvUtilModel3D.getCircle(m_calculatedCartesianFront, m_calculatedRadiusFront, 90)) ;
         
         m_calculatedCircleBack = Arrays.asList(
                            RvUtilModel3D.getCircle(m_calculatedCartesianBack, m_calculatedRadiusBack, 90));

         // maj octree
         updateModelOctreeLink();
    }

    /**
     * Tremie computation. Vertices must follow the order built by
     * initializeRealStructureFromTheoric_DUM_Tremie: 0-1 is the U side, 1-2 is the V side, and 0
     * and 2 are diagonal corners. At least four points are required, though the creation branch
     * uses only the first three.
     */
    private void calculateInnerFields_Tremie(){
        
        List<Point3f> aVerticesList = null;
        
        // selon le cote de creation
        aVerticesList = (m_pivotSideUsedForCreation == 1)?
                m_calculatedVerticesFront : m_calculatedVerticesBack;
        

        // a priori au moins 4 pts pour decrire un rectangle...
        if (aVerticesList == null  ||  aVerticesList.size() <= 3)
            return;
        
        //////////////////////////////////////////////////////////////////////////////
        //
        //      TREMIE
        //
        //      les 4 vertices front et back sont connus
        //////////////////////
        if(m_realDataAvailable)
        {
            // dans ce cas tous les points sont deja calcules...
            // FRONT ***************************************

            Vector3d u= null;
            Vector3d v = null;
            Vector3d n = null;

            Vector3f tmpV = null;
            Vector3f tmpN = null;


            // n points from back vertex 0 toward front vertex 0, along the hole depth. It is null
            // when the two points coincide, hence the polygon-normal fallback.
            tmpN = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesBack.get(0), m_calculatedVerticesFront.get(0));

            if (tmpN != null)
                n = new Vector3d(tmpN);

            // pas normal (premier point similaire front et back) mais bon au cas ou...
            if (n == null)
            {
                n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);
            }


            // v runs along the 1-2 side. u = v x n is then parallel to the 0-1 side.
            tmpV = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));

            if (tmpV != null)
                v =  new Vector3d(tmpV);

            u = RvUtilGeom.produitVectoriel(v, n);

            // The midpoint of diagonal 0-2 is the rectangle center. Example: corners (0,0), (2,0),
            // (2,1), (0,1) give centre (1, 0.5), U = 2 and V = 1.
            Point3f centre  = RvUtilGeom.centre(m_calculatedVerticesFront.get(0),
                                 m_calculatedVerticesFront.get(2)) ;

              
            // calcul des longueurs.. c est des distances entre les vertices
            m_calculatedLengthUFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(1));
            m_calculatedLengthVFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));

            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(centre);
            m_calculatedCartesianFront.setAxis(u,v, false,false);

            // calcul des donnees BACK ///////////////////////////////////////
            centre  = RvUtilGeom.centre(m_calculatedVerticesBack.get(0),
                                 m_calculatedVerticesBack.get(2)) ;

            // calcul des longueurs.. c est des distances entre les vertices
            m_calculatedLengthUBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(1));
            m_calculatedLengthVBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2));

            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(centre);
            m_calculatedCartesianBack.setAxis(u,v, false,false);

         
        }
        else{ // creation en cours...
            
            Vector3d u= null;
            Vector3d v = null;

            Vector3f tmpU = null;
            Vector3f tmpV = null;

            Vector3d normaleSaisie = null;

            // milieu entre front et back
            Point3d origine = null;

            // on prend les trois premiers points saisis...
            ArrayList<Point3f> list = new ArrayList<Point3f>();
            // Only the first three clicks feed the normal and the center. Point 2 must be diagonal
            // to point 0 for the midpoint to be the center.
            list.add(aVerticesList.get(0));
            list.add(aVerticesList.get(1));
            list.add(aVerticesList.get(2));

            Point3f centre  =   RvUtilGeom.centre(aVerticesList.get(0),
                                    aVerticesList.get(2)) ;


            normaleSaisie = RvAlgoPolygon.normaleAuPolygone(list);


            // axe u et origine selon le cote saisi et le sens de N
            switch(m_pivotSideUsedForCreation){
                // With m_sensN 1, origine is half a depth behind the clicked center in both cases.
                // The front frame then lands on the clicked plane and the back frame a full depth
                // behind. Otherwise the clicked plane becomes the back. Example with depth 0.4:
                // origine = centre - 0.2 n, front = centre, back = centre - 0.4 n.
                case 1 :

                    // u runs from point 0 to point 1 when the front is picked with m_sensN 1, or
                    // the back with any other m_sensN. In the two remaining cases it runs the
                    // other way.
                    if (m_sensN == 1) {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(0),
                                     aVerticesList.get(1));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(1),
                                     aVerticesList.get(0));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }

                    break;

                default  :

                    if (m_sensN == 1) {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(1),
                                     aVerticesList.get(0));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else {
                        tmpU = RvUtilGeom.vecteurUnitaire(aVerticesList.get(0),
                                     aVerticesList.get(1));
                        u = (tmpU != null) ? new Vector3d(tmpU) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }

                    break;
            }


            tmpV = RvUtilGeom.vecteurUnitaire(aVerticesList.get(1),
                                 aVerticesList.get(2));

            if (tmpV != null)
                v = new Vector3d (tmpV);

            m_calculatedCartesianFront = new RvCartesianSystem();

            m_calculatedCartesianFront.setOrigin(RvUtilGeom.additionne(origine,
                                    normaleSaisie, m_theoricLengthN / 2.0));
            m_calculatedCartesianFront.setAxis(u,v, false,false);

            // calcul des donnees BACK ///////////////////////////////////////
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(RvUtilGeom.additionne(origine,
                                    normaleSaisie, -m_theoricLengthN / 2.0));
            m_calculatedCartesianBack.setAxis(u,v, false,false);

        
        }
        
        
    }
              
    
    /**
     * Type 2 builds a sleeve. Any other value builds a tremie.
     */
    @Override
    public boolean initializeRealStructureFromTheoric_DUM(){
        
        switch(m_holeType){
            case 2:
                return initializeRealStructureFromTheoric_DUM_Fourreau();

            default :
                return  initializeRealStructureFromTheoric_DUM_Tremie();
        }
        
    }

    /**
     * Builds the four corners of each end from the theoric frames and sizes, then derives the
     * calculated fields. Returns false when there is no theoric frame or when neither end frame
     * exists. An end with no frame is placed from the other end, theoricLengthN away along local
     * z.
     */
    private boolean initializeRealStructureFromTheoric_DUM_Tremie(){
        if(m_theoricCartesian == null)
            return false;

        Point3f P =  null;
        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1);
        RvCartesianSystem referenceCartesianBack  = theoricBoundingCartesian(2);

        if(referenceCartesianFront == null && referenceCartesianBack  == null)
            return false;

        double theoricLengthU = theoricLengthU();
        double theoricLengthV = theoricLengthV();
        double theoricLengthN = theoricLengthN();

        // vertices front...
        m_calculatedVerticesFront = new ArrayList<Point3f>();
        // si le calcul depuis le front est possible ...
        if(referenceCartesianFront != null){

            // Corners go counter-clockwise in local coordinates: (-U/2,-V/2), (U/2,-V/2),
            // (U/2,V/2), (-U/2,V/2). calculateInnerFields_Tremie relies on this order. Example
            // with U = 0.6 and V = 0.4: (-0.3,-0.2), (0.3,-0.2), (0.3,0.2), (-0.3,0.2).
            Point3f P1 = new Point3f();

            // de gauche a droite / de bas en haut
            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        0.d, P1);

            m_calculatedVerticesFront.add(P1);

            P1 = new Point3f();
            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV, 0.5d * 0.d  , P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Point3f();
            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d , P1);

            m_calculatedVerticesFront.add(P1);

            P1 = new Point3f();
            // de droite a gauche / de bas en haut
            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d , P1);

            m_calculatedVerticesFront.add(P1);
        }
        // depuis back ici...
        else{
            // de gauche a droite / de bas en haut
            P = new Point3f();
            // Without a front frame, the front sits at local z = +theoricLengthN of the back
            // frame.
            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);

            P = new Point3f();
            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);

           P = new Point3f();
            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);
            P = new Point3f();
            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        theoricLengthN, P);

            m_calculatedVerticesFront.add(P);

        }

        // vertices back...
        m_calculatedVerticesBack = new ArrayList<Point3f>();

        // si le calcul depuis le back est possible ...
        if(referenceCartesianBack != null){
            P = new Point3f();

            // de gauche a droite / de bas en haut
            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        0.d , P);

            m_calculatedVerticesBack.add(P);

           P = new Point3f();

            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        0.d, P);

            m_calculatedVerticesBack.add(P);
           P = new Point3f();

            referenceCartesianBack.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d, P);

            m_calculatedVerticesBack.add(P);
           P = new Point3f();

            referenceCartesianBack.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        0.d, P);

            m_calculatedVerticesBack.add(P);
        }
        // depuis front ici...
        else{
            // de gauche a droite / de bas en haut
           P =   new Point3f();
            // Without a back frame, the back sits at local z = -theoricLengthN of the front frame.
            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);

           P = new Point3f();

            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        -0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);

            P = new Point3f();

            referenceCartesianFront.localToGlobal(0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);

            P = new Point3f();

            referenceCartesianFront.localToGlobal(-0.5d *  theoricLengthU,
                        0.5d *  theoricLengthV,
                        -theoricLengthN, P);

            m_calculatedVerticesBack.add(P);
        }
         // d'origine....
        m_sensN = 1;

        // calculs ici...
        calculateInnerFields();

        // m_realDataAvailable is raised only after calculateInnerFields runs, so that call sees
        // the flag's earlier value. Setting the click count to the needed number marks input as
        // complete.
        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);
        
        return true;

        
    }


    /**
     * Places three points per end on the circle of diameter theoricLengthU, 120 degrees apart.
     * That is the minimum calculateInnerFields_Fourreau needs for a circumcenter. Returns false
     * under the same conditions as the tremie variant.
     */
    private boolean initializeRealStructureFromTheoric_DUM_Fourreau(){
        if(m_theoricCartesian == null)
            return false;

        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1);
        RvCartesianSystem referenceCartesianBack  = theoricBoundingCartesian(2);

        if(referenceCartesianFront == null && referenceCartesianBack  == null)
            return false;

        double theoricLengthU = theoricLengthU();
        double theoricLengthN = theoricLengthN();

       
        //////////////////////////////
        // trois sommets par extremite, repartis sur le cercle de diametre theoricLengthU
        //////////////////////////////

        double r;
        double theta;

          // Example: theoricLengthU 0.2 gives r = 0.1 and local points (0.1, 0), (-0.05, 0.0866),
          // (-0.05, -0.0866).
          r =  0.5d *  theoricLengthU;   // fourreau => theoricLengthU est le diametre

          // la liste des vertices front
          m_calculatedVerticesFront = new ArrayList<Point3f>();

          if(referenceCartesianFront != null){

            // premier..
           theta = 0.d;
                    
           m_calculatedVerticesFront.add(new Point3f(referenceCartesianFront.localToGlobal(  r *  Math.cos(theta), 
                                                                    r * Math.sin(theta), 
                                                                                                     0.d)));
            // deuxieme...
            theta = 2.f* Math.PI / 3.f;
                    
            m_calculatedVerticesFront.add(new Point3f(referenceCartesianFront.localToGlobal(  r *  Math.cos(theta), 
                                                                            r * Math.sin(theta), 
                                                                                                             0.d)));
            // troisieme...
            theta =  2.f * 2.f * Math.PI / 3.f;
                    
            m_calculatedVerticesFront.add(new Point3f(referenceCartesianFront.localToGlobal(  r * Math.cos(theta), 
                                                                            r * Math.sin(theta), 
                                                                                                             0.d)));

            
          }else{
              // premier..
              theta = 0.d;

              // Points built from the back frame always negate x, and points built from the front
              // frame never do. The negation mirrors the three points, reversing their order
              // around the circle.
              m_calculatedVerticesFront.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                            -r *  Math.cos(theta),
                                                            r * Math.sin(theta), theoricLengthN)));
              
              // deuxieme...
              theta = 2.f* Math.PI / 3.f ;

              m_calculatedVerticesFront.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                         -r *  Math.cos(theta),
                                                            r * Math.sin(theta), theoricLengthN)));
               // troisieme...
              theta = 2.f * 2.f * Math.PI / 3.0f;

              m_calculatedVerticesFront.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                        -r *  Math.cos(theta),
                                                            r * Math.sin(theta), theoricLengthN)));


          }

          // la liste des vertices back
          m_calculatedVerticesBack = new ArrayList<Point3f>();

          if(referenceCartesianBack != null){
              // premier..
             theta = 0.d;
             m_calculatedVerticesBack.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                    -r *  Math.cos(theta),
                                                            r * Math.sin(theta), 0.d)));

            // deuxieme...
             theta = 2.f* Math.PI / 3.f;

             m_calculatedVerticesBack.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                        -r *  Math.cos(theta),
                                                            r * Math.sin(theta), 0.d)));
            // troisieme...
             theta = 2.f * 2.f * Math.PI / 3.f;

             m_calculatedVerticesBack.add(new Point3f(referenceCartesianBack.localToGlobal(  
                                                        -r *  Math.cos(theta),
                                                            r * Math.sin(theta), 0.d)));

          }else{
              // premier..
              theta = 0.f;
              m_calculatedVerticesBack.add(new Point3f(referenceCartesianFront.localToGlobal(  
                                                            r *  Math.cos(theta),
                                                            r * Math.sin(theta), -theoricLengthN)));


              // deuxieme...
              theta =  2.f * Math.PI / 3.f;

              m_calculatedVerticesBack.add(new Point3f(referenceCartesianFront.localToGlobal(  
                                                            r *  Math.cos(theta),
                                                            r * Math.sin(theta), -theoricLengthN)));
                // troisieme...
              theta = 2.f * 2.f * Math.PI / 3.f;

              m_calculatedVerticesBack.add(new Point3f(referenceCartesianFront.localToGlobal(  
                                                        r *  Math.cos(theta),
                                                            r * Math.sin(theta), -theoricLengthN)));
          }
         // d'origine....
          m_sensN = 1;


        // calculs ici...
        calculateInnerFields();

        // As in the tremie variant, m_realDataAvailable is raised only after calculateInnerFields
        // has run.
        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);
        
        return true;

    }
    
    
    
    /**
     * Returns true to early out when the key is neither front nor back, or when the asked side
     * lacks a theoric or calculated frame. A key that reports both front and back uses the back
     * side.
     */
    @Override
    public boolean complianceUnknownEarlyOut(String criteriaName){
        boolean isfront = RvDUS.askedKeyIsFront(criteriaName);
        boolean isback = RvDUS.askedKeyIsBack(criteriaName);
    
       // si ce n est pas l'un ou l'autre -> on sort
       if(!isfront && !isback){
               return true;
       }

       
       // on prend le bon repere en fonction du cote
       RvCartesianSystem theoricCartesian   = m_theoricCartesianFront;
       if(isback)
           theoricCartesian   = m_theoricCartesianBack;

       RvCartesianSystem calculatedCartesian   = m_calculatedCartesianFront;
       if(isback)
           calculatedCartesian   = m_calculatedCartesianBack;

       // si l un des deux n est pas defini on sort
       if(calculatedCartesian  == null || theoricCartesian == null)
               return true;

       return false;
    }

}
