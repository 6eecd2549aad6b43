package util.datastructures;

public class SparseBitSet {
}
