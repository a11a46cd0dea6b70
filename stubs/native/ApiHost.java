// Stand-in for the bundled API server's HTTP side: answers GET /health with 200 on the address that
// it is given (the engine's Urls, such as http://127.0.0.1:47811) until it is stopped.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;

public class ApiHost {
  public static void main(String[] args) throws Exception {
    URI url = URI.create(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 16);
    server.createContext("/health", exchange -> {
      byte[] body = "Healthy".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }
}
