package io.files;

public class RvImportOperation {
	public static class LoadException extends Exception {
	}
	public static class NoFile extends LoadException {
	}
}
