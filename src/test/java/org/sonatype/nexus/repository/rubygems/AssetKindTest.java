/*
 * Checks that AssetKind.matching maps RubyGems request paths to asset kinds and that each kind
 * carries a cache type. One test walks sample paths of every kind. The other expects a
 * RuntimeException for a path of no kind, so matching must throw rather than return null.
 */
package org.sonatype.nexus.repository.rubygems;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.sonatype.nexus.repository.cache.CacheControllerHolder.CONTENT;
import static org.sonatype.nexus.repository.cache.CacheControllerHolder.METADATA;

public class AssetKindTest
{
  @Test
  public void classifiesRubygemsPaths() {
    assertEquals(AssetKind.GEM, AssetKind.matching("/gems/hola-0.1.0.gem"));
    assertEquals(AssetKind.GEMSPEC, AssetKind.matching("/quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz"));
    assertEquals(AssetKind.GEM_INFO, AssetKind.matching("/info/hola"));
    // The info path without its leading slash must match as well, so matching must not depend on
    // that slash.
    assertEquals(AssetKind.GEM_INFO, AssetKind.matching("info/hola"));
    assertEquals(AssetKind.BUNDLER_API_DEPENDENCIES, AssetKind.matching("/dependencies/hola.ruby"));
    // Both the api/v1/dependencies form and the /dependencies/name.ruby form must map to the
    // Bundler API kind.
    assertEquals(AssetKind.BUNDLER_API_DEPENDENCIES, AssetKind.matching("api/v1/dependencies"));
    assertEquals(AssetKind.SPECS_INDEX, AssetKind.matching("/specs.4.8.gz"));
    assertEquals(AssetKind.SPECS_INDEX, AssetKind.matching("/latest_specs.4.8.gz"));
    assertEquals(AssetKind.SPECS_INDEX, AssetKind.matching("/prerelease_specs.4.8.gz"));
    assertEquals(AssetKind.VERSIONS, AssetKind.matching("/versions"));
    assertEquals(CONTENT, AssetKind.GEMSPEC.getCacheType());
    assertEquals(METADATA, AssetKind.VERSIONS.getCacheType());
  }

  @Test(expected = RuntimeException.class)
  public void failsOnUnknownName() {
    AssetKind.matching("/notes/readme.txt");
  }
}
