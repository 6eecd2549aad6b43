package io.files;

/**
 * A file format value that an exporter can be chosen by (the file format enums and the formats
 * that plug-ins register).
 */
public interface IFileExporterEnumValue {

	String getName();
}
