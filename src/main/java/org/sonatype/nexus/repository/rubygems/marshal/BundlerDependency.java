/*
 * An immutable name and requirement pair with value equality.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Objects;

/**
 * A runtime dependency as Bundler's dependency files list it: the gem's name and its requirement,
 * e.g. ["rake", ">= 12.0, < 14"].
 */
public class BundlerDependency {

  private final String name;

  private final String requirement;

  public BundlerDependency(final String name, final String requirement) {
    this.name = name;
    this.requirement = requirement;
  }

  @Override
  public boolean equals(final Object o) {
    // A null name or requirement makes equals throw NullPointerException.
    return o instanceof BundlerDependency && name.equals(((BundlerDependency) o).name)
        && requirement.equals(((BundlerDependency) o).requirement);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, requirement);
  }

  @Override
  public String toString() {
    // The example gives "[rake, >= 12.0, < 14]", with no quotes.
    return "[" + name + ", " + requirement + "]";
  }
}
