/*
 * Delivers a serializable payload to the Referenceable that a UID names, either directly through
 * the local registry or over a network connection to the node the UID carries. For a remote
 * target, dispatch wraps the payload in a SylafenRefRequest stamped with this node and the UID,
 * serializes it in memory, and sends operation 7, the byte length and the bytes. It then maps the
 * one-byte reply to success or a DispatchException.
 */
package org.sylafen.imc.naming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.sylafen.imc.topology.SylafenRuntime;
import org.sylafen.imc.topology.NetworkConnection;
import org.sylafen.imc.topology.NetworkConstants;
import org.sylafen.imc.topology.NetworkException;
import org.sylafen.imc.topology.Node;
import org.sylafen.imc.topology.NodeIdentifier;

/**
 * Implementation of the RemoteRef interface.
 */
public class SylafenRemoteRef extends RemoteRef implements NetworkConstants {
  /**
   * Constructor for SylafenRemoteRef.
   * 
   * @param uid
   *          The UID of the object pointed to by this Remote Reference;
   */
  protected SylafenRemoteRef(SylafenUID uid) {
    super(uid);
  }

  /**
   * @param obj
   *          The object to be sent to the target object.
   * @see org.sylafen.imc.naming.RemoteRef#dispatch(Serializable)
   * @throws DispatchException
   *           if the request is not successful.
   */
  public void dispatch(Serializable obj) throws DispatchException {
    // The target node is taken from the UID, so a reference built from a bind reply points at the
    // node that answered.
    NodeIdentifier target = getUID().getNodeIdentifier();
    SylafenRefRequest request = null;
    Node localNode = SylafenRuntime.getNode();
    // Local path: the registry is searched with this reference's UID, and the request handed to
    // handleData has no UID set, so its getUID() returns null.
    if (localNode.getNodeIdentifier().equals(target)) {
      Referenceable ref = localNode.getRegistry().getRef(getUID());
      if (ref != null) {
        ref.handleData(new SylafenRefRequest(obj));
        return;
      }
      throw new DispatchException(new StringBuffer("Local reference not found for request: [").
          append(getUID()).append("] - ").append(obj).toString());
    }
    request = new SylafenRefRequest(obj);
    request.setUID(getUID());
    // Serializing into a buffer first lets the length be written ahead of the bytes; the receiving
    // handler reads that int and then exactly that many bytes.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream(baos);
      oos.writeObject(request);
      oos.flush();
    } catch (IOException ioe) {
      throw new DispatchException(new StringBuffer("Error while serializing request: ").
          append(request).toString(), ioe);
    } finally {
      try {
        if (oos != null) {
          oos.close();
        }
      } catch (IOException ioe2) {
        // close failure is ignored
      }
    }
    NetworkConnection conn = null;
    try {
      conn = NetworkConnection.openConnection(target);
      // dispatch operation
      conn.writeByte(7);
      // For example, a 300-byte stream goes out as the int 300 followed by those 300 bytes.
      conn.writeInt(baos.size());
      baos.writeTo(conn.getOutputStream());
      // Codes come from SylafenRegistry.handle: 0 success, 2 unknown target, 5 refused by the
      // security check, 7 decoding or protocol failure, 8 HandlingException. Any other value falls
      // through without an exception.
      byte result = conn.readByte();
      switch (result) {
        case 0:
          System.out.println(new StringBuffer("Dispatch successful for request: ").
              append(request).toString());
          break;
        case 5:
          throw new DispatchException(new StringBuffer("Remote node was not allowed to handle request: ").
              append(request).toString());
        case 7:
          throw new DispatchException(new StringBuffer("Dispatch/Handle protocol was not enforced for request: ").
              append(request).toString());
        case 2:
          throw new DispatchException(new StringBuffer("Unknown target reference for request: ").
              append(request).toString());
        case 8:
          throw new DispatchException(new StringBuffer("Remote object could not handle request: ").
              append(request).toString());
      }
    } catch (NetworkException ne) {
      throw new DispatchException(new StringBuffer("Error while sending request: ").
          append(request).toString(), ne);
    } catch (IOException ioe) {
      throw new DispatchException(new StringBuffer("Error while converting request: ").
          append(request).toString(), ioe);
    } finally {
      // The connection is closed on every path, including after a thrown DispatchException.
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
        // close failure is ignored
      }
    }
  }

  /**
   * @see org.sylafen.imc.naming.RemoteRef#marshall()
   */
  public void marshall() {
  }

  /**
   * @see org.sylafen.imc.naming.RemoteRef#unmarshall()
   */
  public void unmarshall() {
  }

  /**
   * @return String
   */
  public String toString() {
    // Yields the encoded name/context/node form.
    return getUID().toString();
  }
}
