package app.project;

public class AttributesImporterCSV
{
}
