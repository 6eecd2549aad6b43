package planning.IHM;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Modal dialog that picks a date, a time or both. Mode 0 edits the date, 1 the time and 2 both.
 * Unless told otherwise the dialog shows at once, so {@link #getDate()} gives the picked date
 * right after construction; otherwise it shows on {@link #setVisible(boolean)}.
 */
public class RvDateTimePicker extends JDialog
{
	private static final long serialVersionUID = 1L;
	private static final String[] FORMATS = { "dd/MM/yyyy", "HH:mm:ss", "dd/MM/yyyy HH:mm:ss" };

	private final SpinnerDateModel m_model;

	public RvDateTimePicker(int mode)
	{
		this(mode, new Date(), true);
	}

	public RvDateTimePicker(int mode, boolean bShowNow)
	{
		this(mode, new Date(), bShowNow);
	}

	public RvDateTimePicker(int mode, Date date)
	{
		this(mode, date, true);
	}

	public RvDateTimePicker(int mode, Date date, boolean bShowNow)
	{
		setModal(true);
		setAlwaysOnTop(true);
		setTitle("Date");
		m_model = new SpinnerDateModel(date != null ? date : new Date(), null, null, java.util.Calendar.MINUTE);
		JSpinner spinner = new JSpinner(m_model);
		spinner.setEditor(new JSpinner.DateEditor(spinner, FORMATS[Math.max(0, Math.min(mode, 2))]));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> setVisible(false));
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(spinner, BorderLayout.CENTER);
		pane.add(okButton, BorderLayout.SOUTH);
		setContentPane(pane);
		pack();
		setLocationRelativeTo(null);
		if (bShowNow)
			setVisible(true);
	}

	/** The picked date (the given one until the user changes it). */
	public Date getDate()
	{
		return m_model.getDate();
	}
}
