package io.util;

public class FileFinder {
}
