package IO;

public class ImportImagePano {
}
