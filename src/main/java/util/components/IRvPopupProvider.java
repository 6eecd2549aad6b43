package util.components;

/* SHELL */
public interface IRvPopupProvider extends properties.IRvPropertyProvider {

}
