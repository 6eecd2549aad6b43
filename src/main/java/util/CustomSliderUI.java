package util;

public class CustomSliderUI {
}
