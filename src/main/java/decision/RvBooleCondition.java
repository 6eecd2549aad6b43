package decision;

public class RvBooleCondition {}
