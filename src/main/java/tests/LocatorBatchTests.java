/*
 * Walks a fixed directory tree for locator files, keeps those whose RvLocator reports UHD, and
 * prints each one's path with its north angle as a fraction of a full turn. The filtering and
 * mapping are lazy stream stages, so each file is opened only when the final forEach pulls it
 * through.
 */
package tests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import pov.RvLocator;

public class LocatorBatchTests
{
    public static void main(String[] args) throws IOException
    {
        System.out.println("Start !");
        Path pathToLocators = Paths.get("K:", "TRICASTIN", "Pour debug RF", "TRI-BL-TR9_MySurvey-27-05-2020", "DATA", "STRUCTURE");
        // Files.walk recurses into every subdirectory. The path is lower-cased before the
        // extension test, so .LOC and .Loc match as well as .loc.
        Stream<Path> filePaths =
                Files.walk(pathToLocators)
                        // We want only files with extension .loc
                        .filter((p1) -> FilenameUtils.isExtension(p1.toString().toLowerCase(), "loc"));
        // No RvLocator is built here; construction and the UHD test run one path at a time during
        // forEach.
        Stream<RvLocator> locs =
                filePaths
                        .map(filePath -> new RvLocator(filePath, null))
                        // We keep only UHD locators
                        .filter(loc -> loc.isUHD());

        // Print the North Angle of each UHD locator
        locs.forEach(locator ->
        {
            String p = locator.getPathLocFile().toString();
            double angleRad = locator.getNorthAngleRad();
            // Convert radian angles to percentage
            double anglePercent = angleRad / (2 * Math.PI);
            int origW = locator.originalImageWidth();
            // Convert radian angle in degrees
            final double northAngleDeg = 180 * (angleRad / Math.PI);
            double deltaRotationDeg = 180.0 + northAngleDeg;
            int offsetX = (int) ((origW * deltaRotationDeg) / 360);
            if (offsetX < 0) offsetX += origW;
            // Prints the path, two tabs and the fraction to four decimals; a north angle of π/2
            // rad gives 0.2500.
            System.out.println(String.format("%s\t\t%.4f", p, anglePercent));
        });
        System.out.println("done !");
    }
}
