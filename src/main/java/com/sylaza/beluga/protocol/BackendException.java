package com.sylaza.beluga.protocol;

/**
 * The server answered, but not in a form the client can use. Deliberately not an IOException, so
 * it is not classified as a connection failure.
 */
public class BackendException extends Exception {

    public BackendException() {
    }

    public BackendException(String message) {
        super(message);
    }
}
