/*
 * Holds one advanced setting for the REST admin API. Jackson maps only the annotated fields, since
 * auto-detect is off and unknown properties are ignored, and XStream writes them under capitalised
 * names.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One advanced setting of a config: where it lives, its type, value and default, and how the admin may change it.
 */
@XStreamAlias("AdvancedSetting")
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvancedSetting
{
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented;

	/**
	 * Equality covers enabled, documented, name, value, sectionName and type; canRemove,
	 * defaultValue and section are left out.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AdvancedSetting))
			return false;
		AdvancedSetting other = (AdvancedSetting)obj;
		return enabled == other.enabled && documented == other.documented && same(name, other.name) && same(value, other.value) && same(sectionName, other.sectionName) && same(type, other.type);
	}

	/**
	 * Compares two strings without failing on null: two nulls match, a null and a string don't.
	 */
	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Hashes sectionName and name joined by a slash, e.g. "Streams/x". Both fields are part of
	 * equals, so equal settings share a hash, and a null field becomes the text "null" rather than
	 * an exception.
	 */
	@Override
	public int hashCode()
	{
		return (sectionName + "/" + name).hashCode();
	}

	@Override
	public String toString()
	{
		return "AdvancedSetting[" + section + " " + sectionName + "/" + name + " (" + type + ") = " + value + ", default " + defaultValue + ", enabled " + enabled + ", documented " + documented + "]";
	}
}
