package io.rvm;

public class RvLoaderAtt extends io.RvLoader {
}
