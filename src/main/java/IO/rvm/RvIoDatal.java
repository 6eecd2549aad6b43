package io.rvm;

public class RvIoDatal {
}
