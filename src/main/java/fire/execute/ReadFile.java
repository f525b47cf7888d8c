/*
 * Reads a local file whole and decodes it as UTF-8; a failed read comes out as a RuntimeException
 * wrapping the IOException.
 */
package fire.execute;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ReadFile {

	// The whole file as one string.
	public static String readFileFromLocalFilesystem(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

}
