/*
 * Restores rubygems assets from blobs into repositories that have the rubygems content facet.
 * canAttemptRestore skips repositories without that facet, and createRestoreData builds the
 * per-blob data from the blob, its properties and the repository manager. isComponentRequired
 * marks gem and gemspec blobs. createAssetFromBlob classifies the blob name by AssetKind and
 * stores the payload through the facet method for that kind. after() repairs the repository's gem
 * metadata, but only when assets were allowed to change.
 */
package com.telralix.nexus.blobstore.restore.datastore;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.BaseRestoreBlobStrategy;
import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.RubygemsRepairMetadata;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsContentFacet;
import org.sonatype.nexus.repository.view.payloads.DetachedBlobPayload;

@Singleton
@Named("rubygems")
public class RubygemsRestoreBlobStrategy
    extends BaseRestoreBlobStrategy<DataStoreRestoreBlobData>
{
  private final RepositoryManager repositoryManager;

  private final RubygemsRepairMetadata rubygemsRepairMetadata;

  @Inject
  protected RubygemsRestoreBlobStrategy(
      final DryRunPrefix dryRunPrefix,
      final RepositoryManager repositoryManager,
      final RubygemsRepairMetadata rubygemsRepairMetadata)
  {
    super(dryRunPrefix);
    this.repositoryManager = repositoryManager;
    this.rubygemsRepairMetadata = rubygemsRepairMetadata;
  }

  @Override
  protected void createAssetFromBlob(final Blob assetBlob, final DataStoreRestoreBlobData data) throws IOException {
    // canAttemptRestore returns false for repositories without this facet.
    RubygemsContentFacet contentFacet = data.getRepository().facet(RubygemsContentFacet.class);

    // path starts as the full blob name and is replaced only if the first match fails. The
    // resulting value is what restoreAsset and putGemInfo receive.
    String path = data.getBlobName();

    AssetKind assetKind;
    // If no kind matches the raw name, AssetKind.matching throws, and the name is retried once
    // with "/info/" removed. A second failure propagates out of this method.
    try {
      assetKind = AssetKind.matching(data.getBlobName());
    }
    catch (RuntimeException e) {
      // strip the first "/info/" from the path so that it can be matched
      path = path.replaceFirst("/info/", "");
      assetKind = AssetKind.matching(path);
    }
    // The same payload, which wraps the restored blob, goes to whichever facet method the kind
    // selects. The GEM, GEMSPEC and VERSIONS calls are given no path.
    DetachedBlobPayload payload = new DetachedBlobPayload(data.getBlob());
    switch (assetKind)
    {
      case GEM:
        contentFacet.putGem(payload);
        break;
      case GEMSPEC:
        contentFacet.putGemSpec(payload);
        break;
      case BUNDLER_API_DEPENDENCIES:
      case SPECS_INDEX:
        contentFacet.restoreAsset(path, assetKind, payload);
        break;
      case GEM_INFO:
        contentFacet.putGemInfo(path , payload);
        break;
      case VERSIONS:
        contentFacet.putVersions(payload);
        break;
      // Each of the six AssetKind constants has a case above, so this branch is reached only if a
      // kind is added without one.
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  protected String getAssetPath(@Nonnull final DataStoreRestoreBlobData data) {
      return data.getBlobName();
  }

  @Override
  protected boolean canAttemptRestore(@Nonnull final DataStoreRestoreBlobData data)
  {
    Repository repository = data.getRepository();
    // optionalFacet lets a missing facet be reported as a warning with a false result.
    if (!repository.optionalFacet(RubygemsContentFacet.class).isPresent()) {
      log.warn("Skipping as Rubygems Facet not found on repository: {}", repository.getName());
      return false;
    }
    return true;
  }

  @Override
  protected DataStoreRestoreBlobData createRestoreData(
      final Properties properties, final Blob blob, final BlobStore blobStore)
  {
    return new DataStoreRestoreBlobData(blob, properties, blobStore, this.repositoryManager);
  }

  @Override
  protected boolean isComponentRequired(final DataStoreRestoreBlobData data) {
    // Only gem and gemspec blobs need a component. This uses the raw blob name with no "/info/"
    // retry, so a name that matches no kind throws from AssetKind.matching.
    AssetKind assetKind = AssetKind.matching(data.getBlobName());
    return assetKind.equals(AssetKind.GEM) || assetKind.equals(AssetKind.GEMSPEC);
  }

  @Override
  public void after(final boolean updateAssets, final Repository repository) {
    // Repair covers the whole repository and runs only when assets were allowed to change.
    // Otherwise only an info line is logged.
    if (updateAssets) {
      rubygemsRepairMetadata.repairRepository(repository);
    }
    else {
      log.info("Updating assets disabled so not running repair of Rubygems metadata");
    }
  }
}
