package util.indexation;

public class PackMslPayload {
}
