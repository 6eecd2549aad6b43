package subscriptions;

/**
 * Share policy: shares are never submitted to validation (DEFAULT), may be (VALIDATION), or must
 * be (MANDATORYVALIDATION).
 */
public enum SubscriptionMode
{
	DEFAULT, VALIDATION, MANDATORYVALIDATION
}
