package app.project;

public class RvMultiCampaignLevelNode
{
}
