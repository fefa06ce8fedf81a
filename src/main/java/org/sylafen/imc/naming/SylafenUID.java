package org.sylafen.imc.naming;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.sylafen.imc.topology.IllegalNameException;
import org.sylafen.imc.topology.NodeIdentifier;

/**
 * This is the default UID implementation for Sylafen UIDs.
 */
public class SylafenUID implements UID, Serializable {
  /**
   * UID Separator.
   */
  public static final String UID_SEPARATOR = "/";

  /**
   * Name and context of this UID.
   */
  private String name;
  private NamingContext context;

  /**
   * NodeIdentifier associated.
   * 
   * @link aggregation
   * @clientCardinality 1
   * @supplierCardinality *
   */
  private NodeIdentifier id;

  /**
   * Encoding of this UID as a String.
   */
  private String encoded = null;

  /**
   * Encodes the compound UID as a String.
   * 
   * @param name
   *          UID name, or local identifier.
   * @param context
   *          UID naming context.
   * @param id
   *          UID node identifier.
   * @return String
   */
  public static String encode(String name, NamingContext context,
      NodeIdentifier id) {
    return new StringBuffer(String.valueOf(name)).append(UID_SEPARATOR).append(
        context).append(UID_SEPARATOR).append(id).toString();
  }

  /**
   * Parses a String UID and transforms it into the corresponding UID instance.
   * 
   * @param encodedUID
   *          UID as a String.
   * @return SylafenUID
   * @throws IllegalNameException
   *           if the name is not in an acceptable format.
   */
  public static SylafenUID parse(String encodedUID) throws IllegalNameException {
    StringTokenizer st = new StringTokenizer(encodedUID, UID_SEPARATOR);
    int count = st.countTokens();
    if (count != 3) {
      throw new IllegalNameException(new StringBuffer("Illegal name format: illegal token count ").
          append(count).toString());
    }
    String name;
    SylafenNamingContext context;
    NodeIdentifier id;
    try {
      name = st.nextToken();
      context = new SylafenNamingContext(st.nextToken());
      id = new NodeIdentifier(st.nextToken());
    } catch (Exception e) {
      throw new IllegalNameException("Illegal name format", e);
    }
    return new SylafenUID(name, context, id);
  }

  /**
   * Main constructor for SylafenUID. Exceptions should never happen with this
   * constructor if the NodeIdentifier of the current Node was used.
   * 
   * @param name
   *          Name of the UID, or local identifier.
   * @param context
   *          Naming Context of the UID.
   * @param id
   *          Node identifier.
   * @throws IllegalArgumentException
   *           if any parameter is null.
   */
  public SylafenUID(String name, NamingContext context, NodeIdentifier id) {
    if ((name == null) || (context == null) || (id == null)) {
      throw new IllegalArgumentException();
    }
    this.name = name;
    this.context = context;
    this.id = id;
  }

  /**
   * @see org.sylafen.imc.naming.UID#getEncoded()
   * @return String
   */
  public String getEncoded() {
    if (this.encoded == null) {
      this.encoded = encode(this.name, this.context, this.id);
    }
    return this.encoded;
  }

  /**
   * @see org.sylafen.imc.naming.UID#getContext()
   * @return NamingContext
   */
  public NamingContext getContext() {
    return this.context;
  }

  /**
   * @see org.sylafen.imc.naming.UID#getName()
   * @return String
   */
  public String getName() {
    return this.name;
  }

  /**
   * @see org.sylafen.imc.naming.UID#getNodeIdentifier()
   * @return NodeIdentifier
   */
  public NodeIdentifier getNodeIdentifier() {
    return this.id;
  }

  /**
   * @param uid
   * @return boolean
   */
  public boolean equals(Object uid) {
    if (uid instanceof SylafenUID) {
      SylafenUID mUID = (SylafenUID) uid;
      if (this.name.equals(mUID.getName())
          && this.context.getName().equals(mUID.getContext().getName())
          && this.id.equals(mUID.getNodeIdentifier())) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * @return int
   */
  public int hashCode() {
    return this.name.hashCode();
  }

  /**
   * @return String
   */
  public String toString() {
    return getEncoded();
  }
}
