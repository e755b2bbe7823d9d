/*
 * Repairs a repository's gem metadata; the restore strategy calls it when assets are updated.
 */
package org.sonatype.nexus.repository.rubygems;

import org.sonatype.nexus.repository.Repository;

public interface RubygemsRepairMetadata
{
  void repairRepository(Repository repository);
}
