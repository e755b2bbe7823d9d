// Stand-in for the host's API: the blob store that a restored blob comes from; the plug-in only hands it on.
package org.sonatype.nexus.blobstore.api;

public interface BlobStore
{
}
