package resource;

public abstract class ImageResource extends Resource<java.awt.image.BufferedImage> { }
