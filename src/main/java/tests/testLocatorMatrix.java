/*
 * Swing window for checking a locator's orientation. Dropping a file on the top field loads it as
 * an RvLocator, converts its position and three axes from motor to real coordinates through
 * RvTransformations, and shows them in the matrix grid. The down arrow under that grid turns the
 * stored axes into an axis-angle rotation through RvMatrixTransformation and fills the position,
 * axis and angle fields below. The m_Matrix_* fields carry the loaded values from the load step to
 * the conversion step, so a locator must be loaded before the conversion runs.
 */
package tests;

import app.site.RvTransformations;

import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.jogamp.vecmath.AxisAngle4d;

import pov.RvLocator;

import tuples.Points;
import tuples.Vectors;

import util.components.FileDrop;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

public class testLocatorMatrix extends JFrame {

	private JPanel contentPane;
	private JTextField tf_Locator;
	private JTextField tf_axisX_X;
	private JTextField tf_axisX_Y;
	private JTextField tf_axisX_Z;
	private JPanel panel_1;
	private JLabel lblNewLabel_1;
	private JLabel lblAxisY;
	private JTextField tf_axisY_X;
	private JTextField tf_axisY_Y;
	private JTextField tf_axisY_Z;
	private JPanel panel_2;
	private JLabel lblAxisZ;
	private JTextField tf_axisZ_X;
	private JTextField tf_axisZ_Y;
	private JTextField tf_axisZ_Z;
	private JPanel panel_3;
	private JLabel lblPosition;
	private JTextField tf_loc_posX;
	private JTextField tf_loc_posY;
	private JTextField tf_loc_posZ;
	private JPanel panel_4;
	private JButton btnNewButton;
	private JPanel panel_5;
	private JButton button;
	private JPanel panel_6;
	private JButton button_1;
	private JButton button_2;
	private JPanel panel_7;
	private JPanel panel_8;
	private JLabel label;
	private JTextField tf_RMX_PosX;
	private JTextField tf_RMX_PosY;
	private JTextField tf_RMX_PosZ;
	private JPanel panel_9;
	private JLabel lblAxis;
	private JTextField tf_RMX_Axis_X;
	private JTextField tf_RMX_Axis_Y;
	private JTextField tf_RMX_Axis_Z;
	private JPanel panel_10;
	private JLabel lblAngle;
	private JTextField tf_RMX_Angle;
	private JLabel lblRmx;
	private JTextField textField_16;
	/**
	 * Real-coordinate position and axes of the last loaded locator. They stay null until
	 * checkInputPath loads a file, and do_FromMatrixToAngles reads them.
	 */
	private Points.Point3d m_Matrix_RealPos;
	private Vectors.Vector3d m_Matrix_RealAxisX;
	private Vectors.Vector3d m_Matrix_RealAxisY;
	private Vectors.Vector3d m_Matrix_RealAxisZ;
	/**
	 * Result of the last axis-angle conversion. Direction is created up front because
	 * do_FromMatrixToAngles writes its components in place instead of replacing the object.
	 */
	private Points.Point3d m_Clear_RealPos=new Points.Point3d();
	private Vectors.Vector3d m_Clear_RealDirection =new Vectors.Vector3d();
	private double  m_Clear_RealAngle=0;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread, as Swing requires. An exception
		// during construction is only written to the debug log, and no window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					testLocatorMatrix frame = new testLocatorMatrix();
					frame.setVisible(true);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public testLocatorMatrix() {
		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 552);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// Content rows are: 0 locator path, 1 arrow buttons, 2 matrix grid, 3 arrow buttons, 4
		// axis-angle result, 5 RMX field. Only column 1 grows with the window.
		contentPane.setLayout(new MigLayout("", "[][grow][]", "[][][][][][]"));
		
		JLabel lblNewLabel = new JLabel("Locator");
		contentPane.add(lblNewLabel, "cell 0 0,alignx trailing");
		
		tf_Locator = new JTextField();
		contentPane.add(tf_Locator, "cell 1 0,growx");
		tf_Locator.setColumns(10);
		
		// Drag & Drop to set the path
		// -----------------------------------------------------------------------------
		new FileDrop(tf_Locator, true, files -> manageDroppedInputPath(files));
		
		panel_4 = new JPanel();
		contentPane.add(panel_4, "cell 1 2,grow");
		// Matrix grid: four rows holding the position, then axes X, Y and Z. Each row is a 50px
		// label column plus three growing columns for the x, y and z components.
		panel_4.setLayout(new MigLayout("", "[grow]", "[][][][]"));
		
		panel_3 = new JPanel();
		panel_4.add(panel_3, "cell 0 0,growx");
		panel_3.setLayout(new MigLayout("ins 0", "[50px:n:50px][grow][grow][grow]", "[]"));
		
		lblPosition = new JLabel("Position");
		panel_3.add(lblPosition, "cell 0 0,alignx trailing");
		
		tf_loc_posX = new JTextField();
		tf_loc_posX.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_loc_posX.setColumns(10);
		panel_3.add(tf_loc_posX, "cell 1 0,growx");
		
		tf_loc_posY = new JTextField();
		tf_loc_posY.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_loc_posY.setColumns(10);
		panel_3.add(tf_loc_posY, "cell 2 0,growx");
		
		tf_loc_posZ = new JTextField();
		tf_loc_posZ.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_loc_posZ.setColumns(10);
		panel_3.add(tf_loc_posZ, "cell 3 0,growx");
		
		JPanel panel = new JPanel();
		panel_4.add(panel, "cell 0 1,growx");
		panel.setLayout(new MigLayout("ins 0", "[50px:n:50px][grow][grow][grow]", "[]"));
		
		lblNewLabel_1 = new JLabel("Axis X");
		panel.add(lblNewLabel_1, "cell 0 0");
		
		tf_axisX_X = new JTextField();
		tf_axisX_X.setHorizontalAlignment(SwingConstants.TRAILING);
		panel.add(tf_axisX_X, "cell 1 0,growx");
		tf_axisX_X.setColumns(10);
		
		tf_axisX_Y = new JTextField();
		tf_axisX_Y.setHorizontalAlignment(SwingConstants.TRAILING);
		panel.add(tf_axisX_Y, "cell 2 0,growx");
		tf_axisX_Y.setColumns(10);
		
		tf_axisX_Z = new JTextField();
		tf_axisX_Z.setHorizontalAlignment(SwingConstants.TRAILING);
		panel.add(tf_axisX_Z, "cell 3 0,growx");
		tf_axisX_Z.setColumns(10);
		
		panel_1 = new JPanel();
		panel_4.add(panel_1, "cell 0 2,growx");
		panel_1.setLayout(new MigLayout("ins 0", "[50px:n:50px][grow][grow][grow]", "[]"));
		
		lblAxisY = new JLabel("Axis Y");
		panel_1.add(lblAxisY, "cell 0 0,alignx left");
		
		tf_axisY_X = new JTextField();
		tf_axisY_X.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_axisY_X.setColumns(10);
		panel_1.add(tf_axisY_X, "cell 1 0,growx");
		
		tf_axisY_Y = new JTextField();
		tf_axisY_Y.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_axisY_Y.setColumns(10);
		panel_1.add(tf_axisY_Y, "cell 2 0,growx");
		
		tf_axisY_Z = new JTextField();
		tf_axisY_Z.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_axisY_Z.setColumns(10);
		panel_1.add(tf_axisY_Z, "cell 3 0,growx");
		
		panel_2 = new JPanel();
		panel_4.add(panel_2, "cell 0 3,growx");
		panel_2.setLayout(new MigLayout("ins 0", "[50px:n:50px][grow][grow][grow]", "[]"));
		
		lblAxisZ = new JLabel("Axis Z");
		panel_2.add(lblAxisZ, "cell 0 0,alignx left");
		
		tf_axisZ_X = new JTextField();
		tf_axisZ_X.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_axisZ_X.setColumns(10);
		panel_2.add(tf_axisZ_X, "cell 1 0,growx");
		
		tf_axisZ_Y = new JTextField();
		tf_axisZ_Y.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_axisZ_Y.setColumns(10);
		panel_2.add(tf_axisZ_Y, "cell 2 0,growx");
		
		tf_axisZ_Z = new JTextField();
		tf_axisZ_Z.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_axisZ_Z.setColumns(10);
		panel_2.add(tf_axisZ_Z, "cell 3 0,growx");
		
		panel_5 = new JPanel();
		contentPane.add(panel_5, "cell 1 1,grow");
		panel_5.setLayout(new MigLayout("", "[grow][grow]", "[]"));
		
		btnNewButton = new JButton("\u2193");
		btnNewButton.setFont(new Font("Calibri", Font.BOLD, 16));
		panel_5.add(btnNewButton, "cell 0 0,growx");
		
		button = new JButton("\u2191");
		button.setFont(new Font("Calibri", Font.BOLD, 16));
		panel_5.add(button, "cell 1 0,growx");
		
		panel_6 = new JPanel();
		contentPane.add(panel_6, "cell 1 3,grow");
		panel_6.setLayout(new MigLayout("", "[grow][grow]", "[]"));
		
		button_1 = new JButton("\u2193");
		// This down arrow below the grid runs the conversion on whatever the m_Matrix_* fields
		// currently hold.
		button_1.addActionListener ( event -> do_FromMatrixToAngles()) ;
		button_1.setFont(new Font("Calibri", Font.BOLD, 16));
		panel_6.add(button_1, "cell 0 0,growx");
		
		button_2 = new JButton("\u2191");
		button_2.setFont(new Font("Calibri", Font.BOLD, 16));
		panel_6.add(button_2, "cell 1 0,growx");
		
		panel_7 = new JPanel();
		contentPane.add(panel_7, "cell 1 4,grow");
		panel_7.setLayout(new MigLayout("", "[grow]", "[][][]"));
		
		// Result block: position, rotation axis and angle, using the same label and column widths
		// as the matrix grid so the values line up.
		panel_8 = new JPanel();
		panel_7.add(panel_8, "cell 0 0,grow");
		panel_8.setLayout(new MigLayout("", "[50px:n:50px][grow][grow][grow]", "[][grow]"));
		
		label = new JLabel("Position");
		panel_8.add(label, "cell 0 0,alignx left");
		
		tf_RMX_PosX = new JTextField();
		tf_RMX_PosX.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_RMX_PosX.setColumns(10);
		panel_8.add(tf_RMX_PosX, "cell 1 0,growx");
		
		tf_RMX_PosY = new JTextField();
		tf_RMX_PosY.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_RMX_PosY.setColumns(10);
		panel_8.add(tf_RMX_PosY, "cell 2 0,growx");
		
		tf_RMX_PosZ = new JTextField();
		tf_RMX_PosZ.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_RMX_PosZ.setColumns(10);
		panel_8.add(tf_RMX_PosZ, "cell 3 0,growx");
		
		panel_9 = new JPanel();
		panel_7.add(panel_9, "cell 0 1,grow");
		panel_9.setLayout(new MigLayout("", "[50px:n:50px][grow][grow][grow]", "[]"));
		
		lblAxis = new JLabel("Axis");
		panel_9.add(lblAxis, "cell 0 0,alignx left");
		
		tf_RMX_Axis_X = new JTextField();
		tf_RMX_Axis_X.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_RMX_Axis_X.setColumns(10);
		panel_9.add(tf_RMX_Axis_X, "cell 1 0,growx");
		
		tf_RMX_Axis_Y = new JTextField();
		tf_RMX_Axis_Y.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_RMX_Axis_Y.setColumns(10);
		panel_9.add(tf_RMX_Axis_Y, "cell 2 0,growx");
		
		tf_RMX_Axis_Z = new JTextField();
		tf_RMX_Axis_Z.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_RMX_Axis_Z.setColumns(10);
		panel_9.add(tf_RMX_Axis_Z, "cell 3 0,growx");
		
		panel_10 = new JPanel();
		panel_7.add(panel_10, "cell 0 2,grow");
		panel_10.setLayout(new MigLayout("", "[50px:n:50px][grow]", "[]"));
		
		lblAngle = new JLabel("Angle");
		panel_10.add(lblAngle, "cell 0 0,alignx left");
		
		tf_RMX_Angle = new JTextField();
		tf_RMX_Angle.setHorizontalAlignment(SwingConstants.TRAILING);
		tf_RMX_Angle.setColumns(10);
		panel_10.add(tf_RMX_Angle, "cell 1 0,growx");
		
		lblRmx = new JLabel("RMX");
		contentPane.add(lblRmx, "cell 0 5,alignx left");
		
		textField_16 = new JTextField();
		textField_16.setColumns(10);
		contentPane.add(textField_16, "cell 1 5,growx");

	}
	
	
	/**
	 * Puts the path of the first dropped file, if it exists, into the locator field and loads it.
	 */
	private void manageDroppedInputPath(final File[] files)
	{
		// An empty drop does nothing. When several files are dropped, only the first is used and
		// the rest are ignored.
		if (files.length > 0)
		{
			File file = files[0];
			// A dropped path that does not exist leaves the field and every shown value unchanged.
			if (file.exists())
			{
				String filename = file.getAbsolutePath(); 
				tf_Locator.setText(filename);
				// Loading happens as soon as the file is dropped, so the grid updates without any
				// button press.
				checkInputPath();
			}
		}
	}

	
	
	/**
	 * Loads the locator whose path is in the JTextField and shows its position and axes in real coordinates.
	 * 
	 * @return always true.
	 */
	private boolean checkInputPath()
	{
		// Takes the path from the field, not from an argument, so it loads whatever text the field
		// holds at the time of the call.
		String pathName = tf_Locator.getText();
		File pathFile = new File(pathName);
		
		// For a path that does not exist, the previous m_Matrix_* values and their text fields
		// stay as they were.
		if (pathFile.exists())
		{
		 	RvLocator loc = new RvLocator(pathFile.toPath(), null);
		 	
		 	if (loc != null)
		 	{
		 		// The position and each axis pass through getMotorToReal separately. The stored
		 		// results, not the text fields, are what do_FromMatrixToAngles later converts.
		 		m_Matrix_RealPos = RvTransformations.getMotorToReal(loc.position());
		 		m_Matrix_RealAxisX = RvTransformations.getMotorToReal(loc.axisX());
		 		m_Matrix_RealAxisZ = RvTransformations.getMotorToReal(loc.axisY());
		 		m_Matrix_RealAxisY = RvTransformations.getMotorToReal(loc.axisZ());
		 		
		 		// %2f sets a minimum width of 2 with the default six decimals, so 1.5 shows as
		 		// 1.500000.
		 		tf_loc_posX.setText(String.format("%2f", m_Matrix_RealPos.x));
		 		tf_loc_posY.setText(String.format("%2f", m_Matrix_RealPos.y));
		 		tf_loc_posZ.setText(String.format("%2f", m_Matrix_RealPos.z));
		 		
		 		tf_axisX_X.setText(String.format("%2f", m_Matrix_RealAxisX.x));
		 		tf_axisX_Y.setText(String.format("%2f", m_Matrix_RealAxisX.y));
		 		tf_axisX_Z.setText(String.format("%2f", m_Matrix_RealAxisX.z));
		 		
		 		tf_axisY_X.setText(String.format("%2f", m_Matrix_RealAxisY.x));
		 		tf_axisY_Y.setText(String.format("%2f", m_Matrix_RealAxisY.y));
		 		tf_axisY_Z.setText(String.format("%2f", m_Matrix_RealAxisY.z));

		 		tf_axisZ_X.setText(String.format("%2f", m_Matrix_RealAxisZ.x));
		 		tf_axisZ_Y.setText(String.format("%2f", m_Matrix_RealAxisZ.y));
		 		tf_axisZ_Z.setText(String.format("%2f", m_Matrix_RealAxisZ.z));

		 	}
		 	
		 	
		}
		
		return true;
		
	}
	
	/**
	 * Converts the stored axes of the loaded locator into an axis-angle rotation and shows it with
	 * the position in the result block. A locator must have been loaded first, because the axis
	 * and position fields it reads start out null.
	 */
	private void do_FromMatrixToAngles()
	{
		// Direction and angle are reset first. If getAxisAngle returns null, the result fields
		// then show zeros instead of the previous conversion.
		m_Clear_RealDirection.x=0;
		m_Clear_RealDirection.y=0;
		m_Clear_RealDirection.z=0;
		m_Clear_RealAngle=0;
    	AxisAngle4d axisAngle= util.geom.RvMatrixTransformation.getAxisAngle(m_Matrix_RealAxisX, m_Matrix_RealAxisY, m_Matrix_RealAxisZ);
    	if (axisAngle!=null)
    	{
    		// In AxisAngle4d, x, y and z give the rotation axis and angle gives the turn about it
    		// in radians.
    		m_Clear_RealDirection.x=axisAngle.x;
    		m_Clear_RealDirection.y=axisAngle.y;
    		m_Clear_RealDirection.z=axisAngle.z;
    		m_Clear_RealAngle =axisAngle.angle;
    	}
        // The position is shared by reference, not copied. m_Clear_RealPos and m_Matrix_RealPos
        // are the same object until checkInputPath assigns a new one.
        m_Clear_RealPos=m_Matrix_RealPos;
        
		tf_RMX_PosX.setText(String.format("%2f", m_Clear_RealPos.x));
		tf_RMX_PosY.setText(String.format("%2f", m_Clear_RealPos.y));
		tf_RMX_PosZ.setText(String.format("%2f", m_Clear_RealPos.z));
		
		// The angle is shown in radians as returned; a 90 degree turn reads 1.570796.
		tf_RMX_Angle.setText(String.format("%2f", m_Clear_RealAngle));

		
		tf_RMX_Axis_X.setText(String.format("%2f", m_Clear_RealDirection.x));
		tf_RMX_Axis_Y.setText(String.format("%2f", m_Clear_RealDirection.y));
		tf_RMX_Axis_Z.setText(String.format("%2f", m_Clear_RealDirection.z));


	}

}
