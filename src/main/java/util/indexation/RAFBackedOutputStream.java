package util.indexation;

public class RAFBackedOutputStream extends java.io.OutputStream {
}
