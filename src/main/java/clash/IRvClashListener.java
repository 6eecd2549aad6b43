package clash;

public interface IRvClashListener {}
