package org.sonatype.nexus.repository.rubygems.datastore;

import java.io.IOException;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.view.Payload;

/**
 * The content of a Rubygems repository.
 */
public interface RubygemsContentFacet
    extends Facet
{
  /**
   * Stores a gem at the path of the coordinate that its own metadata gives, with its component.
   */
  void putGem(Payload payload) throws IOException;

  /**
   * Stores a gemspec.rz at the path of the coordinate that the spec inside gives, with its component.
   */
  void putGemSpec(Payload payload) throws IOException;

  /**
   * Stores a metadata file at the given path.
   */
  void restoreAsset(String path, AssetKind assetKind, Payload payload) throws IOException;

  /**
   * Stores a compact-index info file at the given path.
   */
  void putGemInfo(String path, Payload payload) throws IOException;

  /**
   * Stores the compact-index versions file.
   */
  void putVersions(Payload payload) throws IOException;
}
