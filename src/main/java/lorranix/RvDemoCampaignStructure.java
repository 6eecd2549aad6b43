package lorranix;

public class RvDemoCampaignStructure
{
}
