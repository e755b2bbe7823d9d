/*
 * Represents a Ruby string marked as UTF-8.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

/**
 * RubyString: a UTF-8 string, i.e. the raw string with the instance variable :E => true.
 */
public class RubyString extends IVar<RawString> {

  public RubyString(final String string) {
    super(new RawString(string));
    // In Ruby Marshal, the variable E set to true marks the string as UTF-8.
    put(Symbol.create("E"), Boolean.TRUE);
  }

  /**
   * Null for null.
   */
  public static RubyString create(final String string) {
    return string == null ? null : new RubyString(string);
  }
}
