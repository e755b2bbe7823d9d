/*
 * Classifies rubygems asset paths into six kinds. Each kind pairs a cache type (content for gem
 * and gemspec files, metadata for the rest) with the pattern that recognises its path. The cache
 * type must be non-null at construction.
 */
package org.sonatype.nexus.repository.rubygems;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.cache.CacheControllerHolder.CacheType;
import org.sonatype.nexus.repository.rubygems.internal.RubygemsConstants;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.cache.CacheControllerHolder.CONTENT;
import static org.sonatype.nexus.repository.cache.CacheControllerHolder.METADATA;

public enum AssetKind
{
  GEM(CONTENT, RubygemsConstants.GEMS_MATCHER),
  GEMSPEC(CONTENT, RubygemsConstants.GEMSPEC_MATCHER),
  GEM_INFO(METADATA, RubygemsConstants.GEM_INFO_MATCHER),
  BUNDLER_API_DEPENDENCIES(METADATA, RubygemsConstants.DEPENDENCIES_MATCHER),
  SPECS_INDEX(METADATA, RubygemsConstants.SPECS_MATCHER),
  VERSIONS(METADATA, RubygemsConstants.VERSIONS_MATCHER);

  private final CacheType cacheType;

  private final Pattern pattern;

  AssetKind(final CacheType cacheType, final Pattern pattern) {
    this.cacheType = checkNotNull(cacheType);
    this.pattern = pattern;
  }

  /**
   * Tries the kinds in declaration order and returns the first whose pattern matches the whole
   * name, because matches() is used rather than find(). Where patterns overlap, the earlier
   * constant wins. A name that matches none raises a plain RuntimeException.
   */
  public static AssetKind matching(final String name) {
    for (AssetKind assetKind : values()) {
      if (assetKind.pattern.matcher(name).matches()) {
        return assetKind;
      }
    }
    throw new RuntimeException("Unable to find AssetKind from " + name);
  }

  @Nonnull
  public CacheType getCacheType() {
    return cacheType;
  }
}
