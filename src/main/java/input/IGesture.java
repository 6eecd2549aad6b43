package input;

public interface IGesture {
}
