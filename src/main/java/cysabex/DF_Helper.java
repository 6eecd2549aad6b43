package cysabex;

public class DF_Helper {
}
