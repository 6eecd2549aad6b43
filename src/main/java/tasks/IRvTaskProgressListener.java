package tasks;

public interface IRvTaskProgressListener { }
