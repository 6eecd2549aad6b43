package view.gen;

public class RvPickRayParam {
}
