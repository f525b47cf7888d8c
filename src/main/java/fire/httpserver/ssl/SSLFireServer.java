/*
 * Starts an HTTPS server that hands requests to a service class loaded by name. main reads the
 * port from a properties file, then getHttpsServer binds the socket, builds a TLS context from one
 * JKS keystore used as both key store and trust store, and registers a FireHttpsHandler around a
 * reflectively created service instance. The server only accepts connections after main sets a
 * cached thread pool as executor and calls start. Any failure while building the server surfaces
 * as a RuntimeException.
 */
package fire.httpserver.ssl;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import fire.httpserver.service.IService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SSLFireServer {

    private static final int backlog = 12; //The maximum number of queued incoming connections to allow
    /**
     * The relative path is resolved against the process working directory when the keystore is
     * opened.
     */
    private static final String keystore = "core\\src\\main\\java\\fire\\httpserver\\ssl\\keystore.jks";
    private IService hdfsServiceInstance;
    /**
     * Fully qualified name of the IService implementation created by reflection in getHttpsServer;
     * that class must be on the classpath and have an accessible no-argument constructor.
     */
    String hdfsServiceName = "fire.httpserver.service.HDFSService";

    /**
     * Returns 8081 unless conf/application.properties, relative to the working directory, holds a
     * non-empty fire.http.ports value; for example "9443" yields 9443, while a non-numeric value
     * throws NumberFormatException, which the IOException catch does not handle.
     */
    public static int getFirePort() {
        Properties prop = new Properties();
        InputStream input = null;
        int port = 8081;
        try {

            input = new FileInputStream("conf/application.properties");
            // load a properties file
            prop.load(input);
            input.close();
            String str = prop.getProperty("fire.http.ports");
            if(str != null && str.length() >0 ) {
                port = Integer.parseInt(str);
            }
            System.out.println(str);

        } catch (IOException ex) {
            // unreadable or missing properties file: keep the default port
        }
        return port;
    }


    public static void main(String[] args) throws IOException {
        String hdfsURI = "/";

        Logger.getLogger("org").setLevel(Level.OFF);
        Logger.getLogger("akka").setLevel(Level.OFF);
        int defaultPort = 8081;
        defaultPort = getFirePort();

        System.out.println("Starting SSL based Secure HTTPS Server to listen on Port : " + defaultPort);
        SSLFireServer fire = new SSLFireServer();

        HttpsServer server =  fire.getHttpsServer(hdfsURI, defaultPort);

        if (server != null) {
            // Without an executor the server runs handlers on its own dispatch thread; a cached
            // pool lets requests be handled concurrently.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println("SSL based Secure HTTPS Server is listening on Port : " + defaultPort);
        } else {
            throw new RuntimeException("Cannot Start SSL based secure HTTPS Server");
        }
    }

    private HttpsServer getHttpsServer(String uri, int port) {
        HttpsServer server = null;
        try {
            InetSocketAddress inet = new InetSocketAddress(port);
            // Binds the wildcard address on the given port, with at most backlog connections
            // queued.
            server = HttpsServer.create(inet, backlog);

            SSLContext sslCtx = SSLContext.getInstance("TLS");
            char[] password = "<keystore-password>".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(keystore);
            ks.load(fis, password);
            fis.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            // The same keystore supplies the trust managers, so the certificates it holds are what
            // this context trusts.
            tmf.init(ks);
            sslCtx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            // An engine from the same context supplies its default enabled cipher suites and
            // protocols, which configure copies onto the parameters of each incoming connection.
            final SSLEngine eng = sslCtx.createSSLEngine();
            server.setHttpsConfigurator(new HttpsConfigurator(sslCtx) {
                @Override
                public void configure(HttpsParameters parms) {
                    parms.setCipherSuites(eng.getEnabledCipherSuites());
                    parms.setProtocols(eng.getEnabledProtocols());
                }
            });

            try {
                // Any failure here, such as ClassNotFoundException, an instantiation error or a
                // failed cast to IService, is rethrown unchecked.
                Class hadoopServiceClass = Class.forName(hdfsServiceName);
                hdfsServiceInstance = (IService) hadoopServiceClass.newInstance();
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }

            // With the "/" passed from main, this handler receives every request path.
            server.createContext(uri, new FireHttpsHandler(hdfsServiceInstance));
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
