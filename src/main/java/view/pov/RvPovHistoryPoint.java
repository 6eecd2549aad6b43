package view.pov;

public class RvPovHistoryPoint {
}
