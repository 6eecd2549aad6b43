package util.gen;

public class VersionNumber {
}
