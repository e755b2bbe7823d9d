// Stand-in for the host's API: a named repository and its facets.
package org.sonatype.nexus.repository;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class Repository
{
  private final String name;

  private final List<Facet> facets;

  public Repository(final String name, final Facet... facets) {
    this.name = name;
    this.facets = Arrays.asList(facets);
  }

  public String getName() {
    return name;
  }

  public <T extends Facet> T facet(final Class<T> type) {
    // A missing facet throws IllegalStateException here, whereas the host throws its
    // MissingFacetException.
    return optionalFacet(type).orElseThrow(() -> new IllegalStateException("Missing facet " + type.getName()));
  }

  public <T extends Facet> Optional<T> optionalFacet(final Class<T> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }
}
