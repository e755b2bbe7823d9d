/*
 * Builds the Ruby Gem::Dependency object from a parsed metadata map, keeping its fields as
 * instance variables, and reads them back for type filtering and Bundler output.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Map;

/**
 * Gem::Dependency ('o') with @name, @requirement, @type, @prerelease and @version_requirements, the
 * last being the same object as @requirement.
 */
public class GemDependency extends RubyObject {

  private GemDependency() {
    super("Gem::Dependency");
  }

  /**
   * From a dependency of a gem's metadata: {name, requirement, type: ":runtime", prerelease,
   * version_requirements}.
   */
  @SuppressWarnings("unchecked")
  public GemDependency(final Map<String, Object> dependency) {
    this();
    // One requirement object goes under both @requirement and @version_requirements.
    GemRequirement requirement = new GemRequirement((Map<String, ?>) dependency.get("requirement"));
    // A missing "name" or "type" makes this throw NullPointerException.
    put(Symbol.create("@name"), new RubyString(dependency.get("name").toString()));
    put(Symbol.create("@requirement"), requirement);
    // ":runtime" becomes the symbol runtime, which prints again as ":runtime".
    put(Symbol.create("@type"), Symbol.create(dependency.get("type").toString().replaceFirst("^:", "")));
    // A missing value gives "null", and so false; only the text "true" in any case gives true.
    put(Symbol.create("@prerelease"), Boolean.valueOf(String.valueOf(dependency.get("prerelease"))));
    put(Symbol.create("@version_requirements"), requirement);
  }

  public Symbol getType() {
    return (Symbol) get("@type");
  }

  public BundlerDependency getBundlerDependency() {
    // The name prints through IVar and RawString as plain text and the requirement as ">= 12.0, <
    // 14", giving [rake, >= 12.0, < 14].
    return new BundlerDependency(get("@name").toString(), get("@requirement").toString());
  }
}
