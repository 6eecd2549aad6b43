/*
 * Builds the pivot-management form for a scenario element and keeps a table of its timed pivots in
 * step with the element's pivot list. The constructor titles the two inherited panels and then
 * calls createPanels. The overridden hooks supply the column names, the listed objects and the
 * initial rows. createMiddleOfMainPanel lays out a pivot matrix editor, an "always" checkbox that
 * shows or hides a start/end date panel, and an "Ajouter" button. That button builds a
 * PivotObjectTimed, appends it to the element's list and adds to m_model the same six-column row
 * that fillModelWithExistingScenarioEltContent writes for each stored pivot.
 */
package planning.IHM;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.helper.ObjectTimed;
import planning.helper.PivotMatrixEdition;
import planning.helper.PivotObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;

import util.gen.RvUtilDate;

public class My4DPivotManagementPanel extends My4DObjectVisualizationTimePanel
{

    public My4DPivotManagementPanel(final String name, final RvMy4DModule module, final My4DynScenarioElement scenarioElt)
    {
        super(name, module, scenarioElt);
        m_topOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Scénario Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));
        m_middleOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres de la gestion d'ajout de Pivot", TitledBorder.CENTER,
                TitledBorder.TOP, null, null));

        createPanels();
    }

    @Override
    protected void createMiddleOfMainPanel()
    {
        // The element's local-to-world matrix is read once, when the panel is built, and handed to
        // the pivot editor.
        final Matrices.Mat4f scenarioEltMtx = m_scenarioElt.getTransformableItem().getLocalToWorldTransformationMatrix();
        // pos is the MigLayout row counter shared with the helper and with the checkbox listener.
        // An AtomicInteger serves as a mutable holder because an anonymous class can only capture
        // effectively final locals, and the listener reads it at click time.
        AtomicInteger pos = new AtomicInteger(5);
        final PivotMatrixEdition pivotMatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_middleOfMainPanel, "Nom du Pivot:", "center", scenarioEltMtx, pos);
        pivotMatrixEdition.addListener();
        pivotMatrixEdition.hasToBeVisible(true);
        pivotMatrixEdition.hasToBeEnable(true);

        final JPanel datePanel = new JPanel();
        datePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        final JLabel hookTimeLabel = new JLabel("Temps d'utilisation:");
        // Concatenating pos uses AtomicInteger.toString, which gives its current value, so the
        // label sits on row pos (row 5 if the helper leaves it unchanged).
        m_middleOfMainPanel.add(hookTimeLabel, "cell 0 " + pos + ",growx");
        hookTimeLabel.setToolTipText(getPopupDescription());
        // Checked by default, so the date panel starts outside the layout and only enters it once
        // the box is unchecked.
        m_hookTimeCB = new JCheckBox("Tout le temps", true);

        m_middleOfMainPanel.add(m_hookTimeCB, "cell 1 " + pos + ",growx");

        m_hookTimeCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final JCheckBox source = (JCheckBox) e.getSource();
                final boolean selected = source.isSelected();

                if (selected)
                {
                    m_middleOfMainPanel.remove(datePanel);
                } else
                {
                    // pos.get() is read when the event fires, after this method has already added
                    // 2, so the date panel lands between the label and the button: with the label
                    // on row 5, the button is on row 7 and the dates are on row 6.
                    m_middleOfMainPanel.add(datePanel, "cell 0 " + (pos.get() - 1) + ",growx");
                }
                // Adding or removing a child needs a new layout pass: validate re-lays out the
                // container and repaint(50) asks for a repaint within 50 ms.
                validate();
                repaint(50);
            }
        });

        {
            final JButton startDateButton = new JButton("Choisir date de début");
            // The pickers are inherited fields; this button only shows the dialog, and "Ajouter"
            // reads the chosen date later.
            startDateButton.addActionListener(e -> m_startDateTimePicker.setVisible(true));
            datePanel.add(startDateButton, "flowx,cell 0 0,growx");
        }

        {
            final JButton endDateButton = new JButton("Choisir date de fin");
            endDateButton.addActionListener(e -> m_endDateTimePicker.setVisible(true));
            datePanel.add(endDateButton, "flowx,cell 1 0,growx");
        }

        final JButton btnNewButton = new JButton("Ajouter");
        btnNewButton.addActionListener(e -> {
            // Every value is read when the button is pressed. The relative pivot is the editor's
            // delta matrix, not the element's world matrix.
            final String name = pivotMatrixEdition.nameLb.getText();
            final boolean bAlwaysHooked = m_hookTimeCB.isSelected();
            final Date startDate = m_startDateTimePicker.getDate();
            final Date endDate = m_endDateTimePicker.getDate();

            final Matrices.Mat4f pivotRelatifMtx = pivotMatrixEdition.deltaPivotMtx;
            // The id is the list size plus one before the add, skipping any id still in the table,
            // so 3 existing pivots give id "4". Start and end dates are read even when "Tout le
            // temps" is checked.
            PivotObjectTimed pivotObjTimed = new PivotObjectTimed(nextFreeId(), name,
                    pivotRelatifMtx, m_scenarioElt.getStartDate().getTimeInMillis(), bAlwaysHooked, startDate.getTime(), endDate.getTime());

            // The pivot goes straight into the element's live list, the same list getListedObjects
            // returns, with no separate confirmation step.
            m_scenarioElt.getPivotObjectTimedList().add(pivotObjTimed);
            // This row has the same six values, in the same order and with the same date pattern,
            // as the rows in fillModelWithExistingScenarioEltContent, and it matches the six
            // headers of getmodelColumnName; changing one means changing all three.
            Object[] data = { pivotObjTimed.getId(), pivotObjTimed.getName(), pivotObjTimed.getRelativePivot().toString(), RvMy4DHelper.getDurationSmartString(pivotObjTimed.getDuration()),
                    RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getStartDate()), "dd.MM.yyyy HH:mm:ss"), RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getEndDate()), "dd.MM.yyyy HH:mm:ss") };
            m_model.addRow(data);
        });
        pos.set(pos.get() + 2);
        // In MigLayout, "cell x y spanx spany" places the button at column 0 of row pos, spanning
        // four columns.
        m_middleOfMainPanel.add(btnNewButton, "cell 0 " + pos + " 4 " + pos + ",growx");
    }

    @Override
    protected List<? extends ObjectTimed> getListedObjects()
    {
        // Returns the element's own list rather than a copy, so pivots added by "Ajouter" show up
        // here.
        return m_scenarioElt.getPivotObjectTimedList();
    }

    @Override
    protected Object[] getmodelColumnName()
    {
        final Object[] columnNames = { "Id", "Nom", "Pivot", "Durée", "date de début", "date de fin" };
        return columnNames;
    }

    @Override
    protected void fillModelWithExistingScenarioEltContent()
    {
        if (m_scenarioElt.getPivotObjectTimedList().size() > 0)
        {
            for (PivotObjectTimed pivotObjTimed : m_scenarioElt.getPivotObjectTimedList())
            {
                // Start and end are stored as epoch milliseconds and are wrapped in Date only for
                // formatting.
                Object[] data = { pivotObjTimed.getId(), pivotObjTimed.getName(), pivotObjTimed.getRelativePivot().toString(), RvMy4DHelper.getDurationSmartString(pivotObjTimed.getDuration()),
                        RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getStartDate()), "dd.MM.yyyy HH:mm:ss"), RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getEndDate()), "dd.MM.yyyy HH:mm:ss") };
                m_model.addRow(data);
            }
        }

    }
}
