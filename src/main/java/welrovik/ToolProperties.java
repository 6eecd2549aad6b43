package welrovik;

/** The annotation tools of the screenshot editor. */
public enum ToolProperties {
	ARROWS,
	CIRCLES
}
