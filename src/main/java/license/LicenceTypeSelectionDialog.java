/*
 * Shows a modal dialog where the user either types a new licence key or keeps the licence already
 * on this computer. Because it is application modal, setVisible(true) blocks until a button hides
 * it; the caller then reads getResult and getLicenseKey.
 */
package license;

import java.awt.Dialog;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import license.gui.LicensingTitlePanel;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

/**
 * Chooses how the licence is given: a new licence key typed here, or the licence already on this
 * computer. The result is 0 when validated, 2 when discarded.
 */
@SuppressWarnings("serial")
public class LicenceTypeSelectionDialog extends JDialog
{
	/**
	 * Starts at 2, so closing the window from its frame counts as discarded.
	 */
	private int m_result = 2;
	private final JRadioButton m_rbKey = new JRadioButton(Translation.getString("LicenceTypeSelectionDialog.ttc.key"));
	private final JRadioButton m_rbExisting = new JRadioButton(Translation.getString("LicenceTypeSelectionDialog.ttc.existing"));
	private final JTextField m_fieldKey = new JTextField(30);

	public LicenceTypeSelectionDialog(JDialog parent)
	{
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
		setTitle(Translation.getString("LicenceTypeSelectionDialog.ttc.title"));
		getContentPane().setLayout(new MigLayout("", "[grow]", "[55px][][][][]"));
		getContentPane().add(new LicensingTitlePanel(), "cell 0 0,grow");

		ButtonGroup group = new ButtonGroup();
		group.add(m_rbKey);
		group.add(m_rbExisting);
		m_rbKey.setSelected(true);
		// The key field is enabled only while the key choice is selected.
		m_rbKey.addActionListener(e -> m_fieldKey.setEnabled(true));
		m_rbExisting.addActionListener(e -> m_fieldKey.setEnabled(false));
		getContentPane().add(m_rbKey, "cell 0 1");
		getContentPane().add(m_fieldKey, "cell 0 2,growx");
		getContentPane().add(m_rbExisting, "cell 0 3");

		JPanel panelButtons = new JPanel();
		JButton btnCancel = new JButton(Translation.getString("Base.CANCEL"));
		btnCancel.addActionListener(e -> close(2));
		JButton btnValidate = new JButton(Translation.getString("Base.OK"));
		btnValidate.addActionListener(e -> close(0));
		panelButtons.add(btnCancel);
		panelButtons.add(btnValidate);
		getContentPane().add(panelButtons, "cell 0 4,alignx right");
		getRootPane().setDefaultButton(btnValidate);
		pack();
		setLocationRelativeTo(parent);
	}

	private void close(int result)
	{
		m_result = result;
		// Hidden rather than disposed, so the caller can still read the result and the key after
		// setVisible returns.
		setVisible(false);
	}

	public int getResult()
	{
		return m_result;
	}

	/** the key typed, null when the existing licence is kept or no key was typed */
	public String getLicenseKey()
	{
		String key = m_fieldKey.getText().trim();
		// For example, a typed "  ABC  " returns "ABC", while blank text returns null even with
		// the key choice selected.
		return m_rbKey.isSelected() && !key.isEmpty() ? key : null;
	}
}
