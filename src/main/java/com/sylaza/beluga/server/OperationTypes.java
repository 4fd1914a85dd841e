package com.sylaza.beluga.server;

/**
 * Names of service operations. The other operation names are written as literals where they are
 * used.
 */
public final class OperationTypes {
    public static final String MODIFY_USER = "modify_user";

    private OperationTypes() {
    }
}
