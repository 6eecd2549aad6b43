package campaign;

public class RvAcquisitionCampaignRenderer
{
}
