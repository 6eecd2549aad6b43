/*
 * Modal editor for a campaign's name, comment, status and projection type that writes them back
 * only when OK is pressed. The constructor loads the campaign's current values into the widgets.
 * OK runs apply, sets the confirmed flag and disposes. Cancel and closing the window only dispose.
 * doModal clears the flag, blocks in setVisible until the dialog is disposed (it is application
 * modal), then returns the flag.
 */
package preferences;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

/**
 * Edits the name, the comment, the status and the projection type of a demolition campaign.
 */
public class DemoCampaignDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final RvDemoCampaign m_campaign;
	private final JTextField m_tfName = new JTextField(25);
	private final JTextArea m_taComment = new JTextArea(4, 25);
	private final JComboBox<RvDemoManager.DEMO_STATUS> m_comboStatus = new JComboBox<>(RvDemoManager.DEMO_STATUS.values());
	private final JComboBox<RvDemoManager.OctreeProjectionType> m_comboProjType =
			new JComboBox<>(RvDemoManager.OctreeProjectionType.values());

	/** True once the user confirmed the dialog. */
	private boolean m_bConfirmed = false;

	public DemoCampaignDialog(Window parent, RvDemoCampaign campaign) {
		super(parent, RvTranslation.getString("DemoCampaignDialog.title"), Dialog.ModalityType.APPLICATION_MODAL);
		m_campaign = campaign;

		// One renderer serves both combos: status constants show their name and projection types
		// their title instead of the enum's toString, and any other value is passed on unchanged.
		DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Object text = value instanceof RvDemoManager.DEMO_STATUS s ? s.getName()
						: value instanceof RvDemoManager.OctreeProjectionType t ? t.getTitle() : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		};
		m_comboStatus.setRenderer(renderer);
		m_comboProjType.setRenderer(renderer);

		JPanel fields = new JPanel(new MigLayout("wrap 2", "[][grow,fill]", "[]"));
		fields.add(new JLabel(RvTranslation.getString("DemoCampaignDialog.name")));
		fields.add(m_tfName);
		fields.add(new JLabel(RvTranslation.getString("DemoCampaignDialog.comment")));
		m_taComment.setLineWrap(true);
		fields.add(m_taComment);
		fields.add(new JLabel(RvTranslation.getString("DemoCampaignDialog.status")));
		fields.add(m_comboStatus);
		fields.add(new JLabel(RvTranslation.getString("DemoCampaignDialog.projection")));
		fields.add(m_comboProjType);

		// The widgets are filled from the campaign after they are laid out; the status and
		// projection values are enum constants already listed in the combos, so setSelectedItem
		// picks the matching entry.
		m_tfName.setText(campaign.getName());
		m_taComment.setText(campaign.getComment());
		m_comboStatus.setSelectedItem(campaign.getStatus());
		m_comboProjType.setSelectedItem(campaign.getProjType());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOk = new JButton(RvTranslation.getString("Base.OK"));
		// The order matters: the campaign is updated before the flag is set, and dispose comes
		// last because it ends the blocking setVisible call in doModal, which then reads the flag.
		btnOk.addActionListener(e -> {
			apply();
			m_bConfirmed = true;
			dispose();
		});
		JButton btnCancel = new JButton(RvTranslation.getString("Base.CANCEL"));
		btnCancel.addActionListener(e -> dispose());
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(btnOk);
		// Closing the window leaves the flag false, so it counts as Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Name and comment are always overwritten with the widget text, and the projection type is
	 * always set; only the status is compared first.
	 */
	private void apply() {
		m_campaign.setName(m_tfName.getText());
		m_campaign.setComment(m_taComment.getText());
		// Setting the status spreads it to the containers, so it is set only when it changed.
		RvDemoManager.DEMO_STATUS status = (RvDemoManager.DEMO_STATUS) m_comboStatus.getSelectedItem();
		// Enum constants are compared by identity, so an unchanged status skips setStatus.
		if (status != m_campaign.getStatus())
			m_campaign.setStatus(status);
		m_campaign.setProjType((RvDemoManager.OctreeProjectionType) m_comboProjType.getSelectedItem());
	}

	/**
	 * Shows the dialog until it is closed.
	 *
	 * @return true when the user confirmed the changes, which are then in the campaign.
	 */
	public boolean doModal() {
		// Reset so that a dialog shown again after an earlier OK does not report a stale true.
		m_bConfirmed = false;
		setVisible(true);
		return m_bConfirmed;
	}
}
