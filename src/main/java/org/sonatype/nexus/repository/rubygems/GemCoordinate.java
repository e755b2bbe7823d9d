/*
 * Identifies a gem by name, version and platform. It parses these out of gem and gemspec file
 * paths and builds canonical paths and a marshal list from them. fromPath is the parsing entry
 * point and returns null when a path is not a gem file; the constructors store the parts, wrapping
 * a version string in GemVersion. Platform is never null, and the value "ruby" marks the default
 * platform, which getBasename leaves out of file names.
 */
package org.sonatype.nexus.repository.rubygems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonatype.nexus.repository.rubygems.marshal.GemVersion;
import org.sonatype.nexus.repository.rubygems.marshal.RubyString;

import static com.google.common.base.Preconditions.checkNotNull;

public class GemCoordinate
{
  /**
   * Needs at least one slash before the file name. Group 1 is the name, group 2 the version (which
   * starts with a digit), group 4 the optional platform after a further hyphen. Example:
   * "gems/nokogiri-1.15.0-x86_64-linux.gem" gives name "nokogiri", version "1.15.0" and platform
   * "x86_64-linux".
   */
  public static final Pattern GEM_NAME_PATTERN = Pattern.compile("^.*/([^/]*)-([0-9][0-9a-zA-Z\\.]*)(-([^/]+))?\\.gem(spec.rz)?$");

  public static final String GEM_BASE_PATH = "gems";

  public static GemCoordinate fromPath(final String path) {
    Matcher matcher = GEM_NAME_PATTERN.matcher(path);
    if (matcher.matches()) {
      final String name = matcher.group(1);
      final String version = matcher.group(2);
      final String platform = matcher.group(4);
      // A path with no platform part gets "ruby", so "gems/rails-7.0.4.gem" yields platform
      // "ruby".
      return new GemCoordinate(name, version, platform == null ? "ruby": platform);
    }

    return null;
  }

  private final String name;

  private final GemVersion gemVersion;

  private final String platform;

  public GemCoordinate(String name, String version, String platform) {
    this(name, new GemVersion(version), platform);
  }

  public GemCoordinate(String name, GemVersion gemVersion, String platform) {
    // A null platform fails here with NullPointerException before any field is set. The name is
    // not checked.
    checkNotNull(platform);
    this.name = name;
    this.gemVersion = gemVersion;
    this.platform = platform;
  }

  /**
   * Returns a new list of name, version and platform in that order, with both strings wrapped as
   * RubyString.
   */
  public List<Object> toList() {
    List<Object> list = new ArrayList<>();
    list.add(new RubyString(name));
    list.add(gemVersion);
    list.add(new RubyString(platform));
    return list;
  }

  public String getVersion() {
    return gemVersion.getVersion();
  }

  public boolean isPrereleaseGem() { return gemVersion.isPrereleaseGem(); }

  /**
   * Example: rails 7.0.4 on ruby gives "gems/rails-7.0.4.gem", and gemspecPath gives
   * "quick/Marshal.4.8/rails-7.0.4.gemspec.rz".
   */
  public String gemPath() { return GEM_BASE_PATH + '/' + getGemname(); }

  public String gemspecPath() { return "quick/Marshal.4.8/" + getGemname() + "spec.rz"; }

  public String getName()
  {
    return name;
  }

  public GemVersion getGemVersion()
  {
    return gemVersion;
  }

  public String getPlatform()
  {
    return platform;
  }

  /**
   * Returns the Bundler API dependencies path for the given value. If it already has the
   * "dependencies/" prefix and ".ruby" suffix it is returned unchanged, otherwise both are added.
   *
   * @param url the file path in the URL
   * @return a String corresponding to the proper path to use for dependencies
   */
  public static String dependenciesPath(String url) {
    if (isDependencyPathIncluded(url)) {
      return url;
    }
    return "dependencies/" + url + ".ruby";
  }

  private static boolean isDependencyPathIncluded(String url) {
    return url.startsWith("dependencies/") && url.endsWith(".ruby");
  }

  public String getGemname()
  {
    return getBasename() + ".gem";
  }

  /**
   * Platform "ruby" is omitted: nokogiri 1.15.0 on x86_64-linux gives
   * "nokogiri-1.15.0-x86_64-linux", while rails 7.0.4 on ruby gives "rails-7.0.4".
   */
  public String getBasename()
  {
    return "ruby".equals(platform) ? name + "-" + gemVersion.getVersion() :
        name + "-" + gemVersion.getVersion() + "-" + platform;
  }

  /**
   * Returns the gem file name rather than a path, e.g. "rails-7.0.4.gem".
   */
  @Override
  public String toString() {
    return getGemname();
  }

  /**
   * equals and hashCode use the same three fields, so coordinates that differ only in platform are
   * distinct keys. Version equality is whatever GemVersion defines.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof GemCoordinate) {
      final GemCoordinate that = (GemCoordinate) obj;
      return Objects.equals(this.name, that.name)
          && Objects.equals(this.gemVersion, that.gemVersion)
          && Objects.equals(this.platform, that.platform);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, gemVersion, platform);
  }
}
