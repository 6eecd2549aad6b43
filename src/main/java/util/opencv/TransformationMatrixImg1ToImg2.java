package util.opencv;

public class TransformationMatrixImg1ToImg2 {}
