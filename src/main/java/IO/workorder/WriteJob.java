package io.workorder;

public class WriteJob {
}
