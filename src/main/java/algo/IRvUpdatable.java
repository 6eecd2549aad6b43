package algo;

public interface IRvUpdatable {}
