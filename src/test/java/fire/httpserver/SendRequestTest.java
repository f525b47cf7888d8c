/*
 * Drives the SendRequest client against the shared test server on a temporary file: a listing
 * through hdfs_listEntries and the contents through hdfs_openFile, both as user admin with default
 * settings.
 */
package fire.httpserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The calls SendRequest's main makes, against the test server.
 */
public class SendRequestTest extends ServerTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsAndOpensAFile() throws Exception {
		File f = tmp.newFile("mmm");
		Files.write(f.toPath(), "a,b\n1,2\n".getBytes("UTF-8"));
		SendRequest http = new SendRequest(url());
		ConfigurationService configurationService = new ConfigurationService();
		// The reply is JSON text, and its first entry is the file itself, named by the last part
		// of its path.
		JSONArray entries = new JSONArray(http.hdfs_listEntries("admin", f.getPath(), configurationService));
		assertEquals("mmm", entries.getJSONObject(0).getString("name"));
		// the reply's lines come back joined
		assertEquals("a,b1,2", http.hdfs_openFile("admin", f.getPath(), configurationService));
	}
}
