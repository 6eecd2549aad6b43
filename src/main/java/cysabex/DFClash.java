package cysabex;

public class DFClash extends DF_Browser {
}
