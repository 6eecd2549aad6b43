package pov.panoramic;

public class RvUtilPano {
}
