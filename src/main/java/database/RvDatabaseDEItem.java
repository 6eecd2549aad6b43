package database;

public class RvDatabaseDEItem
{
}
