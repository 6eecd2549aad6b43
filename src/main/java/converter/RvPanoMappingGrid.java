package converter;

public class RvPanoMappingGrid {
}
