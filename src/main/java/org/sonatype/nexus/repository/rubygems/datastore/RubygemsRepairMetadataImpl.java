/*
 * Recomputes the three Marshal specs indexes from the gem assets a repository holds, and stores
 * them as SPECS_INDEX assets through the Rubygems content facet. Only asset paths are read: each
 * GEM path is parsed back into a coordinate and sorted into releases or prereleases, and the
 * latest index is derived from the releases. The generic content facet lists the assets and the
 * Rubygems facet writes the results.
 */
package org.sonatype.nexus.repository.rubygems.datastore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPOutputStream;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport.Asset;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.RubygemsRepairMetadata;
import org.sonatype.nexus.repository.rubygems.marshal.Marshal;
import org.sonatype.nexus.repository.rubygems.marshal.SpecsIndex;

import static org.sonatype.nexus.repository.rubygems.RubygemsFile.LATEST_SPECS_4_8_GZ;
import static org.sonatype.nexus.repository.rubygems.RubygemsFile.PRERELEASE_SPECS_4_8_GZ;
import static org.sonatype.nexus.repository.rubygems.RubygemsFile.SPECS_4_8_GZ;

/**
 * Rebuilds the specs indexes of a repository from the gems it holds, replacing any restored copy.
 */
@Named
@Singleton
public class RubygemsRepairMetadataImpl
    extends ComponentSupport
    implements RubygemsRepairMetadata
{
  @Override
  public void repairRepository(final Repository repository) {
    SpecsIndex releases = new SpecsIndex();
    SpecsIndex prereleases = new SpecsIndex();
    // Only GEM assets count, so gemspecs and restored indexes have no effect. In the strategy
    // test, hola 0.1.0, 0.2.0 and 0.3.0.pre plus natty 1.2.0 x86_64-linux give three releases and
    // one prerelease.
    for (Asset asset : repository.facet(ContentFacetSupport.class).assets()) {
      if (AssetKind.GEM.name().equals(asset.kind())) {
        GemCoordinate coordinate = GemCoordinate.fromPath(asset.path());
        (coordinate.isPrereleaseGem() ? prereleases : releases).add(coordinate);
      }
    }
    RubygemsContentFacet contentFacet = repository.facet(RubygemsContentFacet.class);
    try {
      // The indexes are written in this order. An IOException on one leaves the later ones
      // unwritten, and it is rethrown unchecked because repairRepository declares no checked
      // exception.
      putIndex(contentFacet, SPECS_4_8_GZ, releases);
      // Releases hola 0.1.0, hola 0.2.0 and natty 1.2.0 give a latest index of hola 0.2.0 and
      // natty 1.2.0, as the strategy test expects.
      putIndex(contentFacet, LATEST_SPECS_4_8_GZ, releases.toLatest());
      putIndex(contentFacet, PRERELEASE_SPECS_4_8_GZ, prereleases);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // The counts are the sizes of the two lists just written.
    log.info("Rebuilt the specs indexes of repository {} from {} release and {} prerelease gems",
        repository.getName(), releases.getList().size(), prereleases.getList().size());
  }

  /**
   * Stores the gzip of the index's Marshal dump, as Ruby reads it with Marshal.load(Zlib.gunzip(bytes)).
   */
  private static void putIndex(final RubygemsContentFacet contentFacet, final String name, final SpecsIndex index)
      throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The gzip stream is closed before toByteArray so that its trailer is written; bytes taken
    // inside the try would be an incomplete gzip.
    try (OutputStream out = new GZIPOutputStream(bytes)) {
      out.write(Marshal.dumpAsBytes(index));
    }
    // Each openInputStream call gets a new stream over the same bytes. The path is "/" plus the
    // file name, for example "/latest_specs.4.8.gz".
    contentFacet.restoreAsset("/" + name, AssetKind.SPECS_INDEX, () -> new ByteArrayInputStream(bytes.toByteArray()));
  }
}
