// Stand-in for the host's API: a blob to restore, its name and repository read from the blob's properties.
package org.sonatype.nexus.blobstore.restore.datastore;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

public class DataStoreRestoreBlobData
    implements RestoreBlobData
{
  public static final String BLOB_NAME_PROPERTY = "@BlobStore.blob-name";

  public static final String REPO_NAME_PROPERTY = "@Bucket.repo-name";

  private final Blob blob;

  private final Properties properties;

  private final RepositoryManager repositoryManager;

  public DataStoreRestoreBlobData(
      final Blob blob,
      final Properties properties,
      final BlobStore blobStore,
      final RepositoryManager repositoryManager)
  {
    // The blobStore argument is ignored in this stub, whereas the host's restore data keeps it for
    // getBlobStore.
    this.blob = blob;
    this.properties = properties;
    this.repositoryManager = repositoryManager;
  }

  public Blob getBlob() {
    return blob;
  }

  @Override
  public String getBlobName() {
    return properties.getProperty(BLOB_NAME_PROPERTY);
  }

  /**
   * Null when no repository has the name that the blob records.
   */
  public Repository getRepository() {
    return repositoryManager.get(properties.getProperty(REPO_NAME_PROPERTY));
  }
}
