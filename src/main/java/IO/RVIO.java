package io;

public class RVIO {
}
