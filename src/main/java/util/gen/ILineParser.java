package util.gen;

public interface ILineParser {
}
