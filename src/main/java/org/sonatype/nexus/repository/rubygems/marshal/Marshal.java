/*
 * Static entry points to dump and load Ruby Marshal bytes.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;

/**
 * Ruby's Marshal.dump and Marshal.load.
 */
public final class Marshal {

  private Marshal() {
  }

  public static byte[] dumpAsBytes(final Object object) throws IOException {
    // Each call uses a new MarshalDump or MarshalLoad instance.
    return new MarshalDump().toBytes(object);
  }

  public static Object load(final byte[] bytes) throws IOException {
    return new MarshalLoad().fromBytes(bytes);
  }
}
