// Stand-in for the host's API: format restore data built on the host's restore data.
package org.sonatype.nexus.blobstore.restore;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class RestoreBlobDataSupport
    implements RestoreBlobData
{
  private final RestoreBlobData restoreBlobData;

  protected RestoreBlobDataSupport(final RestoreBlobData restoreBlobData) {
    this.restoreBlobData = checkNotNull(restoreBlobData);
  }

  @Override
  public String getBlobName() {
    return restoreBlobData.getBlobName();
  }
}
