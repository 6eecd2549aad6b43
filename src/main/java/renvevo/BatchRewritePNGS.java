/*
 * Walks a fixed folder tree in parallel and, for each png file whose base name ends with "_Z",
 * loads the image and saves it back over the same file as png, after activating the GPU manager.
 */
package renvevo;

import gpu.computing.RvGPUManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import util.images.ImageFileExt;
import util.images.RvUtilImage;

/**
 * Rewrites in place every png file whose base name ends with "_Z".
 *
 */
public class BatchRewritePNGS
{
	public static void main(String[] args) throws IOException
	{
		Path folder = Paths.get("D:", "repos","MySurveyWebSuite","my-survey-web","build","debug-data","L4PN");
		RvGPUManager.getInstance().activate();

		try(Stream<Path> files = Files.walk(folder))
		{
			files.parallel().forEach(p ->{
				String fileName = FilenameUtils.getBaseName(p.toString());
				String ext = FilenameUtils.getExtension(p.toString());
				// The extension test ignores case, so "a_Z.PNG" matches, but the suffix test does
				// not, so "a_z.png" is skipped.
				if(fileName.endsWith("_Z")&&"png".equalsIgnoreCase(ext))
				{
					Path out = p;
					BufferedImage img = RvUtilImage.load(p);
					RvUtilImage.saveImage(img,out.toFile(),ImageFileExt.PNG);
				}
			});
		}
	}	
}
