// Stand-in for the host's API: the cache types that assets are kept under.
package org.sonatype.nexus.repository.cache;

public class CacheControllerHolder
{
  public static final CacheType CONTENT = CacheType.CONTENT;

  public static final CacheType METADATA = CacheType.METADATA;

  public enum CacheType
  {
    CONTENT, METADATA
  }
}
