package converter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Command line parameters of the import and octree generation tools: "-KEY value" pairs.
 */
public enum MySurveyImportParameters {
	FOLDER_INPUT_PATH,
	FOLDER_OUTPUT_PATH;

	/** the key written before the value on the command line */
	public String defaultKey() { return "-" + name(); }

	/** the values of the known keys; unknown arguments are skipped */
	public static Map<MySurveyImportParameters, String> parseArguments(String[] args) {
		Map<MySurveyImportParameters, String> map = new EnumMap<>(MySurveyImportParameters.class);
		if (args == null) return map;
		for (int i = 0; i + 1 < args.length; i++) {
			for (MySurveyImportParameters p : values()) {
				if (p.defaultKey().equalsIgnoreCase(args[i])) {
					map.put(p, args[++i]);
					break;
				}
			}
		}
		return map;
	}
}
