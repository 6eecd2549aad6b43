package subscriptions;

public class ExportResult
{
}
