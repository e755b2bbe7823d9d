package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;

/**
 * Marshaled object interface.
 */
public interface Marshaled<T> {

  /**
   * Dump the object to marshaled object format.
   */
  T marshalDump() throws IOException;

  /**
   * Load the object from marshaled object format.
   */
  void marshalLoad(T data) throws IOException;
}
