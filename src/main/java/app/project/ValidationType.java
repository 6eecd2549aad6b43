package app.project;

/**
 * Buttons that close an interface: validate only, or validate and cancel.
 */
public enum ValidationType
{
	VALIDATE,
	VALIDATE_CANCEL
}
