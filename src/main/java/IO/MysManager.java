package IO;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * source pour la creation du .mys
 * 
 *
 */
public class MysManager 
{
	/**
	 * White in the RGB bytes, with alpha ignored; mysTOmask writes it for unmeasured pixels.
	 */
	private static final int maskBlanc = 0x00FFFFFF;//Masque de filtrage d'un pixel correspondant a un pixel non mesure(blanc)
	private static final int maskNoPoint = 0x00FEFEFE;
		
	/**
	 * The fixed 8-byte PNG file signature. encode overwrites it with the size header and decode
	 * puts it back.
	 */
	private static final byte[] beginPNG = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };
	
	//Permet d'afficher des commentaires
	public static JTextArea monText = new JTextArea();
	private final static String newline = "\n";
	
	/**
	 * Set by findInterestingFolder to the STRUCTURE-OLD path.
	 */
	private Path structurePathCopy;
	
	/**
	 * Set by writeByteArray: true when the last write completed.
	 */
	private boolean lastWriteOk;
	
	/**
	 * Lecture des images
	 * 
	 * @param pPathIn Chemin d'accés de l'image à lire 
	 * @return L'image sous forme d'un BufferedImage
	 */
	public BufferedImage readImage(String pPathIn){	
		
		//mesure du temps
		long timeInRead = System.currentTimeMillis();
		try 
		{
	        // null is returned both when ImageIO finds no reader for the file and after an I/O
	        // error, which is only logged.
	        BufferedImage buff = ImageIO.read(new File(pPathIn));
	    	if (monText != null)
			{
				monText.append("Read "+pPathIn+" : "+ (System.currentTimeMillis() -timeInRead) + " ms"+newline );
			}
	    	return buff;
		} catch (IOException e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return null;
	
	}
	
	/**
	 * Lecture des images .MYS
	 * 
	 * @param pPathIn Chemin d'accés de l'image à lire 
	 * @return l'image sous forme d'un byte[]
	 */
	public byte[] readByteArray(String pPathIn){	
		
		//mesure du temps
		long timeInRead = System.currentTimeMillis();
		try 
		{ 
			Path path = Paths.get(pPathIn);
			// Reads the whole file into memory. Returns null on any failure, which is only logged.
			byte[] data = Files.readAllBytes(path);
			if (monText != null)
			{
				monText.append("Read "+pPathIn+" : "+ (System.currentTimeMillis() -timeInRead) + " ms"+newline );
			}
	    	return data;
    	} catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
    	}
		    		
		return  null;
	}
	
	
	/**
	 * Ecriture d'images au format .PNG
	 * 
	 * @param im L'image a enregistrer
	 * @param pPathOut le chemin d'accés pour l'enregistrement
	 */
	public void writeImage(BufferedImage im, String pPathOut)
	{
		//mesure du temps
		long timeInWrite = System.currentTimeMillis();
		
		RvUtilImage.saveImage(im,pPathOut,ImageFileExt.PNG);
			    	if (monText != null)
					{
						monText.append("Write "+pPathOut+" : "+ (System.currentTimeMillis() -timeInWrite) + " ms" + newline );
					}
			    	
	}
	
	
	/**
	 * Ecriture d'images au format .MYS
	 * 
	 * @param imInByte L'image a enregistrer
	 * @param pPathOut le chemin d'acces pour l'enregistrement
	 */
	public void writeByteArray(byte[] imInByte, String pPathOut)
	{
		
	
		long timeInWrite = System.currentTimeMillis();
		
		try 
		{ 
			// Overwrites an existing file. Failures are logged and leave lastWriteOk false.
			lastWriteOk = false;
			FileOutputStream fos = new FileOutputStream(pPathOut);
			fos.write(imInByte);
			fos.close();
			lastWriteOk = true;
    	} catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
    	}
	    	
		
		if (monText != null)
		{
			monText.append("Write "+pPathOut+" : "+ (System.currentTimeMillis() -timeInWrite) + " ms" +newline);
		}
	}
	
	
	/**
	 * Convertie une image de format byte[] en BufferedImage.
	 * 
	 * @param imInByte l'image sous forme de byte[]
	 * @return L'image sous forme d'un BufferedImage
	 */
	public static BufferedImage byteTOBuff(byte[] imInByte)
	{
		try 
		{
			InputStream im = new ByteArrayInputStream(imInByte);
			return ImageIO.read(im);
			
		} catch (IOException e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}
	}
	
	
	/**
	 * Convertie une image de format BufferedImage en byte[].
	 * 
	 * @param buff l'image sous forme de BufferedImage
	 * @return L'image sous forme d'un byte[]
	 */
	public static byte[] buffTOByte(BufferedImage buff)
	{		
		try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    // Always PNG, which encode relies on for the 8-byte signature it replaces.
		    ImageIO.write( buff, ImageFileExt.PNG.getExt(), baos );
		    baos.flush();
		    byte[] imageInByte = baos.toByteArray();
		    baos.close();
		    
		    return imageInByte;
		} catch (IOException e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		    return null;
		}
	}
		
	/**
	 * Enregistre modifications apportees dans le .PNG afin d'obtenir les
	 * informations compactees dans le file .MYS
	 * 
	 * Change le header : la hauteur et la largeur remplacent la signature PNG.
	 *            
	 * @param imageInByte image de depart 
	 * @param height 
	 * @param width 
	 * @return l'image encodee
	 */
	private byte[] encode(byte[] imageInByte,int height, int width)
	{
		//mesure du temps
		long timeIn = System.currentTimeMillis();

		// The output has the same length as the input. The input must be at least 8 bytes long;
		// its first 8 bytes are dropped and everything after them is copied unchanged.
		byte[] out = new byte[imageInByte.length];
			
		byte[] hByte = ByteBuffer.allocate(4).putInt(height).array();
		byte[] wByte = ByteBuffer.allocate(4).putInt(width).array();
			
		//Ecriture de la hauteur et largeur dans l'image
		System.arraycopy(hByte, 0, out, 0, 2);
		// Header layout that replaces the 8-byte PNG signature: bytes 0-1 and 4-5 are the high and
		// low halves of the big-endian height, bytes 2-3 and 6-7 those of the width. For height
		// 1200 (0x000004B0), bytes 0-1 are 00 00 and bytes 4-5 are 04 B0.
		System.arraycopy(wByte, 0, out, 2, 2);
		System.arraycopy(hByte, 2, out, 4, 2);
		System.arraycopy(wByte, 2, out, 6, 2);
		
		//recopie de fin de l'image
		System.arraycopy(imageInByte, beginPNG.length, out, beginPNG.length, imageInByte.length - beginPNG.length);

		
		if (monText != null)
		{
			monText.append("Work encode : "+ (System.currentTimeMillis() -timeIn) + " ms" + newline);
		}
		return out;

	}
	
	/**
	 * Decode l'image afin de le rendre exploitable
	 * 
	 * @param imMys l'image encodee
	 * @return l'image decodee
	 */
	private byte[] decode(byte[] imMys)
	{
		long timeIn = System.currentTimeMillis();
		try {
		
		byte[] imInByte = new byte[imMys.length];
		
		// Puts the PNG signature back over the size header so ImageIO can read the result. The
		// header is not needed for decoding because the PNG data after the signature still holds
		// the dimensions.
		System.arraycopy(beginPNG, 0, imInByte, 0, beginPNG.length);
		System.arraycopy(imMys, beginPNG.length, imInByte, beginPNG.length, imMys.length - beginPNG.length);

		if (monText != null)
		{
			monText.append("Work decode : "+ (System.currentTimeMillis() -timeIn) + " ms" + newline);
		}
		return imInByte;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}
	}

	
	/**
	 * Permet de connaitre la taille de l'image encodee dans le .mys.
	 * 
	 * @param imMys l'image encodee
	 * @return taille de l'image
	 */
	public Dimension getImageSize(byte[] imMys)
	{
		byte[] hByte = new byte[4];
		byte[] wByte = new byte[4];
		
		// Takes the halves back in the same order encode wrote them, so the two methods must
		// change together.
		System.arraycopy(imMys, 0, hByte, 0, 2);
		System.arraycopy(imMys, 2, wByte, 0, 2);
		System.arraycopy(imMys, 4, hByte, 2, 2);
		System.arraycopy(imMys, 6, wByte, 2, 2);
		
		int height = ByteBuffer.wrap(hByte).getInt();
		int width = ByteBuffer.wrap(wByte).getInt();

		return new Dimension(width,height);
	}
	
	
	/**
	 * Convertion image noir et blanc, couleurs et masque vers un BufferedImage  .mys.
	 * 
	 * @param bwBuff l'image noir et blanc.
	 * @param cBuff l'image en couleurs.
	 * @param maskBuff le mask
	 * @return
	 */
	private BufferedImage  bwcmaskTOmys(BufferedImage bwBuff, BufferedImage cBuff, BufferedImage maskBuff)
	{
		//lecture size image
		int h = bwBuff.getHeight();
		int w = bwBuff.getWidth();
		
		BufferedImage outBuff = new BufferedImage(w, h,BufferedImage.TYPE_INT_ARGB);
		
		int color = 0;
		int intens = 0;
		int colorMask =0;
		
		long timeInWork = System.currentTimeMillis();
		
		for(int i=0; i < h; i ++)
		{
			for(int j=0; j < w; j ++)
			{							
				color = cBuff.getRGB(j, i);
				intens = bwBuff.getRGB(j, i);
				colorMask = maskBuff.getRGB(j, i);
				
				//enregistrement du mask dans la couleur
				if((colorMask & maskBlanc) == maskBlanc)
				{//blanc = pixel non mesure
					// Unmeasured pixel: the lowest bit of red, green and blue is cleared, so
					// mysTOmask finds all three bits at 0. Each channel can lose 1; for example
					// 0x00FF8001 becomes 0x00FE8000.
					color = color & maskNoPoint;//masque
				}
				else
				{//autre = pixel mesure
					// Measured pixel: setting the lowest blue bit means at least one of the three
					// low bits is 1, so mysTOmask never marks the pixel white. Red and green keep
					// their value.
					color = color | 0x00000001;
				}
				
				// The blue byte of the gray image is stored as alpha and the colour goes in the
				// RGB bytes; a gray value of 0x80 gives alpha 0x80. The colour and mask images
				// must be at least as large as the gray image, whose size drives the loops.
				outBuff.setRGB(j, i,((0xFF & intens) << 24) | (color & 0x00FFFFFF));
				
			}
		}
		
		if (monText != null)
		{
			monText.append("Work mys : "+ (System.currentTimeMillis() -timeInWork) + " ms" + newline);
		}
		
		return outBuff;
	}
	
	
	/**
	 * Decode le mys afin d'obtenir l'image en couleurs et l'image en noir et blanc respectivement enregistrees dans un
	 * BufferedRGB.png et un BufferedBW.png 
	 * 
	 * @param mysBuff : image .mys encode.
	 * @param outCbuff : image decodee en couleurs.
	 * @param outBWbuff : image decodee en noir et blanc.
	 */
	private void mysTObwc(BufferedImage mysBuff, BufferedImage outCbuff,BufferedImage outBWbuff)
	{
		int h = mysBuff.getHeight();
		int w = mysBuff.getWidth();
		
		int value = 0;
		int rColor = 0;
		int gColor = 0;
		int bColor = 0;
		int intens =0;
		
		//image noir et blanc
		byte[] imageBWBytes = null;	
		// The cast and the index j+i*w require a byte raster with rows of exactly w bytes, as in
		// the TYPE_BYTE_GRAY image built by mysToFolder.
		imageBWBytes = ((DataBufferByte) outBWbuff.getRaster().getDataBuffer()).getData();
		
		long timeInWork = System.currentTimeMillis();
		for(int i=0; i < h; i ++)
		{
			for(int j=0; j < w; j ++)
			{							
				value = mysBuff.getRGB(j, i);
				// Alpha holds the intensity written by bwcmaskTOmys. The colour output keeps the
				// mask bits in the lowest bit of each channel.
				intens = (value >> 24) & 0xFF;
				rColor = (value >> 16) & 0xFF;
				gColor = (value >> 8) & 0xFF;
				bColor = value & 0xFF;
				
				//couleur
				outCbuff.setRGB(j, i,(rColor << 16) | (gColor << 8) | bColor);
				
				//NB
				imageBWBytes[j+i*w] =(byte) (intens);
			}
		}
		
		outBWbuff.getRaster().setDataElements(0, 0, w, h, imageBWBytes);
		
		
		if (monText != null)
		{
			monText.append("Work mysToBwc : "+ (System.currentTimeMillis() -timeInWork) + " ms" + newline);
		}
	}
	
	
	/**
	 * Enregistre le masque utilise
	 * 
	 * @param mysInByte l'image encodee
	 * @return le masque
	 */
	private BufferedImage mysTOmask(byte[] mysInByte)
	{
		//temps
		long timeInWork = System.currentTimeMillis();
		
		//image imput mys
		BufferedImage mysInBuff = byteTOBuff(mysInByte);
		
		//image masque a ecrire
		BufferedImage mask = new BufferedImage(mysInBuff.getWidth(),mysInBuff.getHeight(),BufferedImage.TYPE_INT_RGB);
	
		//hauteur et largeur des images
		int h = mysInBuff.getHeight();
		int w = mysInBuff.getWidth();
				
		for(int i=0; i < h; i ++)
		{
			for(int j=0; j < w; j ++)
			{							
				int color = mysInBuff.getRGB(j, i);
				//filtrage en preservant les pt de contours
				if((color & 0x00010101) == 0)
				{
					mask.setRGB(j, i, maskBlanc);
				}
			}
		}
		
		if (monText != null)
		{
			monText.append("Work create mask : "+ (System.currentTimeMillis() -timeInWork) + " ms" + newline);
		}
		
		return mask;
	}
	
	
	/**
	 * Supprime les differentes images servant a la creation du .mys
	 * 
	 * @param path la localisation des images
	 * @param lstFile le nom des images a supprimer
	 */
	private void deleteRealImagesFile(String path, String[] lstFile)
	{
		for(int i = 0; i < lstFile.length; i ++ )
		{
			if(!lstFile[i].contains("DEPTH") && !lstFile[i].contains(".mys") )
			{
				File toDelete = new File(path + File.separator + lstFile[i]);
				boolean ok = toDelete.delete();
				if(ok)
				{
					if (monText != null)
					{
						monText.append("Delete : "+ toDelete.getAbsolutePath() +newline);
					}
				}
				else 
				{
					if (monText != null)
					{
						monText.append("ERROR deletion : "+ toDelete.getAbsolutePath()+ newline);
					}
				}
			}
		}
	}

	
	
	/**
	 * Main method avec la chaine de travail
	 * 
	 * @param folder a traiter
	 */
	public void folderTOmys(File folder)
	{
			String[] lstFile = folder.list();
			String path = folder.getAbsolutePath();
			String station = "";
			String version = "";
			boolean ok =false;
			boolean failed = false;
			// Pass 0 handles the plain images and pass 1 those tagged _Z, each into its own
			// station + version + ".mys".
			for(int n = 0; n < 2; n ++ )
			{				
				if(n == 1)
				{
					//deuxieme passe : images de version _Z
					version = "_Z";
				}
				
			
				BufferedImage mys = null;
				BufferedImage cBuff = null;
				BufferedImage bwBuff = null;
				BufferedImage mskBuff = null;
				
				//recherche des images a traiter
				int height = 0;
				int width = 0;
				for(int i = 0; i < lstFile.length; i ++ )
				{
					// "_C" + version + "." cannot match "_C_MSK.", and on the first pass it cannot
					// match "_C_Z.", so each pass picks its own files. If several names match, the
					// last one listed wins. The station name comes from the colour file.
					if(lstFile[i].contains("_C" + version + "."))
					{
						int begin = lstFile[i].indexOf("_C" + version + ".");
						station = lstFile[i].subSequence(0, begin).toString();
						cBuff = readImage(path+File.separator+lstFile[i]);
						
					}
					
					if(lstFile[i].contains("_C_MSK" + version + "."))
					{
						mskBuff = readImage(path+File.separator+lstFile[i]);
					}
					
					if(lstFile[i].contains("_G" + version + "."))
					{
						bwBuff = readImage(path+File.separator+lstFile[i]);
					}
				}
				
				if((bwBuff != null) != (cBuff != null) || (cBuff != null) != (mskBuff != null))
				{
					failed = true;
				}
				//convertion et enregistrement du mys
				if((bwBuff != null) && (cBuff != null) && (mskBuff != null))
				{
					// Height and width come from the colour image while the pixel loops use the
					// gray image size, so the three images are expected to share one size.
					height = cBuff.getHeight();
					width = cBuff.getWidth();
					
					//convertie l'image BWC et le masque en mys
					mys = bwcmaskTOmys(bwBuff,cBuff,mskBuff);
					
					byte[] mysInByte = buffTOByte(mys);
					
					mysInByte = encode(mysInByte,height, width);
	
					if(mysInByte != null )
					{
						writeByteArray(mysInByte, path + File.separator + station + version + ".mys");
						ok = ok || lastWriteOk;
						failed = failed || !lastWriteOk;
					}
					else
					{
						ok = false;
					}
					
				}
				
				
			}
			
			//suppression des images traitees
			if(ok && !failed)
			{
				// Runs when a pass wrote its .mys and no pass failed or found only some of its
				// images. It removes every listed file whose
				// name contains neither DEPTH nor .mys, not only the images used.
				deleteRealImagesFile(path,lstFile);
			}
			if (monText != null)
			{
				 monText.append("End folder: "+ folder + newline);
			}
		
	}
	
	/**
	 * Decode les fichiers .mys du dossier en images couleurs, noir et blanc et masque.
	 * 
	 * @param folder dossier a traiter
	 */
	public void mysToFolder(File folder)
	{
		String path = folder.getAbsolutePath();
		String[] lstFile = folder.list();
		String station;
		BufferedImage mysBuff = null;
		BufferedImage colorBuff = null;
		BufferedImage bwBuff = null;
		BufferedImage maskBuff = null;
		String pathCout;
		String pathBWout;
		String pathMaskout;
		//recherche des images a traiter
		for(int i = 0; i < lstFile.length; i ++ )
		{
			if(lstFile[i].endsWith("mys"))
			{
				int begin = lstFile[i].indexOf(".mys");
				station = lstFile[i].subSequence(0, begin).toString();
				
				// A.mys gives A_C.png, A_G.png and A_MSK.png, and A_Z.mys gives A_Z_C.png, so the
				// names differ from the input pattern.
				pathCout = path + File.separator + station + "_C.png";
				pathBWout = path + File.separator + station + "_G.png";
				pathMaskout = path + File.separator + station + "_MSK.png";
				byte[] mysByte = readByteArray(path+File.separator+lstFile[i]);
				
				mysByte = decode(mysByte);
				
				mysBuff = byteTOBuff(mysByte);
				
				
				colorBuff = new BufferedImage(mysBuff.getWidth(),mysBuff.getHeight(),BufferedImage.TYPE_INT_RGB);
				bwBuff = new BufferedImage(mysBuff.getWidth(),mysBuff.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
				
				mysTObwc(mysBuff, colorBuff, bwBuff);
				writeImage(colorBuff, pathCout);
				writeImage(bwBuff, pathBWout);
				
				// mysByte holds the decoded PNG at this point, so mysTOmask can read it; it is
				// turned into an image a second time.
				maskBuff = mysTOmask(mysByte);
				writeImage(maskBuff, pathMaskout);
				
				
			}
		}
		if (monText != null)
		{
			 monText.append("End folder: "+ folder + newline);
		}
	}
	
	/**
	 * Recherche les dossiers utiles dans l'arborescence du selectedFile.
	 * Le dossier STRUCTURE est d'abord copie dans STRUCTURE-OLD.
	 * Les dossiers _Images sont exclus.
	 * La liste de sortie contient les dossiers IMG de chaque station.
	 * 
	 * @param selectedFile file selectionne par l'utilisateur
	 * @return 
	 */
	public ArrayList<File> findInterestingFolder(File selectedFile)
	{
		ArrayList<File> interestingFile = new ArrayList<>();
		
		String[] folderFirstLevel = selectedFile.list();
		String dataPath = "";
		
		//repere le dossier DATA
		for(int i= 0; i < folderFirstLevel.length; i++)
		{
			if(folderFirstLevel[i].equals("DATA"))
			{
				dataPath = selectedFile.getAbsolutePath() + File.separator + folderFirstLevel[i];
			}
		}
		
		// Without a DATA entry directly under the selection, the list is empty and nothing is
		// copied.
		if(dataPath.equals("")) return interestingFile;
		
		//repere le dossier structure
		Path structurePath = Paths.get(dataPath, "STRUCTURE");
		// The copy is made on every call and its path is kept in the field. An existing
		// STRUCTURE-OLD is overwritten file by file, not emptied first.
		structurePathCopy = Paths.get(dataPath, "STRUCTURE-OLD");
		
		//copie
		copyFolder(structurePath.toFile(), structurePathCopy.toFile());
		
		String[] listNiveaux = structurePath.toFile().list();
		
		for(int i= 0; i < listNiveaux.length; i++)
		{
			Path niveauPath = structurePath.resolve(listNiveaux[i]);
			if(niveauPath.toFile().isDirectory())
			{
				// Path.endsWith compares whole name elements, so only a directory named exactly
				// _Images is skipped; a name like X_Images is kept.
				if(!niveauPath.endsWith("_Images"))
				{
					//deplacement dans le dossier Stations
					Path stationsPath = niveauPath.resolve("Stations");
					
					//liste des stations
					String[] listStations = stationsPath.toFile().list();
					for(int j= 0; j < listStations.length; j++)
					{
						//deplacement dans le dossier images
						Path scan = stationsPath.resolve(listStations[j]).resolve("IMG");
						monText.append(scan.toString() + "\n");
						interestingFile.add(scan.toFile());
					}
				}
			}
		}
		
		return interestingFile;
	}

	/**
	 * Copie de l'ancien dossier et enregistrement a une autre destination : 
	 * structure et STRUCTURE-OLD
	 * 
	 * @param src source
	 * @param dest destination
	 */
	public static void copyFolder(File src, File dest)
	{
	        if (!src.exists()) 
	        {
	            if (monText != null)
	    	    {
	    	    	monText.append("Directory: "+ src.getAbsolutePath() +" does not exist.");
	    	    	monText.append(newline);
	    	    }
	            return;
	        }

	        try
	        {
	            if (src.isDirectory())
	            {
	                //if directory not exists, create it
	                if (!dest.exists()) 
	                {
	                    // mkdir creates one level only. That is enough because the recursion
	                    // creates each parent before its children.
	                    dest.mkdir();
	                    if (monText != null)
	            	    {
	            	    	monText.append("Directory copied from "+ src  +" to " + dest );
	            	    	monText.append(newline);
	            	    }
	                }

	               //list all the directory contents
	                String files[] = src.list();
	                for (String file : files)
	                {
	                   //construct the src and dest file structure
	                   File srcFile = new File(src, file);
	                   File destFile = new File(dest, file);
	                   //recursive copy
	                   copyFolder(srcFile,destFile);
	                }

	            } 
	            else 
	            {
	                //if file, then copy it
	                //Use bytes stream to support all file types
	                InputStream in = new FileInputStream(src);
	                // FileOutputStream truncates an existing destination file.
	                OutputStream out = new FileOutputStream(dest); 

	                byte[] buffer = new byte[1024];

	                int length;
	                //copy the file content in bytes 
	                while ((length = in.read(buffer)) > 0)
	                {
	                    out.write(buffer, 0, length);
	                }

	                in.close();
	                out.close();                
	            }
	        }catch (IOException e) 
    		{
    			Rvlog.logger.debug(Rvlog.toString(e));
			}
		    
	}

}
