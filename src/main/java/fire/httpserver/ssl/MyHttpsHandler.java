/*
 * Dispatches each request by method to the wrapped IService's GET, POST, PUT or DELETE call, but
 * signals any other verb by throwing an HTTPException carrying status 405 instead of writing a
 * response itself.
 */
package fire.httpserver.ssl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fire.httpserver.service.IService;

import javax.xml.ws.http.HTTPException;

class MyHttpsHandler implements HttpHandler {

    private IService service;

    public MyHttpsHandler(IService service) {
        this.service = service;
    }

    @Override
    public void handle(HttpExchange ex) {
        // Case is normalized so a lowercase verb still dispatches.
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
            throw new HTTPException(405);  //405 HTTP Method Not Allowed
        }
    }
}
