package properties;

public class PM_HelperMS 
{
	/**
	 * Registers createEditor with PM_Helper so descriptor types can be mapped to custom editors.
	 */
	public static void plugFunction()
	{
//		plug in editor creator
		PM_Helper.plugEditorCreator(PM_HelperMS::createEditor);
	}

//	define editor for given type of descriptor
	private static RvPropertyEditor<?> createEditor(AbstractFieldDescriptor desc)
	{
		RvPropertyEditor<?> editor;
		switch(desc.getType())
		{
		case COLOR:			editor = new RvColorPropertyEditor(desc); break;
		// Only COLOR descriptors get an editor; every other type yields null.
		default:			editor = null;
		}
		return editor;		
	}

}
