package io.rvm;

public class RvIoAtt {
}
