package cysabex;

public class DF_Demolition extends DF_Browser {
}
