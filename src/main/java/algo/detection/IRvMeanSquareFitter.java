package algo.detection;

public interface IRvMeanSquareFitter {}
