package app.project;

public class RvMultiCampaignNode
{
}
