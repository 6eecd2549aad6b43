package view.gen;

public class RvDEItemShapeManager {
}
