/*
 * Anchored regular expressions that sort blob or request paths into Rubygems file kinds; each
 * matches a whole path.
 */
package org.sonatype.nexus.repository.rubygems.internal;

import java.util.regex.Pattern;

/**
 * Path patterns of the Rubygems files; the leading "/" that blob names have is optional.
 */
public final class RubygemsConstants
{
  /**
   * Matches "/gems/hola-0.1.0.gem" or "gems/hola-0.1.0.gem", but not a file in a subfolder of
   * gems.
   */
  public static final Pattern GEMS_MATCHER = Pattern.compile("^/?gems/[^/]+\\.gem$");

  public static final Pattern GEMSPEC_MATCHER = Pattern.compile("^/?quick/Marshal\\.4\\.8/[^/]+\\.gemspec\\.rz$");

  /**
   * The group "gem" captures "hola" from "/info/hola".
   */
  public static final Pattern GEM_INFO_MATCHER = Pattern.compile("^/?info/(?<gem>[^/]+)$");

  /**
   * Matches "/dependencies", "/api/v1/dependencies" and "/dependencies/hola.ruby".
   */
  public static final Pattern DEPENDENCIES_MATCHER = Pattern.compile("^/?(api/v1/)?dependencies(/[^/]+\\.ruby)?$");

  public static final Pattern SPECS_MATCHER = Pattern.compile("^/?(latest_|prerelease_)?specs\\.4\\.8\\.gz$");

  public static final Pattern VERSIONS_MATCHER = Pattern.compile("^/?versions$");

  private RubygemsConstants() {
  }
}
