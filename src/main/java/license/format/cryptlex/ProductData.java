package license.format.cryptlex;

/**
 * Products licensed through Cryptlex, with the product data and id given to the client. Both
 * are read from the system properties "license.NAME.data" and "license.NAME.id"; none is
 * shipped, so without them the client refuses the product.
 */
public enum ProductData
{
	MY_SURVEY,
	VIRTUAL_SURVEY;

	public String data()
	{
		return System.getProperty("license." + name().toLowerCase() + ".data", "");
	}

	public String productId()
	{
		return System.getProperty("license." + name().toLowerCase() + ".id", "");
	}
}
