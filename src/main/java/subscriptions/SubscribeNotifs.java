package subscriptions;

/** The notifications about a shared file */
public enum SubscribeNotifs
{
	/** a file was shared */
	NEW_SHARE,
	/** a shared file was updated */
	UPDATED_SHARE,
	/** a shared file was deleted */
	DELETED_SHARE,
	/** a share awaits validation */
	VALIDATION_PENDING,
	/** a share was validated */
	SHARE_VALIDATED,
	/** a share was refused */
	SHARE_REFUSED
}
