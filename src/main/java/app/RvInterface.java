package app;

import app.appstate.RvAppState;
import app.project.ValidationType;

import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.PM_Helper;

import util.RvTranslation;

/**
 * A small interface whose fields are the properties it provides: shown in a dialog, it is
 * validated when the user confirms and its content allows it.
 */
public abstract class RvInterface implements IRvPropertyProvider
{
	private final ObservableProperties m_observers = new ObservableProperties();

	protected abstract String getTitleTranslateID();

	protected ValidationType getValidationType() { return ValidationType.VALIDATE; }

	/** whether the current content can be validated */
	protected boolean canValidate() { return true; }

	/** applies the content; false when it failed */
	protected abstract boolean validate();

	/** called when the content changed */
	protected void revalidate() { }

	@Override
	public void observeProperty(IProperty prop, Observer observer) { m_observers.observeProperty(prop, observer); }

	@Override
	public void stopObservingParameter(IProperty prop, Observer observer) { m_observers.stopObservingParameter(prop, observer); }

	/** a change of no property (as an interface's first log, sent before its properties are set) reaches no one */
	@Override
	public void dispatchPropertyChange(IProperty prop, Object oldValue)
	{
		if (prop != null)
		{
			m_observers.dispatchPropertyChange(prop, oldValue);
		}
	}

	/**
	 * Shows the fields of the interface and validates it when the user confirms; while the
	 * validation fails the dialog shows again, with the log of the failure.
	 * @return false if not validated
	 */
	public boolean setVisible(boolean bVisible)
	{
		if (!bVisible)
		{
			return false;
		}
		revalidate();
		int options = (getValidationType() == ValidationType.VALIDATE_CANCEL) ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION;
		JComponent panel = PM_Helper.createPropertyPanel(fields());
		String title = RvTranslation.getString(getTitleTranslateID());
		while (JOptionPane.showConfirmDialog(RvAppState.ifCurrent(RvAppState::getApplicationFrame, null), panel, title, options,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			if (canValidate() && validate())
			{
				return true;
			}
		}
		return false;
	}
}
