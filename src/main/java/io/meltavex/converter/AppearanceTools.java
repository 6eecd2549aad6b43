/*
 * Converts between the application's element colours and appearance and colour objects from the
 * cadex library. Going out, the element is reduced to its java.awt.Color and copied into a
 * ModelData_Color inside a ModelData_Appearance. Coming back, getColor reads a ModelData_Color out
 * of an appearance into a new Color.
 */
package io.meltavex.converter;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import cadex.ModelData_Appearance;
import cadex.ModelData_Color;

import java.awt.Color;

import util.logging.Rvlog;

/** Conversion Appearance */
public class AppearanceTools
{
	
	// pour le CAD 
	
	/** Couleur spécifique */
	public static ModelData_Appearance createAppearance( RvDEElement e)
	{
		// Only item groups carry a colour here. Any other element, or null, gets an appearance
		// with no colour set.
		if(e instanceof RvDEItemGroup)
		{
			RvDEItemGroup g = (RvDEItemGroup) e; 
			Color c = g.color(); 
			return createAppearance(c); 
		}
		else
		{
			// aucune idée d'autres modalités 
			return new ModelData_Appearance(); 
		}
	}
	public static ModelData_Appearance createAppearance( Color col)
	{
		ModelData_Appearance app = new ModelData_Appearance(); 
		
		// A null colour leaves the appearance without a colour rather than setting a default one.
		if(col!=null){
			ModelData_Color theGenericColor = createColorModel(col); 
			app.Set( theGenericColor); 
		}
		return app;  
	}
	public static ModelData_Color createColorModel( Color color)
	{
		ModelData_Color mColor = new ModelData_Color(); 
		if(color!=null)
		{
			// Copies the red, green, blue and alpha components, each in 0–255, in that order. A
			// null colour is logged and yields an unset ModelData_Color.
			mColor.Set( color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
		}
		else
		{
			Rvlog.logger.error("color is null");
		}
		return mColor;
	}
	public static Color getColor( ModelData_Appearance app)
	{
		if(app!=null)
		{
			ModelData_Color color = new ModelData_Color();
			app.ToColor(color); 
			if(color!=null) {
				// With a non-null appearance, a Color is always built from whatever ToColor wrote.
				// Only a null appearance returns null.
				return new Color(color.R(), color.G(), color.B(), color.A());
			}
		}
		return null; 
	}
	
}
