package app;

import app.appstate.RvAppState;
import app.project.ValidationType;

import javax.swing.JOptionPane;

import properties.IRvPropertyProvider;

import util.RvTranslation;

/**
 * A small interface whose fields are the properties it provides: shown in a dialog, it is
 * validated when the user confirms and its content allows it.
 */
public abstract class RvInterface implements IRvPropertyProvider
{
	protected abstract String getTitleTranslateID();

	protected ValidationType getValidationType() { return ValidationType.VALIDATE; }

	/** whether the current content can be validated */
	protected boolean canValidate() { return true; }

	/** applies the content; false when it failed */
	protected abstract boolean validate();

	/** called when the content changed */
	protected void revalidate() { }

	/** shows the interface and validates it when the user confirms; false if not validated */
	public boolean setVisible(boolean bVisible)
	{
		if (!bVisible)
		{
			return false;
		}
		revalidate();
		int options = (getValidationType() == ValidationType.VALIDATE_CANCEL) ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION;
		int res = JOptionPane.showConfirmDialog(RvAppState.ifCurrent(RvAppState::getApplicationFrame, null),
				RvTranslation.getString(getTitleTranslateID()), RvTranslation.getString(getTitleTranslateID()), options);
		return res == JOptionPane.OK_OPTION && canValidate() && validate();
	}
}
