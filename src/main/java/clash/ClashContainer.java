package clash;

public class ClashContainer {}
