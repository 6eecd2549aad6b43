/*
 * Builds a Swing window that creates or edits one kinematic of a planning as an ordered list of
 * elements, each with a translation, a rotation angle about X, Y or Z, a rotation center, a
 * duration and a comment. The constructor builds every control and wires all behaviour through
 * lambdas and anonymous classes. The Add button parses the form into a new element and a table
 * row, a custom table model pushes cell edits back into the element at the same index, and a
 * right-click handler deletes elements or opens a duration dialog. Table rows and the kinematic's
 * element list must stay in the same order, because row indices are used directly as list indices.
 * Values are shown in real coordinates and degrees but stored in motor coordinates and radians,
 * and the final button names the kinematic, compiles its duration and adds it to the planning or
 * updates it there.
 */
package planning.IHM.kinematic;

import app.site.RvTransformations;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.units.UnitOfTime;

import view.gen.IEventConsumer;

/**
 * Implements IEventConsumer so the planning's app state can hand it key events while the window
 * has focus; the MouseListener methods on the frame itself have empty bodies, and the table uses
 * its own listener instead.
 */
public class My4DKinematicEditionPanel extends JFrame implements IEventConsumer,MouseListener
{

	private JPanel contentPane;
	private JTextField textField;
	private JTable kinematicElementListTable;

	public static void main(String[] args) 
	{
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
			}
		});
	}

	private RvMy4DPlanning m_my4DPlanning = null;
	private DefaultTableModel m_model;
	/**
	 * The kinematic being built or edited, never null once the constructor has run. Add, delete
	 * and cell edits change it directly as they happen, so closing with ANNULER does not undo
	 * them.
	 */
	My4DynKinematic m_kinematic = null;
	/**
	 * Maps each header text to its column index, so the model and mouse handler can look up
	 * columns by name. It is filled from columnNames before the model is created, and every lookup
	 * relies on the exact header strings.
	 */
	HashMap<String,Integer> m_columnNames = new HashMap<String,Integer>();
	
	/**
	 * @return the m_my4DPlanning
	 */
	public RvMy4DPlanning getMy4DPlanning()
	{
		return m_my4DPlanning;
	}
	/**
	 * @param my4DPlanning the m_my4DPlanning to set
	 */
	public void setMy4DPlanning(RvMy4DPlanning my4DPlanning)
	{
		this.m_my4DPlanning = my4DPlanning;
	}
	
	/**
	 * @return the kinematics of the planning
	 */
	public List<My4DynKinematic> getKinematics()
	{
		return m_my4DPlanning.getKinematics();
	}
	
	/**
	 * Create the frame.
	 */
	public My4DKinematicEditionPanel(RvMy4DPlanning my4DPlanning,My4DynKinematic kinematic)
	{
		// With no kinematic passed in, a fresh one comes from the planning. The original argument,
		// not m_kinematic, is tested later to choose the title, the OK button text and whether to
		// add or update.
		m_my4DPlanning = my4DPlanning;
		m_kinematic = kinematic;
		setAlwaysOnTop(true);
		if(m_kinematic == null)  m_kinematic = my4DPlanning.createNewKinematic();
		setTitle((kinematic==null?"Création ":"Edition ") + "d'une cinématique");
		setBounds(100, 100, 450, 300);
		setPreferredSize(new Dimension(500,700));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		
		// The window registers itself as an event consumer only while it holds focus and removes
		// itself when focus goes, so key events reach consumeKeyEvent only for the focused editor.
		addWindowFocusListener(new WindowFocusListener() 
		{
		    public void windowLostFocus(WindowEvent e) 
		    {
		    	my4DPlanning.getAppState().removeConsumer(My4DKinematicEditionPanel.this);
		    }
		    public void windowGainedFocus(WindowEvent e) 
		    {
		    	my4DPlanning.getAppState().pushConsumer(My4DKinematicEditionPanel.this);
		    }
		});

	 /*----------------------------------------------------*/
	 /*-----------------------SETTINGS---------------------*/
	 /*----------------------------------------------------*/	
	 /*-------------------kinematic Name---------------------*/
	 /*----------------------------------------------------*/
		JPanel kinematicSettingPanel = new JPanel();
		kinematicSettingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		kinematicSettingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres cinématique", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JPanel kinematicElementSettingPanel = new JPanel();
		kinematicElementSettingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		kinematicElementSettingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Element", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		contentPane.add(kinematicSettingPanel, "cell 0 0,growx");
		contentPane.add(kinematicElementSettingPanel, "cell 0 1,growx");
		
		JLabel kinematicNameLabel = new JLabel("Nom de la cinématique:");
		kinematicSettingPanel.add(kinematicNameLabel, "cell 0 0,growx");
		
		JTextField kinematicNameTF = new JTextField();
		kinematicNameTF.setText(m_kinematic.getName());;
		kinematicNameTF.setColumns(10);
		kinematicSettingPanel.add(kinematicNameTF, "cell 1 0,growx");
		
	 /*----------------------------------------------------*/
	 /*-------------------kinematic Element---------------------*/
	 /*----------------------------------------------------*/	
		
		//Creation
		
		JLabel xTranslationLabel = new JLabel("Translation (X,Y,Z):");
		kinematicElementSettingPanel.add(xTranslationLabel, "cell 0 0,growx");
		
		JTextField xTranslationTF = new JTextField();
		xTranslationTF.setText("0");
		xTranslationTF.setColumns(10);
		kinematicElementSettingPanel.add(xTranslationTF, "cell 1 0,growx");
		
		JTextField yTranslationTF = new JTextField();
		yTranslationTF.setText("0");
		yTranslationTF.setColumns(10);
		kinematicElementSettingPanel.add(yTranslationTF, "cell 2 0,growx");
		
		JTextField zTranslationTF = new JTextField();
		zTranslationTF.setText("0");
		zTranslationTF.setColumns(10);
		kinematicElementSettingPanel.add(zTranslationTF, "cell 3 0,growx");
		
		JLabel angleValueLabel = new JLabel("Rotation Angle (°):");
		kinematicElementSettingPanel.add(angleValueLabel, "cell 0 1,growx");
		
		JTextField angleValueTF = new JTextField();
		angleValueTF.setText("0");
		angleValueTF.setColumns(10);
		kinematicElementSettingPanel.add(angleValueTF, "cell 1 1,growx");
		
		// These three strings are also the only values the Axe XYZ column accepts when a cell is
		// edited, and "X" is restored as the default after each Add.
		String[] axeXYZName = { "X" ,"Y","Z"};
		JComboBox<String> axeXYZComboBox = new JComboBox<String>(axeXYZName);
		kinematicElementSettingPanel.add(axeXYZComboBox, "cell 2 1,growx");
		
		JLabel rotCenterInnerLabel = new JLabel("Centre de rotation (X,Y,Z):");
		kinematicElementSettingPanel.add(rotCenterInnerLabel, "cell 0 2,growx");
		
		JTextField xRotCenterInnerTF = new JTextField();
		xRotCenterInnerTF.setText("0");
		xRotCenterInnerTF.setColumns(10);
		kinematicElementSettingPanel.add(xRotCenterInnerTF, "cell 1 2,growx");
		
		JTextField yRotCenterInnerTF = new JTextField();
		yRotCenterInnerTF.setText("0");
		yRotCenterInnerTF.setColumns(10);
		kinematicElementSettingPanel.add(yRotCenterInnerTF, "cell 2 2,growx");
		
		JTextField zRotCenterInnerTF = new JTextField();
		zRotCenterInnerTF.setText("0");
		zRotCenterInnerTF.setColumns(10);
		kinematicElementSettingPanel.add(zRotCenterInnerTF, "cell 3 2,growx");
		
		JLabel durationLabel = new JLabel("Durée:");
		kinematicElementSettingPanel.add(durationLabel, "cell 0 3,growx");
		
		JTextField durationTF = new JTextField();
		durationTF.setText("0");
		durationTF.setColumns(10);
		kinematicElementSettingPanel.add(durationTF, "cell 1 3,growx");
		
		JComboBox<UnitOfTime> timeComboBox = new JComboBox<UnitOfTime>(UnitOfTime.values());
		timeComboBox.setSelectedItem(UnitOfTime.SECONDS);
		kinematicElementSettingPanel.add(timeComboBox, "flowx,cell 2 3,growx");
		
		JLabel commentLabel = new JLabel("Commentaire:");
		kinematicElementSettingPanel.add(commentLabel, "cell 0 4,growx");
		
		JTextField commentTF = new JTextField();
		commentTF.setText("");
		commentTF.setColumns(10);
		kinematicElementSettingPanel.add(commentTF, "cell 1 4,growx");
		
		// ajouter le clic bouton
		JButton btnNewButton = new JButton("Ajouter");
		// Adds one element built from the form. Every field is parsed before anything is changed,
		// so a non-numeric entry makes Double.parseDouble throw and leaves both the kinematic and
		// the table untouched.
		btnNewButton.addActionListener((e) -> 
		{  
			// Ids here start at one more than the current row count. Deleting a row renumbers the
			// remaining elements from zero.
			int id = m_model.getRowCount()+1;
			double xTranslationReal = Double.parseDouble(xTranslationTF.getText());
			double yTranslationReal = Double.parseDouble(yTranslationTF.getText());
			double zTranslationReal = Double.parseDouble(zTranslationTF.getText());
			// The translation is typed in real coordinates and converted to a motor vector before
			// it is stored. The rotation center below is converted as a point rather than as a
			// vector.
			Vectors.Vector3d vTranslationMotor = RvTransformations.realToMotorVector(xTranslationReal,yTranslationReal,zTranslationReal);
			
			double xRotationCenterReal = Double.parseDouble(xRotCenterInnerTF.getText());
			double yRotationCenterReal = Double.parseDouble(yRotCenterInnerTF.getText());
			double zRotationCenterReal = Double.parseDouble(zRotCenterInnerTF.getText());
			Points.Point3d rotationCenterMotor = RvTransformations.realToMotor(xRotationCenterReal,yRotationCenterReal,zRotationCenterReal);
			
			double angleValue = Double.parseDouble(angleValueTF.getText());
			// Degrees become radians stored as a float: 90 typed gives 90 * PI / 180, about
			// 1.5708.
			float angleValueRad = (float) (angleValue * Math.PI / 180.0); 
			
			
			String axeXYZ = (String) axeXYZComboBox.getSelectedItem();
			double time = Double.parseDouble(durationTF.getText());
			//---DURATION
			UnitOfTime timeUnit = (UnitOfTime) timeComboBox.getSelectedItem();
			// The typed time is converted to the default time unit and cast to long, so any
			// fraction of a default unit is dropped.
			long duration = (long)UnitOfTime.ConvertToDefault(time, timeUnit);
			
			String comment = commentTF.getText();
			Vectors.Vector3f rotAxis = My4DynKinematicElement.getRotationAxis(axeXYZ);
			// The element is added to the kinematic before the row is added to the model, which
			// keeps the list and the table at the same length and order.
			m_kinematic.addKinematicElement(id,vTranslationMotor,angleValueRad,rotAxis,rotationCenterMotor,duration,comment);
			
			// Row values follow the columnNames order and keep the typed real values and degrees
			// rather than the converted ones, matching what getColumnClass declares for each
			// column.
			Object data[] = 
					{id,
					xTranslationReal,yTranslationReal,zTranslationReal,
					angleValue,axeXYZ,
					RvMy4DHelper.getDurationSmartString(duration),					
					comment};
		
			m_model.addRow(data);
			
			//clean panel content
			xTranslationTF.setText("0");
			yTranslationTF.setText("0");
			zTranslationTF.setText("0");

			angleValueTF.setText("0");
			axeXYZComboBox.setSelectedItem("X");
			durationTF.setText("0");
			timeComboBox.setSelectedItem(UnitOfTime.SECONDS);
			
			commentTF.setText("");
				
			
		});
		kinematicElementSettingPanel.add(btnNewButton, "cell 1 5 2 4,growx");
		
		JSeparator separator2 = new JSeparator();
		kinematicElementSettingPanel.add(separator2, "cell 0 5 1 4,growx");
		
		JSeparator separator3 = new JSeparator();
		kinematicElementSettingPanel.add(separator3, "cell 3 5 4 4,growx");
	
	 
   /*-------------------------------------------------------*/
	 /*-----------------------kinematic Element LIST--------------------*/
	 /*-------------------------------------------------------*/
		//scenario Element list 
		JPanel scenarioElementListTablePanel = new JPanel();
		
		JScrollPane scrollPane = new JScrollPane();
		
		scenarioElementListTablePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		scenarioElementListTablePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Liste des Elements", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		scenarioElementListTablePanel.add(scrollPane, "cell 0 0,grow");
		
		contentPane.add(scenarioElementListTablePanel, "cell 0 2,growx");
		
		// These header strings are the keys of m_columnNames, so renaming one means changing every
		// lookup that uses it.
		Object columnNames[] = { "N°","X Translation","Y Translation","Z Translation", "Valeur Angle", "Axe XYZ","Durée","Commentaire"};
		for (int i= 0; i < columnNames.length ;i++)
		{
			m_columnNames.put(columnNames[i].toString(),i);
		}
		// The model overrides editing and cell writes so that typed values are checked and copied
		// into the element at the same row index.
		m_model = new DefaultTableModel(null, columnNames)
		{
			// N° and Durée cannot be edited by typing. Deletion and the duration dialog both start
			// from a right click on those columns instead.
			public boolean isCellEditable(int rowIndex, int columnIndex) 
			{
				// Ignore column n° and Durée: they are handled through a right click
				if (columnIndex != m_columnNames.get("N°")  && columnIndex != m_columnNames.get("Durée") )
					return true;
				else
					return false;
			}
			@Override
		    public void setValueAt(Object aValue, int row, int column) 
			{
		        // keep the kinematic element in sync with the edited cell
				My4DynKinematicElement my4DynKinematicElement= m_kinematic.m_kinematicElementList.get(row);
				// The four numeric columns go to the else branch; axis, comment, N° and Durée are
				// handled here as objects or strings.
				if (column != m_columnNames.get("X Translation")  &&
					column != m_columnNames.get("Y Translation")  &&
					column != m_columnNames.get("Z Translation") &&
					column != m_columnNames.get("Valeur Angle"))
				{
					if( column == m_columnNames.get("Axe XYZ") )
					{								
						String axis = (String)aValue;
						// Any value other than exactly "X", "Y" or "Z" shows a message and returns
						// before super.setValueAt, so the cell keeps its previous value and the
						// element is unchanged.
						if(  (axis.equals("X")==   false ) && 
							 (axis.equals("Y")==   false ) &&
							 (axis.equals("Z")==   false ) )
						{
							JOptionPane optionPane = new JOptionPane();
							JOptionPane.showMessageDialog(My4DKinematicEditionPanel.this, "Erreur de Saisie:\n Veuillez entrer une des valeurs suivantes: \"X\" , \"Y\" , \"Z\" ", "Information", JOptionPane.INFORMATION_MESSAGE);
							return;
						}
						else
						{
							super.setValueAt(aValue, row, column);
							my4DynKinematicElement.setRotationAxisType((String)aValue);
						}
					}
					else if( column == m_columnNames.get("Durée") )
					{
						//---DURATION
						super.setValueAt(aValue, row, column);
					}
					else if( column == m_columnNames.get("Commentaire") )
					{
						super.setValueAt(aValue, row, column);
						my4DynKinematicElement.setComment((String)aValue);
					}
					else
					{
						// Reached for the N° column, which the renumbering after a deletion writes
						// through this method. The Durée branch above also only updates the cell,
						// because the duration dialog sets the element's duration itself before
						// writing the text.
						super.setValueAt(aValue, row, column);
					}
				}
				else
				{
					// The cast relies on getColumnClass declaring Double for these columns, so the
					// table's editor hands over a Double. A NaN value is dropped without updating
					// the cell or the element.
					if (Double.isNaN( (Double)aValue ) ) return;
					
					super.setValueAt(aValue, row, column);
					double valDouble = (Double)aValue;
					float valFloat = (float) valDouble;

					if( column == m_columnNames.get("X Translation") )
					{
						// Edited translations are written to the trajectory's last point with the
						// axes remapped: the X cell goes to x negated, the Y cell to z and the Z
						// cell to y. The cell itself keeps the value as typed.
						my4DynKinematicElement.getTrajectoryLastPoint().x = -valFloat;
					}
					if( column == m_columnNames.get("Y Translation") )
					{
						my4DynKinematicElement.getTrajectoryLastPoint().z = valFloat;
					}
					if( column == m_columnNames.get("Z Translation") )
					{
						my4DynKinematicElement.getTrajectoryLastPoint().y = valFloat;
					}
					if( column == m_columnNames.get("Valeur Angle") )
					{
						//convert value in deg to value in rad 
						float angleValueRad = (float) (valFloat * Math.PI / 180.0); 
						// For example, 45 degrees typed in the cell is stored as about 0.7854
						// radians.
						my4DynKinematicElement.setAngleValue(angleValueRad);
					}
				}
				
	        }
		};
		
		// When editing an existing kinematic, one row is built per stored element in list order,
		// which sets up the row-to-element index match the model relies on.
		if( m_kinematic.getKinematicElementList().size() > 0 )
		{
			for(My4DynKinematicElement elt : m_kinematic.getKinematicElementList())
			{
				My4DynKinematicElement kinematicElt = elt;
				double xMotor = kinematicElt.getComponentLastTranslation().x;
				double yMotor = kinematicElt.getComponentLastTranslation().y;
				double zMotor = kinematicElt.getComponentLastTranslation().z;
				// Stored translations are in motor space and are converted back to real
				// coordinates for display, reversing the conversion the Add button applies.
				Vectors.Vector3d vReal = RvTransformations.motorToRealVector(xMotor, yMotor, zMotor);

				String angleType = kinematicElt.getRotationAxisType();
				double angleValue = kinematicElt.getAngleValue();
				
				// The stored angle is in radians and is shown in degrees: PI/2 displays as 90.0.
				Object data[] = 
						{kinematicElt.getId(),
						vReal.x,vReal.y,vReal.z,
						angleValue * 180.0/Math.PI,angleType,
						RvMy4DHelper.getDurationSmartString(kinematicElt.getDuration()), 
						kinematicElt.getComment()};
				
				m_model.addRow(data);
			}
		}
				
		// Declaring Integer and Double classes makes JTable use numeric editors and renderers for
		// columns 0 to 4, so edited values reach setValueAt as numbers rather than text.
		kinematicElementListTable = new JTable(m_model)
		{
			private static final long serialVersionUID = 1L;
			@Override
			public Class getColumnClass(int column) 
			{
				switch (column) 
				{
					case 0:
						return Integer.class;
					case 1:
						return Double.class;
					case 2:
						return Double.class;
					case 3:
						return Double.class;
					case 4:
						return Double.class;
					case 5:
						return String.class;
					case 6:
						return String.class;
					case 7:
						return String.class;
					default:
						return String.class;
				}
			}
		};
		
		scrollPane.setViewportView(kinematicElementListTable);	
		
	///////////////////////////////////////////////////////////////////////
		
		kinematicElementListTable.addMouseListener(new MouseListener() 
		{

			@Override
			public void mouseClicked(MouseEvent e) 
			{
			}

			@Override
			public void mousePressed(MouseEvent e) 
			{
				Points.Point2f cursorPos = new Points.Point2f (e.getX(),e.getY());
				
				int nbClic = 0;
				nbClic++;
				
				switch(e.getButton())
				{
				//SIMPLE CLIC GAUCHE
					case MouseEvent.BUTTON1:
						break;
				//CLIC MILIEU
					case MouseEvent.BUTTON2:
						break;
				//SIMPLE CLIC DROIT
					case MouseEvent.BUTTON3:
					{
						// The row and column come from the cell under the cursor; a click outside
						// any cell is ignored.
						int row = kinematicElementListTable.rowAtPoint(e.getPoint());
						int column = kinematicElementListTable.columnAtPoint(e.getPoint());
						if (row < 0 || column < 0) return;
						// The clicked row indexes the element list directly, as in the model's
						// setValueAt.
						My4DynKinematicElement my4DynKinematicElement= m_kinematic.m_kinematicElementList.get(row);
						// A right click on N° asks for confirmation and then deletes the element;
						// anything other than Yes leaves it in place.
						if( column == m_columnNames.get("N°") )
						{
							String msg;
							msg = "Voulez-vous vraiment le supprimer?";
							int result = -1;
							result = JOptionPane.showConfirmDialog(My4DKinematicEditionPanel.this,msg,"Suppresion kinematic Element",JOptionPane.YES_NO_OPTION);
							if(result == JOptionPane.YES_OPTION)
							{
								// The row and the element are both removed so the table and the
								// list keep the same length before renumbering.
								m_model.removeRow(row);
								m_kinematic.removeKinematicElement(my4DynKinematicElement);
								int idCpt = 0;
								// renumber the remaining elements and their rows
								for(My4DynKinematicElement kinematicElt : m_kinematic.getKinematicElementList())
								{
									// Remaining elements get ids from zero and names "Elt" plus
									// the id, and each row's N° cell is rewritten to its own
									// index: after deleting the first of three rows, the other two
									// become 0 and 1.
									kinematicElt.setId(idCpt);
									kinematicElt.setName("Elt"+idCpt);
									m_model.setValueAt(idCpt,idCpt,0);
									idCpt++;
								}
							}
						}
						else if( column == m_columnNames.get("Durée") )
						{
							//DURATION
							JFrame frame = new JFrame("Modification Durée");
							JPanel panel = new JPanel();
							
							JPanel mainPanel = new JPanel();
							panel.add(mainPanel, "cell 0 0,grow");
							mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
							mainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Durée", TitledBorder.LEADING, TitledBorder.TOP, null, null));
							
							JLabel durationLabel = new JLabel("Durée:");
							mainPanel.add(durationLabel, "cell 0 0,growx");
							
							// The current duration is shown in the unit the helper picks for it.
							// If one of that unit converts to 1000 default units, a duration of
							// 5000 shows as 5.0.
							long duration = my4DynKinematicElement.getDuration();
							UnitOfTime timeUnit = RvMy4DHelper.getDurationUnit(duration);
							double time = duration / UnitOfTime.ConvertToDefault(1, timeUnit);

							JTextField durationTF = new JTextField();
							durationTF.setText(time + "");
							durationTF.setColumns(10);
							mainPanel.add(durationTF, "cell 1 0,growx");
							
							//---DURATION
							JComboBox<UnitOfTime> timeComboBox = new JComboBox<UnitOfTime>(UnitOfTime.values());
							timeComboBox.setSelectedItem(timeUnit);
							mainPanel.add(timeComboBox, "flowx,cell 2 0,growx");
							
							String actionName[] = { "Initialiser" ,"Ajouter","Enlever"};
							JComboBox<String> actionComboBox = new JComboBox<String>(actionName);
							mainPanel.add(actionComboBox, "flowx,cell 3 0,growx");
							JPanel footerPanel = new JPanel();
							panel.add(footerPanel, "cell 0 1,alignx right,growy");
							JButton okButton = new JButton(); 
							okButton.setText("OK");
							okButton.addActionListener((ev) -> 
							{
								// The typed value is parsed and converted to default units the
								// same way the Add button does it, dropping any fraction on the
								// cast to long.
								double typedTime = Double.parseDouble(durationTF.getText());
								UnitOfTime typedTimeUnit = (UnitOfTime) timeComboBox.getSelectedItem();
								long durationTyped = (long)UnitOfTime.ConvertToDefault(typedTime, typedTimeUnit);
								
								String action = (String) actionComboBox.getSelectedItem();
								long  durationToSet = 0;
								// Initialiser replaces the duration, Ajouter adds to it and
								// Enlever subtracts from it: with a current 10 and a typed 3 these
								// give 3, 13 and 7.
								if(action.equals("Initialiser")) durationToSet = durationTyped ; 
								else if(action.equals("Ajouter")) durationToSet = my4DynKinematicElement.getDuration() + durationTyped;
								else if(action.equals("Enlever")) durationToSet = my4DynKinematicElement.getDuration() - durationTyped;
								
								my4DynKinematicElement.setDuration(durationToSet);
								// The element is updated first and then the cell. This write goes
								// through the model's Durée branch, which only stores the
								// formatted text.
								m_model.setValueAt(RvMy4DHelper.getDurationSmartString(durationToSet),row,column);
								
								frame.setVisible(false);
							});
							footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
							
							footerPanel.add(okButton, "cell 0 0,growx,aligny top");
							JButton cancelButton = new JButton(); 
							cancelButton.setText("ANNULER");
							cancelButton.addActionListener((ev) -> 
							{
									frame.setVisible(false);
							});
							footerPanel.add(cancelButton, "cell 0 0,growx,aligny top");
							frame.setAlwaysOnTop(true);
							frame.setBounds(100, 100, 450, 200);
							frame.add(panel);
							frame.setLocationRelativeTo(null);
							frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
							frame.setVisible(true);
						}
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) 
			{			
			}

			@Override
			public void mouseEntered(MouseEvent e) 
			{
			}

			@Override
			public void mouseExited(MouseEvent e) 
			{
			}
			
		});
		
	/*include button footerpanel + flatbutton  to call help description panel*/
		JPanel footerPanel = new JPanel();
		contentPane.add(footerPanel, "cell 0 3,alignx right,growy");
		
		// ajouter le clic bouton
		JButton okButton = new JButton(); 
		if(kinematic==null)
		{
			okButton.setText("Créer la cinématique");
		}
		else
		{
			okButton.setText("Modifier la cinématique");
		}
		okButton.addActionListener((e) -> 
		{
			// An empty element list needs confirmation. Only an explicit No stops the commit, so
			// closing the dialog still goes on.
			if( m_kinematic.getKinematicElementList().size() == 0 ) 
			{
				String msg;
				msg = "La liste des éléments est vide. Etes-vous sur de vouloir " + (kinematic==null?"Créer ":"Modifier ")+ "la cinématique?";
				int result = -1;
				result = JOptionPane.showConfirmDialog(My4DKinematicEditionPanel.this,msg,(kinematic==null?"Création ":"Modification ") + "cinématique vide",JOptionPane.YES_NO_OPTION);
				if(result == JOptionPane.NO_OPTION) return;
			}
			
			m_kinematic.setName(kinematicNameTF.getText());
			// The name from the text field is applied and the total duration compiled before the
			// kinematic is handed to the planning.
			m_kinematic.compileKinematicDuration();
			
			// The original argument decides the outcome: a new kinematic is added only when the
			// planning's kinematic list is not null, while an edited one is updated in place.
			if(kinematic==null)
			{
				if(getKinematics()!=null) 
				{
					my4DPlanning.addKinematic(m_kinematic);
				}
			}
			else
			{
				m_my4DPlanning.updateKinematic(m_kinematic);
			}
				
			// The window is hidden rather than disposed, both here and on ANNULER.
			setVisible(false);
		});
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		footerPanel.add(okButton, "cell 0 0,growx,aligny top");
		
		JButton cancelButton = new JButton(); 
		cancelButton.setText("ANNULER");
		// Cancelling only hides the window; elements already added, edited or deleted in
		// m_kinematic keep those changes.
		cancelButton.addActionListener((e) -> 
		{
				setVisible(false);
		});
		footerPanel.add(cancelButton, "cell 1 0,alignx left,aligny top");
		
		// ICON loading 
		String iconName = "";
		String iconPath = "";
		int iconSize = 32;
		iconName = "infos.png"; 		iconPath = "PROGRAMDATA/RESOURCES/icons/";
		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;
		String actionCmd = null;
		// The help button carries the HTML from getPopupDescription as its tooltip argument, and
		// its action does nothing when clicked.
		RvTranslation tooltip = new RvTranslation(null,getPopupDescription());
		
		Action helpAction = new AbstractAction("") 
		{
		    @Override
		    public void actionPerformed(ActionEvent e) 
		    {
		    }
		};
		
		JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,actionCmd, helpAction, tooltip, iconSize);
		m_helpButton.setSelected(false);  
		footerPanel.add(m_helpButton, "cell 2 0,alignx left,aligny top");
	}
	
	/**
	 * Returns the HTML help for the gestures the table implements: a right click on N° deletes, a
	 * double click edits the editable cells, and a right click on Durée opens the duration dialog
	 * with its three actions.
	 */
	public String getPopupDescription()
	{
		String title = "Aide" ;
		String content = "<HTML>";
		content += "  <BODY>";
		if(title!=null) content += "<H2><font color=\"black\">"+ title +"</H2></font>";
		content += "<p>Pour supprimer un élément:</p>"; 
		content += "<p>- Clic Droit sur le n° de l'élément.</p>"; 
		content += "<p></p>"; 
		content += "<p>Pour modifier les paramètres \"(X,Y,Z,Valeur Angle, Commentaire)\"  d'un élément ajouté:</p>"; 
		content += "<p>- Double Clic Gauche sur la cellule concernée.</p>"; 
		content += "<p>- Modifier la valeur.</p>"; 
		content += "<p>- Valider avec \"Entrée\".</p>"; 
		content += "<p></p>"; 
		content += "<p>Pour modifier le paramètre \"Axe XYZ\" d'un élément ajouté:</p>"; 
		content += "<p>- Double Clic Gauche sur la cellule concernée.</p>"; 
		content += "<p>- Modifier la valeur (valeur accepté: \"X\", \"Y\", \"Z\").</p>"; 
		content += "<p>- Valider avec \"Entrée\".</p>"; 
		content += "<p></p>"; 
		content += "<p>Pour modifier le paramètre \"durée\" d'un élément ajouté:</p>"; 
		content += "<p>- Clic Droit sur la cellule concernée.</p>"; 
		content += "<p>- Une fenêtre de modification de la durée s'ouvre.</p>"; 
		content += "<p>- Modifier la durée.</p>"; 
		content += "<p>- Choisir l'option (\"initialiser\": permet d'initialiser la durée avec la valeur entrée</p>"; 
		content += "<p>\"Ajouter\": permet d'ajouter la valeur entrée à la durée actuelle,</p>"; 
		content += "<p>\"Enlever\": permet de retirer la valeur entrée à la durée actuelle).</p>"; 
		content += "<p>- Appuyer sur \"OK\".</p>"; 
		content += "<p></p>"; 
		content += "  </BODY>";
		content += "</HTML>";
		
		return content;
	}
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) 
	{
		// Returns true for every key code; the Control case only breaks out of the switch.
		switch(e.getKeyCode())
		{
			case KeyEvent.VK_CONTROL:
				break;
		}
		return true;
	}
	
	
	@Override
	public void mouseClicked(MouseEvent e) 
	{
		
		
	}
	@Override
	public void mouseEntered(MouseEvent e) 
	{
		
		
	}
	@Override
	public void mouseExited(MouseEvent e) 
	{
	
		
	}
	@Override
	public void mousePressed(MouseEvent e) 
	{
		
		
	}
	@Override
	public void mouseReleased(MouseEvent e) 
	{
		
		
	}

}
