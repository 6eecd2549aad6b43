package app.project;

public class RvMultiCampaign
{
}
