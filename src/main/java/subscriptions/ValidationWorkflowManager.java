package subscriptions;

import app.appstate.RvAppState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The validation of shares: a share submitted to validation waits in the validation folder until
 * a validator validates or refuses it.
 */
public class ValidationWorkflowManager
{
	/** status written in the archive comment of a share ("VALIDATIONSTATUS") */
	public enum ValidationStatus
	{
		Pending, Validated, Refused
	}

	private final Path m_folder;
	private final List<String> m_validators;
	private final String m_user;

	/**
	 * @param folder the validation folder
	 * @param validators the users who validate
	 * @param user the current user
	 */
	public ValidationWorkflowManager(Path folder, Collection<String> validators, String user)
	{
		m_folder = folder;
		m_validators = new ArrayList<>(validators);
		m_user = user;
	}

	public Path getFolder()
	{
		return m_folder;
	}

	/** @return true when the current user validates the shares */
	public boolean canIControl()
	{
		return m_user != null && m_validators.contains(m_user);
	}

	/** @return true when the share concerns the current user: a validator, or its publisher */
	public boolean amIConcerned(SubscriptionObject subObj)
	{
		return canIControl() || subObj.isLocal();
	}

	/** The share is validated: its copy waiting in the validation folder is dropped */
	public void validateShare(SubscriptionObject subObj)
	{
		subObj.setValidationState(ShareValidationState.VALIDATED, true);
		SubscriptionsManager man = RvAppState.getCurrent().getSubscriptionMan();
		if (man != null && m_folder != null && subObj.getPath().startsWith(m_folder))
			man.acknowledgeValidatedShare(subObj);
	}

	/** The share is refused: its group is unshared and its file deleted */
	public void refuseShare(SubscriptionObject subObj)
	{
		subObj.setValidationState(ShareValidationState.REFUSED, true);
		SubscriptionsManager man = RvAppState.getCurrent().getSubscriptionMan();
		if (man != null)
			man.handleRefusedShare(subObj);
	}
}
