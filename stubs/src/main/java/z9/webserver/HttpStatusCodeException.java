// Stand-in for the Z9 platform: an HTTP call answered with an error status.
package z9.webserver;

public class HttpStatusCodeException extends RuntimeException {
    public final int status;

    public HttpStatusCodeException(int status, String description, String body) {
        super("HTTP " + status + " " + description + (body == null || body.isEmpty() ? "" : ": " + body));
        this.status = status;
    }
}
