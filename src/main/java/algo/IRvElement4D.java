package algo;

public interface IRvElement4D {}
