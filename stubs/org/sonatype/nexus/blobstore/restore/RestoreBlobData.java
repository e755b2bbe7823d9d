// Stand-in for the host's API: what the host knows of a blob it restores.
package org.sonatype.nexus.blobstore.restore;

public interface RestoreBlobData
{
  String getBlobName();
}
