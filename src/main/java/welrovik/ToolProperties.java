package welrovik;

/* SHELL */
public enum ToolProperties {
	NONE;
}
