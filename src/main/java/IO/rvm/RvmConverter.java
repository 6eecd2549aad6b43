package io.rvm;

public class RvmConverter {
}
