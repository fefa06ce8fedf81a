package org.sylafen.imc.naming;

/**
 * <p>
 * This object, Referenceable, allows a class to receive remote references (hence
 * the name of the interface). The current class of objects receive two
 * services: one for local related naming (getContext, getUID), and one for
 * handling the requests dispatched to it (handleData).
 * </p>
 */
public interface Referenceable {

  /**
   * This method returns the naming context it can be referred to. Note that
   * this is just a potential context, as it can only redirect to a store group
   * in which the object will have been registered with this context and the
   * name.
   * 
   * @see org.sylafen.imc.naming.NamingContext
   * @return NamingContext Non null naming context for this object.
   */
  NamingContext getContext();

  /**
   * Returns the unique identifier of this object.
   * 
   * @see org.sylafen.imc.naming.UID
   * @return UID Non null object identifying uniquely this Referenceable
   *         among all others. Implementing classes can choose the most
   *         convenient way of creating a unique name.
   */
  UID getUID();

  /**
   * Handles reference templates sent by a remote caller. Note that these
   * references are objects that authorize the use of a local method. Their role
   * will be specific for the different local objects. The referring object,
   * during the handling of the call has to check if this reference type is
   * handled.
   * 
   * @param ref
   *          Reference Template.
   * @see org.sylafen.imc.naming.RefRequest
   * @throws HandlingException
   *           If the handling of the request fails.
   */
  void handleData(RefRequest ref) throws HandlingException;

  /**
   * Marshalls the data buffered in the Referenceable to a local buffer.
   * 
   * @see java.io.Serializable
   */
  void marshall();

  /**
   * Unmarshalls the data marshalled by the marshall call.
   */
  void unmarshall();
}
