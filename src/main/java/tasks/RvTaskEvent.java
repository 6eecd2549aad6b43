package tasks;

public class RvTaskEvent { }
