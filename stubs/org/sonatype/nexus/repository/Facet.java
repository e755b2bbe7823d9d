// Stand-in for the host's API: a part that a repository is made of.
package org.sonatype.nexus.repository;

public interface Facet
{
}
