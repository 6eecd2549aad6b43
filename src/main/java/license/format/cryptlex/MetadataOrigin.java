package license.format.cryptlex;

import license.format.IMySurveyLicense;

/**
 * Where a custom field of a Cryptlex licence is read: the activation, the licence, the product or the user.
 */
public enum MetadataOrigin implements IMySurveyLicense.IMetadataOrigin
{
	ACTIVATION,
	LICENSE,
	PRODUCT,
	USER
}
