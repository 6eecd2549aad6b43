package algo.detection;

public class RvAlgoTexture {}
