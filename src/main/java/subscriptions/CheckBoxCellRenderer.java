package subscriptions;

public class CheckBoxCellRenderer
{
}
