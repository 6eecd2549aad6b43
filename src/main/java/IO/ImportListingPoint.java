package IO;

public class ImportListingPoint {
}
