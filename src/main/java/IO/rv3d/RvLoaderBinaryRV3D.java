package io.rv3d;

public class RvLoaderBinaryRV3D {
}
