/*
 * Represents a Ruby Gem::Requirement as a list of [operator, GemVersion] pairs. The pairs are
 * built from metadata maps or taken as loaded, and Marshal wraps them in one more list.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Gem::Requirement, marshaled as U :Gem::Requirement [ [ [op, Gem::Version], ... ] ].
 */
public class GemRequirement extends UserMarshaled<List<List<Object>>> {

  /**
   * ">= 0", which any version meets.
   */
  public static final GemRequirement ALL = new GemRequirement(Collections.emptyMap());

  /**
   * This leaves an empty list; with no pairs, toString gives "".
   */
  GemRequirement() {
    super("Gem::Requirement", new ArrayList<>());
  }

  /**
   * From a requirement of a gem's metadata: {requirements: [[">=", {version: "12.0"}], ...]}; none
   * gives ">= 0", as in Ruby.
   */
  @SuppressWarnings("unchecked")
  public GemRequirement(final Map<String, ?> requirement) {
    this();
    // Each entry is [op, {version: ...}]; the op is taken by toString.
    List<List<Object>> requirements = (List<List<Object>>) requirement.get("requirements");
    if (requirements == null || requirements.isEmpty()) {
      // None or empty gives the one pair [">=", "0"], which is how ALL is built from an empty map.
      getData().add(Arrays.asList(new RubyString(">="), new GemVersion("0")));
    }
    else {
      for (List<Object> each : requirements) {
        getData().add(Arrays.asList(new RubyString(each.get(0).toString()),
            new GemVersion((Map<String, Object>) each.get(1))));
      }
    }
  }

  @Override
  public Object marshalDump() {
    // Wrapped in a one-element list to match the [ [ ... ] ] layout; marshalLoad unwraps element
    // 0.
    return Collections.singletonList(getData());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void marshalLoad(final Object data) {
    // The loaded pairs are stored unchecked, and toString uses whatever toString their elements
    // have.
    setData((List<List<Object>>) ((List<?>) data).get(0));
  }

  /**
   * As Ruby prints it, e.g. ">= 12.0, < 14".
   */
  @Override
  public String toString() {
    // [[">=", "12.0"], ["<", "14"]] prints as ">= 12.0, < 14".
    return getData().stream().map(each -> each.get(0) + " " + each.get(1)).collect(Collectors.joining(", "));
  }
}
