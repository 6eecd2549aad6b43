package util;

public class RvMetadataDefinitions {
}
