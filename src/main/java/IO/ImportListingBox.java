package IO;

public class ImportListingBox {
}
