package io.files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import util.IFileChooser;
import util.RvNonTranslation;
import util.RvTranslation;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/** Indique un format de fichier qui peut être étendu ou amputé. */
public enum FileFormatStyle
{
	/**
	 * NONE contributes only the contents of LIST_NULL_FILE_FORMAT, plus any registered formats.
	 */
	NONE{
		@Override
		public IFileFormat[] getFormatsNative()
		{
			return RvImportOperation.LIST_NULL_FILE_FORMAT;
		}
	}, 
	GROUP{
		@Override
		public GroupFileFormat[] getFormatsNative()
		{
			return GroupFileFormat.values(); 
		}
	}, 
	CLOUD{
		@Override
		public CloudFileFormat[] getFormatsNative()
		{
			return CloudFileFormat.values(); 			
		}		
	}; 
	// TODO ARCHITECTURE un mythe: conceptuellement il me semble préférable que les déclarations des enums 
	// ne réfèrent pas à d'autres enums, or c'est le cas ici 
	
	// ---------------------------------------------------------------------------------------------
	//  -                         CONTENU. 
	// ---------------------------------------------------------------------------------------------
	
	/** Formats ajoutés aux formats natifs. */
	protected Set<IFileFormat> m_vFormatsAppended = new CopyOnWriteArraySet<>(); 
		
	/** Format natif  geer cette famille de formats: cette méthode est implantée par les différentes énumérations.   
	 * 
	 *  */
	public abstract IFileFormat[] getFormatsNative(); 
	
	/**
	 * Native formats come first, then appended ones in registration order, since
	 * CopyOnWriteArraySet iterates in insertion order.
	 */
	public List<IFileFormat> getFormatsAsList()
	{
		return Stream.concat(Arrays.asList( getFormatsNative()).stream(), m_vFormatsAppended.stream()).collect(Collectors.toList());
	}
	public IFileFormat[] getFormats()
	{
		return Stream.concat(Arrays.stream( getFormatsNative()), m_vFormatsAppended.stream()).toArray(IFileFormat[]::new); 
	}
	/**
	 * Enum constants are singletons, so a registration is global to that style. The copy-on-write
	 * set lets readers iterate while another thread registers. An equal format that is already
	 * appended is ignored with a warning. Duplicates of native formats are not detected and would
	 * appear twice.
	 */
	public void registerFormat(IFileFormat r)
    {
        if(!m_vFormatsAppended.add(r))
        {
            Rvlog.logger.warn("trying to re-initialize file export format: "+r.toString());            
        }
    }
    /**
     * Only appended formats can be removed; native formats always stay.
     */
    public void unregisterFormat(IFileFormat r)
    {
        if(!m_vFormatsAppended.remove(r))
        {
            Rvlog.logger.warn("tried to un-initialize file export format: "+r.toString()+", but it was not here");
        }
    }
	
   
    // ---------------------------------------------------------------------------------------------
    //  -                         GESTION DES FILTRES
    // ---------------------------------------------------------------------------------------------
    
   
    
    /** Une liste de filtres.  
	 * 
	 * @param bImport
	 * true pour import 
	 * false pour EXPORT 
	 * s'il est vrai on ne ramène que les filtres pour l'importations 
	 */
    public List<ExtensionFileFilter> getFilters(boolean bImport, boolean bAny)
    {
		List<ExtensionFileFilter> listPorters = new ArrayList<>(); 
		List<IRvFileExt> vExts = new ArrayList<>(); 
		for(IFileFormat format: getFormats())
		{
			// A format is kept only if it is available in the requested direction. Availability
			// can depend on feature flags, so the result can differ between calls.
			if((bImport && format.isImportAvailable()) || (!bImport && format.isExportAvailable())) {
				// vExts accumulates the extensions of every kept format and feeds the combined
				// filter.
				format.addFilterToList(bImport, listPorters, vExts); 
			}
		}
		if(bAny)
		{
			ExtensionFileFilter anyFilter = IFileFormat.createFilter(new RvTranslation("Export_Dialog.ttc.filterSupported"), vExts); 
			if(anyFilter!=null)
			{
				// When createFilter returns null, no combined filter is added. Otherwise it goes
				// at index 0, ahead of the per-format filters.
				listPorters.add(0, anyFilter);
			}
			
		}
		return listPorters; 
    }
    /** Une liste de filtres pour la JAVAFX. */
    public List<FileChooser.ExtensionFilter> getFiltersFX(boolean bImport, boolean bAny, boolean bAll)
    {
        List<FileChooser.ExtensionFilter> listPorters = new ArrayList<>(); 
        List<String> vExts = new ArrayList<>(); 
        for(IFileFormat format: getFormats())
        {
        	if((bImport && format.isImportAvailable()) || (!bImport && format.isExportAvailable()))
        	{
        		 format.addFilterToListFX(bImport, listPorters, vExts); 
        	}
        }
        if(bAny)
        {
            IFileChooser.createFilterAny( listPorters, vExts); 
        }
        // The "All Files" filter is always appended last, after the combined one.
        if(bAll) {
        	addFilterAll(listPorters);
        }
        return listPorters; 
    }

	/** Add ALL filter to list */
	public static void addFilterAll(List<FileChooser.ExtensionFilter> listFilters) {
		RvTranslation trDesc = new RvNonTranslation("All Files");
		// Gives the description "All Files (*.*)" with the pattern "*.*".
		listFilters.add( new FileChooser.ExtensionFilter(trDesc.toString()+" (*.*)", "*.*"));
	}
					    
    public List<ExtensionFileFilter> getExportFilters( final boolean bAny)
    {
        return getFilters(false, bAny); 
    }
    public List<ExtensionFileFilter> getImportFilters(final boolean bAny)
    {
        return getFilters( true,  bAny); 
    }    
    
    public List<FileChooser.ExtensionFilter> getImportFiltersFX(final boolean bAny, boolean bAll)
    {
        return getFiltersFX(true, bAny, bAll); 
    } 
    public List<FileChooser.ExtensionFilter> getExportFiltersFX(final boolean bAny, boolean bAll)
    {
        return getFiltersFX(false, bAny, bAll); 
    } 
    public ExtensionFileFilter[] getImportFiltersArray(final boolean bAny)
    {
    	List<ExtensionFileFilter> list = getFilters(true, bAny); 
    	ExtensionFileFilter[] ret = new ExtensionFileFilter[list.size()]; 
    	return list.toArray(ret);   
    }
    public ExtensionFileFilter[] getExportFiltersArray(final boolean bAny)
    {
    	List<ExtensionFileFilter> list =  getFilters(false, bAny);
    	ExtensionFileFilter[] ret = new ExtensionFileFilter[list.size()]; 
    	return list.toArray(ret);  
    }

	/** 
	 * @return  null si rien 
	 */
    public IFileFormat getByExt( IRvFileExt.RvFileExt ext)
    {
    	// The first match in getFormats order wins, so a native format shadows an appended one
    	// claiming the same extension.
    	for(IFileFormat f: getFormats())
    	{
    		if (f.knowsAbout(ext)) {return f;}
    	}
    	return null; 
    }
    
    /** Pratique mais ce n'est pas assez explicite sur la nature des classes qui 
     * sont renvoyées, 
     * 
     * @return peut être null  
     */
    public IFileFormat getByExt( String sExt)
    {
    	return getByExt( new IRvFileExt.RvFileExt(sExt));
    }
	
}
