/*
 * Represents a Ruby Gem::Platform as three instance variables split from a platform string, and
 * joins them back into that string.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Gem::Platform ('o') with @cpu, @os and @version, each nil when absent.
 */
public class GemPlatform extends RubyObject {

  /**
   * Parses "ruby" with no dash, giving nil cpu, os "ruby" and nil version.
   */
  public static final GemPlatform RUBY = parse("ruby");

  private GemPlatform() {
    super("Gem::Platform");
  }

  /**
   * "x86_64-linux" is x86_64/linux/nil, "java" nil/java/nil, "x64-mingw-ucrt" x64/mingw/ucrt.
   */
  public static GemPlatform parse(final String platform) {
    // The limit of 3 keeps later dashes in the version: "universal-darwin-21-x" gives version
    // "21-x".
    String[] parts = platform.split("-", 3);
    GemPlatform result = new GemPlatform();
    result.put(Symbol.create("@cpu"), parts.length > 1 ? new RubyString(parts[0]) : null);
    // With one part, that part is the os.
    result.put(Symbol.create("@os"), new RubyString(parts[parts.length > 1 ? 1 : 0]));
    result.put(Symbol.create("@version"), parts.length > 2 ? new RubyString(parts[2]) : null);
    return result;
  }

  /**
   * The parts that are not nil, joined with "-".
   */
  public String toPlatformString() {
    // Nil parts are skipped, so parse and then toPlatformString gives back "x86_64-linux"
    // unchanged.
    return Stream.of(get("@cpu"), get("@os"), get("@version"))
        .filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining("-"));
  }

  @Override
  public String toString() {
    return toPlatformString();
  }
}
