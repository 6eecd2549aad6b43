package external;

public class MySurveyExternalConnection
{
}
