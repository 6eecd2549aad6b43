package util.site;

public class RvSiteStructureHelper {
}
