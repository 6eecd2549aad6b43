package IO;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;

/**
 * utilitaire utilisé pour le brouillage et le débrouillage des images
 */
public class MySurvey_ImgObfuscator {

	public static void main(String... args) throws IOException {
		Rvlog.initialize(Paths.get("."));

		MySurvey_ImgObfuscator obfuscator = new MySurvey_ImgObfuscator();

		System.out.printf("obfuscating images out of %d args%n",args.length);
		for (String s : args) {
			System.out.printf("Argument : %s%n",s);
			Path path = Paths.get(s);
			File file = path.toFile();
			if (file.isDirectory())
				obfuscator.obfuscateFolder(path);
			else
				obfuscator.obfuscateFile(path);
		}

		System.out.println("treatment finished");
		RvUtilCommandLine.waitForInput(System.in, "press enter to end");

		System.exit(0);
	}

	void obfuscateFolder(Path p) throws IOException {
		try (Stream<Path> paths = Files.walk(p)) {
			paths.forEach(RvUtil.wrap(this::obfuscateFile));
		}catch (UncheckedIOException ex) {
			// An UncheckedIOException escaping the walk is unwrapped so callers see the underlying
			// checked IOException.
			throw ex.getCause();
		}


	}
	void obfuscateFile(Path p) throws IOException {
		String pString = p.toString();		ImageFileExt ext = ImageFileExt.find(pString);
		File f = p.toFile();
		if(ext == ImageFileExt.UNKNOWN || !f.exists())
			System.out.printf(" ! not an existing image : %s%n",pString);
		else {
			ImageFileExt peerExt;

			if (ext.isObfuscated()) {
				System.out.printf(" Image to unobfuscate : %s.%n", pString);

				peerExt = ext.base();
			}else {
				System.out.printf(" Image to obfuscate : %s.%n", pString);
				peerExt = ext.crypted();
			}
			// The destination is the source file with the peer extension applied, and
			// copyImageFile writes the image there.
			File dest = peerExt.ensureAppend(p.toFile(),true);
			RvUtilImage.copyImageFile(f,dest);
			System.out.println(" >> OK");
		}
	}

}
