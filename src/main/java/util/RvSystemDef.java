package util;

public class RvSystemDef {
}
