package util;

public class RvStatusLabel {
}
