package algo.detection;

public class RvPointSetResults {}
