package util;

public class RvBox {
}
