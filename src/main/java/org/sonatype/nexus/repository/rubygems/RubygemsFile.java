/*
 * Turns a request path, plus an optional list of gem names, into a description of the requested
 * rubygems asset: its kind, normalised storage path, optional gem coordinate and gem list. create
 * is the only way to build one, since every constructor is private. It tests the path against each
 * known layout in a fixed order and returns null when none applies. getUrl turns the path and gem
 * list back into a request string with a gems query.
 */
package org.sonatype.nexus.repository.rubygems;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rubygems.internal.RubygemsConstants;

import static com.google.common.base.Preconditions.checkArgument;

public class RubygemsFile
    extends ComponentSupport
{
  public static final String INTERNAL_DEPENDENCIES = "dependencies";

  public static final String API_V1_DEPENDENCIES= "api/v1/dependencies";

  public static final String API_VERSIONS = "versions";

  public static final String API_GEM_INFO= "info/";

  public static final String API_V1_GEMS= "api/v1/gems";

  public static final String GEMS = "gems";

  public static final String GEM_SUFFIX = ".gem";

  public static final String GZ_SUFFIX = ".gz";

  public static final String RUBY_SUFFIX = ".ruby";

  public static final String SPECS_4_8 = "specs.4.8";

  public static final String SPECS_4_8_GZ = SPECS_4_8 + GZ_SUFFIX;

  public static final String LATEST_SPECS_4_8_GZ = "latest_specs.4.8" + GZ_SUFFIX;

  public static final String PRERELEASE_SPECS_4_8_GZ = "prerelease_specs.4.8" + GZ_SUFFIX;

  public static final String API_PREFIX = "api/";

  private final GemCoordinate coordinate;

  private final AssetKind kind;

  private final String path;

  /**
   * Null means no gems query at all. An empty list still makes getUrl add an empty "?gems=".
   */
  private final List<String> gems;

  private RubygemsFile(
      final GemCoordinate coordinate,
      final AssetKind kind,
      final String path,
      final String... gems)
  {
    this.coordinate = coordinate;
    this.kind = kind;
    this.path = path;
    // Arrays.asList wraps the varargs array, so the list has a fixed size.
    this.gems = gems == null ? null : Arrays.asList(gems);
  }

  private RubygemsFile(final AssetKind kind, final String path) {
    // The (String[]) cast passes a null array rather than an array holding one null, which keeps
    // gems null.
    this(null, kind, path, (String[]) null);
  }

  private RubygemsFile(final GemCoordinate coordinate, final AssetKind kind, final String path) {
    this(coordinate, kind, path, (String[]) null);
  }

  private RubygemsFile(final AssetKind kind, final String path, final String... gems) {
    this(null, kind, path, gems);
  }

  public static RubygemsFile create(final String path, final String... gems) {
    // Only one leading slash is removed. Every later test uses the stripped form, except the .gem
    // suffix test below.
    final String pathWithoutLeadingSlash =
        path.startsWith("/") ?
        path.substring(1) :
        path;

    // Gem and gemspec file paths are recognised before any fixed path name. fromPath needs a slash
    // before the file name, so a bare "rails-7.0.4.gem" falls through and ends as null.
    final GemCoordinate coordinate = GemCoordinate.fromPath(pathWithoutLeadingSlash);

    if (coordinate != null) {
      // A gem file request cannot carry a gem list; a non-empty list raises
      // IllegalArgumentException.
      checkArgument(gems == null || gems.length == 0, "Expected the list of gems for path %s to be null or empty, but was %s", pathWithoutLeadingSlash, Arrays.toString(gems));
      // The stored path is rebuilt from the coordinate, so "/downloads/rails-7.0.4.gem" becomes
      // "gems/rails-7.0.4.gem", and a gemspec path becomes its quick/Marshal.4.8 form.
      if (path.endsWith(GEM_SUFFIX)) {
        return new RubygemsFile(coordinate, AssetKind.GEM, coordinate.gemPath());
      }
      else {
        return new RubygemsFile(coordinate, AssetKind.GEMSPEC, coordinate.gemspecPath());
      }
    }
    else if (API_V1_DEPENDENCIES.equals(pathWithoutLeadingSlash) || INTERNAL_DEPENDENCIES.equals(pathWithoutLeadingSlash)) {
      // Exact dependency endpoints keep their path and take the gem list from the caller. With
      // gems rails and rack, getUrl rebuilds "api/v1/dependencies?gems=rails,rack".
      return new RubygemsFile(AssetKind.BUNDLER_API_DEPENDENCIES, pathWithoutLeadingSlash, gems);
    }
    else if (API_VERSIONS.equals(pathWithoutLeadingSlash)) {
      return new RubygemsFile(AssetKind.VERSIONS, pathWithoutLeadingSlash, gems);
    }
    else if (pathWithoutLeadingSlash.startsWith(API_GEM_INFO)) {
      Matcher matcher = RubygemsConstants.GEM_INFO_MATCHER.matcher(pathWithoutLeadingSlash);
      if(matcher.matches()) {
        return new RubygemsFile(
            AssetKind.GEM_INFO,
            pathWithoutLeadingSlash,
            matcher.group("gem"));
      }
      else
      {
        throw new IllegalArgumentException("Unable to parse geminfo path: " + pathWithoutLeadingSlash);
      }
    }
    else if (pathWithoutLeadingSlash.startsWith(API_V1_DEPENDENCIES) && pathWithoutLeadingSlash.endsWith(RUBY_SUFFIX)) {
      return getDependencyRubygemsFile(pathWithoutLeadingSlash, API_V1_DEPENDENCIES);
    }
    else if (pathWithoutLeadingSlash.startsWith(INTERNAL_DEPENDENCIES) && pathWithoutLeadingSlash.endsWith(RUBY_SUFFIX)) {
      return getDependencyRubygemsFile(pathWithoutLeadingSlash, INTERNAL_DEPENDENCIES);
    }
    else if (API_V1_GEMS.equals(pathWithoutLeadingSlash)) {
      // This endpoint yields GEM without a coordinate, unlike gem file paths.
      return new RubygemsFile(AssetKind.GEM, pathWithoutLeadingSlash);
    }
    else {
      final String specsGzPath;

      // An "api/" prefix is dropped before comparing. So "/api/latest_specs.4.8.gz" and
      // "latest_specs.4.8.gz" both give SPECS_INDEX with path "latest_specs.4.8.gz".
      if (pathWithoutLeadingSlash.startsWith(API_PREFIX)) {
        specsGzPath = pathWithoutLeadingSlash.substring(API_PREFIX.length());
      }
      else {
        specsGzPath = pathWithoutLeadingSlash;
      }

      if (specsGzPath.equals(SPECS_4_8_GZ) || specsGzPath.equals(LATEST_SPECS_4_8_GZ) || specsGzPath.equals(PRERELEASE_SPECS_4_8_GZ)) {
        return new RubygemsFile(AssetKind.SPECS_INDEX, specsGzPath);
      }
    }
    // Reached for any path that fits no known layout, including unknown names that start with
    // "api/".
    return null;
  }

  private static RubygemsFile getDependencyRubygemsFile(String path, String prefix) {
    // Skips the prefix and the slash after it, then cuts at the last ".ruby".
    // "api/v1/dependencies/rails.ruby" has a 19-character prefix, so the gem is "rails". The
    // stored path is the bare prefix, the same as the exact dependency paths store.
    String gem = path
        .substring(prefix.length()+ 1, path.lastIndexOf(RUBY_SUFFIX));
    return new RubygemsFile(AssetKind.BUNDLER_API_DEPENDENCIES, prefix, gem);
  }

  @Nullable
  public GemCoordinate getCoordinate() {
    return coordinate;
  }

  @Nonnull
  public AssetKind getKind() {
    return kind;
  }

  @Nonnull
  public String getPath() {
    return path;
  }

  @Nonnull
  public String getUrl() {
    StringBuilder pathBuilder = new StringBuilder(path);
    // Each gem name is URL-encoded on its own and the names are joined with unencoded commas, so
    // commas stay list separators.
    if (gems != null) {
      pathBuilder.append("?gems=");
      StringJoiner sj = new StringJoiner(",");

      for (String gem : gems) {
        try {
          sj.add(URLEncoder.encode(gem, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          log.error("Failed to encode gem string: {}", gem, e);
          throw new RuntimeException(e);
        }
      }

      pathBuilder.append(sj);
    }
    return pathBuilder.toString();
  }

  @Nullable
  public List<String> getGems() {
    return gems;
  }

  @Override
  public String toString() {
    return "RubygemsFile{" +
        "coordinate=" + coordinate +
        ", kind=" + kind +
        ", path='" + path + '\'' +
        ", gems=" + gems +
        '}';
  }
}
