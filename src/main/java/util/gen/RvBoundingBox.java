/*
 * Keeps a box as per-axis minimum and maximum corners, optionally expressed in a local cartesian
 * system, and answers containment, distance, overlap, ray-cast and region-clipping queries against
 * it. A new box starts with min at +infinity and max at -infinity, so the first added point sets
 * both corners; isValid tests that sentinel, and most queries return null, false, 0 or infinity
 * while it holds. Most add overloads end in add(x, y, z), which converts global coordinates into
 * the local system when one is set, while corner, getAbsoluteMinMax, getClosestPoint_raw and the
 * ray cast convert results back to global. The six static side systems, placed on the faces by
 * getSideCartesian, drive the per-face ray casting. The clipping methods merge contains3 results
 * from exclusion and isolation lists into one IntersectState.
 */
package util.gen;

import static java.lang.Math.abs;

import algo.IRvRegion;
import algo.IRvVolume;
import algo.primitives.RvAlgoPolyline;

import app.deitem.RvPivot;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Point3;
import tuples.Point4;
import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Points.Point4i;
import tuples.Vectors;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Vectors.Vector4d;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimBox;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;

import lorranix.RegionContainer;

/**
 * Implements IRvVolume as a plain box: the transformation matrix is always identity, there are no
 * pivots, and the move and transform methods throw UnsupportedOperationException.
 */
public class RvBoundingBox implements IRvVolume {

    /** can be created from min/max   */
    protected Points.Point3d m_BBmin = new Points.Point3d();
    /**
     * Both corners hold coordinates of m_cartesian when it is set, otherwise global ones; min()
     * and max() hand out copies, but getBound returns these very instances.
     */
    protected Points.Point3d m_BBmax = new Points.Point3d();

    /** la cartesienne pour laquelle est valable cette BB   */
    protected RvCartesianSystem m_cartesian = null;

    /**
     * On place en leur centre les six faces de la bounding box
     * on stocke des cartesiennes qui possedent ces faces comme plan z = 0
     * Selon les longueurs des cotes, c'est en effet le plan XY,XZ ou YZ
     *
     * Les faces sont toutes orientees de facon similaire, tourne par rapport au plan XY
     * retourne selon axe X, et retourne selon le nouvel axe z   (apres rotations)
     * les cartesiennes ! :)
     */
    protected static final  RvCartesianSystem[] vectorSideCartesian = new RvCartesianSystem[6];

    static {
        // Fills the six side templates in index order XY, XZ, YZ, then the three flipped ones;
        // getDimensionInSideCartesian and getOriginVerticalOffsetInSideCartesian switch on the
        // same indices, so a change of order here must be mirrored in both.
        int i = 0;
        RvCartesianSystem cart;

        // XY        :
        cart = new RvCartesianSystem();
        // Index 0 is built from X and -Y as its first two axes, so its third axis is the one
        // getSideCartesian uses to push the origin out to the face.
        cart.setAxis( new Vectors.Vector3f(1.0f, 0, 0), new Vectors.Vector3f(0, -1.0f,0), true, true);
        vectorSideCartesian[i++] = cart;

        // XZ        :
        cart = new RvCartesianSystem();
        cart.setAxis( new Vectors.Vector3f(1.0f, 0, 0), new Vectors.Vector3f(0,0, 1.0f), true, true);
        vectorSideCartesian[i++] = cart;

        // YZ        :
        cart = new RvCartesianSystem();
        cart.setAxis( new Vectors.Vector3f(0, 1.0f, 0), new Vectors.Vector3f(0,0,1.0f), true, true);
        vectorSideCartesian[i++] = cart;

        // XZ retourne
        cart = new RvCartesianSystem();
        cart.setAxis( new Vectors.Vector3f(1.0f, 0, 0), new Vectors.Vector3f(0,0, -1.0f), true, true);
        vectorSideCartesian[i++] = cart;

        // YZ retourne
        cart = new RvCartesianSystem();
        cart.setAxis( new Vectors.Vector3f(0, 1.0f, 0), new Vectors.Vector3f(0,0,-1.0f), true, true);
        vectorSideCartesian[i++] = cart;

        // XY retourne
        cart = new RvCartesianSystem();
        cart.setAxis( new Vectors.Vector3f(1.0f, 0, 0), new Vectors.Vector3f(0,1.0f,0), true, true);
        vectorSideCartesian[i++] = cart;
    }

    /**
     * Sentinel start: any finite coordinate is below +infinity and above -infinity, so after
     * add(1, 2, 3) min and max are both (1, 2, 3) and the box becomes valid.
     */
    public RvBoundingBox()  {

        m_BBmin.set(Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY);
        m_BBmax.set(Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY);

    }

    /**
     * creates an empty boundingbox oriented in a specific cartesian
     * @param cartesian
     */
    public RvBoundingBox(RvCartesianSystem cartesian) {
        // Keeps a new system built from the argument rather than the argument itself; later add
        // calls convert global points into this system.
        this();
        m_cartesian = new RvCartesianSystem(cartesian);
    }

    /**
     * creates an aa bounding box
     * @param P1 min coordinates
     * @param P2 max
     */
    public RvBoundingBox(@NotNull Point3 P1, @NotNull Point3 P2) {
        // The two points need not be ordered, because add keeps per-axis extremes.
        this( P1.xd(), P1.yd(), P1.zd() , P2.xd(),  P2.yd() , P2.zd() );
    }

    /**
     * cree une arete aa
     * @param p1x
     * @param p1y
     * @param p1z
     * @param p2x
     * @param p2y
     * @param p2z
     */
    public RvBoundingBox(double p1x, double p1y, double p1z, double p2x, double p2y, double p2z) {
        // Example: (5, 0, 0) and (1, 3, 0) give min (1, 0, 0) and max (5, 3, 0); both points go
        // through add, so with no system set they are stored as given.
        this();
        add(p1x, p1y, p1z);
        add(p2x, p2y, p2z);
    }

    /** cube centre sur centre, de cote size  */
    public RvBoundingBox (Point3 centre, double size)       {
        this();
        // Half the side is subtracted and added on each axis: centre (0, 0, 0) with size 2 gives
        // min (-1, -1, -1) and max (1, 1, 1).
        double hs = 0.5 * size;
        add( centre.xd() - hs, centre.yd() - hs, centre.zd() - hs );
        add( centre.xd() + hs, centre.yd() + hs, centre.zd() + hs );
    }

    /**
     * Starts from the empty sentinel and then copies corners and system from BB through set.
     */
    public RvBoundingBox ( RvBoundingBox BB ) {
        this();
        set( BB );
    }

    public RvBoundingBox(Collection<?> vertices) {
        this();
        // A null or empty collection leaves the box at its invalid sentinel state.
        if (RvUtil.isNullOrEmpty(vertices)) {
            return;
        }
        // The parser is chosen from the collection and fills a three-element array per element; a
        // null parser means the element type is not supported and the box stays empty.
        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
        if (visitor == null) {
            return;
        }
        double[] P = new double[3];
        for (Object obj : vertices) {
            // Stops at the first element the parser rejects; points added before it are kept.
            if (!visitor.test(obj, P)) {
                return;
            }
            this.add(P[0], P[1], P[2]);
        }
    }

    /**
     * si la BB a un system cartesian ce dernier et la BB sont copiees
     * @param BB
     */
    public void set( RvBoundingBox BB ) {

        // For an invalid source, min() and max() return null, so the corners here stay unchanged;
        // likewise a source without a system leaves the current system in place instead of
        // clearing it.
        if( BB.min() != null )        m_BBmin.set( BB.min() );
        if( BB.max() != null )        m_BBmax.set( BB.max() );
        if( BB.cartesianSystem() != null )        m_cartesian = new RvCartesianSystem( BB.cartesianSystem() );
    }

    /**
     * if no local system, corner in global system
     * @param i
     * @param bInLocalSystem ne pas convertir en global
     * @return
     */
    public Points.Point3d corner( int i, boolean bInLocalSystem  ) {

        // Returns null for an invalid box and otherwise a freshly allocated point, unlike the
        // scratch-based variant.
        if( !isValid() ) return null;
        return corner( i, bInLocalSystem, new Point3d() );
    }

    private Points.Point3d corner( int i, boolean bInLocalSystem, Point3d scratch ) {

        // Corners 0 to 3 run around the z-min face (min/min, max/min, max/max, min/max in x/y) and
        // 4 to 7 repeat that at z-max; for min (0,0,0) and max (2,3,4), corner 2 is (2,3,0) and
        // corner 7 is (0,3,4). An index outside 0..7 leaves scratch untouched.
        if      ( i == 0 ) scratch.set( m_BBmin.x, m_BBmin.y, m_BBmin.z );
        else if ( i == 1 ) scratch.set( m_BBmax.x, m_BBmin.y, m_BBmin.z );
        else if ( i == 2 ) scratch.set( m_BBmax.x, m_BBmax.y, m_BBmin.z );
        else if ( i == 3 ) scratch.set( m_BBmin.x, m_BBmax.y, m_BBmin.z );
        else if ( i == 4 ) scratch.set( m_BBmin.x, m_BBmin.y, m_BBmax.z );
        else if ( i == 5 ) scratch.set( m_BBmax.x, m_BBmin.y, m_BBmax.z );
        else if ( i == 6 ) scratch.set( m_BBmax.x, m_BBmax.y, m_BBmax.z );
        else if ( i == 7 ) scratch.set( m_BBmin.x, m_BBmax.y, m_BBmax.z );

        // The value returned by localToGlobal replaces scratch, so the returned point may be a
        // different object from the scratch passed in.
        if( !bInLocalSystem && m_cartesian != null ) scratch = m_cartesian.localToGlobal(scratch);

        return scratch;
    }

    public RvBoundingBox getCopy() {
        // The constructor already copies the system, and set then copies corners and system again
        // from this box.
        RvBoundingBox ret = new RvBoundingBox(cartesianSystem());
        ret.set(this);
        return ret;
    }

    /**
     *
     * @param i
     * @return les deux dimensions de la bb dans le plan de la face i
     */
    private Point2d getDimensionInSideCartesian(int i) {
        // Pairs the two box lengths lying in face i, in the static template order; for a box of 2
        // by 3 by 4, face 1 (XZ) gives (2, 4) and face 4 (flipped YZ) gives (3, 4). Any other
        // index yields null.
        if      ( i == 0 ) return new Point2d(lengthX(), lengthY()) ;
        else if ( i == 1 ) return new Point2d(lengthX(), lengthZ()) ;
        else if ( i == 2 ) return new Point2d(lengthY(), lengthZ())  ;
        else if ( i == 3 ) return new Point2d(lengthX(), lengthZ())  ;
        else if ( i == 4 ) return new Point2d(lengthY(), lengthZ())  ;
        else if ( i == 5 ) return new Point2d(lengthX(), lengthY())  ;

        return null;
    }

    private double getOriginVerticalOffsetInSideCartesian(int i) {
        // Half the length along the axis normal to face i, which is the distance from the centre
        // to that face: a box 4 long in Z gives 2 for faces 0 and 5.
        if      ( i == 0 ) return 0.5 * lengthZ()  ;
        else if ( i == 1 ) return 0.5 * lengthY()  ;
        else if ( i == 2 ) return 0.5 * lengthX()  ;
        else if ( i == 3 ) return 0.5 * lengthY()  ;
        else if ( i == 4 ) return 0.5 * lengthX()  ;
        else if ( i == 5 ) return 0.5 * lengthZ()  ;

        return 0;
    }


    /**
     * retourne la cartesienne du i-eme cote - centree au milieu du rectangle de cotes,
     * oriente selon le vector normal
     * @param i
     * @return
     */
    private RvCartesianSystem getSideCartesian(int i) {
        // Out-of-range indices give null, which the ray-cast loop skips.
        if( i < 0 || i >= 6 ) return null;

        // Works on a copy so the shared static template is never modified.
        RvCartesianSystem cart = new RvCartesianSystem( vectorSideCartesian[i] );

        //  origin + normal a la  taille de la face
        cart.setOrigin( RvUtilGeom.additionne(center(), cart.axisZ() , getOriginVerticalOffsetInSideCartesian(i)) );

        return cart;
    }


    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(m_BBmax, m_BBmin, m_cartesian);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing classes exactly means an instance of a subclass never equals a plain
        // RvBoundingBox.
        if (obj == null || getClass() != obj.getClass())
            return false;
        RvBoundingBox other = (RvBoundingBox) obj;
        // All three of max, min and system must pass RvUtil.equalityCheck.
        if (RvUtil.equalityCheck(m_BBmax,other.m_BBmax) && RvUtil.equalityCheck(m_BBmin,other.m_BBmin) && RvUtil.equalityCheck(m_cartesian,other.m_cartesian) )
            return true;
        return false;
    }

    /**
     * Corners are compared within epsilon through Point3d.epsilonEquals, but the systems must
     * still match through equalityCheck; a null other is never equal.
     */
    public boolean epsilonEquals( RvBoundingBox other, double epsilon ) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (m_BBmax.epsilonEquals(other.m_BBmax, epsilon) && m_BBmin.epsilonEquals(other.m_BBmin, epsilon) && RvUtil.equalityCheck(m_cartesian,other.m_cartesian))
            return true;
        return false;
    }

    /**   @return min point in local system if system */
    public Points.Point3d min() {

        // Returns a copy in the box's own coordinates, or null for an invalid box, so callers must
        // check before dereferencing.
        return isValid() ?  new Points.Point3d(m_BBmin) : null;
    }

    /**   @return min point in local system if system */
    public Points.Point3f minF() {

        return isValid() ?   new Points.Point3f(m_BBmin) : null;
    }

    /**   @return min point in local system if system */
    public Vectors.Vector3f minv() {

        // Components are narrowed to float, so large coordinates lose precision in this view.
        return isValid() ?   new Vectors.Vector3f( (float)m_BBmin.x, (float)m_BBmin.y, (float)m_BBmin.z) : null;
    }

    public float[] minFA() {

        // Three-element array in x, y, z order, or null when invalid.
        return isValid() ? new float[] { (float)m_BBmin.x, (float)m_BBmin.y, (float)m_BBmin.z} : null;
    }

    public double[] minDA() {

        return isValid() ? new double[] { m_BBmin.x, m_BBmin.y, m_BBmin.z} : null;
    }

    /**   @return max point in local system if system */
    public Points.Point3d max() {

        return   isValid() ? new Points.Point3d(m_BBmax) : null;
    }

    /**   @return max point in local system if system */
    public Points.Point3f maxF() {

        return   isValid() ? new Points.Point3f(m_BBmax) : null;
    }

    /**   @return max point in local system if system */
    public Vectors.Vector3f maxv() {

        return   isValid() ?   new Vectors.Vector3f( (float)m_BBmax.x, (float)m_BBmax.y, (float)m_BBmax.z) : null;
    }

    public float[] maxFA() {

        return isValid() ? new float[] { (float)m_BBmax.x, (float)m_BBmax.y, (float)m_BBmax.z} : null;
    }

    public double[] maxDA() {

        return isValid() ? new double[] { m_BBmax.x, m_BBmax.y, m_BBmax.z} : null;
    }

    /** centre local. */
    public Points.Point3d center() {

        // Local centre as the midpoint of min and max, or null when invalid.
        if( !isValid() ) return null;

        return new Point3d( RvUtilGeom.centre(m_BBmin, m_BBmax) );
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // The box cannot be moved through the volume interface.
        throw new UnsupportedOperationException();
    }

    @Override
    public Point3f getCenter() {
        // Wraps the local centre from center() into a float point.
        return new Point3f(center());
    }

    /**
     * centered around local center
     * @return
     */
    @Override
    public double getBoundingRadius() {

        // Returns 0 for an invalid box instead of failing.
        if( !RvBoundingBox.isValid(this) ) return 0;

        // Both points are local, so the radius is half the space diagonal: a box of 2 by 3 by 4
        // gives sqrt(4 + 9 + 16) / 2, about 2.69.
        return RvUtilGeom.distance(center(), corner(0,true));
    }

    public RvCartesianSystem cartesianSystem() {

        return m_cartesian;
    }


    public boolean isValid() {

        // Any axis still at its sentinel counts as invalid; add updates all six values together,
        // and a NaN coordinate fails every comparison in add and leaves the box unchanged.
        if ( m_BBmin.x == Double.POSITIVE_INFINITY ) return false;
        if ( m_BBmin.y == Double.POSITIVE_INFINITY ) return false;
        if ( m_BBmin.z == Double.POSITIVE_INFINITY ) return false;
        if ( m_BBmax.x == Double.NEGATIVE_INFINITY ) return false;
        if ( m_BBmax.y == Double.NEGATIVE_INFINITY ) return false;
        if ( m_BBmax.z == Double.NEGATIVE_INFINITY ) return false;

        return true;
    }

    public boolean isEmpty() {

        // A valid but flat box (one length 0) counts as empty, and an invalid box also does: each
        // length is -infinity, and -inf times -inf times -inf is -inf, which is not positive.
        if (volume_raw() <= 0.0) return true;

        return false;
    }

    /**
     * Null-tolerant form: a null box is reported as not valid.
     */
    public static boolean isValid(@Nullable RvBoundingBox bb) {

        if (bb != null && bb.isValid() ) return true;

        return false;
    }

    /**
     * A null box is reported as not empty, so null is neither valid nor empty for these helpers.
     */
    public static boolean isEmpty(@Nullable RvBoundingBox bb) {

        if (bb != null && bb.isEmpty() ) return true;

        return false;
    }



    public Vectors.Vector3d axisX() {
        // Without a system the global unit axes are returned; otherwise a copy of the system's
        // axis, so changing the result does not affect the system.
        if( m_cartesian == null ) return RvUtilGeom.axisX();
        return new Vectors.Vector3d( m_cartesian.axisX() );
    }

    public Vectors.Vector3d axisY() {
        if( m_cartesian == null ) return RvUtilGeom.axisY();
        return new Vectors.Vector3d( m_cartesian.axisY() );
    }

    public Vectors.Vector3d axisZ() {
        if( m_cartesian == null ) return RvUtilGeom.axisZ();
        return new Vectors.Vector3d( m_cartesian.axisZ() );
    }

    public double  lengthX() {
        // Extent in local coordinates; on an invalid box this is -infinity.
        return m_BBmax.x - m_BBmin.x;
    }

    public double  lengthY() {
        return m_BBmax.y - m_BBmin.y;
    }

    public double  lengthZ() {
        return m_BBmax.z - m_BBmin.z;
    }

    public double  lengthMax()
    {
        // Largest of the three local extents.
        return Math.max(lengthX(), Math.max(lengthY(), lengthZ()) );
    }


    /**
     * @return dims
     */
    @NotNull
    public Vectors.Vector3d getDims() {
        // Never null, but carries infinite components for an invalid box.
        return new Vectors.Vector3d( lengthX(), lengthY(), lengthZ() );
    }

    /** volume de la boite   */
    @Override
    public double volume_raw() {
        // Product of the three extents, used by isEmpty; a negative or zero result means empty.
        Vectors.Vector3d dims = getDims();
        return   dims.x * dims.y * dims.z;
    }

    /**
     *
     * @param x
     * @param y
     * @param z
     */
    public void add( double x, double y, double z ) {

        // Each coordinate is narrowed to float before comparison, so stored bounds carry float
        // precision even though the fields are double.
        float xtmp = (float)x;
        float ytmp = (float)y;
        float ztmp = (float)z;

        // With a system set, the incoming point is treated as global and expressed in the box's
        // local frame before the extremes are updated.
        if( m_cartesian != null ) {
            xtmp  = (float)m_cartesian.getLocalX(x, y, z)  ;
            ytmp  = (float)m_cartesian.getLocalY(x, y, z)  ;
            ztmp  = (float)m_cartesian.getLocalZ(x, y, z)  ;
        }

        // Each axis is updated on its own: a box from (0,0,0) to (1,1,1) given (2, -1, 0.5)
        // becomes (0,-1,0) to (2,1,1).
        if ( xtmp < m_BBmin.x )
            m_BBmin.x = xtmp;

        if ( ytmp < m_BBmin.y )
            m_BBmin.y = ytmp;

        if ( ztmp < m_BBmin.z )
            m_BBmin.z = ztmp;

        if ( xtmp > m_BBmax.x )
            m_BBmax.x = xtmp;

        if ( ytmp > m_BBmax.y )
            m_BBmax.y = ytmp;

        if ( ztmp > m_BBmax.z )
            m_BBmax.z = ztmp;
    }

    /**
     * @param p, global point
     */
    public void add(Point4 p) {

        // Only x, y and z are used; the fourth component is ignored.
        add(p.xd(), p.yd(), p.zd());
    }

    /**
     * @param p
     */
    public void add(Point3 p) {

        add(p.xd(), p.yd(), p.zd());
    }

    public void add(double[] p) {

        // A two-element array is added with z = 0; an array shorter than two throws
        // ArrayIndexOutOfBoundsException.
        add(p[0], p[1], p.length >= 3 ? p[2] : 0);
    }

    /**
     * global !
     * @param p
     */
    public void add(IRvSpatialIndexingRecord p) {

        // The record's coordinates are taken as global.
        add( p.getX(),p.getY(),p.getZ() );
    }

    /**
     * ajoute le tableau complet de points.
     * @param points      coords globales
     */
    public void add(float[] points) {
        // Null input is ignored.
        if (points == null)
            return;

        // Values are read as flat x, y, z triples; a length that is not a multiple of 3 is
        // rejected as a whole, so 7 values add nothing while 9 add three points.
        if (points.length % 3 != 0)
            return;

        int nbPoints = points.length / 3;
        for (int i = 0; i < nbPoints; i++) {
            add(points[3*i], points[3*i+1], points[3*i+2]);
        }
    }

    /**
     * ajoute le tableau de points.
     * @param points   coordonnees globales
     */
    public void add(Points.Point3f[] points) {
        // Null array ignored; each point goes through the single-point add.
        if (points == null)
            return;

        for (int i = 0; i < points.length; i++) {
            add(points[i]);
        }
    }

    /**
     * Same as the float array form, for double points.
     */
    public void add(Points.Point3d[] points) {
        if (points == null)
            return;

        for (int i = 0; i < points.length; i++) {
            add(points[i]);
        }
    }

    public boolean contains_raw( double x, double y, double z, boolean bConvertToLocal ) {

        // An invalid box contains nothing.
        if( !isValid() ) return false;

        double xloc = x;
        double yloc = y;
        double zloc = z;

        // local system
        if( m_cartesian != null && bConvertToLocal) {
            // Conversion happens only when a system is set and the caller says the point is
            // global; otherwise the coordinates are compared as local.
            xloc  = m_cartesian.getLocalX(x, y, z)  ;
            yloc  = m_cartesian.getLocalY(x, y, z)  ;
            zloc  = m_cartesian.getLocalZ(x, y, z)  ;
        }

        // Bounds are inclusive, so a point lying on a face counts as inside.
        return insideBox( xloc, yloc, zloc,
                m_BBmin.x,m_BBmin.y,m_BBmin.z,
                m_BBmax.x,m_BBmax.y,m_BBmax.z ) ;
    }


    /**
     * only coordinates.
     * @param orig
     * @param dir
     * @param invdir
     * @return
     */
    public boolean intersects(Point3d orig, Vectors.Vector3d dir, Vectors.Vector3d invdir)      //norme non nulle
    {
        // Slab test: invdir holds the reciprocal of each direction component and the sign of each
        // picks the near bound, so a ray heading toward -x enters through max.x.
        if ( !isValid() )  return false;

        int signx =  (invdir.x<0) ? 1 : 0;
        int signy =  (invdir.y<0) ? 1 : 0;
        int signz =  (invdir.z<0) ? 1 : 0;

        // tmin and tmax are the ray parameters where the line crosses the two x planes, and the y
        // pair is computed likewise.
        double tmin  = (getBound(signx).x            - orig.x) * invdir.x;
        double tmax  = (getBound(1-signx).x          - orig.x) * invdir.x;
        double tymin = (getBound(signy).y            - orig.y) * invdir.y;
        double tymax = (getBound(1-signy).y          - orig.y) * invdir.y;

        // The x and y parameter intervals must overlap; otherwise the line passes beside the box.
        if (!((tmin > tymax) || (tymin > tmax))) {

            // The overlap is narrowed to the common interval before the z interval is checked
            // against it.
            if(tymin>tmin) tmin=tymin;
            if(tymax<tmax) tmax=tymax;

            double tzmin = (getBound(signz).z  - orig.z) * invdir.z;
            double tzmax = (getBound(1-signz).z- orig.z) * invdir.z;

            // Disjoint z interval means a miss; otherwise all three intervals share a parameter
            // range and the line meets the box.
            if ( (tmin > tzmax) || (tzmin > tmax) ) return false;
            if(tzmin>tmin) tmin=tzmin;
            if(tzmax<tmax) tmax=tzmax;
            return true;
        }
        else {return false;}
    }


    /**
     * Index 0 selects min, any other selects max; these are the live fields, so changing the
     * returned point changes the box.
     */
    public Point3d getBound(int i) {//version locale only
        return (i==0) ? m_BBmin : m_BBmax;
    }


    /**
     * TODO : faire les handled
     * @param x
     * @param y
     * @param z
     * @param xmin
     * @param ymin
     * @param zmin
     * @param xmax
     * @param ymax
     * @param zmax
     * @return
     */
    public static boolean insideBox(double x, double y, double z ,
                                    double xmin, double ymin, double zmin,
                                    double xmax, double ymax ,double zmax  )
    {
        // Inclusive on every face, so (1, 0.5, 0) is inside the box from (0,0,0) to (1,1,1).
        if ( x >= xmin && y >= ymin && z >= zmin &&
                x <= xmax && y <= ymax && z <= zmax  ) return true;

        return false;
    }



    /**
     * Distance a la boite en ignorant l'axe invariant.
     * @param  invariantAxisIndex  0 pour axe le long de X , 1 pour le long de Y, sinon Z
     * @param x
     * @param y
     * @param z
     * @param bConvertToLocal convertir le point dans le systeme local
     * @return distance positive, nulle si le point est dans la projection de la boite
     */
    public double planarDistanceTo_raw( double x, double y, double z, boolean bConvertToLocal, int invariantAxisIndex){

        // An invalid box reports 1e10 instead of a real distance.
        if( !isValid() ) return 1e10;

        // Global to local conversion only when a system exists and the caller asks for it.
        double u = (m_cartesian == null || !bConvertToLocal) ? x : m_cartesian.getLocalX(x, y, z) ;
        double v = (m_cartesian == null || !bConvertToLocal) ? y : m_cartesian.getLocalY(x, y, z) ;
        double n = (m_cartesian == null || !bConvertToLocal) ? z : m_cartesian.getLocalZ(x, y, z) ;

        double umin = m_BBmin.x;
        double vmin = m_BBmin.y;
        double nmin = m_BBmin.z;
        double umax = m_BBmax.x;
        double vmax = m_BBmax.y;
        double nmax = m_BBmax.z;

        double du = 0;
        double dv = 0;
        double dn = 0;

        // Each remaining axis contributes its gap to the nearer face, or 0 when the coordinate
        // lies within that axis's range; the invariant axis contributes nothing.
        switch ( invariantAxisIndex ) {
            default:
            // default sits before case 2, so any index other than 0 or 1 drops Z; for box
            // (0,0,0)-(1,1,1) and point (3, 0.5, 9), du = min(2, 3) = 2, dv = 0, result 2.
            case 2: du = !(u > umax || u < umin)  ? 0.0 : Math.min( abs(u-umax),abs(u-umin)) ;
                dv = !(v > vmax || v < vmin) ? 0.0 : Math.min(abs(v-vmax), abs(v-vmin));
                break;
            case 0:
                dv = !(v > vmax || v < vmin) ? 0.0 : Math.min(abs(v-vmax),abs(v-vmin));
                dn = !(n > nmax || n < nmin) ? 0.0 : Math.min(abs(n-nmax), abs(n-nmin));
                break;
            case 1:
                du = !(u > umax || u < umin)  ? 0.0 : Math.min( abs(u-umax),abs(u-umin)) ;
                dn = !(n > nmax || n < nmin) ? 0.0 : Math.min(abs(n-nmax), abs(n-nmin));
                break;
        }

        // Euclidean length of the per-axis gaps, so a point diagonal to a corner gets the distance
        // to that edge or corner.
        return  Math.sqrt(du*du + dv*dv + dn*dn)  ;
    }


    /**
     * La distance est signee.
     * @param x
     * @param y
     * @param z
     * * @return distance ;  la distance est signee :
     *    - si le point est dans la géométrie, alors la distance est négative
     *    - si le point est hors géométrie, alors la distance est positive
     */
    @Override
    public double distanceToSigned_raw( double x, double y, double z)
    {

        // Coordinates are compared directly with the stored bounds; an invalid box is infinitely
        // far.
        if(!isValid()) return Double.POSITIVE_INFINITY;

        double u = x;
        double v = y;
        double n = z;

        double umin = m_BBmin.x;
        double vmin = m_BBmin.y;
        double nmin = m_BBmin.z;
        double umax = m_BBmax.x;
        double vmax = m_BBmax.y;
        double nmax = m_BBmax.z;

        // acces distance au bord le plus proche.

        double u_umax = u-umax;
        double u_umin = u-umin;
        double v_vmax = v-vmax;
        double v_vmin = v-vmin;
        double n_nmax = n-nmax;
        double n_nmin = n-nmin;

        // On an outside axis the exceeded face is always the nearer one, so the smaller absolute
        // gap is the overshoot; on an inside axis it is the distance to the nearer face.
        double mindu = Math.min( abs(u_umax),abs(u_umin)) ;
        double mindv = Math.min( abs(v_vmax),abs(v_vmin)) ;
        double mindn = Math.min( abs(n_nmax),abs(n_nmin)) ;

        // dedans = on renvoie negatif et la distance
        // alors dedans

        if (   u_umin >= 0 &&  u_umax <= 0 &&  // dedans horizontalement
                v_vmin >= 0 &&  v_vmax <= 0 &&  // dedans verticalement
                n_nmin >= 0 &&  n_nmax <= 0  )                    // dedans en Z
        {

            // Inside: the negative of the smallest face distance; for box (0,0,0)-(2,2,2) and
            // point (1, 1, 0.5) the gaps are 1, 1 and 0.5, giving -0.5.
            return -Math.min(mindu, Math.min(mindv, mindn));
        }

        // reperer les axes de depassement

        double du = ( u_umax>0 || u_umin<0 ) ? mindu : 0.0 ;
        // Axes where the point lies within range contribute 0; point (3, 1, 1) on the same box
        // gives du = 1 and a distance of 1.
        double dv = ( v_vmax>0 || v_vmin<0 ) ? mindv : 0.0;
        double dn = ( n_nmax>0 || n_nmin<0 ) ? mindn : 0.0;

        return Math.sqrt(du*du + dv*dv + dn*dn);
    }


    /**
     * La distance est forcement positive entre deux bouding box
     * @param bb
     * @return
     */
    @Override
    public  double  distanceTo_raw(RvBoundingBox bb) {

        // Signed per-axis gaps are clamped at 0, so axes where the boxes overlap add nothing and
        // overlapping boxes are at distance 0.
        Point3d vOverlap = signedOverlap_raw ( bb );

        vOverlap.x = Math.max( 0 , vOverlap.x  );
        vOverlap.y = Math.max( 0 , vOverlap.y  );
        vOverlap.z = Math.max( 0 , vOverlap.z  );

        return Math.sqrt ( vOverlap.x  * vOverlap.x + vOverlap.y  * vOverlap.y + vOverlap.z * vOverlap.z );
    }

    /**
     * Ecart signe par axe entre les deux boites.

     * @param bb
     * @return
     */
    public  Point3d signedOverlap_raw(RvBoundingBox bb) {

        // boite englobant les deux
        RvBoundingBox outerBB = new RvBoundingBox(this);
        // The enclosing box goes through add(RvBoundingBox), which handles differing systems by
        // adding the eight corners.
        outerBB.add(bb);

        Point3d vOverlap = new Point3d();

        // Outer length minus both lengths is the gap when positive and minus the overlap when
        // negative: x ranges [0,2] and [5,6] give 6 - 2 - 1 = 3, while [0,2] and [1,4] give 4 - 2
        // - 3 = -1. An invalid bb has length -infinity, so the gap becomes +infinity.
        vOverlap.x = outerBB.lengthX() - lengthX() - bb.lengthX();
        vOverlap.y = outerBB.lengthY() - lengthY() - bb.lengthY();
        vOverlap.z = outerBB.lengthZ() - lengthZ() - bb.lengthZ();

        return vOverlap;
    }


    /**
     * Retourne la distance en metres entre le point P et cette boite
     * @param x les coordonnees du point
     * @param y
     * @param z
     * @return
     */
    @Override
    public double planarDistanceToItemCoord_raw( double x, double y, double z ){

        // No conversion to local, with Y as the dropped axis, so this is the distance in the XZ
        // plane.
        return planarDistanceTo_raw( x, y, z, false, 1);
    }

    /**
     * si point is inside, c'est le point entre
     * @param x
     * @param y
     * @param z
     * @param bConvertToLocal true if coordinates are global & convertion needed
     * @return closest point, in the same system as the input point
     */
    public Point3d getClosestPoint_raw( double x, double y, double z, boolean bConvertToLocal) {

        // Null for an invalid box.
        if(!isValid()) return null;

        double u = x;
        double v = y;
        double n = z;

        // localisation
        if( m_cartesian != null && bConvertToLocal) {
            // With a system and the flag set, the query point is expressed locally before
            // clamping.
            u  = m_cartesian.getLocalX(x, y, z)  ;
            v  = m_cartesian.getLocalY(x, y, z)  ;
            n  = m_cartesian.getLocalZ(x, y, z)  ;
        }

        double umin = m_BBmin.x;
        double vmin = m_BBmin.y;
        double nmin = m_BBmin.z;
        double umax = m_BBmax.x;
        double vmax = m_BBmax.y;
        double nmax = m_BBmax.z;

        // acces distance au bord le plus proche.

        double du = u > umax ? u-umax : u < umin ? u-umin : 0 ;
        // Each component is the signed overshoot past the nearer face, 0 when within range: box
        // (0,0,0)-(1,1,1) and point (3, 0.5, -2) give du = 2, dv = 0, dn = -2.
        double dv = v > vmax ? v-vmax : v < vmin ? v-vmin : 0;
        double dn = n > nmax ? n-nmax : n < nmin ? n-nmin : 0 ;

        // espace GLOBAL

        double dx = du;
        double dy = dv;
        double dz = dn;

        if( m_cartesian != null && bConvertToLocal ) {
            // The displacement is turned back into global with the vector conversions, which
            // ignore the origin, so it can be subtracted from the global input point.
            dx   = m_cartesian.getGlobalX_Vector(du, dv, dn);
            dy   = m_cartesian.getGlobalY_Vector(du, dv, dn);
            dz   = m_cartesian.getGlobalZ_Vector(du, dv, dn);
        }

        Point3d closestPoint = new Point3d(x, y, z);

        // Subtracting the overshoot moves the point onto the box surface: the example gives (1,
        // 0.5, 0), and a point already inside is returned unchanged.
        closestPoint.x -= dx;
        closestPoint.y -= dy;
        closestPoint.z -= dz;

        return closestPoint;
    }

    /**
     * avec orientation rotatoire.
     * @param min
     * @param max
     */
    public void getAbsoluteMinMax( Point3d min, Point3d max ) {

        // Without a system the local bounds are already global and are copied into the caller's
        // points; the box must be valid because min() and max() return null otherwise.
        if( m_cartesian == null ) {

            min.set( min() );
            max.set( max() );
            return;
        }

        // With a system, the global axis-aligned bounds come from a system-less box fed with the
        // eight global corners, enclosing the rotated box.
        RvBoundingBox BBtmp = new RvBoundingBox();

        for (int i=0; i<8; i++) {  BBtmp.add( corner(i, false) );   }
        min.set( BBtmp.min() )  ;
        max.set( BBtmp.max() ) ;
    }

    /**
     * avec orientation rotatoire.
     * @return absoluteMinMax   avec minx miny minz maxx maxy maxz
     */
    public double[] getAbsoluteMinMax( ) {

        // Layout is min x, y, z followed by max x, y, z.
        double[]  absoluteMinMax = new double[6];

        Point3d  min = new Point3d();
        Point3d  max= new Point3d();
        getAbsoluteMinMax( min, max );

        absoluteMinMax[0] = min.x;
        absoluteMinMax[1] = min.y;
        absoluteMinMax[2] = min.z;
        absoluteMinMax[3] = max.x;
        absoluteMinMax[4] = max.y;
        absoluteMinMax[5] = max.z;

        return absoluteMinMax;
    }

    /**
     * @return minMax   avec minx miny minz maxx maxy maxz
     */
    public double[] getMinMax( ) {

        // Local bounds in the same six-value layout; the box must be valid since min() and max()
        // are null otherwise.
        double[]  minMax = new double[6];

        Point3d  min = min();
        Point3d  max= max();

        minMax[0] = min.x;
        minMax[1] = min.y;
        minMax[2] = min.z;
        minMax[3] = max.x;
        minMax[4] = max.y;
        minMax[5] = max.z;

        return minMax;
    }


    public Point3d getAbsoluteCenter() {

        // No system: the midpoint of the stored bounds is already global.
        if( m_cartesian == null )     return RvUtilGeom.centre(min(), max());

        double cx = 0;
        double cy = 0;
        double cz = 0;

        // With a system, the centre is the average of the eight corners taken in global
        // coordinates.
        for (int i=0; i<8; i++) {
            Point3d corner = corner(i, false);
            cx+=corner.x;
            cy+=corner.y;
            cz+=corner.z;
        }

        cx /= 8.0;
        cy /= 8.0;
        cz /= 8.0;

        return new Point3d(cx, cy, cz);
    }

    /**
     *
     * @param polyline
     * @param bClosed
     * @return
     */
    public boolean intersects_raw(List<?> polyline, boolean bClosed) {

        // Cheap rejections come first: invalid box, a polyline whose own bounds miss this box, or
        // no vertices.
        if ( !isValid() )  return false;

        RvBoundingBox innerBB = RvAlgoPolyline.getBoundingBox(polyline);
        if( !innerBB.intersects_raw( this ) ) return false;

        int nbVertices = polyline != null ? polyline.size() : 0;
        if( nbVertices == 0 ) return false;

        Point3d C = center();

        Vector3d axisX = axisX();
        Vector3d axisY = axisY();
        Vector3d axisZ = axisZ();

        // The parser reads each element into a three-element array; an unsupported element type or
        // any rejected vertex makes the whole test false.
        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polyline);
        if (visitor == null) {
            return false;
        }

        double CPx;
        double CPy;
        double CPz;

        // dans ref de la BB
        double scalX;
        double scalY;
        double scalZ;

        double P[] = new double[3];
        List<Point2d> projXYdansRefBB = new ArrayList<Point2d>();
        List<Point2d> projXZdansRefBB = new ArrayList<Point2d>();

        for ( int i = 0; i < nbVertices; i++ ) {
            if (!visitor.test(polyline.get(i), P)) {
                return false;
            }

            CPx  = P[0] - C.x;
            CPy  = P[1] - C.y;
            CPz  = P[2] - C.z;

            // Dot products with the box axes give each vertex's coordinates in the box frame,
            // relative to the centre.
            scalX  = CPx * axisX.x + CPy * axisX.y + CPz * axisX.z;
            scalY  = CPx * axisY.x + CPy * axisY.y + CPz * axisY.z;
            scalZ  = CPx * axisZ.x + CPy * axisZ.y + CPz * axisZ.z;

            // Two planar projections are built from the same coordinates: onto XY and onto XZ of
            // the box frame.
            projXYdansRefBB.add( new Point2d( scalX, scalY ) );
            projXZdansRefBB.add( new Point2d( scalX, scalZ ) );
        }


        // relatif au centre de la BB
        RvBoundingBox2D BBXY = new RvBoundingBox2D();
        // Box rectangle relative to its centre: a box spanning x [0,2] and y [0,4] gives [-1,1] by
        // [-2,2].
        BBXY.add(new Point2d(m_BBmin.x - C.x, m_BBmin.y - C.y));
        BBXY.add( new Point2d(m_BBmax.x - C.x, m_BBmax.y - C.y) );

        // A miss in the XY projection rules out a hit; the polyline is then tested against the XZ
        // rectangle, and both must be crossed for true.
        if (!BBXY.intersectsLine_raw(projXYdansRefBB, bClosed))
            return false;

        RvBoundingBox2D BBXZ = new RvBoundingBox2D();
        BBXZ.add( new Point2d(m_BBmin.x - C.x, m_BBmin.z - C.z) );
        BBXZ.add( new Point2d(m_BBmax.x - C.x, m_BBmax.z - C.z) );

        if( !BBXZ.intersectsLine_raw( projXZdansRefBB, bClosed ) ) return false;

        // a la fin TODOO faire X.Y.Z

        return true;
    }

    /**
     * renvoie vrai si les deux boites sont valides et se coupent
     * @param BB
     * @return
     */
    @Override
    public boolean intersects_raw(RvBoundingBox BB) {

        // Either box being invalid means no intersection.
        if( !BB.isValid() ) return false;
        if(!isValid()) return false;

        // The boxes share a frame when both have no system or the systems are equal.
        boolean  bSameLocator = false ;
        RvCartesianSystem cartesian = BB.cartesianSystem();
        if(cartesian == null) {
            if (m_cartesian == null) {
                bSameLocator = true;
            } else {
                bSameLocator = false;
            }
        }
        else if( cartesian.equals( m_cartesian ) ) {
                bSameLocator = true;
        }
        else  bSameLocator = false;

        RvBoundingBox BBtmp = null;

        if( !bSameLocator ) {
            // pas le meme systeme : on exprime les coins de BB dans le mien
            BBtmp = new RvBoundingBox( m_cartesian );
            // Otherwise BB's eight global corners are added into a box in this frame, giving a box
            // that encloses BB as seen locally.
            for (int i=0; i<8; i++) {  BBtmp.add( BB.corner(i,false) );   }
        }
        else    BBtmp = BB;

        // Per-axis interval overlap; touching counts, so x ranges [0,1] and [1,2] intersect.
        double maxgauche = Math.max( m_BBmin.x , BBtmp.min().x ) ;
        double mindroit =  Math.min( m_BBmax.x, BBtmp.max().x ) ;
        if( maxgauche > mindroit) return false;
        maxgauche = Math.max( m_BBmin.y , BBtmp.min().y ) ;
        mindroit =  Math.min( m_BBmax.y , BBtmp.max().y ) ;
        if( maxgauche > mindroit) return false;

        maxgauche = Math.max( m_BBmin.z , BBtmp.min().z ) ;
        mindroit =  Math.min( m_BBmax.z , BBtmp.max().z ) ;
        if( maxgauche > mindroit) return false;

        return true;
    }

    /**
     * Etat de bb en intersection avec this.
     * @param bb
     * @return état de la bounding box
     */
    @Override
    public IRvRegion.IntersectState contains3_raw( RvBoundingBox bb) {

        // bb's bounds are compared directly with this box's local bounds; bb must be valid, since
        // min() and max() are null otherwise.
        Point3d vMin = bb.min(); // TODO gerer mon plan
        Point3d vMax = bb.max();

        // Test d'inclusion de la bounding box

        if      ( vMin.x >= m_BBmin.x && vMax.x <= m_BBmax.x &&
                vMin.y >= m_BBmin.y && vMax.y <= m_BBmax.y &&
                vMin.z >= m_BBmin.z && vMax.z <= m_BBmax.z )    return IRvRegion.IntersectState.INCLUDED;


        // INCLUDED when bb lies fully inside on all axes, EXCLUDED as soon as one axis separates
        // them, otherwise PARTIALLY: x ranges [0,4] against [3,5] overlap without inclusion.
        double maxgauche = Math.max( m_BBmin.x , vMin.x ) ;
        double mindroit =  Math.min( m_BBmax.x , vMax.x ) ;
        if( maxgauche > mindroit) return IRvRegion.IntersectState.EXCLUDED ;

        maxgauche = Math.max( m_BBmin.y , vMin.y ) ;
        mindroit =  Math.min( m_BBmax.y , vMax.y ) ;
        if( maxgauche > mindroit) return IRvRegion.IntersectState.EXCLUDED ;

        maxgauche = Math.max( m_BBmin.z , vMin.z ) ;
        mindroit =  Math.min( m_BBmax.z , vMax.z ) ;
        if( maxgauche > mindroit) return IRvRegion.IntersectState.EXCLUDED ;

        return IRvRegion.IntersectState.PARTIALLY ;
    }

    /**
     * coordonnees globales - doivent implementer IRvSpatialIndexingRecord
     * @param points
     */
    public void add(Class<?>[] points ) {

        // Null or empty arrays are ignored.
        if( points == null || points.length == 0) return;

        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(points);
        if (visitor == null) {
            return;
        }

        double[] coord = new double[3];
        for (Object record : points) {
            // Unlike the collection constructor, elements the parser rejects are skipped and the
            // loop goes on.
            if (visitor.test(record, coord)) add(  coord[0], coord[1], coord[2] );
        }
    }

    /**
     * coordonnees globales - doivent implementer IRvSpatialIndexingRecord
     * @param points
     */
    public void add(Iterable<?> points) {
        // All points count as active.
        add(points, null);
    }

    /**
     * coordonnees globales - doivent implementer IRvSpatialIndexingRecord
     * @param points
     * @param pointsActifs
     */
    public void add(Iterable<?> points, short[] pointsActifs) {

        if( points == null ) return;

        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(points);
        if (visitor == null) {
            return;
        }

        int ctr = 0;
        double[] coord = new double[3];
        for (Object record : points) {
            // Only points whose flag is 1 are added, and the parser is not called for the others;
            // ctr advances for every element, so flags align with iteration order and the array
            // needs at least one entry per point.
            if ((pointsActifs == null || pointsActifs[ctr] == 1) && visitor.test(record, coord)) {
                add(coord[0], coord[1], coord[2]);
            }
            ctr++;
        }
    }


    public void add(RvArrayPoint3f points)
    {
        // Null or empty arrays leave the box unchanged.
        if( points == null || points.size() == 0 ) return;

        for( int i=0; i< points.size(); i++ )
        {
            Point3f P = points.get(i);
            add( P );
        }


    }

    /**
     * Systemes cartesiennes identiques.
     * si pas le meme systeme, on ajoute les 8 coins
     * @param BB
     */
    public void add(RvBoundingBox BB) {

        // Null or invalid boxes add nothing.
        if( BB == null || !BB.isValid() ) return;

        boolean bSameSystem = false;

        RvCartesianSystem cartesian = BB.cartesianSystem();
        if(cartesian == null) {
            if (m_cartesian == null) {
                bSameSystem = true;
            } else {
                bSameSystem = false;
            }
        }
        else if( cartesian.equals( m_cartesian ) ) {
            bSameSystem = true;
        }
        else bSameSystem = false;

        if( !bSameSystem ) {     // TODO version property pour min max....

            // Different frames: BB's eight corners go in as global points and are converted by
            // add, so the result encloses BB's rotated shape.
            for (int i=0; i<8; i++) {   add( BB.corner(i,false) );   }

            return;
        }

        // Same frame: the two corners cover BB, since the per-axis extremes are all that matter.
        add(  BB.min().x, BB.min().y, BB.min().z ) ;
        add(  BB.max().x, BB.max().y, BB.max().z ) ;
    }

    /**
     * enhances a bounding box by an amount of meters around all the sides.
     * @param offsetToAdd
     */
    public void  enhance(double offsetToAdd) {

        // No-op for an invalid box or a zero offset.
        if ( !isValid() || offsetToAdd == 0) {
            return;
        }

        // Same offset on all three axes: box (0,0,0)-(2,2,2) with 0.5 becomes
        // (-0.5,-0.5,-0.5)-(2.5,2.5,2.5), each length growing by twice the offset.
        enhance(offsetToAdd, offsetToAdd, offsetToAdd);
    }

    /**
     * enhances a bounding box by an amount of meters around all the sides.
     * @param offsetToAddX
     * @param offsetToAddY
     * @param offsetToAddZ
     */
    public void  enhance(double offsetToAddX, double offsetToAddY, double offsetToAddZ) {

        if ( !isValid() ) { return; }

        // Half lengths grow by the offset, so each side moves outward by that amount; negative
        // offsets shrink the box.
        double halfLu = 0.5 * lengthX() + offsetToAddX;
        double halfLv = 0.5 * lengthY() + offsetToAddY;
        double halfLn = 0.5 * lengthZ() + offsetToAddZ;

        // These are global unit axes, so the expressions below reduce to the centre plus or minus
        // each half length on its own axis.
        Vector3d u = RvUtilGeom.axisX();
        Vector3d v = RvUtilGeom.axisY();
        Vector3d n = RvUtilGeom.axisZ();
        Point3d c = center();

        m_BBmin.set( c.x - halfLu * u.x - halfLv * v.x - halfLn * n.x ,
                c.y - halfLu * u.y - halfLv * v.y - halfLn * n.y  ,
                c.z - halfLu * u.z - halfLv * v.z - halfLn * n.z   );  // en coordonnees locales

        m_BBmax.set( c.x + halfLu * u.x + halfLv * v.x + halfLn * n.x   ,
                c.y + halfLu * u.y + halfLv * v.y + halfLn * n.y   ,
                c.z + halfLu * u.z + halfLv * v.z + halfLn * n.z    ) ;
    }

    /**
     * return a copy of this enhanced bounding box by an amount of meters around all the sides.
     * @param offsetToAdd
     */
    public RvBoundingBox getEnhanced(double offsetToAdd) {

        // Null for an invalid box; the copy keeps this box's system.
        if ( !isValid() ) { return null; }

        RvBoundingBox ret = new RvBoundingBox(this);
        ret.enhance(offsetToAdd);

        return ret;
    }

    @Override
    public boolean contains_raw(Point3d p) {
        // Point forms treat input as global and convert into the local frame.
        return contains_raw(p.x, p.y, p.z, true);
    }

    @Override
    public boolean contains_raw(Point3f p) {
        return contains_raw(p.x, p.y, p.z, true);
    }

    @Override
    public boolean contains_raw(double x, double y, double z) {
        return contains_raw(x, y, z, true);
    }



    /**
     * The box must be valid, as minF and maxF return null otherwise.
     */
    public Point3f [] getCorners(boolean bInLocalSystem)
    {
        Point3f []  ret = new Point3f[8];

        // minmax[0] holds min and minmax[1] holds max; each loop counter picks one bound for its
        // own axis.
        Point3f [] minmax = {
                minF(),maxF(),
        };


        int i=0;
        for( int dimX = 0; dimX <2; dimX++){
            for( int dimY = 0; dimY <2; dimY++){
                for( int dimZ = 0; dimZ <2; dimZ++){

                    // Order differs from corner(i): the index here is 4*dimX + 2*dimY + dimZ, so
                    // element 1 is (min x, min y, max z) while corner(1) is (max x, min y, min z).
                    Point3f P = new Point3f(minmax[dimX].x,minmax[dimY].y,minmax[dimZ].z);
                    if( !bInLocalSystem && m_cartesian != null) P = m_cartesian.localToGlobal( P );
                    ret [i++] = P;
                }
            }
        }

        return ret;
    }

    /**
     *
     * @param bInLocalSystem
     * @return bottom points in counter clockwise order
     */
    public Point3f [] getBottomTriangle(boolean bInLocalSystem){
        // All three points share min y, so the bottom face here is the y-min face: (min,min,min),
        // (min,min,max z) and (max x,min,max z).
        Point3f []  ret = new Point3f[3];

        Point3f [] minmax = { minF(),maxF(), };

        Point3f P = new Point3f(minmax[0].x,minmax[0].y,minmax[0].z);
        if( !bInLocalSystem && m_cartesian != null) P = m_cartesian.localToGlobal( P );

        ret [0] = P;

        P = new Point3f(minmax[0].x,minmax[0].y,minmax[1].z);
        if( !bInLocalSystem && m_cartesian != null) P = m_cartesian.localToGlobal( P );

        ret [1] = P;

        P = new Point3f(minmax[1].x,minmax[0].y,minmax[1].z);
        if( !bInLocalSystem && m_cartesian != null) P = m_cartesian.localToGlobal( P );

        ret [2] = P;

        return ret;
    }

    public Point3f getBottomCenter(boolean bInLocalSystem){

        // pts[0] and pts[2] are opposite corners of the y-min face, so their midpoint is its
        // centre: for (0,0,0)-(2,3,4) that is (1, 0, 2).
        Point3f [] pts = getBottomTriangle(bInLocalSystem);
        return RvUtilGeom.centre( pts[0],pts[2] );
    }

    /**
     * returns a cubic bounding box sized to the largest dimension. The center of the bounding box stays the same
     */
    public static RvBoundingBox makeCenteredCubicBB( RvBoundingBox bb ){

        // The largest length sets the cube side; a 2 by 3 by 4 box centred at (1, 1.5, 2) gives a
        // cube from (-1,-0.5,0) to (3,3.5,4).
        double maxDimension = Math.max( Math.max( bb.lengthX(), bb.lengthY() ), bb.lengthZ() ) ;
        RvBoundingBox newBB = new RvBoundingBox();
        // A single-point box is valid with zero lengths, so enhance then produces half lengths of
        // exactly half the largest dimension; the result has no system.
        newBB.add( bb.center() );
        newBB.enhance( maxDimension * 0.5  ) ;

        return newBB;
    }

    public Point3d getExtent(){
        // Max minus min per axis; the box must be valid since min() and max() return null
        // otherwise.
        return RvUtilGeom.soustrait( max(), new Vectors.Vector3d(min()) );
    }


    @Override
    public String toString()  {

        // Bounds are printed with two decimals; an invalid box gets a fixed text.
        if ( !isValid() ) return "Invalid BB";

        float  mi[] = minFA();
        float  ma[] = maxFA();
        return String.format("[%.2f, %.2f, %.2f], [%.2f, %.2f, %.2f]", mi[0], mi[1], mi[2], ma[0], ma[1], ma[2]);
    }

    @Override
    public RvBoundingBox getBoundingBox() {
        // A copy, so callers can change it without touching this box.
        return getCopy();
    }

    @Override
    public RvBoundingBox getLocalBoundingBox() {
        // Same copy as getBoundingBox; no separate local form exists here.
        return this.getBoundingBox();
    }

    @Override
    public ArrayList<Point3d> getUtilSurface(Point3d eye) {
        // Not supported by a plain box.
        throw new UnsupportedOperationException();
    }

    @Override
    public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian) {
        // Not supported by a plain box.
        throw new UnsupportedOperationException();
    }

    @Nullable
    public RvBoundingBox getTransformedBoundingBox(Matrices.Mat4d mtxToApply) {
        // A null matrix yields a plain copy, even of an invalid box; an invalid box with a matrix
        // yields null.
        if (mtxToApply == null)
            return new RvBoundingBox(this);

        if (!isValid())
            return null;

        // The result has no system and holds the bounds of the eight transformed local corners; a
        // 90-degree turn about Z maps x [0,2], y [0,1] to x [-1,0], y [0,2].
        RvBoundingBox bounds = new RvBoundingBox();

        // One point is reused for all eight corners; bounds.add reads it before it is overwritten.
        Point3d P = new Point3d();

        // Find bottom face.
        P.set(m_BBmin.x, m_BBmin.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P);

        P.set(m_BBmax.x, m_BBmin.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P);

        P.set(m_BBmax.x, m_BBmax.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P);

        P.set(m_BBmin.x, m_BBmax.y, m_BBmin.z);
        mtxToApply.transform(P);
        bounds.add(P);

        // Find top face.
        P.set(m_BBmin.x, m_BBmin.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P);

        P.set(m_BBmax.x, m_BBmin.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P);

        P.set(m_BBmax.x, m_BBmax.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P);

        P.set(m_BBmin.x, m_BBmax.y, m_BBmax.z);
        mtxToApply.transform(P);
        bounds.add(P);

        return bounds;
    }



    /**
     * Returns a bounding box with corners:
     * [ this.minx + ofsetX, this.miny + offsetY, this.minz + offsetZ, this.maxx + offsetX, this.maxy + offsetY, this.maxz + offsetZ ]
     * @param offsetX
     * @param offsetY
     * @param offsetZ
     * @return
     */
    public RvBoundingBox getTranslatedBoundingBox(double offsetX, double offsetY, double offsetZ) {

        // Null when invalid; the offsets are added to the local bounds and the result carries no
        // system.
        if (!isValid()) return null;

        RvBoundingBox bounds = new RvBoundingBox();

        // Example: (0,0,0)-(1,1,1) moved by (2, 0, -1) gives (2,0,-1)-(3,1,0).
        bounds.add( m_BBmin.x + offsetX, m_BBmin.y + offsetY, m_BBmin.z + offsetZ );
        bounds.add( m_BBmax.x + offsetX, m_BBmax.y + offsetY, m_BBmax.z + offsetZ );

        return bounds;
    }


    @Override
    public Matrices.Mat4f getTransformationMatrix() {
        // A box has no transformation of its own, so the identity is returned.
        return RvMatrixTransformation.getIdentity4f();
    }

    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) {
        // Not supported by a plain box.
        throw new UnsupportedOperationException();
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
    {
        // Not supported by a plain box.
        throw new UnsupportedOperationException();
    }
    @Override
    public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referencePropertie, boolean bFireEvent, boolean bLightOperation)
    {
        // Not supported by a plain box.
        throw new UnsupportedOperationException();
    }



    public static RvBoundingBox getRectangleBoundingBox(RvCartesianSystem srcCartesian, RvCartesianSystem destCartesian, double lengthU, double lengthV){

        // The rectangle is centred at the source origin in its XY plane; each corner goes to
        // global, then into the destination frame, and the system-less result holds destination
        // coordinates. When both systems coincide, lengths 4 and 2 give (-2,-1,0)-(2,1,0).
        RvBoundingBox BBinDestCartesian = new RvBoundingBox();
        Point3d P = srcCartesian.localToGlobal( -0.5 * lengthU , -0.5 * lengthV , 0 ) ;
        BBinDestCartesian.add( destCartesian.globalToLocal(P) );

        P =  srcCartesian.localToGlobal(  0.5 * lengthU , -0.5 * lengthV , 0 ) ;
        BBinDestCartesian.add( destCartesian.globalToLocal(P) );

        P =  srcCartesian.localToGlobal( 0.5 * lengthU   ,   0.5 * lengthV ,   0 ) ;
        BBinDestCartesian.add( destCartesian.globalToLocal(P) );

        P =  srcCartesian.localToGlobal( -0.5 * lengthU  ,   0.5 * lengthV ,   0 ) ;
        BBinDestCartesian.add( destCartesian.globalToLocal(P) );

        return BBinDestCartesian;
    }



    /**
     *
     * @param bInLocalSystem ne pas convertir en global
     * @return
     */
    public Stream<Points.Point3d>  corners( boolean bInLocalSystem ) {

        // A fresh point per corner; for an invalid box the stream yields eight nulls.
        return  IntStream.range(0, 8).mapToObj( i -> {
            return corner( i, bInLocalSystem  )   ;
        });
    }

    /**
     *
     * @param scratch seul point a etre alloue
     * @param bInLocalSystem ne pas convertir en global
     * @return
     */
    public Stream<Points.Point3d>  corners( Points.Point3d scratch, boolean bInLocalSystem ) {

        // Every element reuses scratch unless localToGlobal replaced it, so each corner must be
        // consumed before the next one is produced; collecting the stream would keep eight
        // references to one point. No validity check is made here.
        return  IntStream.range(0, 8).mapToObj( i -> {
            return corner( i, bInLocalSystem, scratch  )   ;
        });
    }




    /**
     * etat vis-a-vis d'une seule region isolee
     * @return
     */
    public  IRvRegion.IntersectState calcIntersectStateClippingContainers(
            RvProject refProject,
            ClippingContainer regIsolated )
    {
        // A null container means no isolation list, and with no exclusions the result is INCLUDED.
        List<RegionContainer> regsIsolatedAsRegions = null ;
        if( regIsolated != null ) {
            regsIsolatedAsRegions = new ArrayList<>();
            regsIsolatedAsRegions.add( regIsolated );
        }

        return calcIntersectStateClipping( refProject, IRvRegion.IntersectMode.UNION, regsIsolatedAsRegions, null );
    }

    /**
     *
     * @param intersectionMode
     * @param regsIsolated
     * @param regsExcluded
     * @return
     */
    public  IRvRegion.IntersectState calcIntersectStateClippingContainers(
            RvProject refProject,
            IRvRegion.IntersectMode intersectionMode,
            List<ClippingContainer> regsIsolated,
            List<ClippingContainer> regsExcluded )
    {
        // Element-by-element copies turn the ClippingContainer lists into RegionContainer lists
        // for the shared method; null lists stay null.
        List<RegionContainer> regsIsolatedAsRegions = null ;
        if( regsIsolated != null ) {
            regsIsolatedAsRegions = new ArrayList<>();
            for ( ClippingContainer reg : regsIsolated ) {
                regsIsolatedAsRegions.add( reg );
            }
        }

        List<RegionContainer> regsExcludedAsRegions = null;
        if( regsExcluded != null ) {
            regsExcludedAsRegions = new ArrayList<>();
            for ( ClippingContainer reg : regsExcluded ) {
                regsExcludedAsRegions.add( reg );
            }
        }

        return calcIntersectStateClipping( refProject, intersectionMode, regsIsolatedAsRegions, regsExcludedAsRegions );
    }

    /**
     *
     * @param intersectionMode
     * @param regsIsolated
     * @param regsExcluded
     * @return
     */
    public  IRvRegion.IntersectState calcIntersectStateClipping (
            RvProject refProject,
            IRvRegion.IntersectMode intersectionMode,
            List<RegionContainer> regsIsolated,
            List<RegionContainer> regsExcluded  ) {

        // Exclusions are evaluated first; each region is tested with the transition matrix between
        // refProject and the container's project.
        IRvRegion.IntersectState state = null;

        //Calculate excluded first
        IRvRegion.IntersectState stateFromExclusions = IRvRegion.IntersectState.INCLUDED;
        if (regsExcluded != null) {
            for (RegionContainer contRegion : regsExcluded) {
                IRvRegion region = contRegion.getRegion();
                if (region == null) {
                    // A container without a region is logged and skipped.
                    Rvlog.logger.error("Container has null region") ;
                    continue;
                }
                IRvRegion.IntersectState stateThisRegion = region.contains3( this , RvProjectManager.getTransitionMatrix( refProject, contRegion.getRelatedProject() ) ) ;
                // A box fully inside any excluded region is EXCLUDED at once; partial overlap only
                // downgrades the exclusion result to PARTIALLY.
                if ( stateThisRegion == IRvRegion.IntersectState.INCLUDED)
                    return IRvRegion.IntersectState.EXCLUDED;

                if ( stateThisRegion == IRvRegion.IntersectState.PARTIALLY)
                    stateFromExclusions = IRvRegion.IntersectState.PARTIALLY;
            }
        }

        state = stateFromExclusions;
        // Without isolated regions the exclusion result is final.
        if (regsIsolated == null || regsIsolated.isEmpty())
            return state;

        // INTERSECTION mode: the box must lie in every isolated region; one EXCLUDED ends the loop
        // with EXCLUDED, and any PARTIALLY downgrades the result.
        if ( intersectionMode == IRvRegion.IntersectMode.INTERSECTION)
        {
            state = stateFromExclusions;
            for (RegionContainer region : regsIsolated) {
                IRvRegion.IntersectState stateThisRegion = region.getRegion().contains3(this, RvProjectManager.getTransitionMatrix( refProject, region.getRelatedProject() ));
                if ( stateThisRegion == IRvRegion.IntersectState.EXCLUDED)
                {
                    state = IRvRegion.IntersectState.EXCLUDED;
                    break;
                }
                else if(  stateThisRegion == IRvRegion.IntersectState.PARTIALLY)
                    state = IRvRegion.IntersectState.PARTIALLY;
            }
        }
        else
        {
            // Any other mode acts as a union: start EXCLUDED, take the exclusion result at the
            // first region containing the box, and note partial overlaps as PARTIALLY.
            state = IRvRegion.IntersectState.EXCLUDED;
            for (RegionContainer region : regsIsolated) {
                IRvRegion.IntersectState stateNew = null;
                try{
                    stateNew = region.getRegion().contains3(this, RvProjectManager.getTransitionMatrix( refProject, region.getRelatedProject() ));
                }
                catch (Exception e)
                {
                    // An exception from a region is logged and leaves stateNew null, so that
                    // region changes nothing.
                    Rvlog.logger.error( "error in " + "calcIntersectStateClipping" ) ;
                    Rvlog.logger.error(Rvlog.toString(e)) ;
                }
                // Example: exclusions gave PARTIALLY, and isolated regions yield PARTIALLY then
                // INCLUDED; the first sets PARTIALLY and the second stops the loop with the
                // exclusion result, PARTIALLY.
                if( stateNew == IRvRegion.IntersectState.INCLUDED)
                {
                    state = stateFromExclusions;
                    break;
                }
                else if( stateNew == IRvRegion.IntersectState.PARTIALLY )
                    state = IRvRegion.IntersectState.PARTIALLY;
            }
        }

        return state;
    }

    /**
     *
     * @param eyeLocal
     * @param dirLocal
     * @param u
     * @param v
     * @param n
     * @param indices
     * @return
     */
    private IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnSide_raw(Point3d eyeLocal, Vector3d dirLocal, Vector3f u, Vector3f v, Vector3f n, Point4i indices) {

        // indices.x and indices.z name opposite corners of one face, so the vector between them is
        // the face diagonal.
        Point3d P1= corner(indices.x, true);
        Point3d P3 = corner(indices.z, true);

        double diagx = P3.x - P1.x;
        double diagy = P3.y - P1.y;
        double diagz = P3.z - P1.z;

        // Projecting the diagonal on u and v gives the face sides: corners 0 and 2 of a 2 by 3 by
        // 4 box, with u along X and v along Y, give half lengths 1 and 1.5 around centre (1, 1.5,
        // 0).
        double halfLu = 0.5 * abs ( RvUtilGeom.produitScalaire( diagx, diagy, diagz, u.x,u.y,u.z ) );
        double halfLv = 0.5 * abs ( RvUtilGeom.produitScalaire( diagx, diagy, diagz, v.x,v.y,v.z ) );

        Point3d C = RvUtilGeom.centre(P1,P3);

        return RvCartesianSystem.getRayCastedSurfaceElementOnRectangle_raw(
                eyeLocal.x, eyeLocal.y, eyeLocal.z,
                dirLocal.x, dirLocal.y, dirLocal.z, true,
                C.x, C.y, C.z,
                u.x, u.y, u.z,
                v.x, v.y, v.z,
                n.x, n.y, n.z,
                2.0 * halfLu, 2.0 * halfLv);
    }

    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {

        // Keeps only hits toward which the ray points.
        return getRayCastedSurfaceElement_raw(eye, dir, true);
    }


    /**
     * as a surface
     * @param eye
     * @param dir
     * @return
     */
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, boolean bKeepOnlyIfTowards) {

        // Null for an invalid box.
        if( !isValid() ) return null;

        IRvMutableSpatialIndexingRecord closestRec = null;
        double closestD = Double.POSITIVE_INFINITY;

        double x0 = eye.x ;
        double y0 = eye.y ;
        double z0 = eye.z ;

        double ux = dir.x;
        double uy = dir.y;
        double uz = dir.z;

        // The eye is converted as a point and the direction as a vector, so the whole cast runs in
        // the local frame.
        if(m_cartesian != null){
            x0 = m_cartesian.getLocalX(eye.x, eye.y, eye.z) ;
            y0 = m_cartesian.getLocalY(eye.x, eye.y, eye.z) ;
            z0 = m_cartesian.getLocalZ(eye.x, eye.y, eye.z) ;

            ux = m_cartesian.getLocalX_Vector(dir.x, dir.y, dir.z) ;
            uy = m_cartesian.getLocalY_Vector(dir.x, dir.y, dir.z) ;
            uz = m_cartesian.getLocalZ_Vector(dir.x, dir.y, dir.z) ;
        }


        Point3d eyeLocal = new Point3d( x0,y0,z0 );

        /**  cas particulier
         * pas de surface, un seul axe est libre
         * 0  dans la dim
         */

        boolean[] bIsZeroLength = new boolean[] { lengthX() < RvAlgoSettings.EPSILON ,
                                                lengthY() < RvAlgoSettings.EPSILON ,
                                                lengthZ() < RvAlgoSettings.EPSILON
                                                    };
        // Lengths under the epsilon count as zero; two or more such axes leave no faces to hit.
        int nbZeroLengths = 0;
        for ( int i = 0; i < 3; i++ ){ nbZeroLengths += bIsZeroLength[i] ? 1 : 0 ; }

        if ( nbZeroLengths > 1 )
        {
            List<Point3d> segment = new ArrayList<>();
            // All three zero means a single point (min); exactly two means a segment from min to
            // max. Either goes to the polyline ray cast with a 0.01 tolerance.
            if ( nbZeroLengths == 3)
            {
                segment.add( m_BBmin );
            }
            else
            {
                segment.add( m_BBmin );
                segment.add(m_BBmax );
            }
            return RvAlgoPolyline.getRayCastedSurfaceElement_raw( segment, eye, dir, 0.01 );
        }


        // Each of the six faces is tested as a rectangle in its own side system, using the face
        // dimensions from getDimensionInSideCartesian.
        for( int i = 0 ; i < 6 ; i++){

            /**
             * get RvCartesianSystem plaque orientee sur le coté comme on l'imagine !
             * ref de la cartesienne de hauteur 0
             */
            RvCartesianSystem cart = getSideCartesian(i);
            if (cart == null) { continue; }

            Point2d dimInCart = getDimensionInSideCartesian(i);  // en coords de "la case"  rectangle longueur largeur
            if (dimInCart == null) { continue; }

            IRvMutableSpatialIndexingRecord rec =
                    cart.getRayCastedSurfaceElementOnRectangle_raw(x0,y0,z0,ux,uy,uz,bKeepOnlyIfTowards, dimInCart.x, dimInCart.y);

            // est-ce plus proche que les autres cotes
            if ( rec != null ) {
                // Keeps the hit nearest the eye, measured in the local frame.
                double d = RvUtilGeom.distance(rec.getCoordsD(), eyeLocal);
                if ( d < closestD) {
                    closestD = d;
                    closestRec = rec;
                }
            }
        } // boucle les 6 cotes

        // No face hit gives null.
        if( closestRec == null ) return null ;

        // The hit point goes back to global as a point, while the normal is turned by the vector
        // conversion alone and stored packed.
        if(m_cartesian != null){
            // retour en coordonnees globales
            closestRec.setCoord( m_cartesian.localToGlobal(closestRec.getCoords() ) );

            Vector3f n = closestRec.getNormal();
            if ( n != null ) {
                double nx  = m_cartesian.getGlobalX_Vector(n.x, n.y, n.z) ;
                double ny  = m_cartesian.getGlobalY_Vector(n.x, n.y, n.z) ;
                double nz  = m_cartesian.getGlobalZ_Vector(n.x, n.y, n.z) ;
                closestRec.setNormalPacked(  RvNormalTool.normal2defaultNormalPacked(nx, ny, nz, 10) );
            }
        }

        return closestRec;
    }


    /**
     *
     * @param rayOrig
     * @param rayDir
     * @param plane
     * @param OutT
     * @param OutVD
     * @return
     */
    private static boolean ray_to_plane( Point3d rayOrig, Vector3d rayDir,
                                         Vector4d plane,
                                         double[] OutT,
                                         double[] OutVD) {

        // vd is the direction's component along the plane normal; 0 means the ray is parallel and
        // no parameter exists.
        OutVD[0] = RvUtilGeom.signedDistanceToPlane_Vector(rayDir.x, rayDir.y, rayDir.z, plane );
        if(OutVD[0] == 0.0) return false;

        // t puts orig + t * dir on the plane: an origin at signed distance 2 with vd = -1 gives t
        // = 2.
        OutT[0] = - RvUtilGeom.signedDistanceToPlane (rayOrig.x,rayOrig.y,rayOrig.z, plane ) /OutVD[0];
        return true;
    }



    /**
     *
     * @param plane
     * @param aabb_min
     * @param aabb_max
     * @return
     */
    private static List<Point3d> calc_plane_aabb_intersection_points(Vector4d plane,
                                                                                        Point3d aabb_min,
                                                                                        Point3d aabb_max ) {
        // Each of the twelve edges is cast as a ray whose direction is the full edge, so 0 <= t <=
        // 1 means the plane crosses that edge; a corner lying on the plane is found once per edge
        // touching it, up to three times.
        double[]  vd = new double[1];
        double[]  t = new double[1];
        List<Point3d> out_points  = new ArrayList<Point3d>() ;

        // Test edges along X axis, pointing right.
        Vector3d dir = new Vector3d(aabb_max.x - aabb_min.x,0.0,0.0);

        // First X edge starts at min; a zero-length axis gives a zero direction, vd = 0, and no
        // points from those edges.
        Point3d orig = aabb_min ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        // The other three X edges start at the corners with min x and the remaining y and z
        // combinations.
        orig = new Point3d ( aabb_min.x,aabb_max.y,aabb_min.z) ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_min.x,aabb_min.y,aabb_max.z) ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_min.x,aabb_max.y,aabb_max.z) ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }



        // Test edges along Y axis, pointing up.
        dir = new Vector3d(0.0,aabb_max.y - aabb_min.y,0.0 );

        // Y edges start at the four corners with min y.
        orig = new Point3d ( aabb_min.x,aabb_min.y,aabb_min.z ) ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_max.x,aabb_min.y,aabb_min.z)  ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_min.x,aabb_min.y,aabb_max.z)  ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_max.x,aabb_min.y,aabb_max.z)  ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }



        // Test edges along Z axis, pointing forward.
        dir = new Vector3d(0.0,0.0,aabb_max.z - aabb_min.z);

        // Z edges start at the four corners with min z.
        orig = new Point3d ( aabb_min.x,aabb_min.y,aabb_min.z)    ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_max.x,aabb_min.y,aabb_min.z)    ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_min.x,aabb_max.y,aabb_min.z)    ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }

        orig = new Point3d ( aabb_max.x,aabb_max.y,aabb_min.z)    ;
        if (ray_to_plane(orig, dir, plane, t, vd)){
            if((0.0<= t[0] )  && ( t[0] <=1.0 )){
                out_points.add( RvUtilGeom.additionne(orig, dir, t[0] ) ) ;
            }
        }


        return out_points;
    }


    /**
     *
     * @param points
     * @param plane
     */
    private static void sort_points(List<Point3d> points,Vector4d plane ) {
        // Null or empty lists are left unchanged.
        if ( RvUtil.isNullOrEmpty( points ) ) return;

        Vector3d plane_normal  = new Vector3d( plane.x,plane.y,plane.z);
        Point3d origin = points.get(0) ;

        // The first point is the pivot: a pair is reported as 1 when the cross product of their
        // offsets from it points against the plane normal, and as 0 otherwise.
        points.sort( ( (p1, p2 ) -> {
            Vector3d v = RvUtilGeom.produitVectoriel(  p1.x - origin.x, p1.y - origin.y, p1.z - origin.z,   p2.x - origin.x, p2.y - origin.y, p2.z - origin.z );
            double dotProduct = RvUtilGeom.produitScalaire( v, plane_normal);
            return (dotProduct < 0.0 ? 1 : 0 );
        }) ) ;
    }


    public boolean  isFloatCompliant() {

        // Invalid boxes fail; all six bound values must pass the per-value check.
        if(!isValid(this)) return false;
        if( isFloatCompliant(m_BBmin.x ) && isFloatCompliant(m_BBmin.y ) && isFloatCompliant(m_BBmin.z  )
            && isFloatCompliant(m_BBmax.x ) && isFloatCompliant(m_BBmax.y )  && isFloatCompliant(m_BBmax.z)){
            return true;
        }

        return false;
    }

    public static boolean isFloatCompliant(double val) {
        // Strict test on magnitude: 2139999.5 passes, while 2140000 and -2140000 fail.
        if (java.lang.Math.abs(val) < absoluteFloatThreshold) {
            return true;
        }
        return false;
    }

    public boolean isShortCompliant()
    {
        // Same rule as the float check with the smaller threshold, so 31.9 passes and 32 fails.
        if(!isValid(this)) return false;
        if( isShortCompliant(m_BBmin.x) && isShortCompliant(m_BBmin.y) && isShortCompliant(m_BBmin.z)
            && isShortCompliant(m_BBmax.x) && isShortCompliant(m_BBmax.y) && isShortCompliant(m_BBmax.z)){
            return true;
        }

        return false;
    }

    public static boolean isShortCompliant(double val) {
        if (java.lang.Math.abs(val) < absoluteShortThreshold) {
            return true;
        }
        return false;
    }

    /**
     * getRangeComplianceType returns only the three RANGE values; NONE is never produced by this
     * class.
     */
    public static enum RangeComplianceType {
        NONE,
        RANGE_SHORT,
        RANGE_FLOAT,
        RANGE_DOUBLE,
    }

    /**
     * The short threshold is below the float threshold, so a short-compliant box is always
     * float-compliant too.
     */
    private static final int    absoluteShortThreshold = 32;
    private static final int    absoluteFloatThreshold = 2140000;

    /**
     * The two scales are reciprocals: 1000 times 0.001 gives 1.
     */
    public static final float   floatToShortScale      = 1000.0f;
    public static final float   shortToFloatScale      = 0.001f;

    public RangeComplianceType getRangeComplianceType() {
        // The short check runs first; an invalid box fails both checks and comes out as
        // RANGE_DOUBLE.
        return isShortCompliant() ? RangeComplianceType.RANGE_SHORT
                : (isFloatCompliant() ? RangeComplianceType.RANGE_FLOAT : RangeComplianceType.RANGE_DOUBLE);
    }

    /**
     *
     * @return
     */
    public RvPrimBox createPrimBox (){

        // The box must be valid, since center() is null otherwise; the primitive gets the three
        // lengths and a translation to the local centre, and no rotation from the system is
        // carried over.
        RvPrimBox box  = new RvPrimBox(null);

        box.lengthX =   lengthX();
        box.lengthY =   lengthY();
        box.lengthZ =   lengthZ();

        Mat4d matToData = RvMatrixTransformation.createIdentityMatrix();

        matToData.setTranslation(new Vector3d( center() ));
        box.setTransformationMatrix(matToData);
        return box;
    }

    @Override
    public RvPivot getStructurePivot(int i) {
        // A plain box has no pivots, so every index yields null.
        return null;
    }

    @Override
    public RvPivot getUserDefinedPivot(int i) {
        return null;
    }

    @Override
    public int nbStructurePivots() {
        // Consistent with hasPivots being false: both pivot counts are 0.
        return 0;
    }

    @Override
    public int nbUserDefinedPivots() {
        return 0;
    }

    @Override
    public boolean hasPivots() {
        return false;
    }

    /**
     * Selection is always refused, and selectedPivotIndex stays 0.
     */
    @Override
    public boolean setSelectedPivotIndex(int s) {       return false;  }

    @Override
    public int selectedPivotIndex() {
        return 0;
    }

    /**
     * Nothing to update, since no pivots exist.
     */
    @Override
    public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {    }


}
