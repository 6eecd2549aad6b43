/*
 * Converts a project folder into a web layout from the command line. main takes a source and a
 * destination folder; convert then walks the source for files with the "loc" extension. Each
 * locator that is not UHD and has a resource pack gets its .loc file and any existing images out
 * of five copied into mirrored folders under a project-named folder. A JSON index of the copied
 * locators' relative paths is written at the end. The exit status is -1 when the argument count is
 * wrong, otherwise the value convert returns, which is 0.
 */
package IO;

import IO.obdaDex.WebConvertHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import util.logging.Rvlog;

public class MySurvey_ConvertProjectToWeb {

	private final Path m_srcFolder;
	private final Path m_destFolder;

	public static void main(String[] args) {
		// need two parameters
		int res = -1;
		if (args.length != 2) {
			System.err.println("need two arguments : source folder and dest folder");
		} else {
			// ensure they are full path, not relative path
			Path srcFolder = Paths.get(args[0]).toAbsolutePath();
			Path desFolder = Paths.get(args[1]).toAbsolutePath();
			MySurvey_ConvertProjectToWeb toWeb = new MySurvey_ConvertProjectToWeb(srcFolder, desFolder);
			res = toWeb.convert();
		}
		System.exit(res);
	}
	
	
	/**
	 * Walks the whole tree, subfolders included; on an IOException it logs and returns an empty
	 * list, so convert copies nothing but still writes the JSON.
	 */
	public List<Path> findfileloc(Predicate<Path> extensionsFilter, Path srcFolder){

		try (Stream<Path> lookfilepath = Files.walk(srcFolder);) {
			Rvlog.logger.info(MessageFormat.format("source folder search {0} for locator", srcFolder));
			return lookfilepath.filter(extensionsFilter).collect(Collectors.toList());
		} catch (IOException e) {
			Rvlog.logger.error(MessageFormat.format(
					"impossible to access the source folder {0} check the path or right to the folder", srcFolder));
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return new ArrayList<>();

	}

	public MySurvey_ConvertProjectToWeb(Path srcFolder, Path desFolder) {
		m_srcFolder = srcFolder;
		m_destFolder = desFolder;
	}

	public int convert() {
		// src dossier du projet selectionne
		// dest destination du projet selectionne

		String projetName = m_srcFolder.getFileName().toString();

		// cree le dossier du projet dans la destination
		Path dataFolder = WebConvertHelper.createRepo(m_destFolder.resolve(projetName));

		Predicate<Path> extensionsFilter = p -> FilenameUtils.isExtension(p.toString(), "loc");

		List<Path> fileloc = findfileloc(extensionsFilter, m_srcFolder);

		int size = fileloc.size();

		List<String> allLocatorsRelativePaths = new ArrayList<>(size);

		System.out.println(String.format("starting conversion from %s to %s", m_srcFolder.toString(),m_destFolder.toString()));
		
		for (int i = 0; i < size; i++) {
			// The carriage return rewrites the counter on one console line; it shows the index
			// before processing, so the final count is printed after the loop.
			System.out.printf("done %5d of %d.\r", i, size);
			// build locator image
			Path locPath = fileloc.get(i);
			Path absolutePath = locPath.toAbsolutePath();
			// Keeps the source layout: the .loc file is copied to the same relative position under
			// the project data folder.
			Path relativePath = m_srcFolder.relativize(locPath);

			RvLocator locator = new RvLocator(absolutePath, null,true);

			RvPanoResourcePack packPano = locator.getPack();

			// UHD locators and those without a pack are skipped entirely and left out of the JSON
			// list.
			if (!locator.isUHD()&&packPano!=null) {

				// locator image
				Path locImage1 = packPano.getExistingImagePath(LocImageType.getDepthRender());
 				Path locImage2 = packPano.getExistingImagePath(LocImageType.Z_RES_COLOR);
				Path locImage3 = packPano.getExistingImagePath(LocImageType.HIGH_RES_COLOR);
				Path locImage4 = packPano.getExistingImagePath(LocImageType.Z_RES_BW);
				Path locImage5 = packPano.getExistingImagePath(LocImageType.HIGH_RES_BW);

				Path [] imagesArray = new Path[] {locImage1,locImage2,locImage3,locImage4,locImage5};
				
				//relative image
				String imgFolderImage = m_srcFolder.relativize(locImage1.getParent()).toString();

				Path srcFolderImage = WebConvertHelper.createRepo(dataFolder.resolve(imgFolderImage));

				List<Path> images = new ArrayList<>(imagesArray.length);
				images.addAll(Arrays.asList(imagesArray));

				// copy loc
				WebConvertHelper.fileCopy(absolutePath, dataFolder.resolve(relativePath));

				// copy image
				for (Path locPathImage : images) {
					// Image types missing from the pack's folder are simply not copied.
					if (locPathImage.toFile().exists()) {
						WebConvertHelper.fileCopy(locPathImage, srcFolderImage.resolve(locPathImage.getParent().relativize(locPathImage)));
					}
				}

				// Backslashes become forward slashes so the JSON paths look the same on every
				// platform.
				allLocatorsRelativePaths.add(relativePath.toString().replace("\\", "/"));
			}

		}
		System.out.println(String.format("done %5d of %d.",size, size));
		
		System.out.println("creating json");

		WebConvertHelper.createLocatorJson(dataFolder, allLocatorsRelativePaths);
		
		System.out.println("conversion done");


		return 0;
	}
}
