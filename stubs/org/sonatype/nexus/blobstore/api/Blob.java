// Stand-in for the host's API: a blob of a blob store.
package org.sonatype.nexus.blobstore.api;

import java.io.InputStream;

/**
 * This stub declares only getInputStream, whereas the host's Blob also gives its id, headers and
 * metrics.
 */
public interface Blob
{
  InputStream getInputStream();
}
