/*
 * Models a RubyGems Gem::Specification as a list of nineteen slots indexed by the ordinals of
 * Keys. Every accessor reads or writes getData() at key.ordinal(), so the enum order must match
 * the default list built by the no-arg constructor. The map constructor starts from those defaults
 * and overwrites slots from a string-keyed map, wrapping values as RubyString, GemVersion,
 * GemRequirement and similar types. marshalDump and marshalLoad convert the slot list to and from
 * Marshal bytes. The requirements and executables fields sit outside the slot list, so they are
 * not dumped, not loaded and not compared by equals.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

/**
 * As a UserDefMarshaled, it is routed by MarshalDump to BytesVisitor, which writes 'u', the
 * class-name symbol, then the bytes from marshalDump.
 */
public class GemSpecification extends UserDefMarshaled<List<Object>> { // Gem::Specification
  /**
   * Filled only by the map constructor; after the no-arg constructor or marshalLoad it stays null.
   */
  private List<String> requirements;

  /**
   * Like requirements, set only by the map constructor and null otherwise.
   */
  private List<String> executables;

  /**
   * Shared "ruby" value placed in the platform and original-platform slots by default and by
   * setPlatform; getGemPlatform compares slot text against it case-insensitively.
   */
  public static final RubyString RUBY = new RubyString("ruby");

  /**
   * Each constant's ordinal is its position in the data list, so inserting, removing or reordering
   * a constant shifts every later slot and makes accessors read the wrong entries of a loaded
   * list.
   */
  enum Keys {
    RUBYGEMS_VERSION,
    SPECIFICATION_VERSION,
    NAME,
    VERSION,
    DATE,
    SUMMARY,
    REQUIRED_RUBY_VERSION,
    REQUIRED_RUBYGEMS_VERSION,
    ORIGINAL_PLATFORM,
    DEPENDENCIES,
    RUBYFORGE_PROJECT,
    EMAIL,
    AUTHORS,
    DESCRIPTION,
    HOMEPAGE,
    HAS_RDOC,
    PLATFORM,
    LICENSES,
    METADATA
  }

  public GemSpecification() {
    // Nineteen defaults in Keys order, e.g. index 1 is specification version 4, index 9 the
    // dependency list and index 15 has_rdoc true. Arrays.asList gives a fixed-size list: set works
    // but add or remove would throw, while the LinkedList at index 9 stays growable for
    // addDependency.
    super("Gem::Specification", Arrays.asList(
        new RubyString("3.0.6"),
        4,
        null,
        null,
        new RubyTime(),
        null,
        GemRequirement.ALL,
        GemRequirement.ALL,
        RUBY,
        new LinkedList<GemDependency>(),
        new RawString(""),
        null,
        new LinkedList<RubyString>(),
        null,
        null,
        true,
        RUBY,
        Collections.emptyList(),
        Collections.emptyMap()
    ));
  }

  /**
   * Reads "platform" and "dependencies" without a null check, so the map must contain both.
   * Missing authors, licenses, requirements, executables, metadata and required versions fall back
   * to empty values, and slots not read here keep their defaults.
   */
  public GemSpecification(final Map<String, Object> data) {
    this();
    setName(RubyString.create((String) data.get("name")));

    Map<String, Object> versionMap = (Map)data.get("version");
    // Without a "version" entry the slot keeps its null default, which later makes getCoordinate
    // return null.
    if(versionMap != null) {
      setVersion(new GemVersion(versionMap));
    }

    setPlatform(GemPlatform.parse(data.get("platform").toString()));
    // Each entry is appended to the default LinkedList, so dependencies keep the map's order.
    for (Map<String, Object> dependency : (List<Map<String, Object>>)data.get("dependencies")) {
      addDependency(new GemDependency(dependency));
    }
    setDate(RubyTime.from((String)data.get("date")));

    setDescription(RubyString.create((String)data.get("description")));
    setSummary(RubyString.create((String) data.get("summary")));
    setHomepage(RubyString.create((String)data.get("homepage")));

    // A single string is stored as one RubyString. A list becomes RubyStrings with null entries
    // dropped, e.g. ["a", null, "b"] stores two. Any other type, or no entry, leaves the slot
    // null.
    Object email = data.get("email");
    if (email instanceof String) {
      setEmail(RubyString.create(email.toString()));
    }
    else if (email instanceof List) {
      List<RubyString> emails = new ArrayList<>();
      for (Object e : (List<Object>)email) {
        if (e != null) {
          emails.add(new RubyString(e.toString()));
        }
      }
      setEmails(emails.toArray(new RubyString[]{}));
    }

    List<String> authors = (List<String>)data.get("authors");
    if (authors == null) {
      authors = Collections.emptyList();
    }
    RubyString[] authorsArray = authors.stream().map(x -> new RubyString(x)).toArray(RubyString[]::new);
    setAuthors(authorsArray);
    List<String> licenses = (List<String>) data.get("licenses");
    if (licenses == null) {
      licenses = Collections.emptyList();
    }
    RubyString[] licensesArray = licenses.stream().map(x -> new RubyString(x)).toArray(RubyString[]::new);
    setLicenses(licensesArray);

    List<Object> requirements = (List<Object>)data.get("requirements");
    if (requirements == null) {
      requirements = Collections.emptyList();
    }
    // Each item is kept as its toString text, so non-string entries are flattened rather than
    // rejected.
    this.requirements = requirements.stream().map(Object::toString).collect(Collectors.toList());

    List<Object> executables  = (List<Object>)data.get("executables");
    if (executables == null) {
      executables = Collections.emptyList();
    }
    this.executables = executables.stream().map(Object::toString).collect(Collectors.toList());

    // A missing requirement map is replaced by an empty one, so the slot always ends up with a
    // GemRequirement built here rather than the GemRequirement.ALL default.
    Map<String, List<List<Object>>> requiredRubyVersion = data.get("required_ruby_version") == null ? Collections.emptyMap() : (Map<String, List<List<Object>>>) data.get("required_ruby_version");
    setRequiredRubyVersion(new GemRequirement(requiredRubyVersion));

    Map<String, List<List<Object>>> requiredRubygemsVersion = data.get("required_rubygems_version") == null ? Collections.emptyMap() : (Map<String, List<List<Object>>>) data.get("required_rubygems_version");
    setRequiredRubygemsVersion(new GemRequirement(requiredRubygemsVersion));

    Map<String, String> metadata = (Map<String, String>)data.get("metadata");
    if (metadata == null) {
      metadata = Collections.emptyMap();
    }
    // Keys and values are rewrapped as RubyStrings into a fresh HashMap, which getMetadata later
    // turns back into plain strings.
    Map<RubyString, RubyString> newMetadata = new HashMap<>();
    for(Map.Entry<String, String> entry : metadata.entrySet()) {
      newMetadata.put(RubyString.create(entry.getKey()), RubyString.create(entry.getValue()));
    }
    setMetadata(newMetadata);
  }

  /**
   * Null-safe text of a slot: a null slot gives null, anything else its toString.
   */
  private String asString(Keys key) {
    Object result = getData().get(key.ordinal());
    return result == null ? null : result.toString();
  }

  public String getRubygemsVersion() {
    return asString(Keys.RUBYGEMS_VERSION);
  }

  public String getSpecificationVersion() {
    return asString(Keys.SPECIFICATION_VERSION);
  }

  public String getName() {
    return asString(Keys.NAME);
  }

  public void setName(RubyString name) {
    getData().set(Keys.NAME.ordinal(), name);
  }

  public GemVersion getVersion() {
    return (GemVersion) getData().get(Keys.VERSION.ordinal());
  }

  public void setVersion(GemVersion version) {
    getData().set(Keys.VERSION.ordinal(), version);
  }

  public RubyTime getDate() {
    return (RubyTime) getData().get(Keys.DATE.ordinal());
  }

  public void setDate(RubyTime date) {
    getData().set(Keys.DATE.ordinal(), date);
  }

  public GemRequirement getRequiredRubyVersion() {
    return (GemRequirement) getData().get(Keys.REQUIRED_RUBY_VERSION.ordinal());
  }

  public void setRequiredRubyVersion(GemRequirement requirement) {
    getData().set(Keys.REQUIRED_RUBY_VERSION.ordinal(), requirement);
  }

  public GemRequirement getRequiredRubygemsVersion() {
    return (GemRequirement) getData().get(Keys.REQUIRED_RUBYGEMS_VERSION.ordinal());
  }

  public void setRequiredRubygemsVersion(GemRequirement requirement) {
    getData().set(Keys.REQUIRED_RUBYGEMS_VERSION.ordinal(), requirement);
  }

  public String getOriginalPlatform() {
    return asString(Keys.ORIGINAL_PLATFORM);
  }

  /**
   * Keeps both platform slots in step, but stores the parsed GemPlatform without the RUBY
   * substitution that setPlatform applies.
   */
  public void setOriginalPlatform(String platform) {
    getData().set(Keys.ORIGINAL_PLATFORM.ordinal(), new RubyString(platform));
    getData().set(Keys.PLATFORM.ordinal(), GemPlatform.parse(platform));
  }

  public List<GemDependency> getDependencies() {
    return (List<GemDependency>) getData().get(Keys.DEPENDENCIES.ordinal());
  }

  /**
   * Appends in place to the list already in the slot, so it relies on that list being growable, as
   * the default LinkedList is.
   */
  public void addDependency(GemDependency gemDependency) {
    ((List) getData().get(Keys.DEPENDENCIES.ordinal())).add(gemDependency);
  }

  public void setRubyforgeProject(String project) {
    getData().set(Keys.RUBYFORGE_PROJECT.ordinal(), project);
  }

  public String getRubyforgeProject() {
    return (String) getData().get(Keys.RUBYFORGE_PROJECT.ordinal());
  }

  public void setDescription(RubyString description) {
    getData().set(Keys.DESCRIPTION.ordinal(), description);
  }

  public String getDescription() {
    return asString(Keys.DESCRIPTION);
  }

  public void setSummary(RubyString summary) {
    getData().set(Keys.SUMMARY.ordinal(), summary);
  }

  public String getSummary() {
    return asString(Keys.SUMMARY);
  }

  public void setHomepage(IVar homepage) {
    getData().set(Keys.HOMEPAGE.ordinal(), homepage);
  }

  public String getHomepage() {
    return asString(Keys.HOMEPAGE);
  }

  public boolean getHasRdoc() {
    return (Boolean) getData().get(Keys.HAS_RDOC.ordinal());
  }

  public void setEmail(RubyString email) {
    getData().set(Keys.EMAIL.ordinal(), email);
  }

  /**
   * Returns the slot only when it holds a single IVar value; when setEmails stored a list, or
   * nothing was set, the result is null and getEmails gives the values instead.
   */
  public IVar getEmail() {
    Object email = getData().get(Keys.EMAIL.ordinal());
    if (email instanceof IVar) {
      return (IVar)email;
    }
    return null;
  }

  public void setEmails(RubyString... emails) {
    getData().set(Keys.EMAIL.ordinal(), Arrays.asList(emails));
  }

  /**
   * Handles all three shapes the email slot can take: a single IVar gives a one-element list, null
   * an empty list, and a list its elements' text.
   */
  public List<String> getEmails() {
    Object emails = getData().get(Keys.EMAIL.ordinal());
    if (emails instanceof IVar) {
      return Arrays.asList(emails.toString());
    }

    List<String> emailList = new ArrayList<>();
    if (emails == null) {
      return emailList;
    }
    else {
      for (Object email : (List<Object>) emails) {
        emailList.add(email.toString());
      }
    }
    return emailList;
  }

  public void setAuthors(RubyString... authors) {
    getData().set(Keys.AUTHORS.ordinal(), Arrays.asList(authors));
  }

  /**
   * Unlike getEmails there is no null branch, so this relies on the slot holding a list, as the
   * default and setAuthors provide.
   */
  public List<String> getAuthors() {
    Object authors = getData().get(Keys.AUTHORS.ordinal());
    List<String> authorList = new ArrayList<>();
    for (Object author : (List<Object>)authors) {
      authorList.add(author.toString());
    }
    return authorList;
  }

  public void setLicenses(RubyString... licenses) {
    getData().set(Keys.LICENSES.ordinal(), Arrays.asList(licenses));
  }

  /**
   * Same conversion as getAuthors; the default empty list yields an empty result.
   */
  public List<String> getLicenses() {
    Object licenses = getData().get(Keys.LICENSES.ordinal());
    List<String> licenseList = new ArrayList<>();
    for (Object license : (List<Object>)licenses) {
      licenseList.add(license.toString());
    }
    return licenseList;
  }

  public void setMetadata(Map<RubyString, RubyString> metadata) {
    getData().set(Keys.METADATA.ordinal(), metadata);
  }

  /**
   * Builds a new map of the entries' text, so changes to the result do not reach the stored
   * metadata.
   */
  @SuppressWarnings("unchecked")
  public Map<String, String> getMetadata() {
    Map<Object, Object> metadata = (Map<Object, Object>) getData().get(Keys.METADATA.ordinal());
    Map<String, String> result = new HashMap<>();
    for(Object key : metadata.keySet()) {
      result.put(key.toString(), metadata.get(key).toString());
    }
    return result;
  }

  /**
   * Gets the <code>GemPlatform</code> object: <code>GemPlatform.RUBY</code> when the platform is "ruby",
   * otherwise the stored <code>GemPlatform</code>.
   */
  public GemPlatform getGemPlatform() {
    // A platform slot holding RUBY, or any value whose text is "ruby" in any case, maps to
    // GemPlatform.RUBY; every other value is cast to GemPlatform.
    Object platform = getPlatform();
    if (RUBY.toString().equalsIgnoreCase(platform.toString())) {
      return GemPlatform.RUBY;
    }
    else {
      return (GemPlatform)platform;
    }
  }

  private Object getPlatform() {
    return getData().get(Keys.PLATFORM.ordinal());
  }

  public void setPlatform(GemPlatform platform) {
    // A platform whose string is "ruby" leaves the shared RUBY in the platform slot; any other is
    // stored as the GemPlatform itself. The original-platform slot always gets a new RubyString of
    // the platform string.
    getData().set(Keys.PLATFORM.ordinal(), platform.toPlatformString().equals("ruby") ? RUBY : platform);
    getData().set(Keys.ORIGINAL_PLATFORM.ordinal(), new RubyString(platform.toPlatformString()));
  }

  public List<String> getRequirements() {
    return requirements;
  }

  public List<String> getExecutables() {
    return executables;
  }

  /**
   * Null unless the name, version and platform slots are all set; the platform part comes from
   * getGemPlatform, so "ruby" in any case becomes GemPlatform.RUBY's string.
   */
  @Nullable
  public GemCoordinate getCoordinate() {
    if (this.getName() == null || this.getVersion() == null || this.getPlatform() == null) {
      return null;
    }
    return new GemCoordinate(this.getName(), this.getVersion(), this.getGemPlatform().toPlatformString());
  }

  /**
   * Keeps only dependencies whose type text is exactly ":runtime", in stored order; every other
   * type is dropped.
   */
  public List<BundlerDependency> getBundlerDependencies() {
    List<BundlerDependency> deps = new ArrayList<>(getDependencies().size());
    for (GemDependency dep : getDependencies()) {
      if (dep.getType().toString().equals(":runtime")) {
        deps.add(dep.getBundlerDependency());
      }
    }
    return deps;
  }

  /**
   * Dumps the whole slot list, so requirements and executables are not part of the bytes.
   */
  @Override
  public byte[] marshalDump() throws IOException {
    return Marshal.dumpAsBytes(getData());
  }

  @Override
  public void marshalLoad(byte[] bytes) throws IOException {
    // The loaded list replaces the slots wholesale, so its positions must follow Keys order.
    List<Object> data = (List<Object>)Marshal.load(bytes);
    // A plain String platform is rewrapped as RawString, which MarshalDump writes as a bare '"'
    // string. A String would instead be wrapped in an IVar carrying the encoding flag.
    if (data.get(Keys.PLATFORM.ordinal()) instanceof String) {
      data.set(Keys.PLATFORM.ordinal(), new RawString(data.get(Keys.PLATFORM.ordinal()).toString()));
    }
    setData(data);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(final Object o) {
    // Compares slot by slot, unwrapping IVars on both sides so a wrapped value equals its bare
    // instance. The loop runs over this spec's slot count and keeps going after a mismatch, and
    // the requirements and executables fields take no part.
    if (o instanceof GemSpecification) {
      boolean result = true;
      for (int i = 0; i < getData().size(); i++) {
        Object other = ((GemSpecification) o).getData().get(i);
        if (other instanceof IVar) {
          other = ((IVar) other).getInstance();
        }
        Object that = getData().get(i);
        if (that instanceof  IVar) {
          that = ((IVar) that).getInstance();
        }
        result = result &&  (other == null ? other == that : other.equals(that));
      }
      return result;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Seeded with className's hash, then each slot is folded in with the 31 multiplier, in slot
    // order.
    int result = className.hashCode();
    // Unwraps IVars as equals does, so equal specs hash alike.
    for (Object slot : getData()) {
      result = 31 * result + Objects.hashCode(slot instanceof IVar ? ((IVar<?>) slot).getInstance() : slot);
    }
    return result;
  }

  @Override
  public String toString() {
    // Mirrors Ruby's inspect layout, printing every slot under its Keys name with each value's own
    // toString.
    return "#<Gem::Specification rubygems_version='" + getData().get(Keys.RUBYGEMS_VERSION.ordinal()) + "', " +
                               "specification_version='" + getData().get(Keys.SPECIFICATION_VERSION.ordinal()) + "', " +
                               "name='" + getData().get(Keys.NAME.ordinal()) + "', " +
                               "version='" + getData().get(Keys.VERSION.ordinal()) + "', " +
                               "date='" + getData().get(Keys.DATE.ordinal()) + "', " +
                               "summary='" + getData().get(Keys.SUMMARY.ordinal()) + "', " +
                               "required_ruby_version=" + getData().get(Keys.REQUIRED_RUBY_VERSION.ordinal()) + ", " +
                               "required_rubygems_version=" + getData().get(Keys.REQUIRED_RUBYGEMS_VERSION.ordinal()) + ", " +
                               "original_platform='" + getData().get(Keys.ORIGINAL_PLATFORM.ordinal()) + "', " +
                               "dependencies=" + getData().get(Keys.DEPENDENCIES.ordinal()) + ", " +
                               "rubyforge_project='" + getData().get(Keys.RUBYFORGE_PROJECT.ordinal()) + "', " +
                               "email=" + getData().get(Keys.EMAIL.ordinal()) + ", " +
                               "authors='" + getData().get(Keys.AUTHORS.ordinal()) + "', " +
                               "description='" + getData().get(Keys.DESCRIPTION.ordinal()) + "', " +
                               "homepage='" + getData().get(Keys.HOMEPAGE.ordinal()) + "', " +
                               "has_rdoc=" + getData().get(Keys.HAS_RDOC.ordinal()) + ", " +
                               "platform='" + getData().get(Keys.PLATFORM.ordinal()) + "', " +
                               "licenses=" + getData().get(Keys.LICENSES.ordinal()) + ", " +
                               "metadata=" + getData().get(Keys.METADATA.ordinal()) + ">";
  }
}
