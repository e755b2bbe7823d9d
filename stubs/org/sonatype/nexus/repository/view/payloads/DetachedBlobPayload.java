// Stand-in for the host's API: a payload over a blob's content.
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.view.Payload;

import static com.google.common.base.Preconditions.checkNotNull;

public class DetachedBlobPayload
    implements Payload
{
  private final Blob blob;

  public DetachedBlobPayload(final Blob blob) {
    this.blob = checkNotNull(blob);
  }

  @Override
  public InputStream openInputStream() {
    return blob.getInputStream();
  }
}
