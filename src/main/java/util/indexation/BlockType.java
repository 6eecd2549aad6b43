package util.indexation;

public enum BlockType {
}
