package quantum;

public class RvTagRecord {}
