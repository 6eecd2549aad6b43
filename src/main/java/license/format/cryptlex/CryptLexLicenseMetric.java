package license.format.cryptlex;

import com.cryptlex.lexactivator.LicenseMeterAttribute;
import com.cryptlex.lexfloatclient.HostLicenseMeterAttribute;

import license.LicenseMetric;

/**
 * Adapts CryptLex meter data, from either a LexActivator meter or a LexFloatClient host meter,
 * into a LicenseMetric that also keeps the gross use count.
 */
public class CryptLexLicenseMetric extends LicenseMetric
{
	private int m_gross;

	public CryptLexLicenseMetric(String name,int nbAlreadyUses,
			int maxAllowedUses,int gross)
	{
		super(name,nbAlreadyUses,maxAllowedUses);
		this.m_gross = gross;
	}
	
	public CryptLexLicenseMetric(LicenseMeterAttribute lmt)
	{
		// totalUses becomes the already-used count and allowedUses the maximum; host meters below
		// use the same mapping.
		this(lmt.name,lmt.totalUses,lmt.allowedUses,lmt.grossUses);
	}
	
	public CryptLexLicenseMetric(HostLicenseMeterAttribute hlma)
	{
		this(hlma.name,hlma.totalUses,hlma.allowedUses,hlma.grossUses);
	}
	

	public int getGrossUses()
	{
		return this.m_gross;
	}

}
