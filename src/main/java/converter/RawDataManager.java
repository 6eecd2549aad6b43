package converter;

public class RawDataManager {
}
