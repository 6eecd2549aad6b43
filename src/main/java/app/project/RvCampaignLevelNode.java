package app.project;

public class RvCampaignLevelNode
{
}
