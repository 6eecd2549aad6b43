package io.files;

public class E57IO {
}
