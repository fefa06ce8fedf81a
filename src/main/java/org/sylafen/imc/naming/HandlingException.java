package org.sylafen.imc.naming;

public class HandlingException extends DispatchException {

    /**
     * Constructor for HandlingException.
     * @param msg
     */
    public HandlingException(String msg) {
        super(msg);
    }

    /**
     * Constructor for HandlingException.
     * @param msg
     * @param cause
     */
    public HandlingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
