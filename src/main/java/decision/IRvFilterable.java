package decision;

public interface IRvFilterable {}
