package io.obj;

public class RvIoOBJ {
}
