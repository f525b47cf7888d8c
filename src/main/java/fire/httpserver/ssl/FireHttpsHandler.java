/*
 * Routes each HTTPS request to the IService given to the constructor by its method, so GET, POST,
 * PUT and DELETE reach the matching service call and any other verb gets a 405 reply with no body.
 */
package fire.httpserver.ssl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fire.httpserver.service.IService;

import java.io.IOException;

class FireHttpsHandler implements HttpHandler {

    private IService service;

    public FireHttpsHandler(IService service) {
        this.service = service;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // Upper-casing first lets a lowercase or mixed-case method name such as "get" still match
        // the verb checks below.
        String verb = ex.getRequestMethod().toUpperCase();
        if (verb.equals("GET")) {
            service.doGet(ex);
        }
        else if (verb.equals("POST")) {
            service.doPost(ex);
        }
        else if (verb.equals("PUT")) {
            service.doPut(ex);
        }
        else if (verb.equals("DELETE")) {
            service.doDelete(ex);
        } else {
            // Any other verb, including HEAD and OPTIONS, is answered without a body.
            ex.sendResponseHeaders(405, -1);  //405 HTTP Method Not Allowed
        }
    }
}
