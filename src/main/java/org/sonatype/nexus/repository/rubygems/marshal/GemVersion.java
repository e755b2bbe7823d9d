/*
 * Represents a Ruby Gem::Version as its text. It splits that text into number and letter segments
 * for Ruby-style ordering and marks the version as a prerelease when any letter appears. Marshal
 * stores the text alone inside a one-element list.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gem::Version, marshaled as U :Gem::Version [ "1.0" ] and ordered as Ruby orders versions.
 */
public class GemVersion extends UserMarshaled<String> implements Comparable<GemVersion> {

  /**
   * Any other character, such as "." or "-", only separates segments.
   */
  private static final Pattern SEGMENT = Pattern.compile("[0-9]+|[a-zA-Z]+");

  /**
   * The data here is null, so isPrereleaseGem, compareTo and toString would fail or return null
   * until marshalLoad sets it.
   */
  GemVersion() {
    this((String) null);
  }

  public GemVersion(final String version) {
    super("Gem::Version", version);
  }

  /**
   * From a version of a gem's metadata: {version: "1.2.0"}.
   */
  public GemVersion(final Map<String, Object> version) {
    this(version.get("version").toString());
  }

  public String getVersion() {
    return getData();
  }

  /**
   * Any letter makes a prerelease, e.g. "1.0.0.pre".
   */
  public boolean isPrereleaseGem() {
    // A null version throws NullPointerException.
    return getData().chars().anyMatch(Character::isLetter);
  }

  /**
   * Segments split on dots and between digits and letters; a letter segment sorts before any
   * number and a missing segment counts as 0, so "1.0" equals "1" and "1.0.pre" is below "1.0".
   */
  @Override
  public int compareTo(final GemVersion other) {
    // Take "1.0.pre" against "1.0": [1, 0, "pre"] against [1, 0]. At index 2, "pre" meets the
    // filler 0, and since a letter segment is lower, the result is -1.
    List<Object> left = segments();
    List<Object> right = other.segments();
    for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
      Object l = i < left.size() ? left.get(i) : 0L;
      Object r = i < right.size() ? right.get(i) : 0L;
      if (l.equals(r)) {
        continue;
      }
      // Exactly one side is a letter segment, and that side sorts lower.
      if (l instanceof String != r instanceof String) {
        return l instanceof String ? -1 : 1;
      }
      // Letter segments compare by String.compareTo, so case matters ("B" is below "a"); numbers
      // compare as longs.
      return l instanceof String ? ((String) l).compareTo((String) r) : Long.compare((Long) l, (Long) r);
    }
    return 0;
  }

  private List<Object> segments() {
    List<Object> segments = new ArrayList<>();
    Matcher matcher = SEGMENT.matcher(getData());
    while (matcher.find()) {
      String segment = matcher.group();
      // "1.0a" gives [1, 0, "a"]. A digit run too large for a long throws NumberFormatException.
      segments.add(Character.isDigit(segment.charAt(0)) ? (Object) Long.valueOf(segment) : segment);
    }
    return segments;
  }

  @Override
  public Object marshalDump() {
    return Collections.singletonList(getData());
  }

  @Override
  public void marshalLoad(final Object data) {
    // Element 0 is taken by its toString, so a loaded RubyString becomes its text.
    setData(((List<?>) data).get(0).toString());
  }

  @Override
  public String toString() {
    return getData();
  }
}
