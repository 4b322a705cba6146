/*
 * Record linking a three-letter ISO 639 code with alternative three-letter codes, a two-letter
 * code and a language name. All fields are public and mutable.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

public class ISO639LanguageMapping
{
	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String twoLetter = null;
	public String name = null;

	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.twoLetter = twoLetter;
		this.name = name;
	}

	@Override
	public String toString()
	{
		// The alternative codes are left out of the printed form.
		return "{ISO639LanguageMapping: " + threeLetter + " " + twoLetter + " " + name + "}";
	}
}
