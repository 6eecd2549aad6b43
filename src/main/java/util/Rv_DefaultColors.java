package util;

public class Rv_DefaultColors {
}
