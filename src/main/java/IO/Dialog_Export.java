/*
 * A modal Swing dialog exports one data element, either an item group or a single item, to an
 * object (CAD) format, a point-cloud format, or both. The constructor builds five stacked panels.
 * setElement then counts the objects and clouds in the element and disables any section that has
 * nothing to export. After that, updateFormatSelection recomputes which options and the OK button
 * are enabled whenever a checkbox or combo changes. On OK, exportAndCloseDialog asks for a
 * destination in a file chooser that opens in a per-project remembered folder, switches the active
 * coordinate system to the chosen one, and runs the group export and then the cloud export. It
 * then reports the result and restores the coordinate system. Static fields keep the last group
 * format, the file-name options and the per-project export folders from one dialog instance to the
 * next.
 */
package IO;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.site.RvTransformations;

import components.notification.NotifMessage;

import io.files.CloudFileFormat;
import io.files.FileFormatStyle;
import io.files.GroupFileFormat;
import io.files.ICloudFileFormat;
import io.files.IFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvExportOperation;
import io.gen.RvIOHelper;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.ExportResult;

import system.MySurveyConfiguration;

import tools.Dialog_Transformation;

import tuples.Matrices;
import tuples.Vectors;

import util.HyperPath;
import util.IFileChooser;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.TitleBorderComponent;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;

/**
 * Implements IEventConsumer so that, between the constructor's pushConsumer call and dispose, key
 * events reaching the application's consumer chain go to consumeKeyEvent below.
 */
public class Dialog_Export
		extends JDialog
		implements IEventConsumer
{
	private final boolean USE_OS_TEMPFOLDER = true;

	private static final boolean USE_EXPORT_ADVANCEDOPTIONS = false;

	private static final long serialVersionUID = 1L;
	private JLabel m_lblPointClouds;
	/**
	 * Created on the first MSZ/VSZ export through this dialog and reused by later exportMSZ calls
	 * on the same instance.
	 */
	RvProgressDialog m_progressdialog = null;
	private JComboBox<IGroupFileFormat> m_cmbObjectFormat;
	private JComboBox<ICloudFileFormat> m_cmbCloudExportFormat;
	private JCheckBox m_cbExportObjects, m_cbExportClouds;
	private JPanel m_pnlFormat;
	private JPanel m_pnlCloud;
	private JPanel m_pnlUnits;
	private JLabel m_lblFormatDetails;
	private JLabel m_lbcloud1;
	private JCheckBox m_cbExportAttachedFiles;
	private JCheckBox m_cbExportFullPath;
	private JCheckBox m_cbMacro;
	private JCheckBox m_cbCirce;
	private JButton m_btnOK, m_btnCancel;

	/**
	 * Set once by the constructor, which rejects null; every count, label and export below reads
	 * it.
	 */
	private RvDEElement m_elemToExport = null;

	/**
	 * Displacement components in metres. readDisplacementReal parses them with
	 * UnitOfLength.InterpretString, and getOptionalTransform parses them with a plain numeric
	 * check; both count unparsable text as zero.
	 */
	private JTextField m_tfDecalageX;
	private JTextField m_tfDecalageY;
	private JTextField m_tfDecalageZ;

	private JLabel m_lblGroupe;
	private JLabel m_lblObjets;
	/**
	 * Captured right after setBounds and before pack, so it holds the 628 px from setBounds;
	 * createPanelCloud uses it as the cloud panel's preferred width.
	 */
	private int m_iDlgWidth;
	private int m_pnlCoudHeight;

	/**
	 * Shared by every dialog instance: project to last export folder. getSuggestedExportFolder
	 * fills an entry on the first request, and each accepted chooser result in
	 * exportAndCloseDialog overwrites it.
	 */
	private static Map<IRvProject, Path> s_lastUsedExportFolders = new HashMap<>();
	private JCheckBox m_cbMSZCompatibility;
	private JComboBox<UnitOfLength> m_cmbUnits;
	private JComboBox<IRvCoordinateSystem> m_cmbCS;
	/**
	 * Preselected in the object-format combo. It starts as MSZ and is updated only when an export
	 * actually includes objects.
	 */
	private static IGroupFileFormat s_fmtGroupLast = GroupFileFormat.MSZ;

	/** copied from MySurveyConfiguration: MACRO EXPORT */
	private File m_fileExe;
	/** copied from MySurveyConfiguration: MACRO EXPORT */
	private Path m_pathExportMacro;
	private JCheckBox m_cbExportFileProjectName;
	private JLabel m_label;
	private JCheckBox m_cbExportFileCurrentDate;
	private JCheckBox m_cbExportInMotor;

	/**
	 * These survive from one dialog to the next. exportAndCloseDialog writes them back just before
	 * the file chooser opens, so closing with Cancel leaves the previous values.
	 */
	private static boolean s_isExportFileProjectNameSelected = true;
	private static boolean s_isExportFileCurrentDate = true;

	public Dialog_Export( Window parent, RvDEElement elem )
	{
		super( parent, Dialog.ModalityType.APPLICATION_MODAL );
		m_elemToExport = elem;
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		// Pushed before the null check below. dispose removes it from the consumer chain again.
		MySurveyAppState.getCurrent().pushConsumer( this );
		if ( elem == null )
			throw new IllegalArgumentException( "null element specified" );

		// Each time the dialog becomes visible it is recentred on the application frame and the
		// enable state is recomputed from the current widgets.
		addComponentListener( new ComponentAdapter()
		{
			@Override
			public void componentShown( ComponentEvent e )
			{
				MySurveyAppState appState = MySurveyAppState.getCurrent();
				setLocationRelativeTo( appState.getApplicationFrame() );
				updateFormatSelection();
			}

			@Override
			public void componentHidden( ComponentEvent e )
			{}
		} );

		KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		// Escape anywhere in the window closes it the same way as the Cancel button, through
		// cancelDialog and dispose.
		rootPane.registerKeyboardAction( e -> cancelDialog(), stroke, JComponent.WHEN_IN_FOCUSED_WINDOW );

		setIconImage( Toolkit.getDefaultToolkit().getImage( Rv_Resourceloader.getResource( "icons/logo16x16.png" ) ) );
		setTitle( Translation.getString( "Export_Dialog.ttc.ExportDonneeMyS" ) );
		setBounds( 100, 100, 628, 563 );
		m_iDlgWidth = getWidth();
		// Six rows: header, file-name options, object panel, cloud panel, units panel, buttons.
		// The first, fifth and sixth rows have fixed heights.
		getContentPane().setLayout( new MigLayout( "", "[grow]", "[35px:35px:35px][][127px][108px][80px:80px:80px][50px:n:50px]" ) );

		// The panels are built in row order. setElement and updateFormatSelection come after all
		// of them because they touch labels, panels and buttons from every panel (m_pnlUnits,
		// m_btnOK, m_lblPointClouds).
		createPanelHeader();
		createPanelFormat();
		createPanelCloud();
		createPanelTransform();
		createPanelButtons();

		pack();
		setLocationRelativeTo( parent );
		// setElement may disable the object or cloud section and packs again. The following
		// updateFormatSelection then sets the OK button from the resulting state.
		setElement();
		updateFormatSelection();

	}

	@Override
	public void dispose()
	{
		// Every close route passes through here: Cancel, Escape, the window close box
		// (DISPOSE_ON_CLOSE) and the end of a successful export run. So the cursor reset and
		// consumer removal happen on each of them.
		RvAppState.getCurrent().setApplicationDefaultCursor( this );
		RvAppState.getCurrent().removeConsumer( this );
		super.dispose();
	}

	/**
	 * Panel de la boîte de dialogue
	 */
	private void createPanelHeader()
	{

		// Shows the exported element's name; setElement fills m_lblGroupe.
		JPanel pnlGroup = new JPanel();
		pnlGroup.setBorder( new EtchedBorder( EtchedBorder.LOWERED, null, null ) );
		getContentPane().add( pnlGroup, "cell 0 0,alignx left,growy" );

		JLabel lblGroupeSlectionn = new JLabel( Translation.getString( "Export_Dialog.ttc.Groupe" ) );
		lblGroupeSlectionn.setFont( new Font( "Tahoma", Font.PLAIN, 12 ) );
		lblGroupeSlectionn.setBounds( 10, 8, 69, 14 );
		pnlGroup.add( lblGroupeSlectionn );

		m_lblGroupe = new JLabel( "" );
		m_lblGroupe.setFont( new Font( "Tahoma", Font.BOLD, 12 ) );
		pnlGroup.add( m_lblGroupe );
	}

	/**
	 * Panel pour le format : format de sauvegarde, Options.
	 */
	private void createPanelFormat()
	{
		// The label and the two checkboxes share cell 0 1 in flow mode. The checkboxes decide
		// whether the suggested file name gets the project name and the current date (see
		// exportAndCloseDialog).
		m_label = new JLabel( Translation.getString( "Dialog_Export.label.text" ) ); //$NON-NLS-1$
		getContentPane().add( m_label, "flowx,cell 0 1" );

		m_cbExportFileProjectName = new JCheckBox( Translation.getString( "Dialog_Export.cbExportFullPath_1.text" ) ); //$NON-NLS-1$
		m_cbExportFileProjectName.setSelected( s_isExportFileProjectNameSelected );
		getContentPane().add( m_cbExportFileProjectName, "cell 0 1" );

		m_cbExportFileCurrentDate = new JCheckBox( Translation.getString( "Dialog_Export.cbExportFullPath_2.text" ) ); //$NON-NLS-1$
		m_cbExportFileCurrentDate.setSelected( s_isExportFileCurrentDate );
		getContentPane().add( m_cbExportFileCurrentDate, "cell 0 1" );

		m_pnlFormat = new JPanel();
		getContentPane().add( m_pnlFormat, "hidemode 3,cell 0 2,grow" );

		// This checkbox doubles as the panel's title through TitleBorderComponent. Its listener
		// toggles only the direct children of m_pnlFormat, and unlike the cloud checkbox's
		// listener it does not call updateFormatSelection.
		m_cbExportObjects = new JCheckBox( Translation.getString( "Export_Dialog.ttc.ExporterObjetsMesures" ), true );
		// unique exemple de coloriage du titre.
		m_cbExportObjects.setFocusPainted( false );
		m_cbExportObjects.setFont( m_cbExportObjects.getFont().deriveFont( Font.BOLD | Font.ITALIC ) );
		final TitleBorderComponent tborder = new TitleBorderComponent( m_cbExportObjects, m_pnlFormat, BorderFactory.createEtchedBorder() );
		m_cbExportObjects.addActionListener( (evt) -> {
			boolean enable = m_cbExportObjects.isSelected();
			Component[] comp = m_pnlFormat.getComponents();
			for ( int i = 0; i < comp.length; ++i )
			{
				comp[i].setEnabled( enable );
			}
		} );

		m_pnlFormat.setBorder( tborder );
		m_pnlFormat.setLayout( new MigLayout( "", "[250px:n][10px][grow]", "[20px:n][20px][14px][23px][][]" ) );

		JLabel lblFormatDexport = new JLabel( Translation.getString( "Export_Dialog.ttc.Format" ) );
		m_pnlFormat.add( lblFormatDexport, "cell 0 1,alignx left,aligny center" );

		// The model is built from a raw Object[] and keeps only the group formats whose
		// isExportAvailable() was true when the dialog was built.
		final DefaultComboBoxModel<IGroupFileFormat> model = new DefaultComboBoxModel( //
				Arrays.stream( FileFormatStyle.GROUP.getFormats() ) //
						.filter( (f) -> f.isExportAvailable() ).toArray() );
		m_cmbObjectFormat = new JComboBox<>( model );

		// JComboBox ignores setSelectedItem for a non-editable combo when the item is not in its
		// list. If the remembered format was filtered out, the first entry stays selected.
		m_cmbObjectFormat.setSelectedItem( s_fmtGroupLast );
		// Any selection change recomputes options, the units panel and the OK button.
		m_cmbObjectFormat.addActionListener( (evt) -> {
			updateFormatSelection();
		} );
		m_cmbObjectFormat.setRenderer( new IndentedRenderer() );
		m_cmbObjectFormat.setMaximumRowCount( 20 ); // nombre de formats CAd..
		m_pnlFormat.add( m_cmbObjectFormat, "cell 0 1,growx,aligny top" );

		// When this is selected, exportMSZ writes the archive with version id "v1.1". That takes
		// priority over the VSZ version.
		m_cbMSZCompatibility = new JCheckBox( Translation.getString( "Dialog_Export.cb_MSZCompatibility.text" ) );
		m_cbMSZCompatibility.setToolTipText( "<html>A partir de MySurvey v1.4.6, le format MSZ ne pourra pas être ouvert par les version 1.4.5 et antérieures.<br>\r\n" + //
				"Cette option permet de sauvegarder dans un format compatible,<br>\r\n" + //
				"avec une possible perte de la couleur sur certains objets.<br>\r\n" + //
				"</html>" );

		m_pnlFormat.add( m_cbMSZCompatibility, "cell 0 2" );

		m_lblFormatDetails = new JLabel();
		m_lblFormatDetails.setFont( new Font( "Tahoma", Font.ITALIC, 11 ) );
		m_pnlFormat.add( m_lblFormatDetails, "cell 1 2,growx,aligny top" );

		JLabel lblObjetsConcerns = new JLabel( Translation.getString( "Export_Dialog.ttc.Objets" ) );
		m_pnlFormat.add( lblObjetsConcerns, "cell 0 0 3 1,alignx left,growy" );

		m_lblObjets = new JLabel( "" );
		m_pnlFormat.add( m_lblObjets, "cell 0 0 3 1,grow" );

		m_cbExportAttachedFiles = new JCheckBox( Translation.getString( "Export_Dialog.ttc.ExporterNuageAssocies" ) );
		// The tooltip text depends only on whether the PLATINE_DETECTION feature is available; the
		// checkbox itself behaves the same either way.
		if ( Feature.PLATINE_DETECTION.isAvailable() )
			m_cbExportAttachedFiles.setToolTipText( Translation.getString( "Export_Dialog.ttc.exportAttachedFilesDAC_toolTipText" ) );
		else
			m_cbExportAttachedFiles.setToolTipText( Translation.getString( "Export_Dialog.ttc.exportAttachedFiles_toolTipText" ) );

		m_pnlFormat.add( m_cbExportAttachedFiles, "cell 0 3,alignx left,aligny top" );

		m_cbExportFullPath = new JCheckBox( Translation.getString( "Export_Dialog.ttc.preserveTree" ) );
		m_pnlFormat.add( m_cbExportFullPath, "cell 0 4,alignx left,aligny top" );

		MySurveyConfiguration cfg = getSystemConf();
		RvProject proj = RvSelectionManager.getActiveProject();
		// The executable comes from the element's project, while the export path on the next line
		// comes from the active project. If no executable is configured, getMacroExe gives
		// RvUtilFile.FILE_EMPTY, and the label then omits the ": name" suffix.
		m_fileExe = getMacroExe( m_elemToExport.getRelatedProject() );
		m_pathExportMacro = cfg.getMacroExportPath( proj );
		m_cbMacro = new JCheckBox( Translation.getString( "Export_Dialog.ttc.macro" ) + (RvUtil.isNullOrEmpty( m_fileExe ) ? "" : ": " + m_fileExe.getName()) );
		// The checkbox is preselected only when both the macro path is set and the executable
		// exists on disk. Otherwise the tooltip shows the "missing" text followed by the
		// executable path.
		if ( canExportMacro() )
		{
			m_cbMacro.setSelected( true );
			m_cbMacro.setToolTipText( m_pathExportMacro.toString() );
		}
		else
		{
			m_cbMacro.setSelected( false );
			m_cbMacro.setToolTipText( Translation.getString( "Export_Dialog.ttc.macromissing" ) + m_fileExe.toString() );
		}
		m_pnlFormat.add( m_cbMacro, "cell 1 3,alignx left,aligny top" );

		// Preselected. exportDIPDE reads it to decide whether to write the Circe output, and
		// updateFormatSelection shows it only for EDF_DIPDE.
		m_cbCirce = new JCheckBox( Translation.getString( "Export_Dialog.ttc.circe" ) );
		m_cbCirce.setSelected( true );
		m_cbCirce.setToolTipText( Translation.getString( "Export_Dialog.ttc.circe.tooltip" ) );
		m_pnlFormat.add( m_cbCirce, "cell 1 4,alignx left,aligny top" );
	}

	private boolean canExportMacro()
	{
		// Both conditions are required: a non-empty export path and an existing executable file.
		// updateFormatSelection uses this to enable m_cbMacro.
		if ( !RvUtil.isNullOrEmpty( m_pathExportMacro ) && m_fileExe.exists() )
			return true;
		else
			return false;
	}

	private MySurveyConfiguration getSystemConf()
	{
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		// Reads the configuration through the application core. exportAndCloseDialog instead uses
		// MySurveyConfiguration.getcurrent() for the export itself.
		return appState.getCore().get_MySurvey_Configuration();
	}

	/**
	 * panel de sauvegarde des nuages
	 */
	private void createPanelCloud()
	{
		m_pnlCloud = new JPanel();
		getContentPane().add( m_pnlCloud, "hidemode 3,cell 0 3,grow" );

		// Starts unchecked, so clouds are exported only if the user ticks it. It is also the
		// panel's title through TitleBorderComponent.
		m_cbExportClouds = new JCheckBox( Translation.getString( "Export_Dialog.ttc.ExporterNuagedePts" ), false );
		m_cbExportClouds.setFocusPainted( false );
		m_cbExportClouds.setFont( m_cbExportClouds.getFont().deriveFont( Font.BOLD | Font.ITALIC ) );
		TitleBorderComponent cborder = new TitleBorderComponent( m_cbExportClouds, m_pnlCloud, BorderFactory.createEtchedBorder() );
		// Enables or disables the panel's direct children, then recomputes the OK button so that
		// it reflects whether a cloud export is now included.
		m_cbExportClouds.addActionListener( (e) -> {
			boolean enable = m_cbExportClouds.isSelected();
			Component[] comp = m_pnlCloud.getComponents();
			for ( int i = 0; i < comp.length; ++i )
			{
				comp[i].setEnabled( enable );
			}
			updateFormatSelection();
		} );

		m_pnlCloud.setBorder( cborder );
		m_pnlCoudHeight = 70;
		// Fixed preferred size: 628 px wide (m_iDlgWidth) by 70 px high.
		m_pnlCloud.setPreferredSize( new Dimension( m_iDlgWidth, m_pnlCoudHeight ) );
		m_pnlCloud.setLayout( new MigLayout( "", "[250px:n][10.00px][197px,grow]", "[22px][20px][14px]" ) );

		JLabel lb_CloudConcerned = new JLabel( Translation.getString( "Export_Dialog.ttc.Objets" ) );
		m_pnlCloud.add( lb_CloudConcerned, "cell 0 0,alignx left,aligny bottom" );

		JLabel lb_CloudExportformat = new JLabel( Translation.getString( "Export_Dialog.ttc.Format" ) );
		m_pnlCloud.add( lb_CloudExportformat, "flowx,cell 0 1,alignx left,aligny center" );

		m_lbcloud1 = new JLabel( Translation.getString( "Export_Dialog.ttc.Explanation" ) );
		m_pnlCloud.add( m_lbcloud1, "cell 2 1,growx,aligny center" );

		JLabel lblInfos = new JLabel( Translation.getString( "Export_Dialog.ttc.Infos" ) );
		m_pnlCloud.add( lblInfos, "cell 2 2,growx,aligny top" );

		// Unlike the object combo, this one lists every cloud format, including those that cannot
		// export. IndentedRenderer greys out the latter, and updateFormatSelection allows OK only
		// for exportable ones.
		m_cmbCloudExportFormat = new JComboBox<>( //
				new DefaultComboBoxModel( FileFormatStyle.CLOUD.getFormats() ) );
		m_cmbCloudExportFormat.setRenderer( new IndentedRenderer() );
		m_cmbCloudExportFormat.addActionListener( (evt) -> updateFormatSelection() );
		m_pnlCloud.add( m_cmbCloudExportFormat, "cell 0 1,growx,aligny top" );

		// Filled by setElement with the cloud and point counts. It shares cell 0 0 with the
		// "objects" label.
		m_lblPointClouds = new JLabel( Translation.getString( "" ) );
		m_pnlCloud.add( m_lblPointClouds, "cell 0 0,growx,aligny bottom" );
	}

	/**
	 * panel unites de sauvegarde
	 */
	private void createPanelTransform()
	{
		m_pnlUnits = new JPanel();
		m_pnlUnits.setBorder( new EtchedBorder( EtchedBorder.LOWERED, null, null ) );
		getContentPane().add( m_pnlUnits, "cell 0 4,grow" );
		// updateFormatSelection disables this whole panel, and checkTransformable re-enables it
		// only for formats that accept a unit and coordinate system.
		m_pnlUnits.setLayout( new MigLayout( "", "[70px][100px:200px:300px][][grow]", "[20px::30px][20px::30px][20px::30px]" ) );

		JLabel lblUnits = new JLabel( Translation.getString( "Export_Dialog.ttc.Unites" ) );
		m_pnlUnits.add( lblUnits, "cell 0 0" );

		m_cmbUnits = new JComboBox<>();
		// Lists every UnitOfLength value, with metre selected. exportGroupInFormat turns the
		// selection into a scale factor.
		m_cmbUnits.setModel( new DefaultComboBoxModel<>( UnitOfLength.values() ) );
		m_cmbUnits.setSelectedItem( UnitOfLength.METRE );
		m_pnlUnits.add( m_cmbUnits, "cell 1 0 2 1, grow" );

		JLabel lblCS = new JLabel( RvTranslation.getString( "Export_Dialog.ttc.coordSys" ) );
		lblCS.setToolTipText( RvTranslation.getString( "Export_Dialog.ttc.coordSys.tooltip" ) );
		m_pnlUnits.add( lblCS, "cell 0 1" );

		// The combo is built by Dialog_Import.createComboCS. setToActiveCS then tries to select
		// the current coordinate system.
		m_cmbCS = Dialog_Import.createComboCS();
		setToActiveCS();
		m_pnlUnits.add( m_cmbCS, "cell 1 1 2 1, grow" );

		// When left unchecked, exportGroupInFormat adds the motor-to-real conversion to the export
		// matrix for every group format except MSZ.
		m_cbExportInMotor = new JCheckBox( Translation.getString( "Dialog_Import.ttc.invertYZAxes" ) );
		m_pnlUnits.add( m_cbExportInMotor, "cell 3 1, grow" );
	}

	private void setToActiveCS()
	{
		// Selects a copy of the current coordinate system. The combo finds it by equals; if no
		// entry matches, the previous selection stays.
		RvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		m_cmbCS.setSelectedItem( cs );

	}

	/**
	 * Works only on item groups. It opens the transformation dialog in EXPORT mode, seeded with
	 * this dialog's coordinate system, unit and displacement. Cancelling leaves everything
	 * unchanged; otherwise all three values are copied back here.
	 */
	private void openAdvanced()
	{

		if ( !(m_elemToExport instanceof RvDEItemGroup) )
			return;
		RvDEItemGroup group = (RvDEItemGroup) m_elemToExport;
		Dialog_Transformation dialog = new Dialog_Transformation( RvAppState.getCurrent().getApplicationFrame(), //
				group, group.getRelatedProject(), Dialog_Transformation.OpenModes.EXPORT );
		dialog.setDestCS( getSelectedCS() );
		dialog.setDestUnit( (UnitOfLength) m_cmbUnits.getSelectedItem() );
		dialog.setDisplacementReal( readDisplacementReal() );
		dialog.setVisible( true );
		if ( dialog.getLastCloseOperation() == JOptionPane.CANCEL_OPTION )
			return;
		setDisplacementReal( dialog.readDisplacementReal() );
		m_cmbCS.setSelectedItem( dialog.readDestCS() );
		m_cmbUnits.setSelectedItem( dialog.readDestUnit() );
	}

	protected void setDisplacementReal( Vectors.Vector3d vDisp )
	{
		// Writes each component with Double.toString; for example 1.5 becomes "1.5", which
		// readDisplacementReal reads back as the same value.
		m_tfDecalageX.setText( Double.toString( vDisp.x ) );
		m_tfDecalageY.setText( Double.toString( vDisp.y ) );
		m_tfDecalageZ.setText( Double.toString( vDisp.z ) );
	}

	/**
	 * reads the displacement fields; unreadable values count as 0
	 */
	public Vectors.Vector3d readDisplacementReal()
	{
		Vectors.Vector3d vDisp = new Vectors.Vector3d();
		Double d = UnitOfLength.InterpretString( m_tfDecalageX.getText() );
		vDisp.x = (d == null) ? 0.0 : d.doubleValue();
		d = UnitOfLength.InterpretString( m_tfDecalageY.getText() );
		vDisp.y = (d == null) ? 0.0 : d.doubleValue();
		d = UnitOfLength.InterpretString( m_tfDecalageZ.getText() );
		vDisp.z = (d == null) ? 0.0 : d.doubleValue();
		return vDisp;
	}

	/**
	 * panel boutons
	 */
	private void createPanelButtons()
	{
		JPanel panel_ButtonValidate = new JPanel();
		panel_ButtonValidate.setBorder( new EtchedBorder( EtchedBorder.LOWERED, null, null ) );
		getContentPane().add( panel_ButtonValidate, "cell 0 5,growx,aligny center" );

		// Cancel sits in the left column and OK in the right one; the middle column grows.
		panel_ButtonValidate.setLayout( new MigLayout( "ins 0", "[121px][grow][100px:170px:220px]", "[44.00px,grow]" ) );

		m_btnCancel = new JButton( Translation.getString( "Export_Dialog.ttc.Annuler" ) );
		m_btnCancel.setIcon( RvIconHelper.setImageIcon( "icons/dialogues/", "check_cancel.png", 16 ) );
		m_btnCancel.setHorizontalAlignment( SwingConstants.RIGHT );
		panel_ButtonValidate.add( m_btnCancel, "cell 0 0,alignx left,growy" );
		// Cancel only disposes, so no export state is changed.
		m_btnCancel.addActionListener( (evt) -> cancelDialog() );
		m_btnCancel.setActionCommand( "Cancel" );

		m_btnOK = new JButton( Translation.getString( "Export_Dialog.ttc.Exporter" ) );
		m_btnOK.setIcon( RvIconHelper.setImageIcon( "icons/dialogues/couleur/", "save.png", 16 ) );
		panel_ButtonValidate.add( m_btnOK, "cell 2 0,grow" );
		m_btnOK.addActionListener( (evt) -> exportAndCloseDialog() );

		m_btnOK.setActionCommand( "OK" );
		// The default button, so Enter inside the dialog triggers the export through Swing's
		// default-button handling.
		getRootPane().setDefaultButton( m_btnOK );
		// TODO tooltip
	}

	// TODO declare a record surcharger
	private void setElement()
	{
		// @formatter:off
		if ( m_elemToExport == null )
			return;

		// The header shows the element's name whether it is a group or a single item.
		m_lblGroupe.setText( m_elemToExport.name() );

		// count items to export
		final RvMutable.Long cloudsInExport = new RvMutable.Long( 0 );
		final RvMutable.Long objectsInExport = new RvMutable.Long( 0 );
		final RvMutable.Long pointsInCloudsInExport = new RvMutable.Long( 0 );
		final RvMutable.Long pointsInObjectsInExport = new RvMutable.Long( 0 );
		final RvMutable.Long triangleInObjectsInExport = new RvMutable.Long( 0 );

		if ( m_elemToExport instanceof RvDEItemGroup )
		{
			RvDEItemGroup grp = (RvDEItemGroup) m_elemToExport;
			// Walks every nested item. An item whose type string starts with "Point cloud" counts
			// as a cloud and adds its points. Any other item counts as an object and adds both
			// points and triangles. Example: two meshes with 100 points and 50 triangles each plus
			// one cloud of 1000000 points give "2 objects ( 200 points or 100 triangles )" and "1
			// pointclouds ( 1000000 points )".
			grp.forAllItemsRecursive( (item) -> {
				final String itype = item.type();
				if ( itype.startsWith( "Point cloud" ) )
				{
					cloudsInExport.set( cloudsInExport.get() + 1 );
					pointsInCloudsInExport.set( pointsInCloudsInExport.get() + item.nbPoints3DHR() );
				}
				else
				{
					objectsInExport.set( objectsInExport.get() + 1 );
					pointsInObjectsInExport.set( pointsInObjectsInExport.get() + item.nbPoints3DHR() );
					triangleInObjectsInExport.set( triangleInObjectsInExport.get() + item.nbTriangles3DHR() );
				}
			} );
		}
		else if ( m_elemToExport instanceof RvDEItem )
		{
			RvDEItem item = (RvDEItem) m_elemToExport;
			final String itype = item.type();
			if ( itype.startsWith( "Point cloud" ) )
			{
				cloudsInExport.set( cloudsInExport.get() + 1 );
				pointsInCloudsInExport.set( pointsInCloudsInExport.get() + item.nbPoints3DHR() );
			}
			else
			{
				objectsInExport.set( objectsInExport.get() + 1 );
				pointsInObjectsInExport.set( pointsInObjectsInExport.get() + item.nbPoints3DHR() );
				triangleInObjectsInExport.set( triangleInObjectsInExport.get() + item.nbTriangles3DHR() );
			}
		}

		m_lblObjets.setText( String.valueOf(objectsInExport.get() ) //
				+" objects ( "+pointsInObjectsInExport.get()+" points or "+triangleInObjectsInExport.get()+" triangles )");
		// The whole text is concatenated before String.valueOf is applied, which gives the same
		// string as in the object label.
		m_lblPointClouds.setText( String.valueOf(cloudsInExport.get()  //
				+" pointclouds ( "+ pointsInCloudsInExport.get()+" points )"));

		//uniform appearance, then disable as needed
        m_pnlFormat.setVisible(true);
        // Both panels are made visible because updateFormatSelection and exportAndCloseDialog
        // include a section only while its panel is visible and its checkbox selected.
        m_pnlCloud.setVisible(true);
        
		// With no objects, the object checkbox is cleared and locked and the whole panel is
		// disabled recursively, so only a cloud export remains possible.
		if ( objectsInExport.get() == 0 )
		{
			m_cbExportObjects.setSelected(false);
			m_cbExportObjects.setEnabled(false);
			RvUtilComponent.setEnabledPropagate(m_pnlFormat, false);
		}
		// The cloud checkbox was created unchecked, so disabling it here keeps clouds out of the
		// export.
		if ( cloudsInExport.get() == 0 )
		{
			m_cbExportClouds.setEnabled(false);
			RvUtilComponent.setEnabledPropagate(m_pnlCloud, false);
		}
		// Packs again because the label texts and enable states above can change the preferred
		// sizes.
		pack();
	}

	/**
	 * Called from the constructor, from componentShown, from both combos and from the cloud
	 * checkbox. It starts from a locked state (OK off, units panel off) and switches things back
	 * on only for the sections that can export.
	 */
	private void updateFormatSelection() 
	{
		boolean allowedToSaveObject = false;
		boolean allowedToSaveCloud = false;

		m_btnOK.setEnabled(false);
		m_btnCancel.setEnabled(true);
		RvUtilComponent.setEnabledPropagate(m_pnlUnits, false);

		if ( m_pnlFormat.isVisible() && m_cbExportObjects.isSelected() )
		{
			final IGroupFileFormat format = (IGroupFileFormat) m_cmbObjectFormat.getSelectedItem();

			// Per-format options are reset first. manageExportOptions and checkTransformable then
			// re-enable the ones the selected format supports, and the macro and Circe boxes
			// reappear only for EDF_DIPDE.
			m_cbExportAttachedFiles.setEnabled(false);
			m_cbMSZCompatibility.setEnabled(false);
			m_cbExportFullPath.setEnabled(false);
			m_cbMacro.setVisible(false);
			m_cbCirce.setVisible(false);

			// Combo entries passed this same test when the model was built, so the else branch
			// only applies if a format's availability has changed since construction.
			if ( format.isExportAvailable())
			{
				allowedToSaveObject = true;
				Color clrFore = m_pnlUnits.getForeground(); // the default text color
				m_lblFormatDetails.setForeground(clrFore);
				m_lblFormatDetails.setText(format.getDescription().toString());
				
				// The macro checkbox is visible only for EDF_DIPDE, and even then it is enabled
				// only when canExportMacro() holds.
				m_cbMacro.setVisible(format.equals(GroupFileFormat.EDF_DIPDE) );
				m_cbMacro.setEnabled(canExportMacro());
				m_cbCirce.setVisible(format.equals(GroupFileFormat.EDF_DIPDE));
				
				// Order matters: checkTransformable runs last and may re-enable the units panel
				// that was disabled at the top of this method.
				manageExportOptions(format);
				checkTransformable(format);
			}
			else
			{
				//veut-on permettre la sauvegarde ?
				m_lblFormatDetails.setText(format.getDescription().toString());
				m_lblFormatDetails.setForeground(Color.gray);
			}
		}

		if ( m_pnlCloud.isVisible() && m_cbExportClouds.isSelected() )
		{
			// Cast to the concrete CloudFileFormat for getType and getEditor. The label shows
			// name, type and editor, and the OK permission follows the format's
			// isExportAvailable().
			final CloudFileFormat cloudSelectedFormat = (CloudFileFormat) m_cmbCloudExportFormat.getSelectedItem();
			m_lbcloud1.setText(cloudSelectedFormat.getName() + " (" + cloudSelectedFormat.getType() + ") - " + cloudSelectedFormat.getEditor());
			allowedToSaveCloud = cloudSelectedFormat.isExportAvailable();
		}

		// Example: an exportable object format plus a ticked, exportable cloud format give the
		// combined label. If neither is allowed, OK stays disabled and keeps its previous text.
		if ( allowedToSaveCloud || allowedToSaveObject )
		{
			m_btnOK.setEnabled ( true );
			if ( allowedToSaveCloud && allowedToSaveObject )
				m_btnOK.setText( Translation.getString("Export_Dialog.ttc.ExporterObjetsNuage" ) ); // "Exporter Objets et Nuage"
			else if ( allowedToSaveCloud )
				m_btnOK.setText( Translation.getString("Export_Dialog.ttc.ExporterNuagedePts") ); // "Exporter Nuage"
			else
				m_btnOK.setText( Translation.getString("Export_Dialog.ttc.ExporterObjets" ) ); // "Exporter Objets"
		}
	}

	private void manageExportOptions(IGroupFileFormat format) 
	{
		// MSZ enables both archive options, and VSZ only the attached-files one. VSZ leaves the
		// compatibility box disabled but keeps its selection, which exportMSZ still reads. Any
		// other format clears both selections; the boxes stay disabled from updateFormatSelection.
		if (format.equals(GroupFileFormat.MSZ ))
		{
			m_cbExportAttachedFiles.setEnabled(true);
			m_cbMSZCompatibility.setEnabled(true);
		}
		else if (format.equals(GroupFileFormat.VSZ))
			m_cbExportAttachedFiles.setEnabled(true);
		else
		{
			m_cbExportAttachedFiles.setSelected(false);
			m_cbMSZCompatibility.setSelected(false);
		}
	}

	protected void checkTransformable(IGroupFileFormat format) 
	{
		// The inversion flag and the unit are reset to their defaults on every call. So any
		// refresh, including toggling the cloud checkbox, discards a unit or inversion choice made
		// earlier.
		if (format == null )
			return;
		m_cbExportInMotor.setSelected(false);
		m_cmbUnits.setSelectedItem(UnitOfLength.METRE);

		// The keep-full-path option is offered only for DATAL, which is the only format that
		// passes it to its writer.
		m_cbExportFullPath.setEnabled(format.equals(GroupFileFormat.DATAL));

		// EDF_DIPDE keeps the units panel disabled; exportDIPDE receives no matrix.
		if (format.equals(GroupFileFormat.EDF_DIPDE)) 
			return;
		
		RvUtilComponent.setEnabledPropagate( m_pnlUnits, true );
		
		// CSV enables the panel but keeps the unit combo locked at metre, so only the coordinate
		// system and the axis inversion can be changed.
		if ( format.equals(GroupFileFormat.CSV) )
			m_cmbUnits.setEnabled(false);
	}

	/**
	 * name choice dialog box
	 */
	private boolean exportAndCloseDialog() 
	{
		if ( m_elemToExport == null )
			return false;
		
		final IRvProject project = m_elemToExport.getRelatedProject();
		final MySurveyConfiguration msConfig = MySurveyConfiguration.getcurrent();
		// A section is exported only when its panel is visible and its checkbox selected, the same
		// test updateFormatSelection uses to enable OK.
		final boolean bExportCloud = ( m_pnlCloud.isVisible() && m_cbExportClouds.isSelected() );
		final boolean bExportCad= (m_pnlFormat.isVisible() && m_cbExportObjects.isSelected() );

		IGroupFileFormat formatGroup = null;
		if (bExportCad) {
			formatGroup = (IGroupFileFormat) m_cmbObjectFormat.getSelectedItem();
			// The last format is remembered as soon as OK is pressed, even if the chooser is
			// cancelled afterwards.
			s_fmtGroupLast = formatGroup;
		}

		ICloudFileFormat formatCloud = null;
		if (bExportCloud) {
			formatCloud = (ICloudFileFormat) m_cmbCloudExportFormat.getSelectedItem();
		}

		//the user will select a folder in which to export files
		boolean bFolder = formatGroup != null && formatGroup.needsSubfolder();

		//1-return the suggested export folder name and filename
		//previously used export path for this project
		//(or else a default, new one, that remains until changed or project closed).		
		s_isExportFileProjectNameSelected = m_cbExportFileProjectName.isSelected();
		s_isExportFileCurrentDate = m_cbExportFileCurrentDate.isSelected();
		
		Path suggestedExportFolder = getSuggestedExportFolder(project);// user or computed folder
		// Passing a null project to getSuggestedExportFileName is how the project name is left out
		// of the suggested file name.
		IRvProject projName = s_isExportFileProjectNameSelected ? project : null;
		String suggestedFileName = RvIOHelper.getSuggestedExportFileName(projName, m_elemToExport.name(), s_isExportFileCurrentDate);
		
		//2-prompt to accept/cancel/modify the export
		File fileToSave =
				promptForExportLocation(suggestedExportFolder, suggestedFileName, (bExportCloud ? formatCloud : formatGroup));

		//3-abort if cancelled
		if ( fileToSave == null)
			return false;
		
		//4-remove the user extension from the folder, if exporting to a single file (eg part of group)
		if (bFolder)
			fileToSave = RvUtilFile.removeExtension(fileToSave);
		
		//5-return and memorize selected export folder for this project
		Path pathToSave = fileToSave.toPath();
		// The parent folder is remembered for this project before the folder check below, so it is
		// kept even if that check aborts the export.
		s_lastUsedExportFolders.put( project, pathToSave.getParent());

		//Check if result is not a folder, if appropriate
		boolean shouldcontinue = !bExportCad || confirmExportLocationifExist(this, fileToSave, bFolder);
		if (!shouldcontinue)
			return false;

		// Both buttons are locked for the rest of the run; dispose at the end closes the dialog.
		m_btnOK.setEnabled(false);
		m_btnCancel.setEnabled(false);

		// proceed with export -------------------------------------------------------------
		ExportResult result = new ExportResult();
		final long timeStart = Rvlog.setStartTimeStamp();
		Rvlog.logger.info( "Starting export of group '" + m_elemToExport.name() + "' as file '" + pathToSave + "'" );
		
		// manage user CS to CommonCS
		RvSelectionManager manCS = RvSelectionManager.getCurrent();
		// The active coordinate system is saved and replaced by the one chosen in the combo for
		// the duration of the export, then restored just before dispose.
		manCS.memorizeActiveCS();
		manCS.setCurrentCoordinateSystem( getSelectedCS() );

		if (bExportCad) {
			File tempFolder = null;
			tempFolder = msConfig.get_HOST_TEMPFOLDER();
			// The host temp folder is scheduled for deletion at JVM exit and is passed to
			// exportMSZ as its working area.
			tempFolder.deleteOnExit();
			result = exportGroupInFormat(msConfig, formatGroup, fileToSave, result, tempFolder);
		}

		if (bExportCloud) {
			// The cloud is written, and reported, under the cloud format's main extension in place
			// of the user's. Example: "scan.msz" becomes "scan" plus the cloud extension.
			Path selectedfilename = RvUtilFile.removeExtension(pathToSave);
			Path completeSelectedfilename = RvUtilFile.ensureExtension(selectedfilename, formatCloud.getExtensionMain(), true);
			pathToSave = completeSelectedfilename;
			fileToSave = pathToSave.toFile();
			// The cloud plugin gets a null matrix, so none of the unit, coordinate-system or
			// inversion choices is passed to the cloud writer.
			if (!exportFormatPlugin(formatCloud, fileToSave, null))
				result.setState(RvDEItemGroup.SharedStatus.ERROR);
		}

		// A result still in state NONE counts as success, just like FILEOK. This happens when
		// exportGroupInFormat returns the result it was given, as the plugin and plain write paths
		// do, with no error in its notification (an error makes its state ERROR).
		boolean bSuccess = (result.getState() == RvDEItemGroup.SharedStatus.NONE || result.getState() == RvDEItemGroup.SharedStatus.FILEOK);
		if (bSuccess)
			Rvlog.doStamp("Succesfully exported file '" + fileToSave + "'", timeStart );
		// The details text is the element name followed by the result's string form;
		// popupExportResult logs it only on failure.
		popupExportResult(pathToSave, bSuccess, m_elemToExport.name() + result, this);

		// The coordinate system is restored before dispose, whether or not the export succeeded.
		manCS.restoreMemorizedCS();
		dispose();
		
		return true;
	}

	/**
	 * @param path
	 * @param bSuccess
	 * @param sDetails
	 * @param parent
	 */
	public static boolean popupExportResult( Path path, boolean bSuccess, @Nullable String sDetails, @Nullable Component parent )
	{
		if (path == null)
			return false;

		// A name containing a dot is treated as a file, and its parent folder is opened. Example:
		// ".../exp/scan.msz" opens ".../exp", while a subfolder export ".../exp/site" opens
		// itself.
		Path folder = path.getFileName().toString().contains(".") ? path.getParent() : path;
		
		if ( bSuccess )
		{
			String msg = RvTranslation.getString("Export_Dialog.ttc.ExportTermine", path ) +"\n" + 
					RvTranslation.getString("Export_Dialog.ttc.OuvrirDossier" );
			int openFolder = JOptionPane.showConfirmDialog( parent, msg, "Export", JOptionPane.YES_NO_OPTION);
			if ( openFolder == JOptionPane.YES_OPTION) 
				return HyperPath.open( folder );
		}
		else
		{
			String msg = RvTranslation.getString("Export_Dialog.ttc.ExportFailed", path.toString() );
			JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
			Rvlog.logger.error( "Error while exporting to file '" + path + "'\n\tDetails: " + sDetails  );
		}
		return true;
	}

	private IRvCoordinateSystem getSelectedCS() 
	{
		return (IRvCoordinateSystem) m_cmbCS.getSelectedItem();
	}

	private UnitOfLength getSelectedUnits() 
	{
		return (UnitOfLength) m_cmbUnits.getSelectedItem();
	}

	/**
	 * Export the selected fmtObject within a given fileToSave.<br>
	 * <b>Note:</b> the result is initialised with an instance if its fields should not be null, as they contain
	 * specific info from the subfunction (eg path)
	 * 
	 * @param msConfig
	 * @param format
	 * @param fileToSave
	 * @param result
	 * @param tempFolder
	 * @return the updated result
	 */
	private ExportResult exportGroupInFormat(MySurveyConfiguration msConfig, IGroupFileFormat format, 
			File fileToSave, @NotNull ExportResult result, File tempFolder) {
		// Null for format objects outside the GroupFileFormat enum; those go to the plugin writer
		// below.
		GroupFileFormat formatGroup = format instanceof GroupFileFormat ? (GroupFileFormat)format: null; 

		UnitOfLength selectedUnits = getSelectedUnits();
		// The selected unit's factor relative to the default unit scales the export matrix.
		double scalefactor = selectedUnits.relativeToDefault();
		
		// Builds the user-to-project matrix from the format, the selected coordinate system, the
		// scale and the element's project. Its inverse maps project data to the user's frame.
		Matrices.Mat4d mtxUserToProjMotor = Export_import_Objects.//// formatCAD,elem,csUser,   scale.
		getMatrixFromUserToProject(format, null, getSelectedCS(), scalefactor, m_elemToExport.getRelatedProject());
		Matrices.Mat4d mtxProjToUser = RvTransformations.getInverse(mtxUserToProjMotor);
		
    // if necessary, go from motor to 'real' in local project CS pour coller a RealCS.
    if (formatGroup != GroupFileFormat.MSZ && !m_cbExportInMotor.isSelected())
    { 
      mtxProjToUser = RvMatrixTransformation.prod(RvTransformations.getMatMotor2Real(), mtxProjToUser);
    }
				  
		// Formats that are not GroupFileFormat go straight to the plugin writer; a failure adds an
		// error to the result's notification.
		if (formatGroup == null) {
			// The plugin path leaves the result's state alone and only adds an error to its
			// notification on failure.
			if (!exportFormatPlugin(format, fileToSave,  mtxProjToUser))
				result.getNotif().addError("Failed to export "+format.getName() );
			return result;
		}

		// from here it's a known internal format.
		switch (formatGroup) {
		case VSZ:
		case MSZ:
			// The archive path replaces the caller's result with a new one whose state is FILEOK
			// or ERROR.
			result = exportMSZ(m_elemToExport, msConfig, fileToSave, tempFolder, formatGroup,  mtxProjToUser );
			break;
		case OBJ:
		case XML:
		
		case CSV:
		case RVM:
			// These writers get no message manager, so skipped-item reports are not collected for
			// them, unlike in exportFormatPlugin.
			if ( !format.write(fileToSave, m_elemToExport, null, mtxProjToUser ))
				result.getNotif().addError("Failed to export "+format.getName() );
			break;
		case EDF_DIPDE:
			// DIPDE is exported without the matrix, in line with the locked units panel for this
			// format.
			if ( !exportDIPDE( fileToSave, m_elemToExport) )
				result.getNotif().addError("Failed to export DIPDE");
			break;
		case DATAL:
			if ( !RvUtilFormat.exportDATAL( fileToSave, m_elemToExport, mtxProjToUser , m_cbExportFullPath.isSelected() ) )
				result.getNotif().addError("Failed to export DATAL");
			break;
		default: 
			if (!exportFormatPlugin(formatGroup, fileToSave, mtxProjToUser))
				result.getNotif().addError("Failed to export "+formatGroup.getName() );
			break;
		}
		return result;
	}

	protected boolean exportDIPDE(File pathParent, RvDEElement elemToExport ) 
	{
		// Items are grouped per type once, and every output below reads that same map.
		Map<String, List<RvDEItem>> mapItems = RvUtilFormat.getMapItemsPerType(elemToExport);
		// The steps run in a fixed order: TXT, CSV, then Circe and macro when their boxes are
		// ticked. The first failure stops the sequence and returns false, and files already
		// written stay on disk.
		if (!RvUtilFormat.exportGroupTXT(pathParent.toPath(), mapItems))
			return false;
		if (!RvUtilFormat.exportGroupCSV(pathParent.toPath(), mapItems))
			return false;
		if (m_cbCirce.isSelected())
			if (!RvUtilFormat.exportGroupCirce(pathParent.toPath(), mapItems))
				return false;
		
		if (m_cbMacro.isSelected())
			if (!RvUtilFormat.exportGroupMacro(pathParent, m_fileExe.toPath()))
				return false;

		return true;
	}

	@NotNull private File getMacroExe(RvProject proj) {
		final Path macroExportExe = getSystemConf().getMacroExportExe(proj);
		// Returns a non-null File so callers can call exists() and getName() without a null check.
		return (macroExportExe == null) ? RvUtilFile.FILE_EMPTY : macroExportExe.toFile();
	}

	/**
	 * 
	 * @param elemToExport
	 * @param msConfig
	 * @param fileToSave
	 * @param tempFolder
	 * @param selectedCADFormatEnum
	 * @param mtxExport
	 * @return
	 */
	private ExportResult exportMSZ(RvDEElement elemToExport,  MySurveyConfiguration msConfig, File fileToSave, File tempFolder, GroupFileFormat selectedCADFormatEnum , Matrices.Mat4d mtxExport) 
	{
		// The single caller always passes the dialog's element, which the constructor made
		// non-null.
		if ( elemToExport == null)
			return null;

		//1- project info
		IRvProject project = elemToExport.getRelatedProject();
		
		//2- Progress dialog
		if (tempFolder != null)
			Rvlog.logger.info("using TEMP folder: " + tempFolder.getAbsolutePath());

		String msg = "<html>Export de '" + elemToExport.name() + "'<br>dans le fichier :<p font size='2' face='verdana'>" + fileToSave + "</p></html>";
		// The progress dialog is modal to this dialog and has a determinate bar. Later calls only
		// update its position and message.
		if (m_progressdialog == null)
			m_progressdialog = new RvProgressDialog(this, Dialog.ModalityType.APPLICATION_MODAL, msg, true/* determinate progress bar */, true, "");
		
		m_progressdialog.setLocationRelativeTo(this);
		m_progressdialog.setLabelMessage(msg);

		// Progress notification bridge (decouples the operation from the UI)
		BiConsumer<Float, String> progressHandler = (percent, message) -> {
			m_progressdialog.setProgress(percent);
			m_progressdialog.setAdditionalInfo(message);
		};

		//3- Setup the MSZ details
		boolean bCompatibility = m_cbMSZCompatibility.isSelected();
		boolean bExportAttachedFiles = m_cbExportAttachedFiles.isSelected();
		String internalfileFormat = "MSB";
	    String versionId = RvSystemDef.get_Version_File_MSB();
		// Compatibility wins over VSZ: compatibility gives "v1.1", VSZ alone gives "v1.2", and
		// plain MSZ gets the current MSB file version.
		if (bCompatibility)
	    	versionId = "v1.1";
	    else if (selectedCADFormatEnum == GroupFileFormat.VSZ)
	    	versionId = "v1.2";
	    
		String internalFormat = null;
		String shareAsUser = msConfig.get_SHAREASUSER();
		Date currentDate = Calendar.getInstance().getTime();
		// The software tag joins version date, version and database version with "::".
		String softVersion = MySurvey_versionInfo.getMySurveyVersionDate() + "::" + MySurvey_versionInfo.getMySurveyVersion() + "::" + RvSystemDef.get_Version_Database();
		boolean bForVR = (selectedCADFormatEnum == GroupFileFormat.VSZ);

		RvExportOperation op = new RvExportOperation(elemToExport, msConfig, fileToSave, tempFolder, project, progressHandler, //
				bExportAttachedFiles, internalfileFormat, versionId, internalFormat, shareAsUser,  // param. internal
				currentDate, softVersion, bForVR, mtxExport );
		// The notification is attached before export() runs and finished after it. Its hasErrors()
		// then decides between ERROR and FILEOK.
		op.notif = (IRvNotifProgress) RvAppState.getCurrent().getNotificationManager().createAndAddNotification(RvTranslation.getString("Export MSZ"), 0);

		//4- Run the operation, with notif & logging
		op.export();

		op.notif.finish();
		ExportResult res = new ExportResult ();
		res.setNotif(op.notif);
		if (op.notif.hasErrors())
			res.setState (RvDEItemGroup.SharedStatus.ERROR);
		else
			res.setState (RvDEItemGroup.SharedStatus.FILEOK);

		return res;
	}

	private Matrices.Mat4d getDataToCS(IRvCoordinateSystem csDest) 
	{

		// Matrix product, in the listed order, of the destination's common-to-inner matrix, the
		// optional displacement and the project's data-to-common matrix. The last is null when the
		// element has no project.
		IRvProject project = m_elemToExport.getRelatedProject();
		Matrices.Mat4d matDataToCommon = project != null ? project.getMatDataToCommon(false) : null;

		Matrices.Mat4d mtxOptionalCommonMotor = getOptionalTransform();
		return RvMatrixTransformation.prod(//
				csDest.getCommonToInner(),//	FROM COMMON CS
				mtxOptionalCommonMotor, //		OPTIONAL TRANSFORM IN COMMON
				matDataToCommon//					FROM GROUP TO COMMON
				);
	}

	/**
	 * read text field values in real (meter) and return matrix in motor real corresponding
	 */
	private Matrices.Mat4d getOptionalTransform() 
	{
		Vectors.Vector3d translationInCommonReal = new Vectors.Vector3d();
		String txtX = m_tfDecalageX.getText();
		// Each field counts only if RvUtilParsing.isNumeric accepts it, and otherwise gives 0.
		// Example: "12.5", "" and "3" give the translation (12.5, 0, 3) metres before the
		// conversion to motor units.
		translationInCommonReal.x = RvUtilParsing.isNumeric(txtX) ? Double.parseDouble(txtX) : 0.0;
		String txtY = m_tfDecalageY.getText();
		translationInCommonReal.y = RvUtilParsing.isNumeric(txtY) ? Double.parseDouble(txtY) : 0.0;
		String txtZ = m_tfDecalageZ.getText();
		translationInCommonReal.z = RvUtilParsing.isNumeric(txtZ) ? Double.parseDouble(txtZ) : 0.0;
		Matrices.Mat4d matrixToApplyInCommonReal = RvMatrixTransformation.getIdentity4d();
		matrixToApplyInCommonReal.setTranslation(translationInCommonReal);
		// convert to motor.
		return RvTransformations.realInOutToMotorInOut(matrixToApplyInCommonReal);
	}

	/** @return whether the file was written */
	private boolean exportFormatPlugin(IFileFormat selectedCADFormat, File fileToSave, Matrices.Mat4d mtxProjToUserMotor) 
	{
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		RvMessageManager msgmgr = new RvMessageManager();
		boolean bWritten = false;
		// The shared NULL_FILE_FORMAT is only logged, so the method returns false without writing.
		if (selectedCADFormat == IFileFormat.NULL_FILE_FORMAT)
			Rvlog.logger.error("The file format was NULL!");
		else {
			bWritten = selectedCADFormat.write(fileToSave, m_elemToExport, msgmgr, mtxProjToUserMotor);
			if (bWritten)
				Rvlog.logger.debug ("The file format " + selectedCADFormat + " succeeded!");
			else 
				Rvlog.logger.error("The file format "+selectedCADFormat + " failed!");
		}

		// Skipped-item messages are reported whether or not the write succeeded. The notification
		// title carries their count, and the notification is shown hovering.
		List<String> messages = msgmgr.getMessages("SKIPPED_ITEM");
		if (!RvUtil.isNullOrEmpty(messages)) {
			RvNotificationsManager notificationManager = appState.getNotificationManager();
			final NotifMessage notif = new NotifMessage(notificationManager);
			notif.setText(String.join("\n", messages));
			notif.setTitle(String.format(Translation.getString("Dialog_Export.ttc.objectreport"), messages.size()));
			notificationManager.addNotification(notif);
			notificationManager.makeNotificationHover(notif);
		}
		return bWritten;
	}

	/**
	 * Selectionne emplacement du fichier a creer.
	 * 
	 * @param dirExport      repertoire propose
	 * @param sFileName      nom de fichier propose
	 * @param fmt            format selectionne
	 * @return l'emplacement du nouveau fichier ou null
	 */
	@Nullable
	protected File promptForExportLocation(@NotNull Path dirExport, @Nullable String sFileName,
			@Nullable IFileFormat fmt) {

		IRvFileExt.RvFileExt chosenExtension;

		FileChooser.ExtensionFilter filter;
		// Subfolder formats offer a single empty-extension filter labelled as a user folder. A
		// null format can only reach this point when clouds are exported with no cloud format
		// selected, and then the method returns null without showing a chooser.
		boolean bFolder = fmt != null && fmt.needsSubfolder();
		if (bFolder)
		{
			chosenExtension = IRvFileExt.RvFileExt.EMPTY;
			List<String> vExts = new ArrayList<>();
			vExts.add("");
			filter = IFileChooser.createFilterFX(
					new RvTranslation("MySurveySplashScreen.ttc.lblUserFolder"),
					 vExts);
		} else {
			if (fmt == null)
				return null;

			chosenExtension = fmt.getExtensionMain();
			filter = fmt.createFilterFX(false);
		}

		List<FileChooser.ExtensionFilter> vFilters = new ArrayList<>();
		vFilters.add(filter);
		// A catch-all filter is appended after the format's own filter, and the format's filter
		// stays preselected.
		FileFormatStyle.addFilterAll(vFilters);

		IFileChooser.FileSelectionResult res = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE, dirExport.toFile(),
				sFileName, vFilters, filter, new RvTranslation("Export_Dialog.ttc.ChoixNomFichier"));

		if (!res.isValid())
			return null;
		
		// The chosen file is passed through the format's main extension; for folder formats this
		// is the EMPTY extension.
		return chosenExtension.ensureAppend(res.getFile(), true);
	}


	/**
	 * Retourne un chemin d'export par défaut pour le projet, et le conserve en interne jusqu'à la fermeture du projet
	 * ou la définition d'un autre
	 * 
	 * @param project
	 * @return
	 */
	public static Path getSuggestedExportFolder(IRvProject project) {
		final RvConfiguration config = MySurveyConfiguration.getcurrent();
		// The default folder is computed only on the first request per project and cached,
		// including a fallback path. The existence check below runs on every call, and a failure
		// is only logged; the path is still returned.
		Path path = s_lastUsedExportFolders.computeIfAbsent(project, proj -> createDefaultExportFolder(project, config));
		// ensures there'll be a folder
		if (!RvUtilFile.ensureFolderExists(path, false))
			Rvlog.logger.warn("error trying to export to " + path + " : folder couldn't be created");
		return path;
	}

	private static Path createDefaultExportFolder(IRvProject project, final RvConfiguration config) {
		File defaultFolderfile = config.get_EXPORTFOLDER_PATH(project).toFile();

		// The configured export folder is created if missing. If that fails, the user is warned
		// and the computed user path is used instead, and that fallback then stays cached for the
		// project.
		if (!defaultFolderfile.exists() && !defaultFolderfile.mkdirs()) {
			String errorMessage = "Impossible de créer le dossier par défaut pour les Exports : "
					+ defaultFolderfile.getAbsolutePath();
			Rvlog.logger.error(errorMessage);
			errorMessage = "Impossible de créer le dossier par défaut pour les Exports : \n"
					+ defaultFolderfile.getAbsolutePath();
			JOptionPane.showMessageDialog(null, errorMessage, "Création de dossier", JOptionPane.WARNING_MESSAGE);
			return config.get_COMPUTED_USER_PATH(project, false);
		} else
			return defaultFolderfile.toPath();
	}

	private boolean confirmExportLocationifExist(Component parent, File fileToSave, boolean isFolder) 
	{
		boolean bSuccess = false;
		if (isFolder) {
			// For subfolder exports the target must end up as an empty directory.
			// ensureEmptyDirectory gets this dialog as parent for any interaction. A failure shows
			// an error and cancels the export.
			bSuccess = RvUtilFile.ensureEmptyDirectory(fileToSave.toPath(), true, this);
			if (!bSuccess) {
				String str = Translation.getString("Export_Dialog.ttc.ErreurDossier") +
						"\n" + fileToSave + "\n" + Translation.getString("Export_Dialog.ttc.OperationExportAnnulee");
				JOptionPane.showMessageDialog(parent, str,
						Translation.getString("Export_Dialog.ttc.OperationExportAnnulee"), JOptionPane.ERROR_MESSAGE);
			}
			return bSuccess;
		}
		// Single-file targets are not checked here.
		return true;
	}

	private void cancelDialog() 
	{
		// Cancelling goes through dispose, which resets the cursor and removes the dialog from the
		// consumer chain.
		dispose();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) 
	{
		// Returns true for every key event that comes through the app-state consumer registration
		// made in the constructor.
		return true; // bloque les frappes claviers
	}

	/**
	 * Renderer for both format combos: a 10 px left inset and bold Tahoma 11. Formats that cannot
	 * export are drawn in italic light grey, which is how the cloud combo marks unavailable
	 * entries.
	 */
	class IndentedRenderer extends DefaultListCellRenderer 
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
		{
			JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			lbl.setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 2)); // top, left, bottom, right
			Font boldFont = new Font("Tahoma", Font.BOLD, 11);
			lbl.setFont(boldFont);
			if (value instanceof IFileFormat)
				if (!((IFileFormat)value).isExportAvailable()) {
					Font italicFont = new Font("Tahoma", Font.ITALIC, 11);
					lbl.setFont(italicFont);
					lbl.setForeground(Color.LIGHT_GRAY);
				}
			return lbl;
		}
	}

	/**
	 * Expects each value as an Object[] of Font, Color, Icon and String, in that order. Any other
	 * value is drawn with the list's font and foreground and an empty text.
	 */
	class ComboCellRenderer implements ListCellRenderer 
	{
		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

		@Override
		@SuppressWarnings({ "rawtypes" })
		public Component getListCellRendererComponent(JList list, 
				Object value, int index, boolean isSelected, boolean cellHasFocus) 
		{
			Font theFont = null;
			Color theForeground = null;
			Icon theIcon = null;
			String theText = null;

			JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,	cellHasFocus);

			if ( value instanceof Object[] )
			{
				Object values[] = (Object[]) value;
				theFont = (Font) values[0];
				theForeground = (Color) values[1];
				theIcon = (Icon) values[2];
				theText = (String) values[3];
			} 
			else 
			{
				theFont = list.getFont();
				theForeground = list.getForeground();
				theText = "";
			}
			// The foreground is applied only when the row is not selected, so selected rows keep
			// the list's selection colours.
			if (!isSelected) 
				renderer.setForeground(theForeground);
			if ( theIcon != null )
				renderer.setIcon(theIcon);
			renderer.setText(theText);
			renderer.setFont(theFont);

			return renderer;
		}
	}
}
