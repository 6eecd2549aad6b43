package view.sitelevel;

public class RvSiteLevelMessage {
}
