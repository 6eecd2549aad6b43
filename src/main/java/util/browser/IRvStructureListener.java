package util.browser;

public interface IRvStructureListener {
}
