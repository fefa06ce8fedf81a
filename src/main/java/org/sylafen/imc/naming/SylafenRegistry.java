package org.sylafen.imc.naming;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.sylafen.imc.topology.IllegalNameException;
import org.sylafen.imc.topology.SylafenNode;
import org.sylafen.imc.topology.SylafenRuntime;
import org.sylafen.imc.topology.NetworkConnection;
import org.sylafen.imc.topology.NetworkConstants;
import org.sylafen.imc.topology.NetworkException;
import org.sylafen.imc.topology.NetworkHandler;
import org.sylafen.imc.topology.NodeIdentifier;
import org.sylafen.imc.topology.TopologySecurityException;
import org.sylafen.imc.topology.TopologySecurityManager;

/**
 * Handler implementation of the Registry interface. Local objects register here
 * and local processes retrieve here the list of these objects. This registry
 * also handles remote calls to dispatch requests to these objects or retrieve
 * references to them.
 */
public class SylafenRegistry extends NetworkHandler implements Registry,
    NetworkConstants {
  /**
   * Separator used to encode a UID.
   */
  public static final String SEPARATOR = "/";

  /**
   * Classes that a dispatch request may carry: Sylafen's own and the JDK's.
   */
  private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.
      Config.createFilter("org.sylafen.**;java.**;!*");

  /**
   * Table of mappings encoded UID -&gt; Referenceable.
   * 
   * @link aggregation
   * @clientCardinality 1
   * @supplierCardinality *
   */
  private Map names = Collections.synchronizedMap(new HashMap());

  /**
   * Constructor for SylafenRegistry. Registers to the exported instance of the
   * SylafenNode.
   */
  public SylafenRegistry() {
    super();
    SylafenNode node = (SylafenNode) SylafenRuntime.getNode();
    // dispatch and bind operations
    node.registerNetworkHandler((byte) 7, this);
    node.registerNetworkHandler((byte) 8, this);
  }

  /**
   * @param ref
   *          Reference to a non null object that is referenceable.
   * @see org.sylafen.imc.naming.Registry#export(Referenceable)
   */
  public void export(Referenceable ref) {
    UID uid = ref.getUID();
    this.names.put(uid.getEncoded(), ref);
  }

  /**
   * @see org.sylafen.imc.naming.Registry#unexport(Referenceable)
   */
  public void unexport(Referenceable ref) {
    UID uid = ref.getUID();
    this.names.remove(uid.getEncoded());
  }

  /**
   * @see org.sylafen.imc.naming.Registry#bind(NodeIdentifier, String, NamingContext)
   * @param id
   * @param name
   * @param context
   * @return RemoteRef
   * @throws NameBindingException
   */
  public RemoteRef bind(NodeIdentifier id, String name, NamingContext context)
      throws NameBindingException {
    if ((id == null) || (name == null) || (context == null)) {
      throw new IllegalArgumentException(new StringBuffer("Null arguments: ").
          append(id).append(", ").append(name).append(", ").append(context).
          toString());
    }
    if (id.equals(SylafenRuntime.getNode().getNodeIdentifier())) {
      Referenceable ref = (Referenceable) this.names.get(SylafenUID.encode(name,
          context, id));
      if (ref != null) {
        return new SylafenRemoteRef(new SylafenUID(name, context, id));
      }
      throw new NameBindingException(new StringBuffer("Unknown local name: ").
          append(name).append("/").append(context).toString());
    }
    RemoteRef remoteRef = null;
    try {
      NetworkConnection conn = NetworkConnection.openConnection(id);
      // bind operation
      conn.writeByte(8);
      conn.writeUTF(name);
      conn.writeUTF(context.getName());
      int result = conn.readByte();
      if (result == 0) {
        String encoded = conn.readUTF();
        try {
          remoteRef = new SylafenRemoteRef(SylafenUID.parse(encoded));
        } catch (IllegalNameException ine) {
          throw new NameBindingException("Error parsing remote name", ine);
        }
      } else {
        SylafenRuntime.warn(new StringBuffer("Object ").append(name).append("/").
            append(context).append(" not found at node ").
            append(id).toString());
      }
      return remoteRef;
    } catch (NetworkException ne) {
      SylafenRuntime.warn(ne);
      throw new NameBindingException("Protocol error", ne);
    } catch (IOException ioe) {
      SylafenRuntime.warn(ioe);
      throw new NameBindingException("Error while processing data", ioe);
    }
  }

  /**
   * @see org.sylafen.imc.naming.Registry#getRef(UID)
   * @param uid
   * @return Referenceable
   */
  public Referenceable getRef(UID uid) {
    return (Referenceable) this.names.get(uid.getEncoded());
  }

  /**
   * @return Referenceable[]
   * @see org.sylafen.imc.naming.Registry#getAllRefs()
   */
  public Referenceable[] getAllRefs() {
    return (Referenceable[]) this.names.values().toArray(new Referenceable[0]);
  }

  /**
   * @param op
   *          Operation code.
   * @param conn
   *          Connection with a remote process.
   * @throws Exception
   * @see org.sylafen.imc.topology.NetworkHandler#handle(byte, NetworkConnection)
   */
  public void handle(byte op, NetworkConnection conn) throws Exception {
    try {
      switch (op) {
        case 7: { // dispatch request
          int size = conn.readInt();
          byte[] buffer = new byte[size];
          conn.readFully(buffer, 0, size);
          ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
              buffer));
          ois.setObjectInputFilter(REQUEST_FILTER);
          RefRequest request = (RefRequest) ois.readObject();
          try {
            TopologySecurityManager.getSecurityManager().checkHandle(request);
          } catch (TopologySecurityException tse) {
            conn.writeByte(5);
            tse.printStackTrace();
            return;
          }
          UID uid = request.getUID();
          String name = uid.getName();
          String context = uid.getContext().getName();
          Referenceable ref = (Referenceable) names.get(SylafenUID.encode(name,
              new SylafenNamingContext(context), SylafenRuntime.getNode().
              getNodeIdentifier()));
          if (ref == null) {
            conn.writeByte(2);
            return;
          }
          try {
            ref.handleData(request);
          } catch (HandlingException he) {
            conn.writeByte(8);
            he.printStackTrace();
            return;
          }
          conn.writeByte(0);
          break;
        }
        case 8: { // bind request
          String name = conn.readUTF();
          String context = conn.readUTF();
          Referenceable ref = (Referenceable) this.names.get(SylafenUID.encode(
              name, new SylafenNamingContext(context), SylafenRuntime.getNode().
              getNodeIdentifier()));
          if (ref != null) {
            conn.writeByte(0);
            conn.writeUTF(ref.getUID().getEncoded());
          } else {
            conn.writeByte(2);
          }
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
      conn.writeByte(7);
    }
  }
}
