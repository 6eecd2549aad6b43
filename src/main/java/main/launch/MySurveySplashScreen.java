/*
 * Builds an undecorated, draggable startup window. It shows the chosen project's customer, owner
 * and name, the user name, the project and user folders, the interface language and a version
 * line, with a progress label and bar below. Startup code drives it through the
 * IRvTaskProgressListener methods: setStepText updates the label, setProgres0to1 maps a fraction
 * onto the bar, and end hides the window. Every key event passed to it is reported as consumed. A
 * null project, or an IllegalArgumentException or SecurityException during construction, ends the
 * JVM.
 */
package main.launch;

import app.project.MySurveyProject;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import tasks.IRvTaskProgressListener;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

/**
 * La fenetre de bienvenue (qui s'ouvre au lancement d'une appliation RVTools)
 * <br>
 * (c'est une ouverture simple sans menu).
 */
public class MySurveySplashScreen  extends JFrame
		implements IRvTaskProgressListener, IEventConsumer
{
	private static final long serialVersionUID = 1L;
	private MySurveyConfiguration m_MySurvey_Config;
	static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
	
	static boolean isRegistered = false;

	
	private RvProgressBar progressBarPanel;
	private JLabel labelProgress;
	
	/**
	 * Cursor position inside the window at the last mouse press. The drag handler subtracts it
	 * from the cursor's screen position, so the grabbed point stays under the cursor while the
	 * window moves.
	 */
	static Point mouseDownCompCoords = null;
	
	public MySurveySplashScreen(MySurveyConfiguration MySurveyConfigParam ,String appNameParameter, MySurveyProject myProject)
	{
		try {
			this.setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath()));
			m_MySurvey_Config = MySurveyConfigParam;
	
			Container container = getContentPane();
	
	
	
			// Closing this window exits the whole application, not just the splash.
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	
			setTitle(appNameParameter);	
	
			
			// Without a title bar the window cannot be moved by the system, which is why the mouse
			// listeners below implement dragging.
			setUndecorated(true);
			
			mouseDownCompCoords = null;
			
			addMouseListener(new MouseListener() {
				public void mouseReleased(MouseEvent e) {
					mouseDownCompCoords = null;
				}
				public void mousePressed(MouseEvent e) {
					mouseDownCompCoords = e.getPoint();
				}
				public void mouseExited(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}
				public void mouseClicked(MouseEvent e) {}
			});
	
			addMouseMotionListener(new MouseMotionListener() {
				public void mouseMoved(MouseEvent e) {}
				// Example: pressed at (20,10) inside the window, then dragged to screen point
				// (500,300), the window is placed at (480,290).
				public void mouseDragged(MouseEvent e) {
					Point currCoords = e.getLocationOnScreen();
					setLocation(currCoords.x - mouseDownCompCoords.x, currCoords.y - mouseDownCompCoords.y);
				}
			});

	
			// Content grid has one column fixed at 508px and three rows: logo (80px), project info
			// (157px, growable) and progress (at least 40px).
			this.getContentPane().setLayout(new MigLayout("", "[:508px:508px]", "[80px][157px,grow][40px:n]"));
			
			JPanel panel_projectInfo = new JPanel();
			panel_projectInfo.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			panel_projectInfo.setBackground(UIManager.getColor("TabbedPane.background"));

			container.add(panel_projectInfo, "cell 0 1,grow");
			panel_projectInfo.setLayout(new MigLayout("", "[:508px:508px,grow]", "[108.00px][14px][]"));
			
			JPanel panel = new JPanel();
			panel_projectInfo.add(panel, "cell 0 0,grow");
			panel.setLayout(new MigLayout("", "[grow]", "[25px:n][25px:n][25px:n]"));
			
			// Checked before any label reads project fields; exit status 1 stops the launch.
			if (myProject==null)//sanity
			{
				Rvlog.logger.error("No project could be determined. shutting down");
				System.exit(1);//NOSONAR : exit 1
			}
			
	
			// Three centred bold lines: customer, then owner and project name, then a translated
			// info text with the project name.
			JLabel label_title1 = new JLabel(myProject.getCustomer());
			panel.add(label_title1, "cell 0 0,alignx center");
			label_title1.setHorizontalAlignment(SwingConstants.CENTER);
			label_title1.setFont(new Font("Verdana", Font.BOLD, 14));


			JLabel label_title2 = new JLabel(myProject.getProjectOwner()+"  -  "+myProject.getName());
			panel.add(label_title2, "cell 0 1,alignx center");
			label_title2.setHorizontalAlignment(SwingConstants.CENTER);
			label_title2.setFont(new Font("Verdana", Font.BOLD, 14));


			JLabel label_title3 = new JLabel(Translation.getString("PM_RvProject.ttc.infoTextDef") + " - "+myProject.getName());
			panel.add(label_title3, "cell 0 2,alignx center");
			label_title3.setHorizontalAlignment(SwingConstants.CENTER);
			label_title3.setFont(new Font("Verdana", Font.BOLD, 14));
	
			
			JPanel panel_1 = new JPanel();
			panel_projectInfo.add(panel_1, "cell 0 2,grow");
			// Two-column grid with captions in a fixed 50px column and values in the growing
			// column, one row each for user, project path and user folder.
			panel_1.setLayout(new MigLayout("", "[50px:n:50px][grow]", "[20px:n][20px:n][20px:n]"));
			JLabel lblUser = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblUser"));
			panel_1.add(lblUser, "cell 0 0");
			lblUser.setFont(new Font("Tahoma", Font.PLAIN, 10));
			
			JLabel label_user = new JLabel(m_MySurvey_Config.get_USER_NAME());
			panel_1.add(label_user, "cell 1 0,growx");
			label_user.setFont(new Font("Tahoma", Font.PLAIN, 10));

			
			JLabel lblProjet = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblProjet"));
			panel_1.add(lblProjet, "cell 0 1");
			lblProjet.setFont(new Font("Tahoma", Font.PLAIN, 10));
			
			JLabel lblProject = new JLabel(myProject.getPathAsString());
			panel_1.add(lblProject, "cell 1 1");
			lblProject.setToolTipText(lblProject.getText());
			lblProject.setFont(new Font("Tahoma", Font.PLAIN, 10));
			// Long paths are capped at 430px wide, and the tooltip keeps the full text readable.
			lblProject.setMaximumSize(new Dimension(430,20));
			RvUtilComponent.addLinkTo(this, lblProject, myProject.getPath());//right: enter a link to open to folder
			
			JLabel lblUserFolder = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblUserFolder"));
			panel_1.add(lblUserFolder, "cell 0 2");
			lblUserFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));
			Path pathUser = m_MySurvey_Config.get_COMPUTED_USER_PATH(myProject, false);
	
			JLabel labelFolder = new JLabel(pathUser.toString());
			panel_1.add(labelFolder, "cell 1 2,growx");
			labelFolder.setToolTipText(labelFolder.getText());
			labelFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));
			labelFolder.setMaximumSize(new Dimension(430,20));
			RvUtilComponent.addLinkTo(this, labelFolder, pathUser);//right: enter a link to open to folder
	
	
			JPanel panel_logo = new JPanel();
			panel_logo.setBorder(null);
			getContentPane().add(panel_logo, "cell 0 0,grow");
			panel_logo.setLayout(new MigLayout("", "[55px,grow][286px,grow]", "[76px][]"));
	
			
			JLabel lblLogo = new JLabel("");
			lblLogo.setIcon(Rv_Resourceloader.getmySurveyLogoIcon(false));
			panel_logo.add(lblLogo, "cell 0 0 2 1,alignx center,aligny top");
			
			
			// The language name is written in that same locale; for example, a French locale shows
			// "français".
			Locale al = Translation.getLocale();
			String displayLanguage = al.getDisplayLanguage(al);
	
			JLabel lblLanguage = new JLabel();
			lblLanguage.setText(displayLanguage);
			lblLanguage.setHorizontalAlignment(SwingConstants.LEFT);
			lblLanguage.setFont(new Font("Verdana", Font.ITALIC, 9));
			panel_logo.add(lblLanguage, "cell 0 1,growx,aligny bottom");
			

			JLabel lblVersion = new JLabel();
			// Joins a translated prefix, the license version's translated name, the version number
			// and the version date. Safe mode appends a translated marker in parentheses.
			String sVersion = RvTranslation.getString("MySurveySplashScreen.ttc.lblVersion")+ m_MySurvey_Config.getLicenseManager().getLicenseVersion().gettranslatedName()+" - " + MySurvey_versionInfo.getMySurveyVersion()  +" - " + MySurvey_versionInfo.getMySurveyVersionDate();			
			if (Feature.SafeMode.isAvailable())
				sVersion = sVersion+" ("+RvTranslation.getString("RvFunctionManager.ttc.safeMode")+")";
		
			lblVersion.setText(sVersion );
			lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
			lblVersion.setFont(new Font("Verdana", Font.ITALIC, 9));
			panel_logo.add(lblVersion, "cell 1 1,growx,aligny bottom");
			
			JPanel panel_progress = new JPanel();
			getContentPane().add(panel_progress, "cell 0 2,growx,aligny bottom");
			panel_progress.setLayout(new MigLayout("ins 0", "[:508px:508px]", "[13px][::20px]"));
			
			labelProgress = new JLabel("TEST");
			labelProgress.setFont(new Font("Tahoma", Font.ITALIC, 10));
			panel_progress.add(labelProgress, "flowy,cell 0 0,grow");
			
			progressBarPanel = new RvProgressBar();
			progressBarPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			progressBarPanel.progressBar().setBounds(10,260,348,18);
			panel_progress.add(progressBarPanel.progressBar(), "cell 0 1,growx");
			
			// pack() then resizes the window to the layouts' preferred size, and a null reference
			// centres it on the screen.
			setSize(508,375);
			pack();
			setLocationRelativeTo(null);
			
			
			// On touch screens the splash is kept above other windows and brought to the front.
			if(Feature.TOUCH_SCREEN.isAvailable()){
				setAlwaysOnTop(true);  
				toFront(); 
			}
		} catch (IllegalArgumentException | SecurityException e2) {
			Rvlog.logger.error(e2.getMessage());
			Rvlog.logger.info("exit application...");
			System.exit(0);
		}
	}

	@Override
	public void setStepText(String text) {
		// A trailing space is appended to the step text.
		labelProgress.setText(text + " ");
	}

	/**
	 * Scales the 0..1 fraction onto the bar's range. Example: min 0, max 100, progress 0.375 gives
	 * 37.5, and the int cast truncates this to 37.
	 */
	@Override
	public void setProgres0to1(double progress) {
		int max = progressBarPanel.progressBar().getMaximum();
		int min = progressBarPanel.progressBar().getMinimum();

		double prog = (max- min)*progress;
	
		progressBarPanel.progressBar().setValue((int)(min+prog));	

	}

	/**
	 * Only hides the window; it is not disposed here.
	 */
	@Override
	public void end() {
		this.setVisible(false);
	}

	/**
	 * Returns true for every key, so all key events count as consumed.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return true;
	}

}
