/*
 * Checks that the factory reads a gem's coordinate, kind and path from its blob name, and rejects
 * names of no kind.
 */
package com.telralix.nexus.blobstore.restore;

import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RubygemsRestoreBlobDataFactoryTest
{
  private final RubygemsRestoreBlobDataFactory factory = new RubygemsRestoreBlobDataFactory();

  @Test
  public void describesGemAndMetadataBlobs() {
    // The coordinate, including the platform, comes from the file name alone, and both the path
    // and the blob name stay as given.
    RubygemsRestoreBlobData gem = factory.create(() -> "/gems/natty-1.2.0-x86_64-linux.gem");
    assertEquals(new GemCoordinate("natty", "1.2.0", "x86_64-linux"), gem.getGemCoordinate());
    assertEquals(AssetKind.GEM, gem.getAssetKind());
    assertEquals("/gems/natty-1.2.0-x86_64-linux.gem", gem.getPath());
    assertEquals("/gems/natty-1.2.0-x86_64-linux.gem", gem.getBlobName());

    RubygemsRestoreBlobData specs = factory.create(() -> "/latest_specs.4.8.gz");
    // Metadata blobs have no coordinate, only a kind.
    assertNull(specs.getGemCoordinate());
    assertEquals(AssetKind.SPECS_INDEX, specs.getAssetKind());
  }

  @Test(expected = RuntimeException.class)
  public void rejectsNamesOfNoKind() {
    // A name that no pattern matches throws instead of returning data.
    factory.create(() -> "/notes/readme.txt");
  }
}
