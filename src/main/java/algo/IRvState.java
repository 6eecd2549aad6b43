package algo;

public interface IRvState {}
