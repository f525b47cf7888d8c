/*
 * Checks the plain server's GET echo and its hdfs_* functions against files in a temporary folder
 * made fresh for each test. Each test writes files through file(), posts a form through hdfs(),
 * and then checks the reply text or the files on disk. hdfs() always sends f and userName=test
 * before its extra pairs. The server is started once and shared through ServerTestBase, so only
 * the folder is new for each test.
 */
package fire.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GET echo and the hdfs_* functions of the plain server on local paths.
 */
public class HdfsFunctionsTest extends ServerTestBase {

	/**
	 * A new folder for each test method, removed after it, so paths never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 to a file of that name in the folder, replacing any earlier
	 * contents, and returns the file.
	 */
	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Posts f, the function name, userName and test, then the extra pairs, so more must hold an
	 * even count. For example hdfs("hdfs_deleteFile", "path", p) posts
	 * f=hdfs_deleteFile&userName=test&path=p.
	 */
	private static String hdfs(String f, String... more) throws Exception {
		// copyOf pads the four fixed entries with nulls up to 4 + more.length, and the arraycopy
		// below fills those slots.
		String[] kv = Arrays.copyOf(new String[] { "f", f, "userName", "test" }, 4 + more.length);
		System.arraycopy(more, 0, kv, 4, more.length);
		return post(kv);
	}

	@Test
	public void getEchoesTheHeadersAndTheUri() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url() + "some/path?x=1").openConnection();
		con.setRequestProperty("X-Test", "yes");
		String reply = read(con.getInputStream());
		// The reply spells the header name with only its first letter upper case and ends with the
		// path and query that were sent.
		assertTrue(reply, reply.contains("X-test = [yes]\n"));
		assertTrue(reply, reply.endsWith("/some/path?x=1"));
	}

	@Test
	public void listEntriesOfADirectoryAndOfAFile() throws Exception {
		File a = file("a.csv", "x\n1\n");
		new File(tmp.getRoot(), "sub").mkdir();
		// The folder holds a.csv and the sub directory, so the listing has two entries, while a
		// file path lists just that file.
		JSONArray dir = new JSONArray(hdfs("hdfs_listEntries", "path", tmp.getRoot().getPath()));
		assertEquals(2, dir.length());
		JSONArray one = new JSONArray(hdfs("hdfs_listEntries", "path", a.getPath()));
		assertEquals(1, one.length());
		assertEquals("a.csv", one.getJSONObject(0).getString("name"));
		// The text x, newline, 1, newline is four bytes.
		assertEquals(4, one.getJSONObject(0).getLong("length"));
		assertFalse(one.getJSONObject(0).getBoolean("isDirectory"));
	}

	@Test
	public void openFileGivesTheFirstChunkOrTheWholeFile() throws Exception {
		char[] text = new char[6000];
		Arrays.fill(text, 'x');
		File big = file("big.txt", new String(text));
		// The file is 6000 one-byte characters. The default reply is only the first 5120 bytes,
		// and fullContent returns all 6000.
		assertEquals(5120, hdfs("hdfs_openFile", "path", big.getPath()).length());
		assertEquals(6000, hdfs("hdfs_openFile", "path", big.getPath(), "action", "fullContent").length());
		// a two-byte character across the 5120-byte chunks comes back whole
		String utf8 = new String(text, 0, 5119) + "\u00f8" + new String(text, 0, 10);
		// The 5119 x's put the two UTF-8 bytes of the accented letter at offsets 5119 and 5120,
		// one on each side of the chunk boundary. All 5131 bytes must decode back to the same 5130
		// characters.
		assertEquals(utf8, hdfs("hdfs_openFile", "path", file("utf8.txt", utf8).getPath(), "action", "fullContent"));
	}

	@Test
	public void uploadFileWritesTheDecodedContentsOnceOnly() throws Exception {
		String path = new File(tmp.getRoot(), "up.txt").getPath();
		// The upload takes its contents as Base64 and writes the decoded bytes.
		String contents = Base64.getEncoder().encodeToString("hello\nworld".getBytes("UTF-8"));
		// An empty reply means the upload succeeded.
		assertEquals("", hdfs("hdfs_uploadFile", "path", path, "contents", contents));
		assertEquals("hello\nworld", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		String again = hdfs("hdfs_uploadFile", "path", path, "contents", contents);
		assertTrue(again, again.startsWith("error :"));
		// the text form of writeFile keeps the characters past ASCII
		String text = new File(tmp.getRoot(), "text.txt").getPath();
		// Called directly in this JVM, not through the server.
		HdfsUtilNonKerberos.writeFile(text, "gr\u00f6\u00dfe", false, "test", "");
		assertEquals("gr\u00f6\u00dfe", new String(Files.readAllBytes(new File(text).toPath()), "UTF-8"));
	}

	@Test
	public void downloadFileGivesBase64() throws Exception {
		File f = file("d.txt", "some data");
		String reply = hdfs("hdfs_downloadFile", "path", f.getPath());
		// The MIME decoder accepts Base64 split into lines, so the check holds whether or not the
		// reply wraps.
		assertEquals("some data", new String(Base64.getMimeDecoder().decode(reply), "UTF-8"));
	}

	@Test
	public void createDirTwiceSaysItAlreadyExists() throws Exception {
		File dir = new File(tmp.getRoot(), "newdir");
		assertEquals("Created successfully", hdfs("hdfs_createDir", "path", dir.getPath()));
		assertTrue(dir.isDirectory());
		// A second create of the same path is not an HTTP error: the reply names only the last
		// part of the path.
		assertEquals("newdir already exist", hdfs("hdfs_createDir", "path", dir.getPath()));
	}

	@Test
	public void deleteFileRemovesIt() throws Exception {
		File f = file("gone.txt", "x");
		// An empty reply on success, and the file must be gone afterwards.
		assertEquals("", hdfs("hdfs_deleteFile", "path", f.getPath()));
		assertFalse(f.exists());
	}

	@Test
	public void writeToNewFileInDirReturnsItsPath() throws Exception {
		// The reply is the path of a file that the server named itself inside hdfsDir, and that
		// file must hold abc.
		String path = hdfs("hdfs_writeToNewFileInDir", "hdfsDir", tmp.getRoot().getPath(), "contents", "abc");
		assertTrue(path, path.startsWith(tmp.getRoot().getPath() + "/"));
		assertEquals("abc", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
	}

	@Test
	public void anUnknownFunctionIsNotFound() throws Exception {
		// An unknown function name comes back as a normal reply: the name followed by not found.
		assertEquals("noSuchFunction not found", hdfs("noSuchFunction"));
	}
}
