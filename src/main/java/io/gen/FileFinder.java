package io.gen;

/**
 * The file finder, under the name that some callers import: see {@link io.util.FileFinder}.
 */
public class FileFinder extends io.util.FileFinder {

	public FileFinder(String pattern) {
		super(pattern);
	}
}
