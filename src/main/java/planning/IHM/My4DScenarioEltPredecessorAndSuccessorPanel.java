/*
 * Edits the predecessor list of one scenario element in a separate always-on-top window, working
 * on a copy held in m_predecessorListTmp. The constructor seeds that list and the table model from
 * the element's current predecessors, and createComponentOfThePanel fills a combo box and a
 * name-to-element map with the scenario's other elements. "Ajouter" appends the chosen element to
 * the list and the table, and a right click on an Id cell deletes a row after confirmation.
 * getPredecessorList hands the list out; nothing here writes it back to the element. "Valider"
 * uses the combo selection to set a kinematic parent hook.
 */
package planning.IHM;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;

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
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;

import view.gen.IEventConsumer;

public class My4DScenarioEltPredecessorAndSuccessorPanel extends JFrame implements IEventConsumer, MouseListener
{
    private JPanel                            contentPane;
    private DefaultTableModel                 m_model;
    private JTable                            predecessorListTable;
    private RvMy4DPlanning                    m_my4DPlanning                 = null;
    private My4DynScenarioElement             m_scenarioElt                  = null;
    private My4DynScenario                    m_scenario                     = null;
    /**
     * Working copy of the predecessors: seeded in the constructor, grown by "Ajouter" and shrunk
     * by the right-click delete. Cancelling does not restore it.
     */
    private ArrayList<My4DynScenarioElement>  m_predecessorListTmp           = new ArrayList<My4DynScenarioElement>();
    /**
     * Maps each other element's name to that element. Equal names overwrite each other, so the
     * later child in scenario order wins, and every combo entry with that name resolves to it.
     */
    private HashMap<String, My4DynScenarioElement> m_scenarioEltHashMap          = new HashMap<String, My4DynScenarioElement>();
    private JTextField                        m_nameField;
    private JComboBox                         m_animableObjectComboBox;

    /**
     * Returns the working list itself, not a copy, so callers see every add and delete made in the
     * window.
     */
    public ArrayList<My4DynScenarioElement> getPredecessorList()
    {
        return m_predecessorListTmp;
    }

    /**
     * Create the panel.
     */
    public My4DScenarioEltPredecessorAndSuccessorPanel(final String name, final RvMy4DPlanning planning, final My4DynScenarioElement scenarioElt)
    {
        m_my4DPlanning = planning;
        m_scenarioElt = scenarioElt;

        // The parent is cast to My4DynScenario; any other parent type throws ClassCastException
        // before the window is built.
        m_scenario = (My4DynScenario) m_scenarioElt.getParent();

        setTitle(name);
        setAlwaysOnTop(true);
        setBounds(100, 100, 450, 300);
        setPreferredSize(new Dimension(700, 700));
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
        final JPanel mainPanel = new JPanel();
        contentPane.add(mainPanel, "cell 0 0,grow");
        mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

        // Registration follows focus: the window is pushed as a consumer of the application state
        // when it gains focus and removed when it loses focus, so it is registered only while
        // focused.
        this.addWindowFocusListener(new WindowFocusListener()
        {
            @Override
            public void windowLostFocus(WindowEvent e)
            {
                m_my4DPlanning.getAppState().removeConsumer(My4DScenarioEltPredecessorAndSuccessorPanel.this);

            }

            @Override
            public void windowGainedFocus(WindowEvent e)
            {
                m_my4DPlanning.getAppState().pushConsumer(My4DScenarioEltPredecessorAndSuccessorPanel.this);
            }

        });

        ///////////////////////////////////////////////////////////////////
        /// Panneau Paramètres Scénario Element ///
        /////////////////////////////////////////////////////////////////
        createComponentOfThePanel(mainPanel);

        /////////////////////////////////////////////////////////////////
        /// Panneau Liste des Predecessor ///
        ////////////////////////////////////////////////////////////////
        JPanel predecessorListTablePanel = new JPanel();
        final JScrollPane scrollPane = new JScrollPane();
        predecessorListTablePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        predecessorListTablePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Liste des prédecessor", TitledBorder.CENTER, TitledBorder.TOP, null, null));
        predecessorListTablePanel.add(scrollPane, "cell 0 0,grow");
        contentPane.add(predecessorListTablePanel, "cell 0 1,grow");

        final Object[] columnNames = { "Id", "Nom", "Objet Animé", "Cinématique", "Top Chrono", "Durée", "date de début", "date de fin" };

        // Rows are read-only; the table changes only through "Ajouter" and the right-click delete.
        m_model = new DefaultTableModel(null, columnNames)
        {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return false; // Disallow the editing of any cell
            }
        };

        if (m_scenarioElt.getPredecessor().size() > 0)
        {
            // Each existing predecessor is cast to My4DynScenarioElement, added to the working
            // list and shown with the same eight values, in the same order, as the rows built by
            // "Ajouter".
            for (final My4DynElement elt : m_scenarioElt.getPredecessor())
            {
                My4DynScenarioElement predecessor = (My4DynScenarioElement) elt;
                m_predecessorListTmp.add(predecessor);
                final Object[] data = { predecessor.getId(), predecessor.getName(), predecessor.getTransformableItem().name(), predecessor.getKinematic().getName(), predecessor.getTopChrono(),
                        predecessor.getDurationSmartString(), predecessor.getStartDateString("dd.MM.yyyy HH:mm:ss"), predecessor.getEndDateString("dd.MM.yyyy HH:mm:ss") };
                m_model.addRow(data);
            }
        }

        predecessorListTable = new JTable(m_model)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Class getColumnClass(int column)
            {
                // Column 0 is reported as Integer and every other column, including 6 and 7
                // through default, as String; JTable picks each column's default renderer from
                // this class.
                switch (column)
                {
                case 0:
                    return Integer.class;
                case 1:
                    return String.class;
                case 2:
                    return String.class;
                case 3:
                    return String.class;
                case 4:
                    return String.class;
                case 5:
                    return String.class;
                default:
                    return String.class;
                }
            }
        };
        scrollPane.setViewportView(predecessorListTable);
        // This anonymous listener handles the table's clicks; the frame's own MouseListener
        // methods below are separate and empty.
        predecessorListTable.addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent arg0)
            {

            }

            @Override
            public void mouseEntered(MouseEvent arg0)
            {

            }

            @Override
            public void mouseExited(MouseEvent arg0)
            {

            }

            @Override
            public void mouseReleased(MouseEvent arg0)
            {

            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                final Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

                int i = 0;
                i++;

                switch (e.getButton())
                {
                // Row and column come from the mouse position, not from the table's current
                // selection.
                case MouseEvent.BUTTON3:
                    // Right click on the id column removes the predecessor after confirmation
                    int row = predecessorListTable.rowAtPoint(e.getPoint());
                    int column = predecessorListTable.columnAtPoint(e.getPoint());
                    // rowAtPoint returns -1 below the last row, so clicks on empty space are
                    // ignored, and only the Id column triggers a delete.
                    if (row >= 0 && column == 0)
                    {
                        int result = -1;
                        // The Id cell is cast to String and looked up in the scenario, so the
                        // stored ids must be Strings or this cast throws ClassCastException.
                        String id = (String) m_model.getValueAt(row, column);

                        My4DynScenarioElement predecesseur = m_scenario.getScenarioElementById(id);
                        String msg = "Voulez-vous vraiment le supprimer?";
                        result = JOptionPane.showConfirmDialog(My4DScenarioEltPredecessorAndSuccessorPanel.this, msg, "Suppresion Prédecesseur", JOptionPane.YES_NO_OPTION);
                        if (result == JOptionPane.YES_OPTION)
                        {
                            m_model.removeRow(row);
                            // ArrayList.remove drops the first equal element. Because "Ajouter"
                            // accepts the same element twice, deleting one of two duplicate rows
                            // leaves one copy in the list, matching the remaining row.
                            m_predecessorListTmp.remove(predecesseur);
                        }
                    }
                    break;

                default:
                    break;
                }
            }

        });

        ////////////////////////////////////////////////////////////
        /// Footer Panel ///
        ///////////////////////////////////////////////////////////
        final JPanel footerPanel = new JPanel();
        contentPane.add(footerPanel, "cell 0 2,alignx right,growy");
        final JButton okButton = new JButton("Valider");
        okButton.addActionListener(e -> {
            // This reads the combo, not the table: the selected element becomes this element's
            // parent kinematic hook, and this element is added to its children. With an empty
            // combo the selection is null, HashMap.get(null) returns null, and only the window is
            // hidden.
            final String volumeSelected = (String) m_animableObjectComboBox.getSelectedItem();
            final My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(volumeSelected);
            if (my4DynScenarioElement != null)
            {
                m_scenarioElt.setParentKinematicHook(my4DynScenarioElement);
                my4DynScenarioElement.getChildrenKinematicHook().add(m_scenarioElt);
            }
            // The frame is hidden, not disposed, so it keeps its state if shown again.
            setVisible(false);

        });
        footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
        footerPanel.add(okButton, "cell 1 0,growx,aligny top");
        final JButton cancelButton = new JButton("ANNULER");
        cancelButton.addActionListener(e -> {
            // Cancel only hides the window; adds and deletes already made to the working list
            // stay.
            setVisible(false);
        });
        footerPanel.add(cancelButton, "cell 2 0,alignx left,aligny top");
        String iconName = "";
        String iconPath = "";
        int iconSize = 32;

        iconName = "infos.png";
        iconPath = "PROGRAMDATA/RESOURCES/icons/";

        // All four state icons point to the same infos.png file in iconPath.
        final String iconStd = iconName;
        final String iconSelected = iconName;
        final String iconHovered = iconName;
        final String iconSelectedHovered = iconName;
        final String actionCmd = null;

        final RvTranslation tooltip = new RvTranslation(null, getPopupDescription());

        // The action body is empty, so clicking the help button does nothing; the help text
        // reaches the user only through the tooltip argument.
        final Action action = new AbstractAction("")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            }
        };

        final JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);

        m_helpButton.setSelected(false);
        footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");

    }

    /**
     * Builds the help text as one HTML string by concatenation. title is a fixed literal, so the
     * heading is always added.
     */
    public String getPopupDescription()
    {
        String title = "Aide";
        String content = "<HTML>";
        content += "  <BODY>";

        if (title != null)
        {
            content += "<H2><font color=\"black\">" + title + "</H2></font>";
        }

        content += "<p>\"Objet\":</p>";
        content += "<p>- Sélectionner l'objet à animer.</p>";
        content += "<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>";
        content += "<p></p>";

        content += "<p>\"Cinématique\":</p>";
        content += "<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>";
        content += "<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>";
        content += "<p></p>";

        content += "<p>\"Top Chrono\":</p>";
        content += "<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>";
        content += "<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>";
        content += "<p></p>";

        content += "<p>\"Position initiale\":</p>";
        content += "<p>- Permet de définir la position de départ de l'objet animé</p>";
        content += "<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>";
        content += "<p></p>";
        content += "<p>\"Pivot\":</p>";
        content += "<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>";
        content += "<p></p>";

        content += "<p>Pour supprimer un scénarioElt:</p>";
        content += "<p>- Clic Droit sur le n° de l'élément</p>";
        content += "<p></p>";
        content += "  </BODY>";
        content += "</HTML>";
        return content;
    }

    private void createComponentOfThePanel(JPanel mainPanel)
    {

        String[] scenarioEltNames = null;
        // Requires m_scenarioElt to be exactly one of the scenario's children, because the array
        // has one slot fewer than the child list: with 4 children it holds 3 names. If the element
        // were not a child, storing the fourth name would throw ArrayIndexOutOfBoundsException.
        scenarioEltNames = new String[m_scenario.getChildren().size() - 1];
        int cpt = 0;
        for (final My4DynElement child : m_scenario.getChildren())
        {

            // Every child is cast to My4DynScenarioElement. The identity test skips the edited
            // element, so it can never be chosen as its own predecessor or hook.
            My4DynScenarioElement scenarioElt = (My4DynScenarioElement) child;
            if (scenarioElt != m_scenarioElt)
            {
                scenarioEltNames[cpt] = scenarioElt.getName();

                m_scenarioEltHashMap.put(scenarioElt.getName(), scenarioElt);
                cpt++;
            }
        }

        JPanel scenarioSettingPanel = new JPanel();
        scenarioSettingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        scenarioSettingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Scénario Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));
        mainPanel.add(scenarioSettingPanel, "cell 0 0,grow");

        JLabel nameLabel = new JLabel("Nom de la liaison:");
        scenarioSettingPanel.add(nameLabel, "cell 0 0,growx");
        m_nameField = new JTextField();
        m_nameField.setText(m_scenarioElt.getName());
        scenarioSettingPanel.add(m_nameField, "cell 1 0,growx");
        m_nameField.setColumns(10);

        JPanel predecessorAddingPanel = new JPanel();
        predecessorAddingPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        predecessorAddingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Ajout de Prédecesseurs", TitledBorder.CENTER, TitledBorder.TOP, null, null));

        mainPanel.add(predecessorAddingPanel, "cell 0 1,grow");

        JLabel animableObjectLabel = new JLabel("scenarioElt:");
        predecessorAddingPanel.add(animableObjectLabel, "cell 0 0,growx");

        // When the element is the scenario's only child, the array is empty and the combo starts
        // with no items. getSelectedItem then returns null, and both "Ajouter" and "Valider" fall
        // through their null checks.
        if (scenarioEltNames != null && scenarioEltNames.length > 0)
        {
            m_animableObjectComboBox = new JComboBox(scenarioEltNames);
        } else
        {
            m_animableObjectComboBox = new JComboBox();
        }

        m_animableObjectComboBox.addActionListener(e -> {

        });

        predecessorAddingPanel.add(m_animableObjectComboBox, "flowx,cell 1 0,growx");
        final JButton locateScenarioElt = new JButton("Localiser dans l'onglet scénario");
        locateScenarioElt.addActionListener(e -> {

        });
        predecessorAddingPanel.add(locateScenarioElt, "flowx,cell 2 0,growx");

        JButton btnNewButton = new JButton("Ajouter");
        // There is no check for an element already in the list, so the same predecessor can be
        // added more than once, each time with its own row.
        btnNewButton.addActionListener(e -> {
            String predecessor = (String) m_animableObjectComboBox.getSelectedItem();

            // Lookup by the displayed name; null means an empty combo or a name missing from the
            // map, and then nothing is added.
            final My4DynScenarioElement my4DynScenarioElement = m_scenarioEltHashMap.get(predecessor);
            if (my4DynScenarioElement == null)
            {
                return;
            }

            m_predecessorListTmp.add(my4DynScenarioElement);

            final Object[] data = { my4DynScenarioElement.getId(), my4DynScenarioElement.getName(), my4DynScenarioElement.getTransformableItem().name(), my4DynScenarioElement.getKinematic().getName(),
                    my4DynScenarioElement.getTopChrono(), my4DynScenarioElement.getDurationSmartString(), my4DynScenarioElement.getStartDateString("dd.MM.yyyy HH:mm:ss"),
                    my4DynScenarioElement.getEndDateString("dd.MM.yyyy HH:mm:ss") };
            m_model.addRow(data);

        });
        predecessorAddingPanel.add(btnNewButton, "cell 2 1,growx");

        JSeparator separator2 = new JSeparator();
        // "cell 0 1 2 1" spans two columns of row 1, beside the "Ajouter" button in column 2.
        predecessorAddingPanel.add(separator2, "cell 0 1 2 1,growx");

        JSeparator separator3 = new JSeparator();
        predecessorAddingPanel.add(separator3, "cell 3 1 6 1,growx");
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

    /**
     * Returns false for every key event without acting on it.
     */
    @Override
    public boolean consumeKeyEvent(KeyEvent event)
    {

        return false;
    }

}
