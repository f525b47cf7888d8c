/*
 * Starts SSLFireServer through its main once for the class and checks its answers over HTTPS to
 * GET, POST, PUT, DELETE and one other verb. startServer needs its steps in order. keytool makes a
 * self-signed key store where the server reads it, a free port goes into
 * conf/application.properties, main starts the server, and the properties file is removed again.
 * Last, the client builds a socket factory that trusts the certificate in that key store. The
 * class is skipped when either file is already present.
 */
package fire.httpserver.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSLFireServer started by its main, with a self-signed key store made by keytool where it reads
 * it and the port in a conf/application.properties that exists only while it starts.
 */
public class SSLFireServerTest {

	static final File KEYSTORE = new File("core\\src\\main\\java\\fire\\httpserver\\ssl\\keystore.jks");
	static final File PROPS = new File("conf/application.properties");
	static final String PASSWORD = "<keystore-password>";
	static int port;
	static SSLSocketFactory trustingTheKeyStore;

	@BeforeClass
	public static void startServer() throws Exception {
		assumeFalse("a key store or conf/application.properties is already there", KEYSTORE.exists() || PROPS.exists());
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "fire",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "JKS", "-keystore",
				KEYSTORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		// Exit code 0 means the key store was written.
		assertEquals(0, keytool.waitFor());
		// Port 0 lets the OS choose a port, and the socket closes so the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// mkdirs returns true only when it made the conf folder, so the folder is removed
		// afterwards only in that case.
		boolean newDir = PROPS.getParentFile().mkdirs();
		try {
			Files.write(PROPS.toPath(), ("fire.http.ports=" + port + "\n").getBytes());
			// The properties file is deleted as soon as main returns, so main has to read it
			// before returning.
			SSLFireServer.main(new String[0]);
		} finally {
			PROPS.delete();
			if (newDir)
				PROPS.getParentFile().delete();
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		// Trusts the certificate in the generated store without touching the JVM's default trust,
		// so the self-signed server is accepted.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		trustingTheKeyStore = ctx.getSocketFactory();
	}

	@AfterClass
	public static void removeKeyStore() {
		// Only the key store is left to remove, since the properties file went right after the
		// start.
		KEYSTORE.delete();
	}

	static HttpsURLConnection open(String method) throws Exception {
		// localhost matches the certificate's name, and GET echoes the path and query back.
		HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + port + "/x?y=1").openConnection();
		con.setSSLSocketFactory(trustingTheKeyStore);
		con.setRequestMethod(method);
		return con;
	}

	static String reply(HttpsURLConnection con) throws Exception {
		// Any status other than 200 fails here, before the body is read.
		assertEquals(200, con.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void getEchoesTheHeadersAndTheUri() throws Exception {
		HttpsURLConnection con = open("GET");
		con.setRequestProperty("X-Test", "yes");
		String reply = reply(con);
		assertTrue(reply, reply.contains("X-test = [yes]\n"));
		assertTrue(reply, reply.endsWith("/x?y=1"));
	}

	@Test
	public void postAnswersTestRun() throws Exception {
		HttpsURLConnection con = open("POST");
		con.setDoOutput(true);
		try (OutputStream os = con.getOutputStream()) {
			// The f value does not matter: any form gets the same fixed reply.
			os.write("f=anything&a=1".getBytes());
		}
		assertEquals("Test RUN Successfully", reply(con));
	}

	@Test
	public void putAnswersDoPut() throws Exception {
		assertEquals("doPut", reply(open("PUT")));
	}

	@Test
	public void deleteAnswersDoDelete() throws Exception {
		assertEquals("doDelete", reply(open("DELETE")));
	}

	@Test
	public void anotherVerbIsRefused() throws Exception {
		// OPTIONS gets status 405, Method Not Allowed.
		assertEquals(405, open("OPTIONS").getResponseCode());
	}
}
