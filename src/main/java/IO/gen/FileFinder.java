package io.gen;

public class FileFinder {
}
