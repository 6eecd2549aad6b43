package pov;

public class MipmapUpdatingTask {
}
