/*
 * Holds a Ruby string's bytes, with value equality over their contents.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * RawString: the bytes of a Ruby string without an encoding, marshaled as a bare '"' string.
 */
public class RawString {

  private final byte[] bytes;

  public RawString(final byte[] bytes) {
    // The array is stored as given, and getBytes returns that same array, so later changes by the
    // caller show through.
    this.bytes = bytes;
  }

  public RawString(final String string) {
    this(string.getBytes(StandardCharsets.UTF_8));
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public boolean equals(final Object o) {
    // Contents are compared, not array identity.
    return o instanceof RawString && Arrays.equals(bytes, ((RawString) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    // The bytes are decoded as UTF-8, so invalid sequences print as replacement characters.
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
