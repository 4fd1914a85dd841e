// Stand-in for the app's web server (the real one can't be had), for local runs and tests:
// an error answer (status >= 400; the client ignores the body).
package standin.server;

final class HttpError extends RuntimeException {
    final int status;

    HttpError(int status, String message) {
        super(message);
        this.status = status;
    }
}
