/*
 * Builds a fixed Swing window that shows four vertical progress bars, labelled Pool, Sortable
 * Queue, Writable Queue and RAM, each with a small text field below it, plus two labelled fields
 * for pool size and unzip duration. The main method queues frame creation on the event dispatch
 * thread, and the constructor lays everything out in nested MigLayout panels. The bar values are
 * hard-coded, and no listeners are attached to any component.
 */
package IO.util;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import util.components.RvProgressBar;
import util.logging.Rvlog;

public class test_2 extends JFrame {

	private JPanel contentPane;
	private JTextField textField;
	private JTextField textField_1;
	private JTextField textField_2;
	private JTextField textField_3;
	private JTextField textField_4;
	private JTextField textField_5;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Swing components should be created on the event dispatch thread, so construction is
		// queued here instead of running on the main thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					test_2 frame = new test_2();
					frame.setVisible(true);
				} catch (Exception e) {
					// If construction throws, the exception is only logged at debug level and no
					// window appears.
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public test_2() {
		// Closing this frame exits the whole JVM, not just this window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// The outer grid has three columns and four rows: queue bars go in column 0 row 2, the RAM
		// panel in column 1 row 2, and the form fields in row 3.
		contentPane.setLayout(new MigLayout("", "[130px,grow][130px,grow][103px]", "[192px][35.00px][grow,fill][grow]"));
		
		JPanel panel_3 = new JPanel();
		contentPane.add(panel_3, "cell 0 2,grow");
		panel_3.setLayout(new MigLayout("", "[132px][5px][103px][][]", "[182px][184px]"));
		
		JPanel panel = new JPanel();
		// "cell 0 0 3 2" spans three columns and two rows of panel_3, so the Pool panel fills
		// columns 0 to 2 and the two queue panels go in columns 3 and 4.
		panel_3.add(panel, "cell 0 0 3 2,alignx center,aligny top");
		panel.setLayout(new MigLayout("", "[146px,center]", "[16px][122.00px,fill][22px]"));
		
		JLabel lblNewLabel = new JLabel("Pool");
		panel.add(lblNewLabel, "cell 0 0,alignx center,aligny top");
		
		textField = new JTextField();
		panel.add(textField, "cell 0 2,alignx center,aligny top");
		textField.setColumns(5);
		
		RvProgressBar progress1= new RvProgressBar();
		// The JProgressBar returned here is what gets the value and orientation, but the
		// RvProgressBar object itself is what is added to the panel.
		JProgressBar progressBar1=progress1.progressBar();
		progressBar1.setValue(80);
		progressBar1.setOrientation(SwingConstants.VERTICAL);
		panel.add(progress1, "cell 0 1,growy");
		
		JPanel panel_1 = new JPanel();
		panel_3.add(panel_1, "cell 3 0 1 2,alignx left,aligny top");
		panel_1.setLayout(new MigLayout("", "[][grow,center]", "[][123.00,grow,fill][]"));
		
		JLabel lblSortableQueue = new JLabel("Sortable Queue");
		panel_1.add(lblSortableQueue, "cell 1 0");
		
		RvProgressBar progress2= new RvProgressBar();
		JProgressBar progressBar2=progress2.progressBar();
		progressBar2.setValue(15);
		progressBar2.setOrientation(SwingConstants.VERTICAL);
		panel_1.add(progress2, "cell 1 1");
		
		textField_1 = new JTextField();
		textField_1.setColumns(5);
		panel_1.add(textField_1, "cell 1 2,alignx center,aligny center");
		
		JPanel panel_2 = new JPanel();
		panel_3.add(panel_2, "cell 4 0 1 2,alignx left,aligny top");
		panel_2.setLayout(new MigLayout("", "[grow,center]", "[][124.00][]"));
		
		JLabel lblWritableQueue = new JLabel("Writable Queue");
		panel_2.add(lblWritableQueue, "cell 0 0");
		
		RvProgressBar progress3= new RvProgressBar();
		JProgressBar progressBar3=progress3.progressBar();
		progressBar3.setValue(5);
		progressBar3.setOrientation(SwingConstants.VERTICAL);
		panel_2.add(progress3, "cell 0 1");
		
		textField_2 = new JTextField();
		textField_2.setColumns(5);
		panel_2.add(textField_2, "cell 0 2,alignx center");
		
		JPanel panel_4 = new JPanel();
		contentPane.add(panel_4, "cell 1 2,growx");
		panel_4.setLayout(new MigLayout("", "[center]", "[22.00][157.00]"));
		
		JLabel lblRam = new JLabel("RAM");
		panel_4.add(lblRam, "cell 0 0");
		
		RvProgressBar progress4= new RvProgressBar();
		JProgressBar progressBar4=progress4.progressBar();
		progressBar4.setOrientation(SwingConstants.VERTICAL);
		progressBar4.setValue(50);
		// "flowy" stacks the components placed in cell 0 1 vertically, so textField_3, added to
		// the same cell, appears under the RAM bar.
		panel_4.add(progress4, "flowy,cell 0 1");
		
		textField_3 = new JTextField();
		panel_4.add(textField_3, "cell 0 1");
		textField_3.setColumns(5);
		
		JPanel panel_5 = new JPanel();
		contentPane.add(panel_5, "cell 0 3,grow");
		panel_5.setLayout(new MigLayout("", "[][grow]", "[][][]"));
		
		JLabel lblTailleDeLa = new JLabel("Taille de la pool:");
		panel_5.add(lblTailleDeLa, "cell 0 0,alignx trailing");
		
		textField_4 = new JTextField();
		panel_5.add(textField_4, "cell 1 0,growx");
		textField_4.setColumns(10);
		
		JLabel lblDureDeUnzip = new JLabel("Durée de  unzip:");
		panel_5.add(lblDureDeUnzip, "cell 0 1,alignx trailing");
		
		textField_5 = new JTextField();
		panel_5.add(textField_5, "cell 1 1,growx");
		textField_5.setColumns(10);
		
		JPanel panel_6 = new JPanel();
		contentPane.add(panel_6, "cell 1 3,grow");
		
		JScrollBar scrollBar = new JScrollBar();
	}

}
