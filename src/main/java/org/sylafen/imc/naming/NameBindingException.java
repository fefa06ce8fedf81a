package org.sylafen.imc.naming;

import org.sylafen.imc.topology.SylafenException;

/**
 * Exception encapsulating all remote name binding errors.
 */
public class NameBindingException extends SylafenException {

  /**
   * Main constructor for NameBindingException.
   * 
   * @param msg
   *          String
   */
  public NameBindingException(String msg) {
    super(msg);
  }

  /**
   * Main constructor for NameBindingException.
   * 
   * @param msg
   *          String
   * @param cause
   *          Throwable
   */
  public NameBindingException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
