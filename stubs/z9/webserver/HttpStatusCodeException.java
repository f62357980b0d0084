// Stand-in for the host program's exception for an HTTP answer with an unexpected status code.
package z9.webserver;

public class HttpStatusCodeException extends RuntimeException {
    public final int statusCode;
    public final String responseBody;

    public HttpStatusCodeException(int statusCode, String description, String responseBody) {
        super(statusCode + " " + description + ": " + responseBody);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }
}
