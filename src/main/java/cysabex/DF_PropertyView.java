package cysabex;

public class DF_PropertyView extends DF_Background {
}
