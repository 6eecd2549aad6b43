package quantum;

public class RvQuantumCategories {}
