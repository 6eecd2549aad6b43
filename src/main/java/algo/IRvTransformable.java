package algo;

public interface IRvTransformable {}
