/*
 * Wraps generic restore data with values parsed from the blob name: a gem coordinate, which is
 * null for paths that are not gem files, and an asset kind. A name that matches no kind makes
 * AssetKind.matching throw.
 */
package com.telralix.nexus.blobstore.restore;

import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;

public class RubygemsRestoreBlobDataFactory
{
  public RubygemsRestoreBlobData create(final RestoreBlobData restoreBlobData) {
    String blobName = restoreBlobData.getBlobName();
    GemCoordinate gemCoordinate = GemCoordinate.fromPath(blobName);
    AssetKind assetKind = AssetKind.matching(blobName);
    return new RubygemsRestoreBlobData(gemCoordinate, assetKind, blobName, restoreBlobData);
  }
}
