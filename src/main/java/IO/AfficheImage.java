package IO;

public class AfficheImage {
}
