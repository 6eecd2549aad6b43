package demolition;

public interface IRvDemoCampaignListener
{
}
