package util.picking;

public interface IRvPointQualityFilter {
}
