package util;

public class MslConversionInfo {
}
