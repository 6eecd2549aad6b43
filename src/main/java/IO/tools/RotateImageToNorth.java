/*
 * Command-line tool that loads a panorama, rotates it with
 * RvUtilImage.createRotatedImageAtPosition by an offset derived from the north position,
 * optionally pastes a compass strip along its bottom, and saves the result. Arguments are the
 * source image, the north position as a fraction from 0 to 1, an optional compass image and, as a
 * fourth argument, "-bo" to rotate the compass instead of the panorama. The source's parent
 * folder, or the current directory when the path has none, holds the "logs" folder and the
 * "result" folder where the image is written under its original name.
 */
package IO.tools;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;

import util.RvUtilFile;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * ce programme fait pivoter une pano.
 * le paramètre est le pourcentage qui indique de combien faire pivoter la pano afin
 * que le nord soit bien dirigé à l'avant.
 * une boussole peut être ajoutée en bas de l'image.
 */
public class RotateImageToNorth {

    public static void main(String[] args) {
        // With fewer than two arguments, usage goes to stderr and the program returns before
        // logging is initialized.
        if (args.length< 2){
            System.err.println("please call with at least two args : image source and position of the north in the image (as a float from 0 to one)");
            System.err.println("aborting...");
            return;
        }

        String currentFolderString=System.getProperty("user.dir");
        Path currentFolder=Paths.get(currentFolderString);


        Path imgSrc = Paths.get(args[0]);
        Path fileName = imgSrc.getFileName();
        Path workingFolder = currentFolder;
        Path parentFolder = imgSrc.getParent();
        if (parentFolder != null)
            workingFolder =parentFolder;
        
        Path logFolder=workingFolder.resolve("logs");

        Rvlog.initialize(logFolder);
        
        // Re-joins the file name with the working folder, so the image is read from the same
        // folder the logs and result use.
        Path resolvedSourceImage = workingFolder.resolve(fileName);
        
        if (resolvedSourceImage == null)
            Rvlog.logger.error("Couldn't find the source image: " + resolvedSourceImage );
        

        Path imgDest = workingFolder.resolve("result").resolve(fileName);
        // A comma is accepted as decimal mark, so "0,25" and "0.25" both give 0.25; the text is
        // parsed as a float and widened to double.
        double percent = Float.parseFloat(args[1].replace(",", "."));


       
        /* parse de la boussole si elle est fournie*/ 
        BufferedImage boussole = null;
        if (args.length >= 3) {
            Path boussolePath = Paths.get(args[2]);
            // The compass path is tried as given first, then relative to the working folder; if
            // both fail the run goes on without a compass.
            boussole = RvUtilImage.load(boussolePath);
            if (boussole == null){
                // if couldn't load try again with prefixed path
                boussole = RvUtilImage.load(workingFolder.resolve(boussolePath));
                
                if (boussole == null)
                    Rvlog.logger.error("Couldn't read the boussole. continuing anyway " + boussolePath );
            }
        }

        boolean moveBoussoleInstead = false;
        // The flag is read only when exactly four arguments are given.
        if (args.length == 4)
            moveBoussoleInstead = "-bo".equals(args[3]);

        /* rotation de l'image*/
        BufferedImage dest = rotateImageToNorth(resolvedSourceImage, imgDest, percent, boussole, moveBoussoleInstead);



        /* write dest*/
        try {
            // Creates missing folders for the result before saving; the image format is picked
            // from the destination's extension.
            if (!RvUtilFile.ensurePathToFileExists(imgDest)){
                Rvlog.logger.error("Couldn't create path to " + imgDest);
                Rvlog.logger.error("aborting...");
                return;
            } 
            Rvlog.logger.info(String.format("writing image to %s", imgDest));
            RvUtilImage.saveImage(dest,imgDest.toFile(),ImageFileExt.find(imgDest.toFile()));
            Rvlog.logger.info("image was written to "  + imgDest.toString());
        }
        catch (Exception e) {
            Rvlog.logger.error("error outputting result image to " + imgDest);
            Rvlog.logger.error("aborting...");
            return;
        }
    }


    /**
     * Returns the rotated panorama, or the loaded source itself when moveBoussoleInstead is set,
     * with the compass drawn onto it if one was given; imgDest is not read here.
     */
    public static BufferedImage rotateImageToNorth(Path resolvedSourceImage, Path imgDest, double percent, BufferedImage boussole, boolean moveBoussoleInstead){
        /* read src as bufferedImage*/
        Rvlog.logger.info(String.format("reading image at %s",resolvedSourceImage));
        BufferedImage src = RvUtilImage.load(resolvedSourceImage);

        Rvlog.logger.info("reading ok");

        /* rotation de la pano*/
        BufferedImage dest = src;

        if (!moveBoussoleInstead){
            // Offsets the north position from the centre: 0.75 gives 0.25, and 0.5 gives 0.
            double adjustedrotation = percent - 0.5; // déplace le centre au premier plan
            Rvlog.logger.info(String.format("rotating source to point the middle at %.3f%%", percent * 100));
            dest = RvUtilImage.createRotatedImageAtPosition(dest, adjustedrotation);
        }

        Rvlog.logger.info("rotation ok");

        if (boussole != null){
            /* redimension de la boussole*/
            if (boussole.getWidth() != dest.getWidth()){
                // The compass is scaled to the panorama width keeping its aspect ratio: a 1000×100
                // compass on a 4000-wide panorama gets ratio 4 and becomes 4000×400.
                float ratio = dest.getWidth()  / (float) boussole.getWidth();
                int newW = dest.getWidth();
                int newH = (int)(boussole.getHeight() * ratio) ;
                boussole = RvUtilImage.getResizedImage(boussole, newW, newH);
            }

            /* rotation de la boussole*/
            if (moveBoussoleInstead){
                // The opposite offset turns the compass instead: percent 0.75 gives -0.25, and the
                // panorama stays unrotated.
                double adjustedrotation = 0.5 - percent; // tourne la boussole à la place de la pano
                Rvlog.logger.info(String.format("adding boussole, rotated %.3f%%", adjustedrotation * 100));
                boussole = RvUtilImage.createRotatedImageAtPosition(boussole, adjustedrotation);
            }
            else
                Rvlog.logger.info("adding boussole");


            /* ajout de la boussole */


            Graphics2D g = dest.createGraphics();
            // Drawn at the left edge with its bottom on the image's bottom, so it covers the
            // lowest rows of the panorama; it is painted into dest in place.
            g.drawImage(boussole, 0, dest.getHeight() - boussole.getHeight(), null);

            Rvlog.logger.info("boussole added");
        }
        return dest;
    }
}
