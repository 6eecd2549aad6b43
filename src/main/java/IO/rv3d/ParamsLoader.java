package io.rv3d;

public class ParamsLoader {
}
