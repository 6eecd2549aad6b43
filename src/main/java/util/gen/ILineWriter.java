package util.gen;

public interface ILineWriter {
}
