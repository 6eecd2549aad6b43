package tasks;

public interface RvTaskListener { }
