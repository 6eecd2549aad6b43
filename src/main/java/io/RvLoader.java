/*
 * Abstract base for Java3D-style loaders: it opens a file, URL or reader, records names, root path
 * and progress, and hands content to parsing hooks that subclasses override. The load methods use
 * token parsing through parseObjectLine(StreamTokenizer, URL). loadAscii feeds lines to
 * parseObjectLine(String), and loadBinary buffers the whole file for parseObjectStreamBinary. Each
 * mode calls getPreparedForReading before parsing and sets bLoaded afterwards. Every entry point
 * skips work once bLoaded is true, so an instance loads at most once.
 */
package io;

import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;

import io.rv3d.ParamsLoader;
import io.rv3d.RvLoaderBinaryRV3D;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.BiConsumer;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.Loader;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvMutable;
import util.RvSystemDef;
import util.gen.RvUtilParsing;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;

public abstract class RvLoader extends LoaderBase implements Loader
{
	protected final static boolean ALLOW_SETPARENTCOLOR_FROMCHILD = true;
	
	/**
	 * progress watcher that does nothing
	 */
	public final static BiConsumer<Long,Long> EMPTY_WATCHER = (a,b) -> { };

    public final static String PRIMITIVE_TYPE = "PRIMITIVE TYPE";

	
	/**
	 * save file version id
	 */
	protected String inputFileVersionId = "";
	
	public String getInputFileVersionId() {
		return inputFileVersionId;
	}
	
	/**
	 * internal format of the input file
	 */
	protected String inputFileInternalFormat = "";
	
	public String getInputFileInternalFormat() {
		return inputFileInternalFormat;
	}

    
    public abstract RvBaseOBS getRootNode();

	
	/**
	 * matrice utilisateur vers projection
	 */
	protected Matrices.Mat4d m_mtxUserToProjMotor = null;

	
	public void setMatUserToProjMotor( Matrices.Mat4d mtx ) {
		m_mtxUserToProjMotor = mtx; 
	}

	public Matrices.Mat4d getMatUserToProjMotor() {
		return m_mtxUserToProjMotor; 
	}
	
	
	@NotNull
	protected final IRvNotifProgress m_notif ; // never null
	
	@NotNull
	public IRvNotifProgress getNotif()
	{
		return m_notif;
	}
	
	/**
	 * Set at the end of every load path, even after errors were only logged. While true, load
	 * returns null at once, loadAscii does nothing and loadBinary returns null.
	 */
	public boolean bLoaded = false;

	
	
	// fields set by this file
	protected File rootPath;
	
	protected File completeFilename = null;
    protected String shortFilenameNoExtension = null ;

    protected int nbPoints = 0;
    protected int nbTriangles = 0;
    /**
     * Counts word-led lines in token mode, where it throttles progress calls. Only the line-based
     * parseObjectStream resets it to 0.
     */
    protected int lineIndex = 0;
    
    /**
     * flag to use as a soft interrupt signal
     */
    protected boolean bAbortLoad = false;
    
    /**
     * can be left to null, unless you know what you're doing
     */
    @Nullable
    protected RvTransientData m_transientData;
	
	// configManager d'instanciation et configManager de résultat
	
	
	@NotNull
	protected ParamsLoader configManager = new ParamsLoader();


	
	/**
	 * stocke une copie du gestionnaire de configuration donné
	 */
	public void setConfigurationManager( @NotNull ParamsLoader mgr ) {
		configManager = new ParamsLoader( mgr );
	}

	
	public ParamsLoader getConfigurationManager() {
		return configManager; 
	}
	
	
	/**
	 * permet d'établir quelques informations renvoyées par le fichier en cours de lecture
	 */
	protected RvConfigurationManager resultManager = new RvConfigurationManager();


	public RvConfigurationManager getResultManager() {
		return resultManager; 
	}

	
	
	
	// progress indicator
	
	
	protected BiConsumer<Long,Long> m_progressWatcher = EMPTY_WATCHER;
	
	
	/**
	 * Estimates progress from the counting stream: bytes consumed plus bytes still available make
	 * the total. With 250 read and 750 available, the total is 1000 and the percent is 25.0.
	 * Notifier and watcher fire only when the floored percent differs from previousPercentRead,
	 * which then holds 25, so they run at most once per whole percent.
	 */
	public static void acknowledgeProgress( @NotNull CountingDataInputStream ctdis, RvMutable.Int previousPercentRead, BiConsumer<Long,Long> progressWatcher, IRvNotifProgress notif ) {
    	
    	int nbRemainingBytes = 0;
    	try {
    		// A failing available() is logged and leaves 0, so the method returns without
    		// reporting anything.
    		nbRemainingBytes = ctdis.available();
		} catch (IOException e) {
			Rvlog.logger.error("error in acknowledgeProgress");
			Rvlog.logger.error( Rvlog.toString(e) );
		}
    	
    	if ( nbRemainingBytes == 0 ) {
    		
    		// end of file, exit, or risk of "divide by 0" if we try to calculate the percent completion
    		return;
    	}
    	
        long positionInBuffer = ctdis.getByteCount();
        
        long nbTotalBytes = nbRemainingBytes + positionInBuffer;
        float percentRead = 100.0f * ( (float) positionInBuffer ) / nbTotalBytes ;
        
    	if ( Math.floor(percentRead) != previousPercentRead.get() ) {
			previousPercentRead.set(  (int)Math.floor(percentRead) );

			if ( notif != null ) {
				notif.setPercent( percentRead );
			}
			
			if ( progressWatcher != null ) {
				progressWatcher.accept(positionInBuffer, nbTotalBytes);
			}
    	}		
	}
	
	
	
	
	/**
	 * Byte count used as the progress denominator and to choose the progress interval in token
	 * parsing. It is 0 when unknown.
	 */
	private long totalSize;

	
	/**
	 * set the given total
	 */
	protected void setTotalSize(long l){
	  totalSize = l;
	}

	/**
	 * A missing file gives 0, which keeps the token-mode progress interval at its smallest value
	 * of 100 lines.
	 */
	public void estimateTotalSize(File file){//guess the total size for this file/resource
		if(file.exists())
			setTotalSize(file.length());
		else
			setTotalSize(0);
	}

	// Constructors

	public RvLoader() {
		this(NullNotification.NULL);
	}
	
	public RvLoader( @Nullable IRvNotifProgress notif ) {

		// A null notifier is replaced by NullNotification.NULL, so getNotif() can be used without
		// null checks.
		m_notif = notif == null ? NullNotification.NULL : notif;
	}

	
	public void cleanupInnerFields() {
	}
	
	
	/**
	 * Token-mode entry for files. When the inherited basePath is set, it supplies the short name
	 * and base URL; the root path always comes from the file itself. Open and read failures are
	 * logged, not thrown, and bLoaded still becomes true.
	 */
	private void loadInnerFields(File fileName) throws FileNotFoundException,
		 IncorrectFormatException, ParsingErrorException {
			
			completeFilename = fileName;
			
			URL baseUrl = null ;
			
		    // FilenameUtils.getBaseName drops only the last extension, so "a.b.c.3dx" gives
		    // "a.b.c".
		    File theFile = (basePath != null) ? new File( basePath ) : fileName ;

		    // handle "a.b.c.3dx"
		      shortFilenameNoExtension = FilenameUtils.getBaseName(theFile.getName()) ;
			
			rootPath = fileName.getParentFile();
			
			try {
				baseUrl = theFile.toURI().toURL();
			} catch (MalformedURLException e1) {
				Rvlog.logger.debug(Rvlog.toString(e1));
			}
			
			estimateTotalSize(fileName);
			try (InputStream in = this.createInputStream(fileName)) { // Note: closes even when error occurs
				try {
					loadInnerFields(new InputStreamReader(in,RvSystemDef.defaultFileEncoding),baseUrl);
				} catch (UnsupportedEncodingException ex) { //if encoding is wrong
					Rvlog.logger.error(new StringBuilder("error 'UnsupportedEncodingException' using ").append(RvSystemDef.defaultFileEncoding).append(" encoding on file ").append(fileName).toString());
					Rvlog.logger.error(ex.getMessage());
					Rvlog.logger.info("trying to load file without specifying encoding");
					// On an unsupported encoding the file is read again through a fresh stream
					// with the platform default charset.
					this.loadInnerFields(new InputStreamReader(createInputStream(fileName)));
				}
			} catch (FileNotFoundException ex) {
				Rvlog.logger.error("error 'FileNotFound' using ");
				Rvlog.logger.error(Rvlog.toString(ex));
			} catch (IOException ex) {
				Rvlog.logger.error("error 'IOException' using ");
				Rvlog.logger.error(Rvlog.toString(ex));
			}
	
			bLoaded = true;
			
	}
	
	/** Crée le flux de données à partir du fichier donné.
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @return le flux ouvert sur le fichier
	 */
	protected InputStream createInputStream( File file ) throws FileNotFoundException, IOException {
		// pratique pour la création des classe descendantes
		return new FileInputStream ( file );
	}

	
	public Scene load(String file) throws FileNotFoundException,
			 IncorrectFormatException, ParsingErrorException {
		return load( new File(file) );
	}
	
	
	public Scene load(File file) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {

		if (!bLoaded)
			loadInnerFields(file);
		return null;
	}

	public Scene load(URL url) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {
		if (!bLoaded)
			loadInnerFields(url);
		return null;
	}

	public Scene load(Reader reader) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {
		if (!bLoaded)
			loadInnerFields(reader);
		return null;
	}


	/**
	 * The inherited baseUrl wins when set; otherwise the URL itself becomes the base.
	 * InputStream.available() is only an estimate, so totalSize here may be smaller than the real
	 * content. Any IOException is rethrown as FileNotFoundException naming the URL.
	 */
	private void loadInnerFields(URL url) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {

		URL baseUrl = super.baseUrl;
		
		if (super.baseUrl == null) {
			baseUrl = url;
		}
		try (InputStream in = url.openStream();) {
			setTotalSize(in.available());
			 try {
				loadInnerFields(new InputStreamReader( in, RvSystemDef.defaultFileEncoding ), baseUrl);
			} catch (UnsupportedEncodingException ex) { //if encoding is wrong
				Rvlog.logger.error(new StringBuilder("error 'UnsupportedEncodingException' using ").append(RvSystemDef.defaultFileEncoding).append(" encoding on file ").append(in).toString());
				Rvlog.logger.error(ex.getMessage());
				Rvlog.logger.info("trying to load file without specifying encoding");
				this.loadInnerFields(new InputStreamReader(in));
			}
		} catch (IOException ex) {
			throw new FileNotFoundException("Can't read " + url);
		}
		bLoaded = true;
	}

	private void loadInnerFields(Reader reader) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {
		loadInnerFields(reader, null);
		bLoaded = true;
	}

	/**
	 * The reader is buffered if needed and closed in every case. Any failure from parsing,
	 * including IncorrectFormatException from an unexpected token, is rethrown as
	 * ParsingErrorException carrying only the message.
	 */
	private void loadInnerFields(Reader reader, URL baseUrl)
			throws FileNotFoundException {

		if (!(reader instanceof BufferedReader))
			reader = new BufferedReader(reader);
		try {
			parseObjectStream(reader, baseUrl);
		} catch (IOException ex) {
			throw new ParsingErrorException(ex.getMessage());
		} catch (Throwable ex) {
			throw new ParsingErrorException(ex.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException ex) {
				throw new ParsingErrorException(ex.getMessage());
			}
		}

		bLoaded = true;
	}

	public void getPreparedForReading(){};
	
	/**
	 * Walks tokens until end of input or until bAbortLoad is set. Each word token hands control to
	 * parseObjectLine, whose returned character count is added to charIndex for progress.
	 */
	private void parseObjectStream(Reader reader, URL baseUrl)
			throws IOException {
		getPreparedForReading();
		
		long charIndex = 0;
		// Progress is reported every mod lines, coarser for bigger inputs. A 50,000,000-byte file
		// gives mod 1000, so setProgress runs at lineIndex 0, 1000, 2000 and so on.
		int mod = 100;
		if ( totalSize > 20_000_000 ) {
			mod = 1000;
		}
		if ( totalSize > 200_000_000 ) {
			mod = 10000;
		}
		if ( totalSize > 2_000_000_000 ) {
			mod = 100000;
		}
		
		String shortfileName = baseUrl != null ? FilenameUtils.getBaseName(baseUrl.toString()) : "";
		StreamTokenizer tokenizer = RvUtilParsing.createTokenizerASCII(reader);
		while (tokenizer.nextToken() != StreamTokenizer.TT_EOF && !bAbortLoad) {
			switch (tokenizer.ttype) {
				case (StreamTokenizer.TT_EOL):
					// Empty line
					break;
				case (StreamTokenizer.TT_WORD):
					try {
						// An exception from one line is logged with the tokenizer's line number,
						// and parsing goes on with the next token; lineIndex still advances.
						charIndex += parseObjectLine(tokenizer, baseUrl);
						if ( lineIndex%mod == 0  ) {
							setProgress( charIndex , totalSize	);
						}
					} catch ( Exception e ) {
						Rvlog.logger.error(new StringBuilder("Error reading file '").append(shortfileName).append("' at line ").append(tokenizer.lineno()).toString());
						Rvlog.logger.error(Rvlog.toString(e));
					}

					lineIndex++;
					break;
				// Any other token type, such as a number or an ordinary character, ends the whole
				// parse with IncorrectFormatException.
				default:
					throw new IncorrectFormatException("Unexpected token "
							+ tokenizer.sval + " at row " + tokenizer.lineno());
			}
		}
	}

	/**
	 * The base version consumes nothing and returns 0, so each word token is counted as a line of
	 * zero characters.
	 */
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl)
			throws IOException {
        Rvlog.logger.debug( "parseObjectLine NOT overridden!" );
		return 0 ;
	}

	/**
	 * Consumes exactly one token and accepts numbers only when they arrive as word tokens. "12"
	 * gives 12, while "12.5" or a non-word token raises IncorrectFormatException with the line
	 * number.
	 */
	public static int parseInteger(StreamTokenizer tokenizer)
			throws IOException {
		if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
			throw new IncorrectFormatException("Expected an integer at line "
					+ tokenizer.lineno());
		try {
			return Integer.parseInt(tokenizer.sval);
		} catch (NumberFormatException ex) {
			throw new IncorrectFormatException("Found " + tokenizer.sval
					+ " instead of an integer at line " + tokenizer.lineno());
		}
	}

	public static String parseWord(StreamTokenizer tokenizer)
			throws IOException {
		if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
			throw new IncorrectFormatException("Expected a word at line "
					+ tokenizer.lineno());
		return tokenizer.sval;
	}

    /**
     * Same contract as parseInteger but through Float.parseFloat, so "1.5e3" gives 1500.0.
     * parseNumberDouble keeps double precision.
     */
    public static float parseNumber(StreamTokenizer tokenizer)
        throws IOException
    {
        if( tokenizer.nextToken() !=  StreamTokenizer.TT_WORD )
            throw new IncorrectFormatException("Expected a number at line " + tokenizer.lineno() );
        try {
            return Float.parseFloat( tokenizer.sval );
        }
        catch(NumberFormatException ex ) {
            throw new IncorrectFormatException( "Found "+ tokenizer.sval + " instead of a number at line "+ tokenizer.lineno() );
        }
    }


    
    public static double parseNumberDouble(StreamTokenizer tokenizer)
            throws IOException
        {
            if( tokenizer.nextToken() !=  StreamTokenizer.TT_WORD )
                throw new IncorrectFormatException("Expected a number at line " + tokenizer.lineno() );
            try {
                return Double.parseDouble( tokenizer.sval );
            }
            catch(NumberFormatException ex ) {
                throw new IncorrectFormatException( "Found "+ tokenizer.sval + " instead of a number at line "+ tokenizer.lineno() );
            }
        }
	
	
	public void loadAscii(File file)
	throws FileNotFoundException,	 IncorrectFormatException, ParsingErrorException {

		if (!bLoaded) {
			loadInnerFieldsAscii(file) ;
		}
	}
	
	
	/**
	 * Here the short name loses only the text after its last dot, and the base URL stays local,
	 * leaving the inherited baseUrl untouched. Errors while opening or parsing are logged and
	 * swallowed, and bLoaded is set regardless.
	 */
	private void loadInnerFieldsAscii(File file) {
		completeFilename = file;
		URL baseUrl=null;
		File objFile = null;
		if( basePath != null ){
			objFile = new File( basePath  );
		}else{
			objFile = file;
		}
		
		shortFilenameNoExtension = objFile.getName();
		if ( shortFilenameNoExtension.contains( "." ) ) {
			shortFilenameNoExtension = shortFilenameNoExtension.substring( 0, shortFilenameNoExtension.lastIndexOf( "." ) );
		}
			
		rootPath = file.getParentFile();
		
		try {
			baseUrl = objFile.toURI().toURL();
		} catch( Exception e ) {
			Rvlog.logger.error(new StringBuilder("Unable to properly access to file ").append(file).append(" => ").append(e.getMessage()).toString() );
		}
		
		
		try {
			InputStream fis = this.createInputStream(file);
			InputStreamReader reader = new InputStreamReader( fis, RvSystemDef.defaultFileEncoding) ; // lecture avec l'encodage par défaut du système
			parseObjectStream(reader);
			reader.close();
			fis.close();
 		}catch (Exception e  ){
 			Rvlog.logger.error(new StringBuilder("Unable to properly read file ").append(file).append(" => ").append(e.getMessage()).toString() );
 		}
		bLoaded = true;
	}


	/**
	 * Resets lineIndex, then passes each line, without its terminator, to parseObjectLine(String),
	 * numbering from 0. An exception from a line propagates and ends the read.
	 */
	public void parseObjectStream( InputStreamReader reader  ) throws Exception {
		
		getPreparedForReading();
		
		BufferedReader br = new BufferedReader(reader);
		
		String line = "";
		
		lineIndex = 0;
				
		while ((line = br.readLine()) != null){
			parseObjectLine(line);
			lineIndex ++ ;
			
		} 
		try {
   		     br.close();
		}catch (Exception e ){
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	
	}
	
	/**
	 * The base version ignores every line, so loadAscii reads the file but builds nothing.
	 */
	public void parseObjectLine(String rawLine) throws IOException {
		// to be overridden by line-based loaders
	}
	
	/**
	 * Returns the whole file content when parsing yields a root group. It returns null after a
	 * failure or when bLoaded was already set.
	 */
	public byte [] loadBinary(File file)
            throws FileNotFoundException,	 IncorrectFormatException, ParsingErrorException {

        if (!bLoaded) {
            return loadInnerFieldsBinary(file) ;
        }
        return null ;
    }


    /**
     * The whole file goes into memory first, so the parser reads a byte array through
     * CountingDataInputStream; the byte count lets subclasses report progress via
     * acknowledgeProgress. This path assigns the inherited baseUrl. If that URL cannot be formed,
     * the error goes to the notifier and null is returned.
     */
    private byte [] loadInnerFieldsBinary(File file){

	    completeFilename = file;
	    File objFile = null;
	    if( basePath != null ){
	        objFile = new File( basePath  );
	    }
	    else {
	        objFile = file;
	    }

	    // le shortFilenameNoExtension ne doit pas avoir une extension à rallonge style ".2qo.3L"
	    shortFilenameNoExtension = IRvFileExt.removeExt( objFile.getName()) ;	

	    rootPath = file.getParentFile();

	    try {
	        baseUrl = objFile.toURI().toURL();
	    }
        catch( Exception e ) {
	        String errMsg = new StringBuilder("Unable to properly access file ").append(file).toString() ;
	        getNotif().addError( errMsg );

	        bLoaded = true;
	        return null;
	    }

	    byte[] bytes = null;
	    RvDEItemGroup highestLevelGroup = null ;
	    CountingDataInputStream ctdis = null;

	    try {
	    	InputStream fis = this.createInputStream(file);
	    	// available() only sizes the initial buffer; IOUtils.copy grows it as needed to hold
	    	// the full file.
	    	ByteArrayOutputStream boss = new ByteArrayOutputStream( fis.available() );
	        IOUtils.copy( fis, boss );
	        fis.close();
	        
	        bytes = boss.toByteArray();
	        
	        ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
	    	
	        ctdis = new CountingDataInputStream( bis );

			getPreparedForReading();

			highestLevelGroup = parseObjectStreamBinary( ctdis);

            // Attached transient data receives the same byte array, and the root group is linked
            // to it, so the group can reach the raw file content.
            if( m_transientData != null ) {				
				m_transientData.buffer = bytes;
				highestLevelGroup.setRelatedTransientData( m_transientData );
            }
			
			ctdis.close();

            ctdis = null;  // to explicitly lose reference
            
			// A null root group from the parser means reading failed, and the caller gets null
			// instead of the bytes.
			if ( highestLevelGroup == null ) {
				// erreur(s) de lecture
				bytes = null;
			}
		} 
        catch (Exception e){
			// For the RV3D binary loader, the message also states how many primitives were read
			// before the failure; other loaders report only the file.
			int nbPrimSoFar = -1 ;
			if( this instanceof RvLoaderBinaryRV3D ) {
				nbPrimSoFar = ((RvLoaderBinaryRV3D)this).getNbPrim();
			}
        	
			String errMsg = new StringBuilder("Unable to properly read file ").append( nbPrimSoFar != -1 ? new StringBuilder("(when reading primitive ").append(nbPrimSoFar).append(") ").toString() : "").append(file).toString() ;
			getNotif().addError( errMsg );	
			getNotif().addException( e );
			
			bytes = null;
		}
		
		bLoaded = true;
		return bytes ;
	}


    /**
     * The base version returns null, so loadBinary returns null unless a binary loader overrides
     * this to return its root group.
     */
    public RvDEItemGroup parseObjectStreamBinary( CountingDataInputStream ctdis  ) throws Exception {
        return null ;
    }
    
    
    /**
     * sets the progress watcher; null resets it to the empty watcher
     */
    public void setProgressWatcher(BiConsumer<Long,Long> watcher) {
        if( watcher != null ) {
            m_progressWatcher = watcher;
        }
        else {
            m_progressWatcher = EMPTY_WATCHER;
        }
    }


    /**
     * transmet l'état actuel de la lecture au progress watcher
     *
     * @param nbAchieved
     * @param nbTotal
     */
    public void setProgress(Long nbAchieved, Long nbTotal) {
        // In token mode the first argument is the running character count and the second is
        // totalSize.
        if( m_progressWatcher != null ) {
            m_progressWatcher.accept( nbAchieved, nbTotal );
        }
    }

    
    /**
     * hook for subclasses that build geometry data after loading
     */
    public void createGeometryData(boolean bCenterOnRelativeBoundingBox) {
    }
}
