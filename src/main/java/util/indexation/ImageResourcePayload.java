package util.indexation;

public class ImageResourcePayload {
}
