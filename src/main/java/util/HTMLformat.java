package util;

public class HTMLformat {
}
