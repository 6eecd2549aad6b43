package cysabex;

/* SHELL */
public abstract class DF_Background {

}
