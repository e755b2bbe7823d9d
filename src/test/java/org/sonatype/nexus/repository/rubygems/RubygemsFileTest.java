/*
 * Checks RubygemsFile.create, which turns a request path and optional gem names into a kind, a
 * stored path, a coordinate and an upstream URL. Gem paths are stored as gems/name.gem whatever
 * folder they came under, and metadata paths keep their gem names. Paths of no kind give null,
 * while malformed info paths and gem names on a gem path throw IllegalArgumentException.
 */
package org.sonatype.nexus.repository.rubygems;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RubygemsFileTest
{
  @Test
  public void mapsGemFiles() {
    RubygemsFile gem = RubygemsFile.create("/downloads/hola-0.1.0.gem");
    assertEquals(AssetKind.GEM, gem.getKind());
    assertEquals("gems/hola-0.1.0.gem", gem.getPath());
    assertEquals(new GemCoordinate("hola", "0.1.0", "ruby"), gem.getCoordinate());
    assertEquals("gems/hola-0.1.0.gem", gem.getUrl());

    RubygemsFile spec = RubygemsFile.create("quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz");
    assertEquals(AssetKind.GEMSPEC, spec.getKind());
    assertEquals("quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz", spec.getPath());
  }

  @Test
  public void mapsMetadataFilesWithTheirGems() {
    RubygemsFile api = RubygemsFile.create("/api/v1/dependencies", "hola", "na tty");
    assertEquals(AssetKind.BUNDLER_API_DEPENDENCIES, api.getKind());
    // The gem names are joined with commas into the gems query, and the space in one name is
    // written as a plus.
    assertEquals("api/v1/dependencies?gems=hola,na+tty", api.getUrl());

    RubygemsFile internal = RubygemsFile.create("/dependencies/hola.ruby");
    // The internal dependencies path is stored as plain dependencies, and its gem name moves into
    // the query.
    assertEquals("dependencies", internal.getPath());
    assertEquals("dependencies?gems=hola", internal.getUrl());

    RubygemsFile info = RubygemsFile.create("/info/hola");
    assertEquals(AssetKind.GEM_INFO, info.getKind());
    assertEquals(Collections.singletonList("hola"), info.getGems());

    RubygemsFile specs = RubygemsFile.create("/api/latest_specs.4.8.gz");
    assertEquals(AssetKind.SPECS_INDEX, specs.getKind());
    // The api/ prefix is dropped from the URL of the specs index.
    assertEquals("latest_specs.4.8.gz", specs.getUrl());

    assertEquals(AssetKind.VERSIONS, RubygemsFile.create("versions").getKind());
    assertNull(RubygemsFile.create("/notes/readme.txt"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsBadInfoPath() {
    RubygemsFile.create("/info/hola/more");
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsGemsOnGemPath() {
    RubygemsFile.create("/gems/hola-0.1.0.gem", "hola");
  }
}
