package org.sylafen.imc.naming;

import org.sylafen.imc.topology.NetworkException;

public class DispatchException extends NetworkException {

    /**
     * Constructor for DispatchException.
     * @param msg
     */
    public DispatchException(String msg) {
        super(msg);
    }

    /**
     * Constructor for DispatchException.
     * @param msg
     * @param cause
     */
    public DispatchException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
