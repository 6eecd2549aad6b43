/*
 * Lists the checks a locator folder can fail; LocatorWorker stores each failed constant in its
 * error array at the slot given by the constant's number.
 */
package IO.tools.locatorChecker.finder;

public enum Error
{
	LocFileNotFound("Fichier \".loc\" trouvé",0),
	LocFileEmpty("Fichier \".loc\" non vide",1),
	IMGFolderNotFound("Dossier \"IMG\" trouvé",2),
	MissingImages("Toutes images présentes et non vide",3),
	EmptyImages("Pas d'image vide",4),
	NoColoredImages("Image couleur",5);
	
	private final String name;
	private final int errNumber;
	
	/**
	 * Positions must be distinct and run from 0 to values().length-1, since they index an array of
	 * exactly that size.
	 */
	private Error(String name, int position)
	{
		this.name = name;
		this.errNumber = position;
	}
	
	public String toString()
	{
		return this.name;
	}

	public int getErrNumber() {
		return errNumber;
	}
}
