package io.obj;

public class RvWriterOBJ implements AutoCloseable {
}
