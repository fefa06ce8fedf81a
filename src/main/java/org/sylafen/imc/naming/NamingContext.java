package org.sylafen.imc.naming;

import java.io.Serializable;

/**
 * Interface that defines a naming context. This class can be used to
 * define couples of identifiers: String/NamingContext.
 */
public interface NamingContext extends Serializable {
  /**
   * Returns the name of this potential context.
   * 
   * @return String
   */
  String getName();
}
