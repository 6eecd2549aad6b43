package tasks.taskmanager;

public interface RvTaskManagerListener { }
