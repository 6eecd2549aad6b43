package license.format.cryptlex;

import license.format.IMySurveyLicense;

/**
 * Where a custom field of a Cryptlex licence is read: the licence or the product.
 */
public enum MetadataOrigin implements IMySurveyLicense.IMetadataOrigin
{
	LICENSE,
	PRODUCT
}
