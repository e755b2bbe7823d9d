// Stand-in for the host's API: finds repositories by name.
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;

public interface RepositoryManager
{
  /**
   * Null when no repository has the name.
   */
  Repository get(String name);
}
