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

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class BaseRestoreBlobStrategy<T extends DataStoreRestoreBlobData>
    extends ComponentSupport
{
  private final DryRunPrefix dryRunPrefix;

  protected BaseRestoreBlobStrategy(final DryRunPrefix dryRunPrefix) {
    this.dryRunPrefix = checkNotNull(dryRunPrefix);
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
