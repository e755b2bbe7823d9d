// Stand-in for the host's API: the base of a format's blob restore.
package org.sonatype.nexus.blobstore.restore.datastore;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport.Asset;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class BaseRestoreBlobStrategy<T extends DataStoreRestoreBlobData>
    extends ComponentSupport
{
  private final DryRunPrefix dryRunPrefix;

  protected BaseRestoreBlobStrategy(final DryRunPrefix dryRunPrefix) {
    this.dryRunPrefix = checkNotNull(dryRunPrefix);
  }

  /**
   * Restores one blob into the repository that its properties name, unless that can't be done, the
   * asset is there already or this is a dry run.
   */
  public void restore(final Properties properties, final Blob blob, final BlobStore blobStore, final boolean isDryRun)
      throws IOException
  {
    T data = createRestoreData(properties, blob, blobStore);
    if (data.getRepository() == null) {
      log.warn("Skipping as no repository found for blob {}", data.getBlobName());
      return;
    }
    if (!canAttemptRestore(data)) {
      return;
    }
    String path = getAssetPath(data);
    Asset asset = data.getRepository().facet(ContentFacetSupport.class).get(path);
    if (asset != null && (!isComponentRequired(data) || asset.component() != null)) {
      log.info("Skipping as asset already exists: {}", path);
      return;
    }
    if (isDryRun) {
      log.info("{}Restoring asset {}", dryRunPrefix.get(), path);
      return;
    }
    createAssetFromBlob(blob, data);
    log.info("Restored asset {}", path);
  }

  protected abstract T createRestoreData(Properties properties, Blob blob, BlobStore blobStore);

  protected abstract boolean canAttemptRestore(@Nonnull T data);

  protected abstract String getAssetPath(@Nonnull T data);

  protected abstract boolean isComponentRequired(T data);

  protected abstract void createAssetFromBlob(Blob assetBlob, T data) throws IOException;

  /**
   * Called once for a repository after its last blob.
   */
  public abstract void after(boolean updateAssets, Repository repository);
}
