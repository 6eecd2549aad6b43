package io.util;

public class JSystemFileChooser {
}
