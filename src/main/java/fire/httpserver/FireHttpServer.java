/*
 * The port comes from SSLFireServer.getFirePort.
 */
package fire.httpserver;

import com.sun.net.httpserver.HttpServer;

import fire.httpserver.ssl.SSLFireServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

// Starts the plain HTTP server: every request goes to MyHandler.
public class FireHttpServer {

    public static void main(String[] args) throws IOException {
        int port = SSLFireServer.getFirePort();

        // A backlog of 0 lets the system pick its default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new MyHandler());
        // A cached pool gives concurrent requests their own threads, reusing idle ones, so a slow
        // request does not hold up others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Fire HTTP Server is listening on Port : " + port);
    }

}
