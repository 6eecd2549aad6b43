package cysabex;

/* SHELL */
public interface IRvDF {

}
