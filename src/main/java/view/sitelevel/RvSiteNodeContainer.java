package view.sitelevel;

public interface RvSiteNodeContainer {
}
