/*
 * Holds the restore data for one gem blob: its parsed gem coordinate, asset kind and blob path, on
 * top of the generic restore data handed to the superclass. All three fields are set once at
 * construction. When the factory builds it for a path that names no gem file, the coordinate is
 * null.
 */
package com.telralix.nexus.blobstore.restore;

import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.blobstore.restore.RestoreBlobDataSupport;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;

public class RubygemsRestoreBlobData
    extends RestoreBlobDataSupport
{
  private final GemCoordinate gemCoordinate;

  private final AssetKind assetKind;

  private final String path;

  public RubygemsRestoreBlobData(
      final GemCoordinate gemCoordinate,
      final AssetKind assetKind,
      final String path,
      final RestoreBlobData data)
  {
    super(data);
    this.gemCoordinate = gemCoordinate;
    this.assetKind = assetKind;
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public AssetKind getAssetKind() {
    return assetKind;
  }

  public GemCoordinate getGemCoordinate() {
    return gemCoordinate;
  }
}
