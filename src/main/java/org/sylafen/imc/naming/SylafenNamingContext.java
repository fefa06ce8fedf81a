package org.sylafen.imc.naming;

import java.io.Serializable;

/**
 * Basic implementation of a NamingContext.
 */
public class SylafenNamingContext implements NamingContext, Serializable {
  /**
   * Name of this context.
   */
  private String contextName = null;

  /**
   * Hidden constructor.
   */
  private SylafenNamingContext() {
  }

  /**
   * Constructor for SylafenNamingContext.
   * 
   * @param name
   *          Name for this context.
   */
  public SylafenNamingContext(String name) {
    this.contextName = name;
  }

  /**
   * @see org.sylafen.imc.naming.NamingContext#getName()
   * @return String
   */
  public String getName() {
    return this.contextName;
  }

  /**
   * @return String
   */
  public String toString() {
    return getName();
  }
}
