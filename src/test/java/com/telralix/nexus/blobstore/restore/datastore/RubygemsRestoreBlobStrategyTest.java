/*
 * Runs the strategy against an in-memory repository and sample blobs from the classpath. It checks
 * each stored asset's kind, component and bytes, what is skipped, and the index rebuild in after.
 * A map-backed RepositoryManager lets a test add repositories with other facets.
 */
package com.telralix.nexus.blobstore.restore.datastore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport.Component;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.RubygemsRepairMetadata;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsContentFacetImpl;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsRepairMetadataImpl;
import org.sonatype.nexus.repository.rubygems.marshal.MarshalLoad;
import org.sonatype.nexus.repository.rubygems.marshal.SpecsIndex;

import com.google.common.io.ByteStreams;
import com.google.inject.Guice;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RubygemsRestoreBlobStrategyTest
{
  /**
   * This must come before the repository field, because field initializers run in declaration
   * order and repository() puts into this map.
   */
  private final Map<String, Repository> repositories = new HashMap<>();

  private final Repository repository = repository("rubygems-hosted", new RubygemsContentFacetImpl());

  private final ContentFacetSupport content = repository.facet(ContentFacetSupport.class);

  /**
   * Guice wires the strategy to the map lookup, so an unknown name gives null, and to the real
   * repair implementation.
   */
  private final RubygemsRestoreBlobStrategy strategy = Guice.createInjector(binder -> {
    binder.bind(RepositoryManager.class).toInstance(repositories::get);
    binder.bind(RubygemsRepairMetadata.class).to(RubygemsRepairMetadataImpl.class);
  }).getInstance(RubygemsRestoreBlobStrategy.class);

  @Test
  public void restoresGemsAndGemspecsWithTheirComponents() throws Exception {
    restore("/gems/hola-0.1.0.gem");
    restore("/gems/natty-1.2.0-x86_64-linux.gem");
    restore("/quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz");

    assertAsset("/gems/hola-0.1.0.gem", "GEM", new Component("hola", "0.1.0"));
    // The component has no platform, though the path has one.
    assertAsset("/gems/natty-1.2.0-x86_64-linux.gem", "GEM", new Component("natty", "1.2.0"));
    assertAsset("/quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz", "GEMSPEC", new Component("natty", "1.2.0"));
  }

  @Test
  public void restoresMetadataFiles() throws Exception {
    restore("/dependencies/hola.ruby");
    restore("/specs.4.8.gz");
    restore("/info/hola");
    restore("/versions");

    // Metadata files are stored with a null component and their original bytes.
    assertAsset("/dependencies/hola.ruby", "BUNDLER_API_DEPENDENCIES", null);
    assertAsset("/specs.4.8.gz", "SPECS_INDEX", null);
    assertAsset("/info/hola", "GEM_INFO", null);
    assertAsset("/versions", "VERSIONS", null);
  }

  @Test
  public void skipsWhatCannotBeRestored() throws Exception {
    ContentFacetSupport otherContent = new ContentFacetSupport() { };
    repository("maven-hosted", otherContent);
    // The repository has only a generic content facet, so nothing is stored and no exception
    // reaches the test.
    strategy.restore(properties("/gems/hola-0.1.0.gem", "maven-hosted"), () -> sample("/gems/hola-0.1.0.gem"), null,
        false);
    assertTrue(otherContent.assets().isEmpty());

    try {
      restore("/notes/readme.txt");
      fail();
    }
    catch (RuntimeException e) {
      // A failed restore leaves no partial asset behind.
      assertTrue(content.assets().isEmpty());
    }

    // A dry run, the last argument true, stores nothing.
    strategy.restore(properties("/gems/hola-0.1.0.gem", "rubygems-hosted"), () -> sample("/gems/hola-0.1.0.gem"),
        null, true);
    assertTrue(content.assets().isEmpty());

    restore("/gems/hola-0.1.0.gem");
    // A blob whose name is already stored is not added a second time, even with the bytes of
    // another version; the first asset keeps its original bytes.
    strategy.restore(properties("/gems/hola-0.1.0.gem", "rubygems-hosted"), () -> sample("/gems/hola-0.2.0.gem"),
        null, false);
    assertEquals(1, content.assets().size());
    assertAsset("/gems/hola-0.1.0.gem", "GEM", new Component("hola", "0.1.0"));
  }

  @Test
  public void rebuildsSpecsIndexesAfterTheRestore() throws Exception {
    for (String gem : Arrays.asList("hola-0.1.0", "hola-0.2.0", "hola-0.3.0.pre", "natty-1.2.0-x86_64-linux")) {
      restore("/gems/" + gem + ".gem");
    }
    restore("/specs.4.8.gz");
    // With false, nothing is rebuilt: the latest index stays absent although specs.4.8.gz was
    // restored.
    strategy.after(false, repository);
    assertNull(content.get("/latest_specs.4.8.gz"));

    strategy.after(true, repository);
    GemCoordinate hola1 = new GemCoordinate("hola", "0.1.0", "ruby");
    GemCoordinate hola2 = new GemCoordinate("hola", "0.2.0", "ruby");
    GemCoordinate natty = new GemCoordinate("natty", "1.2.0", "x86_64-linux");
    // The rebuilt specs.4.8.gz replaces the restored copy and lists only release gems.
    assertEquals(index(hola1, hola2, natty), index("/specs.4.8.gz"));
    // Only hola 0.2.0 stays for hola; the prerelease 0.3.0.pre is kept out of both release
    // indexes.
    assertEquals(index(hola2, natty), index("/latest_specs.4.8.gz"));
    assertEquals(index(new GemCoordinate("hola", "0.3.0.pre", "ruby")), index("/prerelease_specs.4.8.gz"));
  }

  private Repository repository(final String name, final ContentFacetSupport facet) {
    Repository result = new Repository(name, facet);
    repositories.put(name, result);
    return result;
  }

  private void restore(final String blobName) throws Exception {
    // Each restore reads the sample file whose path equals the blob name.
    strategy.restore(properties(blobName, repository.getName()), () -> sample(blobName), null, false);
  }

  private static Properties properties(final String blobName, final String repositoryName) {
    Properties properties = new Properties();
    properties.setProperty(DataStoreRestoreBlobData.BLOB_NAME_PROPERTY, blobName);
    properties.setProperty(DataStoreRestoreBlobData.REPO_NAME_PROPERTY, repositoryName);
    return properties;
  }

  private InputStream sample(final String blobName) {
    // This is null when no such resource exists.
    return getClass().getResourceAsStream("/samples" + blobName);
  }

  private void assertAsset(final String path, final String kind, final Component component) throws Exception {
    Asset asset = content.get(path);
    assertEquals(kind, asset.kind());
    assertEquals(component, asset.component());
    // The stored bytes must equal the sample file exactly.
    assertArrayEquals(ByteStreams.toByteArray(sample(path)), asset.bytes());
  }

  private SpecsIndex index(final String path) throws Exception {
    // This decodes the way putIndex encodes: gunzip, then Marshal load.
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(content.get(path).bytes()))) {
      return new MarshalLoad().fromBytesAs(in, SpecsIndex.class);
    }
  }

  private static SpecsIndex index(final GemCoordinate... coordinates) {
    // The expected index is built by the same add calls the rebuild uses, in the order given.
    SpecsIndex index = new SpecsIndex(Collections.emptyList());
    Arrays.stream(coordinates).forEach(index::add);
    return index;
  }
}
