/*
 * Turns the payloads of a Rubygems restore into stored assets: each method first reads its payload
 * fully into a byte array, then hands a path, an asset-kind name, the bytes and an optional
 * component to the inherited put. Gems and gemspecs take no path, because both path and component
 * come from metadata inside their own bytes. Metadata files are stored at the path the caller
 * gives, with no component. A gem is read as an uncompressed tar whose metadata.gz entry holds
 * gzipped YAML, and a gemspec.rz as zlib-deflated Marshal data.
 */
package org.sonatype.nexus.repository.rubygems.datastore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.marshal.GemSpecification;
import org.sonatype.nexus.repository.rubygems.marshal.MarshalLoad;
import org.sonatype.nexus.repository.view.Payload;

import com.google.common.io.ByteStreams;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * The Rubygems content of a repository: gems and gemspecs with their components, and the metadata
 * files, stored at their paths.
 */
public class RubygemsContentFacetImpl
    extends ContentFacetSupport
    implements RubygemsContentFacet
{
  /**
   * The entry is matched by exact name, so an entry stored under any other name, such as one with
   * a leading "./", is not found.
   */
  private static final String METADATA_GZ = "metadata.gz";

  @Override
  public void putGem(final Payload payload) throws IOException {
    // The bytes are read once because they serve twice: the metadata is parsed from them, and the
    // same unaltered bytes are stored.
    byte[] bytes = toBytes(payload);
    // The component holds only name and version; for natty 1.2.0 on x86_64-linux the platform
    // shows only in the path, which the strategy test expects at
    // "/gems/natty-1.2.0-x86_64-linux.gem".
    GemCoordinate coordinate = new GemSpecification(readMetadata(bytes)).getCoordinate();
    put("/" + coordinate.gemPath(), AssetKind.GEM.name(), bytes,
        new Component(coordinate.getName(), coordinate.getVersion()));
  }

  @Override
  public void putGemSpec(final Payload payload) throws IOException {
    byte[] bytes = toBytes(payload);
    byte[] marshaled;
    // The inflated copy is used only to read the coordinate; the stored bytes stay the compressed
    // original.
    try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
      marshaled = ByteStreams.toByteArray(in);
    }
    GemCoordinate coordinate = new MarshalLoad().fromBytesAs(marshaled, GemSpecification.class).getCoordinate();
    put("/" + coordinate.gemspecPath(), AssetKind.GEMSPEC.name(), bytes,
        new Component(coordinate.getName(), coordinate.getVersion()));
  }

  @Override
  public void restoreAsset(final String path, final AssetKind assetKind, final Payload payload) throws IOException {
    put(path, assetKind.name(), toBytes(payload), null);
  }

  @Override
  public void putGemInfo(final String path, final Payload payload) throws IOException {
    put(path, AssetKind.GEM_INFO.name(), toBytes(payload), null);
  }

  @Override
  public void putVersions(final Payload payload) throws IOException {
    // The path is always "/versions", whatever the blob was named.
    put("/versions", AssetKind.VERSIONS.name(), toBytes(payload), null);
  }

  /**
   * The stream is closed even when reading fails, and the whole payload is held in memory.
   */
  private static byte[] toBytes(final Payload payload) throws IOException {
    try (InputStream in = payload.openInputStream()) {
      return ByteStreams.toByteArray(in);
    }
  }

  /**
   * The gemspec YAML of a gem (a tar holding metadata.gz) as plain maps, lists and text: its
   * !ruby/object tags are dropped and only nulls are told apart from strings.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> readMetadata(final byte[] gem) throws IOException {
    // Entries are scanned in order until metadata.gz; the gem itself is not gunzipped.
    try (TarArchiveInputStream tar = new TarArchiveInputStream(new ByteArrayInputStream(gem))) {
      for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
        if (METADATA_GZ.equals(entry.getName())) {
          // Tags that begin with "!ruby/object:" are built as plain maps, so a Gem::Version node
          // comes out as {version: "1.2.0"}, the shape that GemVersion(Map) reads.
          SafeConstructor constructor = new SafeConstructor(new LoaderOptions())
          {
            {
              yamlMultiConstructors.put("!ruby/object:", yamlConstructors.get(Tag.MAP));
            }
          };
          // Only the null resolver is registered, so untagged scalars such as 1.0 or true stay
          // strings; the readers convert them with toString or Boolean.valueOf.
          Resolver resolver = new Resolver()
          {
            @Override
            protected void addImplicitResolvers() {
              addImplicitResolver(Tag.NULL, NULL, "~nN\0");
            }
          };
          DumperOptions dumperOptions = new DumperOptions();
          Yaml yaml = new Yaml(constructor, new Representer(dumperOptions), dumperOptions, new LoaderOptions(), resolver);
          // GZIPInputStream reads from the tar stream, which yields only the current entry's
          // bytes; a document that is not a map fails the cast with ClassCastException.
          return (Map<String, Object>) yaml.load(new GZIPInputStream(tar));
        }
      }
    }
    // This is reached when the tar ends before any entry has that name.
    throw new IOException("No " + METADATA_GZ + " in gem");
  }
}
