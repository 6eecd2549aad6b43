/*
 * Draws a scrollable task planning chart: a name column on the left, up to x = 400, and a time
 * axis to its right whose scale runs from seconds to months through DisplayGranularity. The start
 * of the shown window is held in m_cal and the scale in m_planningDisplayGranularity. Painting,
 * hit testing, panning by drag, Ctrl+wheel zoom and clicks all read and move these two values.
 * drawSelectMyPlanning is one pass used for both painting and hit testing: it refreshes the column
 * layout, hands the rows to the module's RvMy4DPlanning, then draws markers and the header over
 * them. Dates map to pixels linearly through getXCoordForDate and back through getDateForXCoord,
 * both scaled by the granularity's span in seconds.
 */
package planning;

import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import planning.helper.IRvPopupProvider;
import planning.helper.IRvSelectionContext;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

import rv3D.Nullable;

import tuples.Points.Point2d;
import tuples.Points.Point2f;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvPopupContent;
import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.units.UnitOfTime;

import view.gen.IEventConsumer;
import view.gen.RvPanel;

/**
 * affiche une planification de tâches
 */
public class RvPanelTaskPlanning extends JLayeredPane implements
		RvMy4DPlanningListener, MouseListener, MouseMotionListener,
		MouseWheelListener, KeyListener, ComponentListener,
		IEventConsumer, IRvUpdatable
{
	protected static final boolean taskEditionAllowed = false ;
	
	/**
	 * Zoom levels of the time axis. Each constant carries a span in hours that the default length
	 * methods use. SECONDLY and MINUTLY override to give windows of 12 seconds and 12 minutes, and
	 * MONTHLY overrides to sum real month lengths. HALF_DAY's 168 hours equal seven days and
	 * WEEKLY's 12 × 7 × 10 = 840 hours equal five weeks, matching the NB_DAYS_DISPLAYED and
	 * NB_WEEKS_DISPLAYED column counts.
	 */
	public enum DisplayGranularity{
		SECONDLY(12){
			// The span is returned straight in seconds, NB_SECONDS_DISPLAYED (12), instead of
			// being derived from minutes.
			@Override
			public int calculateLengthOfDisplayInSeconds(Calendar start){
				return NB_SECONDS_DISPLAYED;
			}			
		},MINUTLY(12){
			// A span of 12 minutes; the inherited seconds method multiplies it by 60, giving 720
			// seconds.
			@Override
			public int calculateLengthOfDisplayInMinutes(Calendar start){
				return NB_MINUTES_DISPLAYED;
			}			
		},HOURLY(12),HALF_DAY(168),WEEKLY(12 * 7 * 10),
		MONTHLY(0){
			// Sums the actual lengths of NB_MONTHS_DISPLAYED consecutive months from start's
			// month, so the span follows the calendar. Month values past December roll into the
			// next year through the lenient Calendar.set. Twelve months that include a 28-day
			// February sum to 365 days, which is 525600 minutes.
			@Override
			public int calculateLengthOfDisplayInMinutes(Calendar start){
				int days = 0;
				Calendar cloneDate = Calendar.getInstance();
				for (int i = 0; i < NB_MONTHS_DISPLAYED; i++) {
					cloneDate.set(start.get(Calendar.YEAR),
							start.get(Calendar.MONTH) + i, start.get(Calendar.DATE));
					days += cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH);
				}
				return days*24*60;
			}
		},YEAR(735840);

		
		/**
		 * Span of the window in hours for constants that keep the default length methods. It is 0
		 * for MONTHLY, whose override does not read it.
		 */
		public int numberOfHours ;

		/**
		 * Maps a time unit to the granularity used to show it. Milliseconds and seconds both give
		 * SECONDLY, and hours and days both give HOURLY. Any other unit returns null, which
		 * callers have to handle.
		 */
		public static DisplayGranularity fromTimeUnit(UnitOfTime time){
			switch(time)
			{
				case MILLISECONDS:
					return SECONDLY;
				case SECONDS:
					return SECONDLY;
				case MINUTES:
					return MINUTLY;
				case HOURS:
					return HOURLY;
				case DAY:
					return HOURLY;
				default:
					return null;
			}
		}

		private DisplayGranularity(int num){
			numberOfHours = num;
		}
		/**
		 * numberOfHours × 60, so HOURLY gives 720 minutes.
		 */
		public int calculateLengthOfDisplayInMinutes(Calendar start){
			return numberOfHours * 60;
		}
		/**
		 * Derived from the minutes span unless a constant overrides it. HOURLY gives 43200 seconds
		 * and MINUTLY 720.
		 */
		public int calculateLengthOfDisplayInSeconds(Calendar start){
			return calculateLengthOfDisplayInMinutes(start) * 60;
		}
		

		/**
		 * largeur en pixels d'une unité de temps (dépend du type d'affichage)
		 * 
		 */
		public int getUnitWidthAt(Calendar start,int width){
			// Pixels per column: the given width divided by the level's column count, truncated.
			// With 1200 pixels, HOURLY gives 1200/12 = 100 and WEEKLY 1200/5 = 240. The only
			// constant without a case here is YEAR, which takes the share of the full span covered
			// by start's month. mouseDragged uses the result to count whole units dragged.
			int availableWidthForDisplay = width;
			// Holds the span in seconds whatever its name says; only the default branch reads it.
			int totalNbMinutesToDisplay = calculateLengthOfDisplayInSeconds(start);
			int  unitWidth = 0;
			switch(this)
			{
				case SECONDLY:
					unitWidth = (int)(availableWidthForDisplay*1.f/NB_SECONDS_DISPLAYED);
					break;
				case MINUTLY:
					unitWidth = (int)(availableWidthForDisplay*1.f/NB_MINUTES_DISPLAYED);
					break;
				case HOURLY:
					unitWidth = (int)(availableWidthForDisplay*1.f/NB_HOURS_DISPLAYED);
					break;
				case HALF_DAY:
					unitWidth = (int)(availableWidthForDisplay*1.f/NB_DAYS_DISPLAYED);
					break;
				case WEEKLY:
					unitWidth = (int)(availableWidthForDisplay*1.f/NB_WEEKS_DISPLAYED);
					break;
				case MONTHLY:
					unitWidth = (int)(availableWidthForDisplay*1.f/NB_MONTHS_DISPLAYED);
					break;
				default:
					// Length of start's month in minutes, divided by the whole span and scaled to
					// the width: the pixels that one month covers.
					Calendar cloneDate = Calendar.getInstance();
					cloneDate.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
					int daysInThisMonth = cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH);
					int totalNbMinutesForThisMonthToDisplay = daysInThisMonth*24*60;
					unitWidth = (int)(availableWidthForDisplay * (float)totalNbMinutesForThisMonthToDisplay / totalNbMinutesToDisplay);
					break;
			}
			return unitWidth;
		}
	}
	/**
	 * Mutable layout state of the time axis, shared by drawing and input handling. Only
	 * m_displayGranularity is set from outside. fillPlanningDisplayGranularity rewrites the other
	 * fields on every drawing or hit-testing pass, so they describe the last pass.
	 */
	public class RvPlanningDisplayGranularity{
		public DisplayGranularity m_displayGranularity = DisplayGranularity.MONTHLY;
		/**
		 * Pixels per day of m_cal's year; written only for MONTHLY.
		 */
		double m_UnitSize = 0;
		int m_columnSize = 0;
		/**
		 * Number of columns the window is divided into. It is 0 until the first fill, so before
		 * any paint the half-window shift in setCalendar is zero.
		 */
		public int m_numberOfColumn = 0;
		/**
		 * Calendar field value of the first column (second, minute, hour, day of week, week of
		 * year or month). getColumnTextInt adds the column index to it.
		 */
		int m_columnStart = 0;
		/**
		 * Set per granularity by fillPlanningDisplayGranularity to the column count minus one, to
		 * 1 or to 0.
		 */
		int m_conditionN_1 = 0 ;
		// libellé de la période courante
		String m_n = "" ;
		// libellé de la période suivante
		String m_n_1 = "" ;

		RvPlanningDisplayGranularity(DisplayGranularity currentDisplayType){
			m_displayGranularity = currentDisplayType;
		}

		public DisplayGranularity getDisplayGranularity() { return m_displayGranularity; }
	}
	public RvPlanningDisplayGranularity getPlanningDisplayGranularity() { return m_planningDisplayGranularity; }
	/**
	 * x position where the name column ends and the time axis begins. Every date-to-pixel result
	 * is offset by it, and the width handed to getXCoordForDate is reduced by it.
	 */
	public static int VERTICAL_HEARDER_LINE_POS = 400;
	/**
	 * Heights of the two header rows: the top row holds period labels (m_n, m_n_1) and the second
	 * holds column labels. HORIZONTAL_HEARDER_LINE_POS and POS2 are their bottom edges, 40 and 80.
	 * They are computed once when the class loads, so changing the sizes later does not move them.
	 */
	public static int HEADER_LINE_SIZE_1 = 40;
	public static int HEADER_LINE_SIZE_2 = 40;
	public static int HORIZONTAL_HEARDER_LINE_POS = RvPanelTaskPlanning.HEADER_LINE_SIZE_1;
	public static int HORIZONTAL_HEARDER_LINE_POS2 = RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS + RvPanelTaskPlanning.HEADER_LINE_SIZE_2;

	/**
	 * Row heights for a business line and for each activity under it; getPlanningFullHeight adds
	 * them up. ICONE_SIZE is 80% of an activity row: (int) 24.0 = 24.
	 */
	public static int BUSINESS_LINE_SIZE = 40;
	public static int ACTIVITY_LINE_SIZE = 30;
	public static int ICONE_SIZE= (int)(0.8*RvPanelTaskPlanning.ACTIVITY_LINE_SIZE);

	/**
	 * Last key reported through consumeKeyEvent. VK_CONTROL switches the wheel from scrolling to
	 * zooming, and each zoom resets the value to -1.
	 */
	int keyPressed = -1;
	/**
	 * Snapshot of the selected task's start and end, taken on click and on release. mouseDragged
	 * measures moves and limits from these, not from the live task dates.
	 */
	Calendar m_editStartDate = Calendar.getInstance();
	Calendar m_editEndDate = Calendar.getInstance();

	
	/**
	 * Starts at MONTHLY; the Ctrl+wheel zoom changes it.
	 */
	protected RvPlanningDisplayGranularity m_planningDisplayGranularity = new RvPlanningDisplayGranularity(DisplayGranularity.MONTHLY);
	
	/**
	 * Column counts per level, read by the enum and by fillPlanningDisplayGranularity.
	 * NB_DAYS_DISPLAYED also sets how many extra columns the drawing loops run past
	 * m_numberOfColumn.
	 */
	protected static final int NB_SECONDS_DISPLAYED = 12;
	protected static final int NB_MINUTES_DISPLAYED = 12;
	protected static final int NB_HOURS_DISPLAYED = 12;
	protected static final int NB_DAYS_DISPLAYED = 7;
	protected static final int NB_WEEKS_DISPLAYED = 5;
	protected static final int NB_MONTHS_DISPLAYED = 12;
	protected static final int NB_YEAR_DISPLAYED = 12;
	
	protected final int NB_COLUMN_UNDISPLAYED = 7 ;
	/**
	 * Wrap limits used by getColumnTextInt and the header labels; week numbers wrap at 52.
	 */
	protected final int NB_SECONDS_IN_A_MINUTE = 60 ;
	protected final int NB_MINUTES_IN_AN_HOUR = 60 ;
	protected final int NB_HOUR_IN_DAY = 24 ;
	protected final int NB_DAYS_IN_WEEK = 7 ;
	protected final int NB_MONTH_IN_YEAR = 12 ;
	protected final int NB_WEEKS_IN_YEAR = 52;
	
	/**
	 *  date de début de la période affichée
	 */
	Calendar m_cal = Calendar.getInstance();

	protected Color m_backgroundColor = new Color(255,255,255);
	protected AffineTransform m_transform = new AffineTransform();
	/**
	 * Mouse point at the last press, in panel coordinates. mouseDragged computes dx from it and
	 * maps its x to a date when a task is moved.
	 */
	protected Point2d mousePt_WhenMouseWasPressed = new Point2d();
	protected Point2d mousePt_WhenMouseWasPressedInEditMode = new Point2d();

	/**
	 * Copy of m_cal taken on press. A planning drag resets m_cal to it before shifting, so
	 * successive drag events do not add up. It is null until the first press.
	 */
	protected Calendar cal_WhenMouseWasPressed = null;

	/**
	 * Button of the last press; only BUTTON1 pans the planning.
	 */
	protected int m_buttonDown;

	protected RvMy4DModule m_module = null ;

	/**
	 * Playback start and current dates, set through update(long,long) and drawn as vertical
	 * markers.
	 */
	protected Calendar m_startgamePlayDate = Calendar.getInstance(); // premiere date
	protected Calendar m_currentgamePlayDate = Calendar.getInstance(); // jour en cours 

	/**
	 * Hit-test results (hovered and selected nodes), filled by the planning's drawSelect methods
	 * during a non-drawing pass. Each mouse handler clears them before testing.
	 */
	protected RvMy4DPlanningSelectionContext m_selectionContext = new RvMy4DPlanningSelectionContext();
	/**
	 * Most recent selected task, kept after the selection is cleared so wheel zooms can recentre
	 * on it. A double click on empty space clears it.
	 */
	My4DTask lastTaskSelected = null;

	/**
	 * Visible rectangle of the scroll pane's view, updated by m_viewPortChangeListener. It stays
	 * null until a scroll pane is attached and its viewport changes; drawing then uses the origin
	 * 0,0.
	 */
	Rectangle m_viewport ;

	protected JScrollPane m_scrollPane = null;
	private ChangeListener m_viewPortChangeListener; // suit le rectangle visible du viewport

	
	public Calendar getCalendar(){
		return m_cal;
	}
	
	/**
	 * Centres the window on the date. m_cal is set to the date, then getCurrentDate2 moves it back
	 * half the column count and truncates it to the start of the unit. With HOURLY and 12 columns,
	 * a date at 14:25 gives a window starting at 08:00.
	 */
	public void setCalendar(Date date){
		m_cal.setTime(date);
		Calendar cal = getCurrentDate2(m_cal, m_planningDisplayGranularity.m_displayGranularity, -m_planningDisplayGranularity.m_numberOfColumn / 2);
		m_cal.setTime(cal.getTime());
		
	}
	public RvMy4DModule getModule() {
		return m_module;
	}
	
	public IRvSelectionContext selectionContext(){
		return m_selectionContext;
	}

	/**
	 * Constructeur par defaut
	 *
	 * @param module le module dont le planning est affiché
	 */
	public RvPanelTaskPlanning(RvMy4DModule module) {
		// The module must be non-null and have a planning. The panel registers itself as a
		// planning listener at once, and drawing and sizing call the module directly.
		m_module = module;
		m_module.getMy4DPlanning().addListener(this);
		 setBackground(m_backgroundColor);
		addMouseMotionListener(this);
		addMouseListener(this);
	    addKeyListener(this);
	    addMouseWheelListener(this);
	    setFocusable(true);
	    // Key events reach keyPressed and keyReleased only while the panel has focus.
	    requestFocusInWindow();
		// Size changes recompute the preferred height and repaint. The panel's own
		// ComponentListener methods further down are empty and are not registered here, so this
		// anonymous listener is where resize handling lives.
		addComponentListener(new ComponentListener() {	
			@Override
			public void componentShown(ComponentEvent e) {
				recalculateSize();
				repaint();
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				recalculateSize();
				repaint();
				getParent().repaint();
				
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				repaint();
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
		addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				getParent().repaint();
			}
		});
		
		// Keeps m_viewport equal to the visible part of the view, so drawing can pin the headers
		// to what is shown.
		m_viewPortChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				if(m_scrollPane!=null) {
					m_viewport = m_scrollPane.getViewport().getViewRect();
				}
			}
		};
		m_transform.setToIdentity();
	}
	 /**
     * Attache le scroll pane dont le viewport est suivi.
     * @param scrollPane
     */
    public void setScrollPane(JScrollPane scrollPane) {
    	// Removes the viewport listener from any previous pane before adding it to the new one, so
    	// only one viewport feeds m_viewport; passing null only removes it. Wheel events without
    	// Ctrl are forwarded to this pane.
    	if(m_scrollPane!=null)
    		m_scrollPane.getViewport().removeChangeListener(m_viewPortChangeListener);
        this.m_scrollPane = scrollPane;
        if(m_scrollPane!=null)
        	m_scrollPane.getViewport().addChangeListener(m_viewPortChangeListener);
    }
  
	/**
	 * The preferred height is recomputed on every paint so the scroll range follows the planning
	 * content. The custom drawing runs first and super.paint then draws child components on top.
	 */
	@Override
	public void paint(Graphics g)
	{
		recalculateSize();
	    update(g);
        super.paint( g );
	}
	
	@Override
	public void update(Graphics g)
	{
		 Image offscreen=null;
		Graphics offgc = g;

		// Works directly on the given Graphics. It fills the clip area with the background, moves
		// the origin by minus the clip's top-left corner, then draws the whole planning through
		// drawSelectMyPlanning with bDraw true.
		Rectangle box = g.getClipBounds();
		
		offgc.setColor(getBackground());
		offgc.fillRect(0, 0, box.width, box.height);
		offgc.setColor(getForeground());
		offgc.translate(-box.x, -box.y);

		 Graphics2D g2 = (Graphics2D) offgc;
		 
		 g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		 g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		
		drawSelectMyPlanning(true, getMousePosition(true), g2, m_selectionContext);
		
		    // The transform is reset to identity once the planning is drawn.
		    g2.setTransform(new AffineTransform());

		g.drawImage(offscreen, box.x, box.y, this);
	}
	/**
	 * Returns null when the pointer is outside the panel, as getMousePosition(true) does.
	 */
	protected Point2f getMousePosition2f(){
		Point mp = this.getMousePosition(true);
		if(mp!=null)
			return new Point2f(mp.x, mp.y);
		return null;
	}
	protected void recalculateSize(){
		// The width stays the current width and only the height comes from the content. revalidate
		// lets the enclosing layout, such as a scroll pane, pick up the new size.
		Dimension dim = new Dimension(getWidth(), getPlanningFullHeight());
		setPreferredSize(dim);
		revalidate();
	}

	
	 
	/**
	 * Selection
	 *
	 * @param bDraw draw or select
	 * @param mousePosition mouse position
	 * @param g2 Drawing context
	 * @param context Selection context
	 * @return true is something is hovered.
	 */
	protected boolean drawSelectMyPlanning(boolean bDraw, Point mousePosition, Graphics2D g2, IRvSelectionContext context){
		// One routine serves painting (bDraw true) and hit testing (bDraw false; the mouse
		// handlers pass a null Graphics2D). The drawing steps in this method are guarded by bDraw.
		// Only an RvMy4DPlanningSelectionContext is accepted; any other context is logged and
		// reported as nothing hovered.
		if(!(context instanceof RvMy4DPlanningSelectionContext))
		{
			Rvlog.logger.error("wrong type of context!");
			return false;
		}
		RvMy4DPlanningSelectionContext selectionContext = (RvMy4DPlanningSelectionContext) context;
		
		boolean bSomethingIsHovered = false;
		// The layout is refreshed first so every step below, and the header drawn last, use the
		// current granularity and width.
		fillPlanningDisplayGranularity();
		
		RvMy4DPlanning my4DPlanning = (m_module!=null) ? m_module.getMy4DPlanning() : null;
		if (my4DPlanning==null) {
			// pas de planing, pas d'affichage
		}
		else{
			int x0 = 0;
			int y0 = 0;
			// The pointer is shifted by the viewport origin before hit testing. A null pointer
			// counts as 0,0 so the tests still run.
			if(m_viewport!=null)
			{
				x0 += m_viewport.x;
				y0 += m_viewport.y;
			}
			Point2f correctedPosition = null ;

			if( mousePosition != null){			
				correctedPosition = new Point2f(mousePosition.x,mousePosition.y);
			}
			else{
				correctedPosition = new Point2f(0,0);
			}
			
			correctedPosition.add(new Point2f(x0, y0));
			
			
			Paint hedgePaintHeader = new Color(100,150,0);
			Stroke hedgeStrokeHeader = new BasicStroke(1);
			Composite hedgeCompositeHeader= null;

			float dash1[] = {5.0f};
			BasicStroke dashed =
					new BasicStroke(1.0f,
							BasicStroke.CAP_ROUND,
							BasicStroke.JOIN_MITER,
							10.0f, dash1, 0.0f);
			hedgeStrokeHeader = dashed;
			// Off-hours shading is painted first so rows, links and markers end up on top of it.
			if (bDraw) {
				drawBackGround_Behind(g2, m_cal);
			}

			// The call order sets the stacking when drawing: links between predecessors and
			// successors, then time bars, co-activities and the name section. Each step reports
			// its own hover and any true makes the result true. All four steps still run, so every
			// hovered kind is recorded in the context.
			if(my4DPlanning.drawSelectPredecessorsAndSuccessors(bDraw, correctedPosition, g2, m_cal, m_planningDisplayGranularity, selectionContext, getWidth())){
				bSomethingIsHovered = true;
			}
			if(my4DPlanning.drawSelectGraphicSection(bDraw, correctedPosition, g2, m_cal, m_planningDisplayGranularity, selectionContext, getWidth())){
				bSomethingIsHovered = true;
			}
			if(my4DPlanning.drawSelectCoActivity(bDraw, correctedPosition, g2, m_cal, m_planningDisplayGranularity, selectionContext, getWidth())){
				bSomethingIsHovered = true;
			}
			if(my4DPlanning.drawSelectNameSection(bDraw, correctedPosition, g2, m_cal, m_planningDisplayGranularity, selectionContext, getWidth())){
				bSomethingIsHovered = true;
			}
			if(bDraw){
				// The dashed crosshair follows the pointer only over the time area. One line runs
				// from below the header down to the pointer, the other from the left edge across
				// to the pointer.
				if((int)correctedPosition.x>=VERTICAL_HEARDER_LINE_POS){
					
					RvUtilJava2D.drawLine(g2, new Point2d (x0+(int)correctedPosition.x,y0 + HORIZONTAL_HEARDER_LINE_POS2), new Point2d (x0+(int)correctedPosition.x,(int)correctedPosition.y), hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);
					RvUtilJava2D.drawLine(g2, new Point2d (x0, (int)correctedPosition.y), new Point2d (x0+(int)correctedPosition.x,(int)correctedPosition.y), hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);
					
				}
				// Playback markers: the current date in blue and the start date in a reddish
				// colour. Each is drawn from below the header only when its x is not left of the
				// time axis, which means the date is not before m_cal.
				int currentGamePlayDatePos = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(m_currentgamePlayDate, m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);				
				if(currentGamePlayDatePos>=VERTICAL_HEARDER_LINE_POS){					
					hedgePaintHeader = new Color(0,0,255);
					RvUtilJava2D.drawLine(g2, new Point2d (x0+currentGamePlayDatePos,y0 + HORIZONTAL_HEARDER_LINE_POS2), new Point2d (x0+currentGamePlayDatePos,getHeight()), hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);					
				}

				int startGamePlayDatePos = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(m_startgamePlayDate, m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);				
				if(startGamePlayDatePos>=VERTICAL_HEARDER_LINE_POS){					
					hedgePaintHeader = new Color(200,100,100);
					RvUtilJava2D.drawLine(g2, new Point2d (x0+startGamePlayDatePos,y0 + HORIZONTAL_HEARDER_LINE_POS2), new Point2d (x0+startGamePlayDatePos,getHeight()), hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);					
				}
				
				
			}
		}
		
		 // The header is painted last so it stays on top of the scrolled content.
		 if (bDraw) {
			 drawForeGround(g2, m_cal);
		 }
		return bSomethingIsHovered;
	}
	/**
	 * Recomputes the column layout and the two top-row labels from m_cal and the current width.
	 * m_n names the period that holds m_cal and m_n_1 the period after it; drawForeGround places
	 * them on either side of the boundary line. Each branch also sets the column count, the first
	 * column's field value and the column size.
	 */
	protected void fillPlanningDisplayGranularity() {
		Date date = m_cal.getTime();
		
		int monthC = m_cal.get(Calendar.MONTH);
		int seconds = m_cal.get(Calendar.SECOND);
		int minute = m_cal.get(Calendar.MINUTE);
		int hourC  = m_cal.get(Calendar.HOUR_OF_DAY);
		
		int yearC = m_cal.get(Calendar.YEAR);
		int dayOfMonth = m_cal.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = m_cal.get(Calendar.DAY_OF_WEEK);
		int maxOfWeek = m_cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int minOfWeek = m_cal.getActualMinimum(Calendar.DAY_OF_WEEK);
		int maxOfWeekInMonth = m_cal.getActualMaximum(Calendar.WEEK_OF_MONTH);

		int weekOfMonth = m_cal.get(Calendar.WEEK_OF_MONTH);
		int weekOfYear = m_cal.get(Calendar.WEEK_OF_YEAR);
		int numOfDays = m_cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		switch ( m_planningDisplayGranularity.m_displayGranularity ) {
		case SECONDLY : 
			// The column size divides the width by 13, one more than the column count. The
			// next-period label adds one minute modulo 60, so minute 59 becomes 0.
			m_planningDisplayGranularity.m_columnSize = getWidth()/(NB_SECONDS_DISPLAYED+1);	
			m_planningDisplayGranularity.m_numberOfColumn = NB_SECONDS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart = seconds;
			m_planningDisplayGranularity.m_n= hourC + "h "+ minute + "min (" + RvUtilDate.getDateTimeString(m_cal.getTime(), "dd/MM/yyyy") + ")";
			m_planningDisplayGranularity.m_n_1= hourC + "h "+ ((minute+1)%NB_MINUTES_IN_AN_HOUR) + "min (" +
					RvUtilDate.getDateTimeString(getCurrentDate2(m_cal,DisplayGranularity.HOURLY, 1).getTime(), "dd/MM/yyyy") + ")";
			m_planningDisplayGranularity.m_conditionN_1= m_planningDisplayGranularity.m_numberOfColumn -1;
			break;
		case MINUTLY: 
			m_planningDisplayGranularity.m_columnSize = getWidth()/(NB_MINUTES_DISPLAYED+1);	
			m_planningDisplayGranularity.m_numberOfColumn = NB_MINUTES_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart = minute;
			m_planningDisplayGranularity.m_n= hourC + "h (" + RvUtilDate.getDateTimeString(m_cal.getTime(), "dd/MM/yyyy") + ")";
			// (hourC + 1) % 24 wraps hour 23 to 0. The date part comes from getCurrentDate2 one
			// hour ahead, which rolls into the next day at 23h.
			m_planningDisplayGranularity.m_n_1= (hourC+1)%NB_HOUR_IN_DAY +"h (" +
					RvUtilDate.getDateTimeString(getCurrentDate2(m_cal,DisplayGranularity.HOURLY, 1).getTime(), "dd/MM/yyyy") + ")";
			m_planningDisplayGranularity.m_conditionN_1= m_planningDisplayGranularity.m_numberOfColumn -1;
			break;
		case HOURLY: 
			m_planningDisplayGranularity.m_columnSize = getWidth()/(NB_HOURS_DISPLAYED+1);	
			m_planningDisplayGranularity.m_numberOfColumn = NB_HOURS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart = hourC;
			m_planningDisplayGranularity.m_n= getDay(dayOfWeek) + " " + RvUtilDate.getDateTimeString(m_cal.getTime(), "dd/MM/yyyy");
			// The next day's name wraps Saturday (7) to Sunday (1). Its date is the next midnight,
			// from getCurrentDate2 at HALF_DAY.
			m_planningDisplayGranularity.m_n_1= getDay(dayOfWeek+1==NB_DAYS_IN_WEEK +1 ? 1 : dayOfWeek+1) +" " +
					RvUtilDate.getDateTimeString(getCurrentDate2(m_cal,DisplayGranularity.HALF_DAY, 1).getTime(), "dd/MM/yyyy");
			m_planningDisplayGranularity.m_conditionN_1= m_planningDisplayGranularity.m_numberOfColumn -1;
			break;
		case HALF_DAY:
			m_planningDisplayGranularity.m_columnSize = getWidth()/(NB_DAYS_DISPLAYED);	
			m_planningDisplayGranularity.m_numberOfColumn = NB_DAYS_DISPLAYED;
			// Columns start at m_cal's day of week, from 1 for Sunday to 7 for Saturday, which
			// getColumnTextInt later passes to getDay.
			m_planningDisplayGranularity.m_columnStart = dayOfWeek;
			m_planningDisplayGranularity.m_n= "Semaine "+weekOfYear+" ("+yearC+")";
			m_planningDisplayGranularity.m_n_1= "Semaine "+(weekOfYear+1)+" ("+yearC+")";
			m_planningDisplayGranularity.m_conditionN_1= 1;
			break;
		case WEEKLY:
			m_planningDisplayGranularity.m_columnSize = getWidth()/(NB_WEEKS_DISPLAYED);
			m_planningDisplayGranularity.m_numberOfColumn = NB_WEEKS_DISPLAYED;
			// Column labels start at m_cal's week of year. The next-period label wraps the month
			// modulo 12 and keeps the same year.
			m_planningDisplayGranularity.m_columnStart = weekOfYear;
			m_planningDisplayGranularity.m_n= getMonth(monthC)+" "+yearC;
			m_planningDisplayGranularity.m_n_1= getMonth((monthC+1)%NB_MONTH_IN_YEAR)+" "+yearC;
			m_planningDisplayGranularity.m_conditionN_1= 0;
			
			int findDateOfBeginningofTheWeek = dayOfWeek-2 ;
			if(dayOfWeek==1){
				findDateOfBeginningofTheWeek = 6;
			}
			

			break;
		case MONTHLY: 
			// m_UnitSize is pixels per day of m_cal's year, for example 1600/365 ≈ 4.38 on a
			// 1600-pixel panel. Column labels start at m_cal's month, 0 to 11.
			m_planningDisplayGranularity.m_UnitSize =(double)getWidth()/(numOfDays);
			m_planningDisplayGranularity.m_columnSize = getWidth()/(NB_MONTHS_DISPLAYED);
			m_planningDisplayGranularity.m_numberOfColumn = NB_MONTHS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart = monthC;
			m_planningDisplayGranularity.m_n= yearC+"";
			m_planningDisplayGranularity.m_n_1= (yearC+1) +"";
			m_planningDisplayGranularity.m_conditionN_1= 0;
			break;
		}
	}
	
	/**
	 * Measured in pixels between the dates of column 0 and column 1, through the same mapping used
	 * for drawing, so it follows the current width. HOURLY on a 1600-pixel panel gives 1200 ×
	 * 3600/43200 = 100. For MONTHLY the result is the length of m_cal's month in pixels.
	 */
	protected int getColumnSize(){
		int columnPos = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(getCurrentDate(m_cal, m_planningDisplayGranularity.m_displayGranularity, 0), m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);
		int columnPos_1 = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(getCurrentDate(m_cal, m_planningDisplayGranularity.m_displayGranularity, 1), m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);
		return columnPos_1-columnPos;
		
	}
	/**
	 * Paint foreground
	 *
	 * @param g2 Drawing context
	 * @param cal date de début de l'affichage
	 */
	protected boolean drawForeGround(Graphics2D g2, Calendar cal)
	{
		Hashtable map = new Hashtable();

		String fontFamily = "IMPACT";
		map.put ( TextAttribute.FAMILY, fontFamily);

		map.put ( TextAttribute.FOREGROUND, new Color(0,0,0) );

		map.put ( TextAttribute.SIZE, 50 );
		
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		
		// The header is placed relative to the viewport origin so it stays visible while
		// scrolling.
		int x0 = 0;
		int y0 = 0;
		if(m_viewport!=null)
		{
			x0 = m_viewport.x;
			y0 = 2*m_viewport.y;
		}

		Paint fillPaintHeader = new Color(200,200,200);
		Paint hedgePaintHeader = new Color(0,0,200);
		Stroke fillStrokeHeader = new BasicStroke(2);
		Stroke hedgeStrokeHeader = new BasicStroke(0);
		Composite fillCompositeHeader = null;
		Composite hedgeCompositeHeader= null;

		// Top-row band across the full width, filled and outlined.
		RvUtilJava2D.drawRectangle(g2, new Point2d(x0,y0), getWidth(), HORIZONTAL_HEARDER_LINE_POS, RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillPaintHeader, hedgePaintHeader , fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader);


		fillPaintHeader = new Color(220,220,220);
		hedgePaintHeader = null;
		fillStrokeHeader = null;
		hedgeStrokeHeader = null;
		fillCompositeHeader = null;
		hedgeCompositeHeader= null;
		
		// Second-row band for the column labels, fill only.
		RvUtilJava2D.drawRectangle(g2, new Point2d(x0,y0+HORIZONTAL_HEARDER_LINE_POS), getWidth(), HORIZONTAL_HEARDER_LINE_POS2 - HORIZONTAL_HEARDER_LINE_POS, RvAppState.DrawingStyle.FILLED, fillPaintHeader, hedgePaintHeader , fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader);

		Paint hedgePaintPeriod = new Color(0,0,200);
		Stroke hedgeStrokePeriod = new BasicStroke(0);
		Composite hedgeCompositePeriod= null;
		int columnPos  = VERTICAL_HEARDER_LINE_POS;
		
		// One width is used to centre every column label and to place the HALF_DAY midday line.
		int columnSize = getColumnSize();
		
		// The loop runs NB_DAYS_DISPLAYED columns past m_numberOfColumn. getDateForDrawColumn
		// truncates column dates to the start of the unit, so column 0 usually lies left of m_cal.
		// Its position is then below the axis start and no grid line is drawn there; its label is
		// still placed, and the header corner drawn later covers it.
		for(int i = 0 ; i < m_planningDisplayGranularity.m_numberOfColumn+NB_DAYS_DISPLAYED ; i++)
		{
			Calendar dateForDrawColumn = getDateForDrawColumn(cal, m_planningDisplayGranularity.m_displayGranularity, i);
			
			columnPos=VERTICAL_HEARDER_LINE_POS+getXCoordForDate(dateForDrawColumn, cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);

			if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.HALF_DAY)
			{
				float dash1[] = {5.0f};
				BasicStroke dashed =
						new BasicStroke(1.0f,
								BasicStroke.CAP_ROUND,
								BasicStroke.JOIN_MITER,
								10.0f, dash1, 0.0f);
				hedgeStrokePeriod = dashed;
				hedgePaintPeriod = new Color(200,200,200);	
				if (columnPos >= VERTICAL_HEARDER_LINE_POS) {
					RvUtilJava2D.drawLine(g2, new Point2d (x0+columnPos+columnSize/2, y0 + HORIZONTAL_HEARDER_LINE_POS2),
							new Point2d (x0+columnPos+columnSize/2, y0 + getHeight()), hedgePaintPeriod, hedgeStrokePeriod, hedgeCompositePeriod);
				}
			}
 
			hedgePaintPeriod = new Color(150,150,150);
			hedgeStrokePeriod = new BasicStroke(1);

			// Grid line from the bottom of the top row to the bottom of the panel, skipped for
			// positions left of the time axis.
			if (columnPos >= VERTICAL_HEARDER_LINE_POS) {
				RvUtilJava2D.drawLine(g2, new Point2d (x0+columnPos, y0 + HORIZONTAL_HEARDER_LINE_POS),
						new Point2d (x0+columnPos, y0 + getHeight()), hedgePaintPeriod, hedgeStrokePeriod, hedgeCompositePeriod);
			}
				
			

			// The label number is m_columnStart plus the column index, wrapped, then turned into
			// text. It is centred horizontally in the column and vertically in the second header
			// row.
			int myTextInt = getColumnTextInt(i) ;
			String myText = getColumnText(myTextInt)+"";
			Color fillCol = new Color(0,0,0);
			Color outlineCol = new Color(0,0,0);
			boolean bTextIsOutlined = false;
			String fontName = "Arial";
			int fontStyle = Font.PLAIN;
			int fontSize = 18;
			int unitOutlineSize = 1;
			float rotationAngle = 0.f;


			Font font = new Font(fontName, fontStyle, fontSize);
			float textHeight = RvUtilJava2D.getHeightTextLayout(g2, myText, font);
			float textWidth = RvUtilJava2D.getWidthTextLayout(g2, myText, font);

			RvUtilJava2D.drawTextLayout(g2, myText, new Point2d (x0+columnPos+0.5*columnSize-0.5*textWidth,y0 + HORIZONTAL_HEARDER_LINE_POS2-0.5*HEADER_LINE_SIZE_2 + 0.5*textHeight)
			, font, bTextIsOutlined, fillCol, outlineCol, unitOutlineSize, rotationAngle, identity);



		}
		// Boundary between the current and the next period. changeUpDisplayGranularity picks the
		// level above the panel's current one, whatever is passed here, and getCurrentDate2 at
		// that level with offset 1 gives the start of the next period. With HOURLY the boundary is
		// the next midnight (HALF_DAY); with MONTHLY it is January 1 of the next year (YEAR).
		DisplayGranularity displayGranularityTmp = DisplayGranularity.MONTHLY;
		displayGranularityTmp = changeUpDisplayGranularity(displayGranularityTmp);
		columnPos=VERTICAL_HEARDER_LINE_POS+getXCoordForDate(getCurrentDate2(cal, displayGranularityTmp, 1), cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);	

		RvUtilJava2D.drawLine(g2, new Point2d (x0+columnPos, y0 + 0), new Point2d (x0+columnPos, y0 + HORIZONTAL_HEARDER_LINE_POS), hedgePaintPeriod, hedgeStrokePeriod, hedgeCompositePeriod);
		String txt = m_planningDisplayGranularity.m_n;
		Color fillCol = new Color(0,0,0);
		Color outlineCol = new Color(0,0,0);
		boolean bTextIsOutlined = false;
		String fontName = "TimesRoman";
		int fontStyle = Font.PLAIN;
		int fontSize = 18;
		int unitOutlineSize = 1;
		float rotationAngle = 0.f;


		Font font = new Font(fontName, fontStyle, fontSize);
		float textHeight = RvUtilJava2D.getHeightTextLayout(g2, txt, font);
		float textWidth = RvUtilJava2D.getWidthTextLayout(g2, txt, font);

		// m_n is centred between the time-axis start and the boundary, and m_n_1 between the
		// boundary and the right edge. Both sit at mid-height in the top row.
		RvUtilJava2D.drawTextLayout(g2, txt, new Point2d (x0+VERTICAL_HEARDER_LINE_POS+(columnPos-VERTICAL_HEARDER_LINE_POS)/2-0.5*textWidth,y0 + HORIZONTAL_HEARDER_LINE_POS/2+0.5*textHeight)
		, font, bTextIsOutlined, fillCol, outlineCol, unitOutlineSize, rotationAngle, identity);
		txt = m_planningDisplayGranularity.m_n_1;
		textHeight = RvUtilJava2D.getHeightTextLayout(g2, txt, font);
		textWidth = RvUtilJava2D.getWidthTextLayout(g2, txt, font);

		RvUtilJava2D.drawTextLayout(g2, txt, new Point2d (x0+columnPos+(getWidth()-columnPos)/2-0.5*textWidth,y0 + HORIZONTAL_HEARDER_LINE_POS/2+0.5*textHeight)
		, font, bTextIsOutlined, fillCol, outlineCol, unitOutlineSize, rotationAngle, identity);
		

		fillPaintHeader = new Color(200,200,200);
		hedgePaintHeader = new Color(0,0,200);
		fillStrokeHeader = new BasicStroke(2);
		hedgeStrokeHeader = new BasicStroke(0);
		fillCompositeHeader = null;
		hedgeCompositeHeader= null;
		
		
		// Redraws the top-left corner over the name column, hiding the column labels and lines
		// that fell left of the time axis.
		RvUtilJava2D.drawRectangle(g2, new Point2d(x0,y0), VERTICAL_HEARDER_LINE_POS, HORIZONTAL_HEARDER_LINE_POS, RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillPaintHeader, hedgePaintHeader , fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader);


		fillPaintHeader = new Color(220,220,220);
		hedgePaintHeader = null;
		fillStrokeHeader = null;
		hedgeStrokeHeader = null;
		fillCompositeHeader = null;
		hedgeCompositeHeader= null;
		
		RvUtilJava2D.drawRectangle(g2, new Point2d(x0,y0+HORIZONTAL_HEARDER_LINE_POS), VERTICAL_HEARDER_LINE_POS, HORIZONTAL_HEARDER_LINE_POS2 - HORIZONTAL_HEARDER_LINE_POS, RvAppState.DrawingStyle.FILLED, fillPaintHeader, hedgePaintHeader , fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader);

		// While no planning is loaded, the name column below the header is blanked out in white.
		if(!m_module.getIsPlanningLoaded())
		{
			fillPaintHeader = new Color(255,255,255);
			hedgePaintHeader = null;
			fillStrokeHeader = null;
			hedgeStrokeHeader = null;
			fillCompositeHeader = null;
			hedgeCompositeHeader= null;
			
			RvUtilJava2D.drawRectangle(g2, new Point2d(0,y0+HORIZONTAL_HEARDER_LINE_POS2), VERTICAL_HEARDER_LINE_POS, getHeight(), RvAppState.DrawingStyle.FILLED, fillPaintHeader, hedgePaintHeader , fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader);
		}

		
		Paint hedgePaintVolet = new Color(0,0,0);
		Stroke hedgeStrokeVolet = new BasicStroke(1);
		Composite hedgeCompositeVolet= null;
		
		// Separator lines: a thin one under the top row, a thicker one under the column labels and
		// a thick vertical one where the time axis begins.
		RvUtilJava2D.drawLine(g2, new Point2d (x0, y0+HORIZONTAL_HEARDER_LINE_POS), new Point2d (x0 + getWidth(), y0+HORIZONTAL_HEARDER_LINE_POS), hedgePaintVolet, hedgeStrokeVolet, hedgeCompositeVolet);				

		RvUtilJava2D.drawLine(g2, new Point2d (x0, y0+HORIZONTAL_HEARDER_LINE_POS2), new Point2d (x0 + getWidth(), y0+HORIZONTAL_HEARDER_LINE_POS2), hedgePaintVolet, new BasicStroke(2), hedgeCompositeVolet);				
		

		RvUtilJava2D.drawLine(g2, new Point2d (x0 + VERTICAL_HEARDER_LINE_POS, y0), new Point2d (x0 + VERTICAL_HEARDER_LINE_POS, y0 + getHeight()), hedgePaintVolet, new BasicStroke(2), hedgeCompositeVolet);				
		return true;
	}
		
	/*
	 * dessine en fond les périodes hors temps de travail
	 */
	protected boolean drawBackGround_Behind(Graphics2D g2, Calendar cal)
	{
		Hashtable map = new Hashtable();

		String fontFamily = "IMPACT";
		map.put ( TextAttribute.FAMILY, fontFamily);

		map.put ( TextAttribute.FOREGROUND, new Color(0,0,0) );

		map.put ( TextAttribute.SIZE, 50 );

		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		
		int x0 = 0;
		int y0 = 0;

		// With a viewport, the area is cleared first using the viewport's size. Without one,
		// nothing is cleared here and the background fill from update stands.
		if(m_viewport!=null)
		{
			x0 = m_viewport.x;
			y0 = m_viewport.y;
				
			g2.clearRect(2*x0,2*y0, m_viewport.width, m_viewport.height);

		}
			
		Paint fillPaintHeader = new Color(200,200,200);
		Paint hedgePaintHeader = new Color(0,0,200);
		Stroke fillStrokeHeader = new BasicStroke(2);
		Stroke hedgeStrokeHeader = new BasicStroke(0);
		Composite fillCompositeHeader = null;
		Composite hedgeCompositeHeader= null;
		
		int columnPos_less = VERTICAL_HEARDER_LINE_POS;
		int columnPos  = VERTICAL_HEARDER_LINE_POS;
		// Shading rules: in HALF_DAY, Saturday and Sunday columns are shaded. In HOURLY, MINUTLY
		// and SECONDLY, a column whose hour is 0–7 or 21–23 is shaded, which leaves 8:00 to 20:59
		// as the working band. WEEKLY, MONTHLY and YEAR shade nothing.
		for(int i = 0 ; i < m_planningDisplayGranularity.m_numberOfColumn+NB_DAYS_DISPLAYED ; i++)
		{
			Calendar dateForDrawColumn = getDateForDrawColumn(cal, m_planningDisplayGranularity.m_displayGranularity, i);

			columnPos = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(dateForDrawColumn, cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);

			if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.HALF_DAY)
			{
				int dayOfWeek = dateForDrawColumn.get(Calendar.DAY_OF_WEEK);
				if(dayOfWeek==Calendar.SATURDAY || dayOfWeek==Calendar.SUNDAY)
				{
					paintTimeOutOfWorkColumn( g2, cal, y0, fillPaintHeader, fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader, columnPos_less, columnPos,
							i);
					
				}
			}
			else if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.HOURLY){
				
				int hour = dateForDrawColumn.get(Calendar.HOUR_OF_DAY);
				if((hour>=0 && hour<=7) || (hour>=21 && hour<=23))
				{
					paintTimeOutOfWorkColumn( g2, cal, y0, fillPaintHeader, fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader, columnPos_less, columnPos,
							i);
					
				}
			}
			else if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.MINUTLY ||
					m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.SECONDLY){
				
				int hour = dateForDrawColumn.get(Calendar.HOUR_OF_DAY);
				if((hour>=0 && hour<=7) || (hour>=21 && hour<=23))
				{
					paintTimeOutOfWorkColumn( g2, cal, y0, fillPaintHeader, fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader, columnPos_less, columnPos,
							i);
				}
			}
			// The previous column's position is carried along so a shaded block can take the width
			// of the last step.
			columnPos_less = columnPos;
		}

		return true;
	}

	/**
	 * The block starts at the column's position and is as wide as the gap from the previous
	 * column. When that gap is zero or negative, as for a first column lying left of the time
	 * axis, the block runs from the axis start to the next column instead, so a partly visible
	 * first column is still shaded. Example: HOURLY with the previous column at 500 and this one
	 * at 600 shades 600 to 700.
	 */
	private void paintTimeOutOfWorkColumn(Graphics2D g2, Calendar cal, int y0, Paint fillPaintHeader, Stroke fillStrokeHeader,
			Stroke hedgeStrokeHeader, Composite fillCompositeHeader, Composite hedgeCompositeHeader, int columnPos_less,
			int columnPos, int i) {
		
		Paint dayOffFillPaint = new Color(200,200,200);
		int columnWidth = 0 ;
		int columnPosForDrawDayOff = columnPos;

		if(columnPosForDrawDayOff - columnPos_less <=0){
			Calendar dateForDrawNextColumn = getDateForDrawColumn(cal, m_planningDisplayGranularity.m_displayGranularity, i+1);
			int columnPos_plus = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(dateForDrawNextColumn, cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);
			columnPosForDrawDayOff = VERTICAL_HEARDER_LINE_POS;
			columnWidth = columnPos_plus - VERTICAL_HEARDER_LINE_POS;
		}
		else{
			columnWidth = columnPosForDrawDayOff-columnPos_less;
		}
		// The block reaches from under the top row to the panel's height.
		RvUtilJava2D.drawRectangle(g2,new Point2d(columnPosForDrawDayOff, y0 + HORIZONTAL_HEARDER_LINE_POS),
				columnWidth,
				getHeight(),
				RvAppState.DrawingStyle.FILLED, fillPaintHeader, dayOffFillPaint , fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader, hedgeCompositeHeader);
	}
	/**
	 * Picks the next coarser level from the panel's current granularity, not from the argument:
	 * SECONDLY, MINUTLY, HOURLY, HALF_DAY, WEEKLY, MONTHLY, then YEAR. YEAR stays YEAR.
	 */
	protected DisplayGranularity changeUpDisplayGranularity(DisplayGranularity displayGranularityTmp) {
		switch ( m_planningDisplayGranularity.m_displayGranularity ) {
		case SECONDLY : displayGranularityTmp = DisplayGranularity.MINUTLY;
		break;
		case MINUTLY : displayGranularityTmp = DisplayGranularity.HOURLY;
		break;
		case HOURLY:  displayGranularityTmp = DisplayGranularity.HALF_DAY;
		break;
		case HALF_DAY:  displayGranularityTmp = DisplayGranularity.WEEKLY;
		break;
		case WEEKLY:  displayGranularityTmp = DisplayGranularity.MONTHLY;
		break;
		case MONTHLY:  displayGranularityTmp = DisplayGranularity.YEAR;
		break;
		case YEAR :  displayGranularityTmp = DisplayGranularity.YEAR;
		break;
		}
		return displayGranularityTmp;
	}
	/**
	 * Picks the next finer level from the panel's current granularity, not from the argument, in
	 * the reverse order. SECONDLY stays SECONDLY.
	 */
	protected DisplayGranularity changeDownDisplayGranularity(DisplayGranularity displayGranularityTmp) {
		switch ( m_planningDisplayGranularity.m_displayGranularity ) {
		case SECONDLY : displayGranularityTmp = DisplayGranularity.SECONDLY ;
		break;
		case MINUTLY : displayGranularityTmp = DisplayGranularity.SECONDLY;
		break;
		case HOURLY:  displayGranularityTmp = DisplayGranularity.MINUTLY;
		break;
		case HALF_DAY:  displayGranularityTmp = DisplayGranularity.HOURLY;
		break;
		case WEEKLY:  displayGranularityTmp = DisplayGranularity.HALF_DAY;
		break;
		case MONTHLY :  displayGranularityTmp = DisplayGranularity.WEEKLY;
		break;
		case YEAR :  displayGranularityTmp = DisplayGranularity.MONTHLY;
		break;
		}
		return displayGranularityTmp;
	}
	/**
	 * Returns a new Calendar moved currentColumn units from date while keeping every finer field.
	 * The lenient Calendar normalises overflow, so hour 23 + 2 becomes 1:00 the next day and month
	 * 11 + 1 becomes January of the next year. WEEKLY moves 7 days per column. Milliseconds come
	 * from the moment of the call, not from date.
	 */
	protected Calendar getCurrentDate(Calendar date,DisplayGranularity displayGranularity,int currentColumn){
		Calendar cloneDate = Calendar.getInstance();
		long d = 0;
		switch (displayGranularity) {
		case SECONDLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND) + currentColumn);
			break;
		case MINUTLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE) + currentColumn, date.get(Calendar.SECOND));
			break;
		case HOURLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY) + currentColumn, date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
			break;
		case HALF_DAY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) + currentColumn,
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
			break;
		case WEEKLY:

			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)
					+ NB_DAYS_IN_WEEK * currentColumn,
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
			break;
		case MONTHLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) + currentColumn, date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
			break;
		case YEAR:
			cloneDate.set(date.get(Calendar.YEAR)+currentColumn,
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
			break;
		default:
			return null;
		}
		return cloneDate;
	}
	/**
	 * Start of the unit that holds date, then currentColumn units on. Finer fields are zeroed:
	 * seconds for MINUTLY, minutes and seconds for HOURLY, the time of day for HALF_DAY, day 1 for
	 * MONTHLY and January 1 for YEAR. WEEKLY first steps back to Monday: sub is dayOfWeek − 2, or
	 * 6 on Sunday, so a Wednesday (4) goes back 2 days.
	 */
	protected Calendar getDateForDrawColumn(Calendar date,DisplayGranularity displayGranularity,int currentColumn){
		Calendar cloneDate = Calendar.getInstance();
		switch (displayGranularity) {
		case SECONDLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND) + currentColumn);
			break;
		case MINUTLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE) + currentColumn, 0);
			break;
		case HOURLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY) + currentColumn, 0, 0);
			break;
		case HALF_DAY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) + currentColumn,
					0, 0, 0);
			break;
		case WEEKLY:
			int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
			int sub = dayOfWeek==Calendar.SUNDAY ? NB_DAYS_IN_WEEK-1 : dayOfWeek-2 ;
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)-sub
					+ NB_DAYS_IN_WEEK * currentColumn,
					0, 0, 0);
			break;
		case MONTHLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) + currentColumn, 1,
					0, 0, 0);
			break;
		case YEAR:
			cloneDate.set(date.get(Calendar.YEAR)+currentColumn,
					0, 1,
					0, 0, 0);
			break;
		default:
			return null;

		}
		return cloneDate;
	}
	/**
	 * Like getDateForDrawColumn, except that WEEKLY and YEAR ignore currentColumn. WEEKLY returns
	 * the next Monday after date: add is 9 − dayOfWeek, or 1 on Sunday, so a Wednesday gives +5
	 * and a Monday +7. YEAR returns January 1 of the following year, because month + 12 − month is
	 * always 12. drawForeGround relies on these to place the period boundary.
	 */
	public Calendar getCurrentDate2(Calendar date,DisplayGranularity displayGranularity,int currentColumn){
		Calendar cloneDate = Calendar.getInstance();
		long d = 0;
		switch (displayGranularity) {
		case SECONDLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND) + currentColumn);
			break;
		case MINUTLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE) + currentColumn, 0);
			break;
		case HOURLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY) + currentColumn, 0, 0);
			break;
		case HALF_DAY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) + currentColumn,
					0, 0, 0);
			break;
		case WEEKLY:
			// il faut que ce soit lundi

			int add= 9-date.get(Calendar.DAY_OF_WEEK);
			if(date.get(Calendar.DAY_OF_WEEK)==(Calendar.SUNDAY)){
				 add = 1;
			}
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)+add,
							0, 0, 0);
			
			
			break;
		case MONTHLY:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) + currentColumn, 1,
					0, 0, 0);
			break;
		case YEAR:
			cloneDate.set(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH)+12-date.get(Calendar.MONTH), 1,
					0, 0, 0);
			break;
		default:
			return null;
		}
		return cloneDate;
	}
	/**
	 * Moves cal in place by currentColumn units through the lenient Calendar.set, so overflow
	 * rolls into the larger fields. YEAR falls to the default case and leaves the date as it is.
	 * Repaints afterwards.
	 */
	protected void setDate(Calendar cal,DisplayGranularity displayGranularity,int currentColumn){

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		switch (displayGranularity) {
		case SECONDLY:
			second = second + currentColumn;
			break;
		case MINUTLY:
			minute = minute + currentColumn;
			break;
		case HOURLY:
			hour = hour + currentColumn;
			break;
		case HALF_DAY:
			day = day + currentColumn;
			break;
		case WEEKLY:
			day = day + NB_DAYS_IN_WEEK * currentColumn;
			break;
		case MONTHLY:
			month = month + currentColumn;
			break;
		default:
			break;
		}
		

		cal.set(year,month,day,hour,minute,second);
		repaint();
	}
	

	/**
	 * Two header rows, plus one business row and one row per child activity for each business
	 * shown. A business is shown when the display-all status is on or when getIsMy4Data is true.
	 * Example: two shown businesses with 3 and 0 children give 80 + 40 + 90 + 40 = 250 pixels.
	 */
	protected 	int getPlanningFullHeight()
	{
		int fullHeight = 0;
		fullHeight += HEADER_LINE_SIZE_1;
		fullHeight += HEADER_LINE_SIZE_2;
		
		RvMy4DPlanning planning = m_module.getMy4DPlanning();
		if(planning==null)		return fullHeight; 				
		List<RvMy4DBusinessNode> businessList = planning.getBusinessList();
		for(RvMy4DBusinessNode businessNode : businessList){
			
			if((!planning.getDislayAllTaskStatus() && businessNode.getIsMy4Data()) ||  planning.getDislayAllTaskStatus()){
				
			fullHeight += BUSINESS_LINE_SIZE;
			
					ArrayList<My4DTask> activities = businessNode.getChildren();
					fullHeight += (activities!=null? activities.size()*ACTIVITY_LINE_SIZE : 0);
			
			}
		}
		
		return fullHeight;
		
	}
	/**
	 * Number that labels a column: m_columnStart plus the index, wrapped to its unit. SECONDLY,
	 * MINUTLY and HOURLY wrap by modulo (hour 22 + 3 gives 1). HALF_DAY subtracts 7 once, so
	 * Friday (6) + 3 gives 2, Monday. WEEKLY wraps at 52 and maps 0 to 52 (50 + 3 gives 1).
	 * MONTHLY gives 0 to 11, matching Calendar month numbers. YEAR gives -1.
	 */
	protected int getColumnTextInt(int currentColumn){
		int columnTextInt = 0 ;

		switch ( m_planningDisplayGranularity.m_displayGranularity ) {
		case SECONDLY : 
			return (m_planningDisplayGranularity.m_columnStart+currentColumn)%NB_SECONDS_IN_A_MINUTE;
		case MINUTLY : 
			return (m_planningDisplayGranularity.m_columnStart+currentColumn)%NB_MINUTES_IN_AN_HOUR;
		case HOURLY : 
			return (m_planningDisplayGranularity.m_columnStart+currentColumn)%NB_HOUR_IN_DAY;
		case HALF_DAY: 
			columnTextInt = m_planningDisplayGranularity.m_columnStart+currentColumn;
			if(columnTextInt>NB_DAYS_IN_WEEK){
				columnTextInt-=NB_DAYS_IN_WEEK ;
			}
			return columnTextInt;
		case WEEKLY: 
			columnTextInt = (m_planningDisplayGranularity.m_columnStart+currentColumn)%NB_WEEKS_IN_YEAR;
			return columnTextInt==0 ? NB_WEEKS_IN_YEAR : columnTextInt;
		case MONTHLY: 
			return (m_planningDisplayGranularity.m_columnStart+currentColumn)%NB_MONTH_IN_YEAR;
		default : return -1;
		}
	}

	/**
	 * Turns the number into a header label. Day and month values go through getDay and getMonth,
	 * so they must be Calendar constants; YEAR gives an empty label.
	 */
	protected String getColumnText(int myTextInt){
		String text = "";

		switch ( m_planningDisplayGranularity.m_displayGranularity ) {
		case SECONDLY : 
			return text += myTextInt + "s";
		case MINUTLY : 
			return text += myTextInt + "min";
		case HOURLY : 
			return text += myTextInt + "h";
		case HALF_DAY: 
			return getDay(myTextInt);
		case WEEKLY: 
			return text += "Semaine "+myTextInt;
		case MONTHLY: 
			return getMonth(myTextInt);
		default : return "";
	}
}
	/**
	 * French day names keyed on the Calendar day constants, 1 for Sunday to 7 for Saturday; any
	 * other value returns "Error".
	 */
	protected String getDay(int dayOfWeek){
		String day = "Error";
		if (dayOfWeek == Calendar.MONDAY) 
			return "Lundi"; 
		else if (dayOfWeek==Calendar.TUESDAY) 
			return "Mardi"; 
		else if (dayOfWeek==Calendar.WEDNESDAY) 
			return "Mercredi"; 
		else if (dayOfWeek==Calendar.THURSDAY) 
			return "Jeudi"; 
		else if (dayOfWeek==Calendar.FRIDAY) 
			return "Vendredi"; 
		else if (dayOfWeek==Calendar.SATURDAY) 
			return "Samedi"; 
		else if (dayOfWeek==Calendar.SUNDAY) 
			return "Dimanche"; 
		else  
			return day;
	}
	/**
	 * Short French month names keyed on the Calendar month constants, 0 for January to 11 for
	 * December; any other value returns "Error".
	 */
	protected String getMonth(int monthInt){

		String month = "Error";
		if (monthInt == Calendar.JANUARY) 
			return "Jan"; 
		else if (monthInt==Calendar.FEBRUARY) 
			return "Fev"; 
		else if (monthInt==Calendar.MARCH) 
			return "Mar"; 
		else if (monthInt==Calendar.APRIL) 
			return "Avr"; 
		else if (monthInt==Calendar.MAY) 
			return "Mai"; 
		else if (monthInt==Calendar.JUNE) 
			return "Juin"; 
		else if (monthInt==Calendar.JULY) 
			return "Juil"; 
		else if (monthInt==Calendar.AUGUST) 
			return "Aout"; 
		else if (monthInt==Calendar.SEPTEMBER) 
			return "Sept"; 
		else if (monthInt==Calendar.OCTOBER) 
			return "Oct"; 
		else if (monthInt==Calendar.NOVEMBER) 
			return "Nov"; 
		else if (monthInt==Calendar.DECEMBER) 
			return "Dec"; 
		else  
			return month;
	}

	// Component listener interface
	public void componentHidden(ComponentEvent e) {
	}
	/**
	 * These methods are not registered on the panel; the constructor's anonymous listener handles
	 * resizing.
	 */
	public void componentMoved(ComponentEvent e) {
	}
	public void componentResized(ComponentEvent e)
	{
	}

	public void componentShown(ComponentEvent e) {
	}



	/**
	 * Only repaints. Ctrl tracking for zoom goes through consumeKeyEvent.
	 */
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		
		repaint();
	}
	public void keyReleased(KeyEvent e) {
		int key = e.getKeyCode();
		repaint();
	}

	public void keyTyped(KeyEvent e) {
	}
	/**
	 * Without Ctrl, the event is retargeted to the scroll pane and dispatched there, so a scroll
	 * pane must be attached. With Ctrl, the view zooms one level per event whatever the notch
	 * count. Upward rotation (negative) goes coarser and stops at MONTHLY; downward rotation goes
	 * finer and stops at SECONDLY.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		if(keyPressed!=KeyEvent.VK_CONTROL){
			// forward control to the scroller
			e.setSource(m_scrollPane);
			m_scrollPane.dispatchEvent(e);
		}
		else{

			DisplayGranularity bforeGranularity = m_planningDisplayGranularity.m_displayGranularity;
			int notches = e.getWheelRotation();
			if (notches < 0) 
			{
				String s = "Mouse wheel moved UP "+  (-notches) +" notch(es)";
				DisplayGranularity displayGranularityTmp = DisplayGranularity.HOURLY;
				displayGranularityTmp = changeUpDisplayGranularity(m_planningDisplayGranularity.m_displayGranularity);
				if(DisplayGranularity.YEAR ==displayGranularityTmp)
					displayGranularityTmp = DisplayGranularity.MONTHLY;
				m_planningDisplayGranularity.m_displayGranularity = displayGranularityTmp;
			} 
			else 
			{   	
				String s = "Mouse wheel moved DOWN "+ notches +" notch(es)"  ;
				DisplayGranularity displayGranularityTmp = DisplayGranularity.HOURLY;
				displayGranularityTmp = changeDownDisplayGranularity(m_planningDisplayGranularity.m_displayGranularity);
				m_planningDisplayGranularity.m_displayGranularity = displayGranularityTmp;
			}
			// The layout is refreshed so m_numberOfColumn matches the new level before it is used
			// for centring.
			fillPlanningDisplayGranularity();

			// A task selected now, or the last one selected, anchors the zoom: the view is
			// recentred on its start, shifted back by half the columns.
			My4DTask task = m_selectionContext.m_selectedTask;
			if(task != null){
				lastTaskSelected = task;
			}
			if(lastTaskSelected !=  null){
				m_cal.setTime(lastTaskSelected.getStartDate().getTime());
				Calendar cal = getCurrentDate(m_cal, m_planningDisplayGranularity.m_displayGranularity, -m_planningDisplayGranularity.m_numberOfColumn / 2);
				m_cal.setTime(cal.getTime());
			}
			else{ // conserver date fin de l'affichage
				// Without an anchor, the centre of the window stays put. Both dates are the window
				// end, the full width of the time axis, before and after the change, and m_cal
				// moves back by half the growth. Going from HOURLY (12 h) to HALF_DAY (168 h)
				// grows the span by 156 h, so m_cal moves back 78 h. The old midpoint, m_cal + 6
				// h, is again the midpoint: −78 + 84 = +6.
				Calendar dateEndBeforeWheelMoved = getDateForXCoord(getWidth()-VERTICAL_HEARDER_LINE_POS, m_cal, bforeGranularity, getWidth());				
				Calendar dateEndAfterWheelMoved = getDateForXCoord(getWidth()-VERTICAL_HEARDER_LINE_POS, m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth());				
				long beforeOffset = dateEndBeforeWheelMoved.getTimeInMillis() - m_cal.getTimeInMillis();
				long afterOffset = dateEndAfterWheelMoved.getTimeInMillis() - m_cal.getTimeInMillis();
				long delta = afterOffset - beforeOffset;
				long halfDelta = delta / 2;
				m_cal.setTimeInMillis(m_cal.getTimeInMillis() - halfDelta);
			}
			repaint();
			// Ctrl must be reported again before the next zoom.
			keyPressed = -1; 
		}
	}

	/**
	 * dx and dy are measured from the press point, not from the previous drag event.
	 */
	public void mouseDragged(MouseEvent e) {

		int dx = (int)(e.getX() - mousePt_WhenMouseWasPressed.x);
		int dy = (int)(e.getY() - mousePt_WhenMouseWasPressed.y);

		RvPanelTaskPlanning thisPanel = this;

		String actionToPerform="";

		My4DTask selectedTask = m_selectionContext.m_selectedTask;

		// Current-time placeholders, replaced by the task's own calendars when a task is selected,
		// so the limit arithmetic below always has values.
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		
		Calendar earliestStartDate = Calendar.getInstance();
		Calendar earliestEndDate = Calendar.getInstance();
		
		Calendar latestStartDate = Calendar.getInstance();
		Calendar latestEndDate = Calendar.getInstance();
		if(m_selectionContext.m_selectedTask != null)
		{
			startDate = m_selectionContext.m_selectedTask.getStartDate();
			endDate = m_selectionContext.m_selectedTask.getEndDate();

			earliestStartDate = m_selectionContext.m_selectedTask.getEarliestStartDate();
			earliestEndDate = m_selectionContext.m_selectedTask.getEarliestEndDate();
			
			latestStartDate = m_selectionContext.m_selectedTask.getLatestStartDate();
			latestEndDate = m_selectionContext.m_selectedTask.getLatestEndDate();
		}
		// A task drag needs the selected task to be the one under the pointer; any other drag pans
		// the planning. Edge and body hits use a 2-pixel tolerance around the positions of the
		// edit snapshot, and all three choose the same whole-task move. A task whose getIsMy4Data
		// is false shows a message instead. When no task action is chosen, the switch's default
		// branch pans.
		if(selectedTask!=null && selectedTask == m_selectionContext.m_hoveredActivityNode)
		{
			if(m_selectionContext.m_selectedTask.getIsMy4Data())
			{
				int startDatePos = getXCoordForDate(m_editStartDate, m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);
				int endDatePos = getXCoordForDate(m_editEndDate, m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth()-VERTICAL_HEARDER_LINE_POS);
				int tolerance = 2;
				// Press x in time-axis coordinates, comparable with getXCoordForDate results.
				int mousepos = (int)mousePt_WhenMouseWasPressed.x-VERTICAL_HEARDER_LINE_POS;
				
				if(mousepos >= startDatePos - tolerance && mousepos <= startDatePos + tolerance)
				{
					System.out.println("drag begin");
					actionToPerform = "EDIT TASK - Move Task";
				}
				else if (mousepos >= endDatePos - tolerance && mousepos <= endDatePos + tolerance)
				{
					System.out.println("drag end");
					actionToPerform = "EDIT TASK - Move Task";
				}
				else if (mousepos > startDatePos + tolerance && mousepos < endDatePos - tolerance)
				{
					System.out.println("drag center");
					actionToPerform = "EDIT TASK - Move Task";
				}
			}
			else
			{
				new JOptionPane();
				JOptionPane.showMessageDialog( thisPanel.getModule(), "Tâche ne pouvant pas être modifiée", "Information",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else
		{
			actionToPerform = "MOVE PLANNING";
		}

		long diff = 0;
		
		long duration = 0;

		if(m_selectionContext.m_selectedTask != null){
			// Time moved by the drag: the difference between the dates under the press x and the
			// current x. getDateForXCoord takes the full panel width and removes the name column
			// itself.
			Calendar dateOfTheStartEditionPosition  = getDateForXCoord(mousePt_WhenMouseWasPressed.x, m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth());
			Calendar dateOfTheCurrentEditionPosition  = getDateForXCoord(e.getX(), m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth());
			diff = dateOfTheCurrentEditionPosition.getTimeInMillis() - dateOfTheStartEditionPosition.getTimeInMillis();
			duration = m_selectionContext.m_selectedTask.getDurationMillisecond();
		}

		// Latest
		long lSminusS = latestStartDate.getTimeInMillis() - m_editStartDate.getTimeInMillis();
		long lEminusE = latestEndDate.getTimeInMillis() - (m_editStartDate.getTimeInMillis() + duration);
		
		// Earliest
		long eSminusS = earliestStartDate.getTimeInMillis() - m_editStartDate.getTimeInMillis();
		
		// Clamps the move so the task starts no earlier than its earliest start and no later than
		// its latest start, and ends no later than its latest end. Example: snapshot start 10:00,
		// duration 2 h, earliest start 9:00, latest start 11:00, latest end 12:30 give −1 h, +1 h
		// and +0.5 h. A drag of +2 h is then limited to min(max(2, −1), min(1, 0.5)) = 0.5 h.
		long diffAllowed = Math.min(Math.max(diff,  eSminusS), Math.min(lSminusS,lEminusE));
		switch(actionToPerform)
		{
		case "EDIT TASK - Move Task":
			// Writes into the Calendars returned by the task getters while keeping the duration,
			// marks the task dirty and notifies the planning. Returns before the repaint at the
			// end of the method.
			startDate.setTimeInMillis(m_editStartDate.getTimeInMillis() + diffAllowed); 
			endDate.setTimeInMillis(startDate.getTimeInMillis() +duration);
			m_selectionContext.m_selectedTask.setDirty(true);
			m_module.getMy4DPlanning().acknowledgeActivityModified((RvMy4DActivityNode)m_selectionContext.m_selectedTask);    
			return;
		case "EDIT TASK - Move Begin":
			// The start is kept at least 20 ms before the end, and the duration is recomputed from
			// the two dates.
			if(m_editStartDate.getTimeInMillis()+diff>=endDate.getTimeInMillis())
				startDate.setTimeInMillis(endDate.getTimeInMillis()-20);
			else
				startDate.setTimeInMillis(m_editStartDate.getTimeInMillis()+diff); 
			m_selectionContext.m_selectedTask.setDurationMillisecond(endDate.getTimeInMillis() - startDate.getTimeInMillis()); 
			m_selectionContext.m_selectedTask.setDirty(true);
			m_module.getMy4DPlanning().acknowledgeActivityModified((RvMy4DActivityNode)m_selectionContext.m_selectedTask);    
			return;
		case "EDIT TASK - Move End":
			// The end is kept at least 20 ms after the start, and the duration is recomputed from
			// the two dates.
			if(m_editEndDate.getTimeInMillis()+diff<=startDate.getTimeInMillis())
				endDate.setTimeInMillis(startDate.getTimeInMillis()+20);
			else
				endDate.setTimeInMillis(m_editEndDate.getTimeInMillis()+diff);
			m_selectionContext.m_selectedTask.setDurationMillisecond(endDate.getTimeInMillis() - startDate.getTimeInMillis()); 
			m_selectionContext.m_selectedTask.setDirty(true);
			m_module.getMy4DPlanning().acknowledgeActivityModified((RvMy4DActivityNode)m_selectionContext.m_selectedTask);    
			return;
		default:
			if (m_buttonDown==MouseEvent.BUTTON1) {
				// Counts the whole columns dragged: dx over pixels per column at the press-time
				// start, truncated. m_cal is reset to the press-time date and moved back by that
				// count, so dragging right shows earlier dates. HOURLY with 100-pixel columns and
				// dx = 250 gives 2 units, which is two hours earlier.
				int unitWidth = m_planningDisplayGranularity.m_displayGranularity.getUnitWidthAt(cal_WhenMouseWasPressed,getWidth()-VERTICAL_HEARDER_LINE_POS);				
				int nbUnitsIncrement = dx / unitWidth;
				RvMy4DPlanning my4DPlanning = (m_module!=null) ? m_module.getMy4DPlanning() : null;
				if (my4DPlanning==null) {
					// pas de planning, pas d'affichage
				}
				else{
					m_cal.setTime(cal_WhenMouseWasPressed.getTime());
					setDate(m_cal,m_planningDisplayGranularity.m_displayGranularity, -nbUnitsIncrement);
				}
			}

			break;
		}
		repaint();
	}
	/**
	 * Pixel offset from the start of the time axis: whole seconds elapsed from startDate to date,
	 * divided by the window span in seconds, times width. HOURLY spans 43200 s, so with width 1200
	 * a date 3 h after startDate gives 10800/43200 × 1200 = 300. Dates before startDate give
	 * negative values and null gives -1. The int cast truncates toward zero.
	 */
	public static int getXCoordForDate(Calendar date, Calendar startDate, DisplayGranularity granularity, int width){
		if(date==null)
			return -1;
		long dateTimeInSecond = date.getTimeInMillis()/1000;
		long startTimeInSecond = startDate.getTimeInMillis()/1000;
		long diff = dateTimeInSecond - startTimeInSecond;
		return (int)((double)diff/granularity.calculateLengthOfDisplayInSeconds(startDate)*width);
	}
	/**
	 * Inverse of getXCoordForDate, except that width here is the full panel width and the name
	 * column is subtracted inside. offsetX is already relative to the time axis. With a 1600-pixel
	 * panel, HOURLY and offsetX 300: 300 × 43200/1200 = 10800 s, so the result is 3 h after ref,
	 * truncated to whole seconds.
	 */
	public static Calendar getDateForXCoord(double offsetX, Calendar ref, DisplayGranularity granularity, int width){
		  width = width - RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS ;
		    double l = granularity.calculateLengthOfDisplayInSeconds(ref);		    
		    double diff = offsetX*l/width;
		    long refTimeInSecond = ref.getTimeInMillis()/1000;

		    long diffTimeInSecondLong = (long)diff;
		    long timeInSecond = refTimeInSecond + diffTimeInSecondLong;
		    long timeInMillis = timeInSecond *1000;
		    Calendar cal = Calendar.getInstance();
		    cal.setTimeInMillis(timeInMillis);
		    return cal;
		
	}

	/**
	 * @return la date de début de l'affichage, sous la forme jj/mm/aaaa
	 */
	protected String getPanelStartDateString(){
		// The month is shifted from Calendar's 0-based value and zero-padded, while the day is not
		// padded. The fifth of March reads 5/03/ followed by the year.
		int month = m_cal.get(Calendar.MONTH) +1;
		int hour = m_cal.get(Calendar.HOUR_OF_DAY);
		int year = m_cal.get(Calendar.YEAR);
		int date = m_cal.get(Calendar.DATE);

		return date + "/" + (month<10 ? "0" : "") + month + "/" +year;
	}
	protected String getPanelStartHourString(){

		// The hour of day, 0 to 23, without padding.
		int hour = m_cal.get(Calendar.HOUR_OF_DAY);
		return String.valueOf(hour);
	}

	//----------------------------------------------------------------------

	/**
	 * @param mousePosition current mouse position.
	 * @param mousePositionScreen position in screen referential.
	 */
	public void manageHoveredElements(Point mousePosition, Point mousePositionScreen)
	{		
		// Picks the popup source by priority: hovered co-activities, all listed in one HTML body,
		// then the hovered activity node, then the hovered business node. With none, the popup is
		// hidden at the screen position.
		IRvPopupProvider content = null;
		float offset = 10.0f;
		
		// 1) is something hovered?
		if(m_selectionContext.m_hoveredCoactivities != null)
		{
			content = new IRvPopupProvider() {

				@Override
				public String getPopupDescription() {

					String content ="<HTML>" ;
					content += "  <BODY>" ;
					for(RvMy4DCoActivityElement coactivity : m_selectionContext.m_hoveredCoactivities)
					{
						content += coactivity.getPopupDescription();
						content +="<p></p>";
					}
					
					return content;
				}

			};
		}
		else if(m_selectionContext.m_hoveredActivityNode != null)
			content = m_selectionContext.m_hoveredActivityNode;
		else if(m_selectionContext.m_hoveredBusinessNode != null)
			content = m_selectionContext.m_hoveredBusinessNode;

		if(content!=null)
		{
			showPopupContent(mousePosition,  content);
		}
		else
		{
			hidePopupContent(mousePositionScreen.x, mousePositionScreen.y);

			
		}
		repaint(); 
	}

	/**
	 * Every move redoes the hit test from scratch. The context is cleared, drawSelectMyPlanning
	 * runs without drawing and with a null Graphics2D, then the popup follows what was found.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		boolean bSomethingIsClicked = false;
		Point mousePosition = e.getPoint();
		Point onScreen = e.getLocationOnScreen();

		// 0) clear selection.
		m_selectionContext.clear();

		// 1) calculate what is hovered.		
		bSomethingIsClicked =  drawSelectMyPlanning(false, mousePosition, null, selectionContext());

		// 2) manage hovered elements.
		manageHoveredElements(mousePosition,onScreen);
	}
	/**
	 * Provider of the popup now shown. Showing the same provider again is skipped, so the popup is
	 * not rebuilt on every mouse move; hidePopupContent resets it.
	 */
	private IRvPopupProvider m_lastPopupContent;
	public void showPopupContent(Point mousePosition, IRvPopupProvider contentProvider)
	{
		if(contentProvider!=m_lastPopupContent){
			m_lastPopupContent = contentProvider;
			String title = null;
		    
		    // Wraps the provider's description in an HTML body and shows it untranslated.
		    String content = "<HTML>";
		    content += "  <BODY>";
		    if(title!=null)
		    	content += "<H2><font color=\"black\">"+title+"</H2></font>";
		    content += contentProvider.getPopupDescription();
		    content += "  </BODY>";
		    content +="</HTML>";
		    
		    showPopupContent(mousePosition, new RvNonTranslation(content));
		}
	}
	
	/**
	 * Null text hides the popup instead of showing one.
	 */
	private void showPopupContent(Point mousePosition, @Nullable RvTranslation tr) {
		if(tr==null)
		{
			// hide
			hidePopupContent(Float.MAX_VALUE, Float.MIN_VALUE);
			return;
		}
		    RvPopupContent popupContent = new RvPopupContent();
		      
	        popupContent.addContent(null, tr);	       		        	        
	        // The popup is placed at the pointer, in this panel's coordinates.
	        RvPanel.showTipPopUp(popupContent,this,mousePosition.x,mousePosition.y);
	}
	public void hidePopupContent(float x, float y)
	{
        // Forgetting the last provider makes the next show rebuild the popup, even for the same
        // element.
        m_lastPopupContent = null;
        RvPanel.hideTipPopUp(x, y);
	}

	/**
	 * Sélection (clic gauche) ou menu contextuel (clic droit).
	 */
	@Override public void mouseClicked(MouseEvent e)
	{
		Point mousePosition = e.getPoint();

		System.out.println("mouseClicked: "+ mousePosition);
		boolean bSomethingIsClicked = false;
		RvPanelTaskPlanning thisPanel = this;
		switch(e.getButton())
		{
			case MouseEvent.BUTTON3:
			{
				// 0) clear.
				m_selectionContext.clear();
				// Right click: a hit test without drawing, then a context menu for the selected
				// task when it is also the hovered activity and getIsMy4Data is true. Other tasks
				// get an information message.
				m_selectionContext.m_mouseActionType = 500;// mouse click right <-> context menu
				m_selectionContext.m_mouseButton = e.getButton();
				m_selectionContext.m_mouseButton = e.getClickCount();
				
				// 1) calculate what is hovered.		
				bSomethingIsClicked =  drawSelectMyPlanning(false, mousePosition, null, m_selectionContext);
				
				// 2) run contextual menu if needed.
				if(m_selectionContext.m_selectedTask != null && m_selectionContext.m_selectedTask == m_selectionContext.m_hoveredActivityNode)
				{

					if(m_selectionContext.m_selectedTask.getIsMy4Data())
					{
						RvContextMenuEvent ev = new RvContextMenuEvent(m_selectionContext.m_selectedTask,e,thisPanel);
						ev.showPopupMenu();
						break;
					}
					else
					{
						new JOptionPane();
						JOptionPane.showMessageDialog( thisPanel.getModule(), "Tâche ne pouvant pas être modifiée", "Information",JOptionPane.INFORMATION_MESSAGE);
						break;
					}
				}
				break;
			}
			case MouseEvent.BUTTON1:
			{
				// 0) clear.
				m_selectionContext.clear();
				m_selectionContext.m_mouseActionType = 500;// mouse click <-> selection
				m_selectionContext.m_mouseButton = e.getButton();
				m_selectionContext.m_nbClick = e.getClickCount();
				
				
				// 1) calculate what is hovered.		
				bSomethingIsClicked =  drawSelectMyPlanning(false, mousePosition, null, selectionContext());
				// A left click on an editable task under the pointer snapshots its dates as the
				// base for the next drag.
				if( m_selectionContext.m_selectedTask!=null && m_selectionContext.m_selectedTask == m_selectionContext.m_hoveredActivityNode && m_selectionContext.m_selectedTask.getIsMy4Data()){
					m_editStartDate.setTime(m_selectionContext.m_selectedTask.getStartDate().getTime());
					m_editEndDate.setTime(m_selectionContext.m_selectedTask.getEndDate().getTime());
				}
				// A double click on a task centres the view on its start, truncated to the start
				// of the unit by getCurrentDate2.
				if( m_selectionContext.m_selectedTask!=null && m_selectionContext.m_nbClick == 2){
					m_cal.setTime(m_selectionContext.m_selectedTask.getStartDate().getTime());
					Calendar cal = getCurrentDate2(m_cal, m_planningDisplayGranularity.m_displayGranularity, -m_planningDisplayGranularity.m_numberOfColumn / 2);
					m_cal.setTime(cal.getTime());
				}

				// The selection survives only when it is the hovered activity; clicking anywhere
				// else deselects.
				if(m_selectionContext.m_selectedTask != m_selectionContext.m_hoveredActivityNode)
				{
					m_selectionContext.m_selectedTask = null;
				}
				if(m_selectionContext.m_hoveredActivityNode == null && m_selectionContext.m_hoveredBusinessNode == null)
				{

					m_selectionContext.m_selectedTask = null;

					// A double click on empty space centres on the clicked date and drops the zoom
					// anchor, so later zooms keep the centre instead. The date comes from the
					// pointer x relative to the time axis. Centring uses getCurrentDate, which
					// keeps the finer fields.
					if ( m_selectionContext.m_nbClick == 2){

						lastTaskSelected = null;
						Calendar dateClicked = getDateForXCoord(mousePosition.x - RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,  m_cal, m_planningDisplayGranularity.m_displayGranularity, getWidth());
						m_cal.setTime(dateClicked.getTime());
						Calendar cal = getCurrentDate(m_cal, m_planningDisplayGranularity.m_displayGranularity, -m_planningDisplayGranularity.m_numberOfColumn / 2);
						m_cal.setTime(cal.getTime());
					}

				}


				// 2) do specific action for selection
				repaint();
				break;
				
			}
			
		}
		
		

	}
	/**
	 * While the pointer is over the panel, the panel is pushed as an event consumer so key events
	 * such as Ctrl reach consumeKeyEvent; leaving removes it.
	 */
	@Override public void mouseEntered(MouseEvent e)
	{
		m_module.getAppState().pushConsumer(this);

	}
	@Override public void mouseExited(MouseEvent e)
	{
		m_module.getAppState().removeConsumer(this);
	}
	/**
	 * The press point and a copy of m_cal are the reference for every drag event until the next
	 * press.
	 */
	@Override public void mousePressed(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();
		mousePt_WhenMouseWasPressed.x = x;
		mousePt_WhenMouseWasPressed.y = y;

		cal_WhenMouseWasPressed = Calendar.getInstance();
		cal_WhenMouseWasPressed.setTime(m_cal.getTime());
		m_buttonDown = e.getButton();
		

	}
	@Override public void mouseReleased(MouseEvent e)
	{
		Point2d mousePosition = new Point2d(e.getX(), e.getY());

		switch(e.getButton())
		{
			case MouseEvent.BUTTON1:
			{
				// After a left release, the edit snapshot is refreshed from the task's dates so
				// the next drag starts from where the task is now.
				m_selectionContext.clear();
				m_selectionContext.m_mouseButton = e.getButton();
				if(m_selectionContext.m_selectedTask != null && m_selectionContext.m_selectedTask.getIsMy4Data())
				{
					m_editStartDate.setTime(m_selectionContext.m_selectedTask.getStartDate().getTime());
					m_editEndDate.setTime(m_selectionContext.m_selectedTask.getEndDate().getTime());
					mousePt_WhenMouseWasPressedInEditMode = mousePosition;
				}

				repaint();
			}
			default:
				break;
				
		}
		
		
	}

	private static JButton createButton(String title, String tooltip, ActionListener action)
	{
		JButton button = new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);
		return button;
	}

	private static boolean updateList() { return true; }

	/**
	 * Moves the window one unit earlier; setDate already repaints. At YEAR the date does not move.
	 */
	public boolean leftArrow(){
		setDate(m_cal,m_planningDisplayGranularity.m_displayGranularity, -1);
		repaint();
		return true;
	}
	/**
	 * Moves the window one unit later; at YEAR the date does not move.
	 */
	public boolean rightArrow(){
		setDate(m_cal,m_planningDisplayGranularity.m_displayGranularity, 1);
		repaint();
		return true;
	}

	// listener
	@Override public void structureModified(RvMy4DPlanningEvent e)
	{
		// Structure events are only logged and cause no redraw.
		System.out.println("RvPanelPlanning : listening to structureModified event");
	}
	@Override public void structureModifiedLight(RvMy4DPlanningEvent e)
	{
		System.out.println("RvPanelPlanning : listening to structureModifiedLight event");
	}
	@Override public void planningImported(RvMy4DPlanningEvent e)
	{
		System.out.println("RvPanelPlanning : listening to planningImported event");
		
	}
	@Override public void itemModified(RvMy4DPlanningEvent e)
	{		
	}
	/**
	 * A modified activity only triggers a repaint; rows are redrawn from the planning on the next
	 * paint.
	 */
	@Override public void activityModified(RvMy4DPlanningEvent e)
	{		
		repaint(); 
	}
	
	public void scenarioCreated(RvMy4DPlanningEvent e) {
	}

	public void scenarioModified(RvMy4DPlanningEvent e) {
		
	}

	
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
		
		
	}	
	
	public void kinematicCreated(RvMy4DPlanningEvent e) {
	}

	public void kinematicModified(RvMy4DPlanningEvent e) {
		
	}

	
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		
		
	}	

	
	public void scenariosModified(RvMy4DPlanningEvent e) {
		
		
	}

	/**
	 * Volume creation, change and deletion each repaint the panel.
	 */
	@Override public void volumeCreated(RvMy4DPlanningEvent e) { 
		
		repaint();
		
	}

	@Override public void volumeModified (RvMy4DPlanningEvent e) {

		repaint();
	}

	@Override public void volumeDeleted(RvMy4DPlanningEvent e) { 

		repaint();
	}

	@Override public void activitiesModified (RvMy4DPlanningEvent e) {

		repaint();
	}	

	/**
	 * Records Ctrl for the next wheel event; other keys leave the flag as it is. Returns true for
	 * every key.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		int key = e.getKeyCode();
		switch(key)
		{
		case KeyEvent.VK_CONTROL:
		{
			keyPressed = KeyEvent.VK_CONTROL;
			break;
		}
		default:
		{
			break;
		}
		}
		return true;
	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e)
	{
		System.out.println("RvPanelPlanning : listening to my4DDataImported event");
		
	}

	/**
	 * Stores the playback start and current dates that drawSelectMyPlanning draws as markers, then
	 * repaints. Always returns false.
	 */
	@Override
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec) {
		m_startgamePlayDate.setTimeInMillis(startgamePlayDateMilliSec);
		m_currentgamePlayDate.setTimeInMillis(currentgamePlayDateMilliSec);
		repaint();
		return false;
	}

	/**
	 * Rewinds the current playback date to the start date; the markers change on the next paint.
	 */
	@Override
	public boolean init() {
		m_currentgamePlayDate.setTimeInMillis(m_startgamePlayDate.getTimeInMillis());
		return false;
	}
	
	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {}


	public void onMediaPlayerClosed(IRvUpdatable scenario) {}


	@Override
	public void stateChanged(IRvState oldState, IRvState newState) {}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {}
}
