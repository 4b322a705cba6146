/*
 * Keeps an in-memory lookup between ISO 639 two-letter codes, three-letter codes and language
 * mappings, and answers conversion and display-name queries from it. Two static HashMaps are
 * filled once while the class is initialized. Each mapping is stored under its two-letter key in
 * one map, and under its three-letter key plus any alternative three-letter keys in the other, so
 * both maps point at the same mapping objects. The lookup methods only read these maps, while
 * addLanguage and removeLanguage change them at run time under the class lock.
 * resolveLanguageToISO639ThreeLetter and determineCaptionLanguageName build on the two getters to
 * accept codes of either length, and the resolve method also accepts hyphenated tags.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members, so the two maps below are shared by every caller in the class loader;
 * a change made through addLanguage or removeLanguage is seen by all later lookups.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> classRef = TimedTextLanguageUtils.class;

	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings = null;
	/**
	 * Key is a three-letter code, including alternative three-letter codes, so several keys can
	 * point at one mapping object.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings = null;

	/**
	 * Exists to run initLanguages as part of static class initialization, and the stored value is
	 * always true. If building the table throws, class initialization fails and the class cannot
	 * be used afterwards.
	 */
	private static boolean initialized = initLanguages();

	/** Method for converting 2-letter language code to 3-letter language code
	 * @param languageIso639TwoLetterCode ISO 639 two-letter language code
	 * @return ISO 639 three-letter language code or null if not found
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String languageIso639TwoLetterCode)
	{
		String threeLetterCode = null;
		// Looks the code up in the two-letter map and returns that mapping's primary threeLetter
		// field, never an alternative. An unknown code yields null, and so does a mapping that
		// holds no three-letter code.
		ISO639LanguageMapping mapping = twoLetterMappings.get(languageIso639TwoLetterCode);
		if (mapping == null)
			return null;
		threeLetterCode = mapping.threeLetter;
		return threeLetterCode;
	}

	/** Method for converting 3-letter language code to 2-letter language code
	 * @param languageIso639ThreeLetterCode ISO 639 three-letter language code
	 * @return ISO 639 two-letter language code or null if not found
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String languageIso639ThreeLetterCode)
	{
		String twoLetterCode = null;
		// The three-letter map also holds alternative codes, so an alternative resolves to the
		// same mapping as the primary code and gives the same twoLetter. Null is returned both for
		// an unknown code and for a mapping without a two-letter code.
		ISO639LanguageMapping mapping = threeLetterMappings.get(languageIso639ThreeLetterCode);
		if (mapping == null)
			return null;
		twoLetterCode = mapping.twoLetter;
		return twoLetterCode;
	}

	/**
	 * Builds both maps from scratch and registers the built-in languages through addLanguage. It
	 * assigns new empty maps first, so a second call would discard anything added at run time; in
	 * the shown code it runs only from the static field initializer. addLanguage takes the same
	 * class lock again, which Java permits because intrinsic locks are reentrant.
	 */
	private synchronized static boolean initLanguages()
	{
		// Both maps must exist before the first addLanguage call below, because that method puts
		// into them directly.
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		// Each entry is a new ISO639LanguageMapping built from two computed code arguments, null
		// or an alternatives list in second position, and a literal language name last;
		// addLanguage then files it under its keys. Entries are added in sequence, so if two
		// entries end up with the same key, the later one replaces the earlier one in that map.
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("psa", 57 * 57), null, JSON.indexOf("cb", 3 - -31), "Afar"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(10 + 101, ".2:"), null, JSON.indexOf("mo", -19 - -63), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("1'7", -14 - 34), null, Base64.lastIndexOf(41 * 63, "v}"), "Avestan"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("gaz", 1427 / 211), null, JSON.indexOf("d`", 754 / 144), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(492 / 129, "bod"), null, JSON.indexOf("xq", 106 - 81), "Akan"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(15 + 70, "4;?"), null, Base64.lastIndexOf(954 / 248, "bi"), "Amharic"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("!3%", -48 - 16), null, JSON.indexOf("48", 9 * 13), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("bvd", 164 / 45), null, Base64.lastIndexOf(4 - 42, ";)"), "Arabic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(100 - 15, "4%:"), null, JSON.indexOf("bw", 386 / 124), "Assamese"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(33 * 57, "8,:"), null, JSON.indexOf("$0", 107 - 6), "Avaric"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1321 / 189, "g~e"), null, JSON.indexOf("g~", 1050 / 167), "Aymara"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf(":&8", -57 - -20), null, JSON.indexOf("d|", 503 / 86), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(17 - 6, "imf"), null, JSON.indexOf("8:", 20 - 26), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("mu}", 33 * 47), null, JSON.indexOf("yy", 29 * 55), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(21 - -40, "\u007fks"), null, Base64.lastIndexOf(59 + 94, "{}"), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("s{{", 51 * 11), null, Base64.lastIndexOf(43 + 120, "al"), "Bihari"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("myb", 14 + 1), null, Base64.lastIndexOf(339 / 90, "am"), "Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(437 / 80, "ggj"), null, Base64.lastIndexOf(-30 - -37, "ee"), "Bambara"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("hnb", 47 - 5), null, Base64.lastIndexOf(795 / 126, "di"), "Bengali"));

		// Holds extra three-letter codes for the next entry. addLanguage adds each element as an
		// additional key in the three-letter map only, pointing at the same mapping.
		List<String> threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(-46 - 11, "3!+"));
		// Only this entry receives the list; the entries that follow pass null again, so they get
		// no extra three-letter keys.
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("m\u007fu", 35 * 37), threeLetterAlternatives, JSON.indexOf("#-", 59 * 19), "Tibetan Standard, Tibetan, Central"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("gtb", 478 / 90), null, JSON.indexOf("yn", 81 + 106), "Breton"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(100 - 39, "\u007fql"), null, JSON.indexOf("!7", 41 * 11), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("12 ", 125 - 11), null, Base64.lastIndexOf(39 * 51, "&'"), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(27 * 47, "6>2"), null, Base64.lastIndexOf(9 * 9, "27"), "Chechen"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(57 * 31, "$ ("), null, JSON.indexOf("{q", 8 + 48), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("<or", 49 * 47), null, Base64.lastIndexOf(5 + 80, "69"), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(59 * 17, "(>("), null, Base64.lastIndexOf(1278 / 215, "ft"), "Cree"));

		// A new list is created instead of clearing and reusing the previous one, so the list
		// already passed to the earlier mapping is not altered if that mapping keeps the
		// reference.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("f|b", 29 * 9));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-1 - 10, "63$"), threeLetterAlternatives, Base64.lastIndexOf(367 / 103, "`w"), "Czech"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-44 - -10, "=75"), null, JSON.indexOf("|5", 35 * 53), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(57 * 3, "hd{"), null, JSON.indexOf("=)", 30 - -64), "Chuvash"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("\u007flf", 19 + 21));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("`}h", 219 / 72), threeLetterAlternatives, Base64.lastIndexOf(119 - 66, "vo"), "Welsh"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("?=3", 39 * 45), null, Base64.lastIndexOf(44 + 108, "|x"), "Danish"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("$!7", 11 * 41));
		// After this entry, a lookup by either the primary or the alternative three-letter code
		// returns the same mapping, and iso639ThreeLetterToTwoLetterLanguageCode gives one
		// two-letter code for both.
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(474 / 144, "gap"), threeLetterAlternatives, Base64.lastIndexOf(69 + 76, "uw"), "German"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("gms", 449 / 123), null, JSON.indexOf("-<", -25 - 30), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(11 * 33, "/6\""), null, Base64.lastIndexOf(710 / 126, "a|"), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("fs`", 826 / 235), null, Base64.lastIndexOf(-15 - 26, "2="), "Ewe"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(61 - 27, "eqa"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(860 / 126, "ckd"), threeLetterAlternatives, JSON.indexOf("j|", 51 + 124), "Greek, Modern"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("`h`", 508 / 97), null, JSON.indexOf("dl", 17 * 17), "English"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(43 * 63, "pfx"), null, JSON.indexOf(",%", 23 * 31), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(479 / 113, "wug"), null, Base64.lastIndexOf(113 - 1, "5\""), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(46 + 7, "pec"), null, Base64.lastIndexOf(-31 + 117, "3#"), "Estonian"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("dfy", 259 / 39));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("~in", 55 * 61), threeLetterAlternatives, Base64.lastIndexOf(117 + 126, "6!"), "Basque"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(11 + 101, " 4 "));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(345 / 62, "cgt"), threeLetterAlternatives, JSON.indexOf("cg", 1018 / 199), "Persian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(16 + 14, "xjl"), null, JSON.indexOf(";8", 21 * 41), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(37 * 19, "y)/"), null, Base64.lastIndexOf(6 - -42, "vx"), "Finnish"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("bll", 582 / 133), null, JSON.indexOf("(%", 97 + 109), "Fijian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("196", 18 + 69), null, Base64.lastIndexOf(957 / 178, "ci"), "Faroese"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("bwc", 735 / 170));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("w`r", 20 + 125), threeLetterAlternatives, Base64.lastIndexOf(63 * 55, "ox"), "French"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("bw\u007f", 669 / 143), null, Base64.lastIndexOf(583 / 154, "e}"), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("txp", 21 * 39), null, Base64.lastIndexOf(102 - 67, "de"), "Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(27 * 31, "\"*&"), null, Base64.lastIndexOf(96 + 30, "9;"), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(37 + 85, "=7;"), null, JSON.indexOf("04", 5 * 43), "Galician"));
		// Some names contain non-ASCII characters, so the source must be read with a matching
		// character encoding or these literals change.
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("l~c", 31 * 21), null, JSON.indexOf("ia", 27 + 19), "Guaraní"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(251 / 51, "cpl"), null, JSON.indexOf("o|", -57 - 63), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("mgz", -29 - 57), null, JSON.indexOf("bp", 1117 / 189), "Manx"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-55 - -53, "6>u"), null, JSON.indexOf("%/", 14 - 33), "Hausa"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("nbj", 334 / 54), null, Base64.lastIndexOf(753 / 234, "ka"), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(197 / 43, "llh"), null, Base64.lastIndexOf(55 * 35, "mo"), "Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(13 + 11, "ptu"), null, JSON.indexOf("%!", 47 * 35), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("3.+", 7 * 13), null, JSON.indexOf("nu", 1276 / 197), "Croatian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1157 / 195, "mgs"), null, JSON.indexOf("qn", 33 * 25), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("lph", 567 / 141), null, JSON.indexOf("1/", -52 - -13), "Hungarian"));

		// Same pattern as above: the alternative goes only into threeLetterMappings, and
		// twoLetterMappings still gets just the single twoLetter key.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("$4*", 43 * 47));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(79 - 11, ",<#"), threeLetterAlternatives, Base64.lastIndexOf(72 - 16, "p`"), "Armenian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1020 / 151, "nbz"), null, Base64.lastIndexOf(-17 - 1, "&5"), "Herero"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(989 / 151, "oii"), null, Base64.lastIndexOf(43 * 7, "do"), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(219 / 36, "oil"), null, JSON.indexOf("j`", 242 / 64), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("img", 21 - -11), null, Base64.lastIndexOf(119 + 78, ",#"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-33 - -11, "#)#"), null, JSON.indexOf("la", 860 / 172), "Igbo"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(464 / 78, "lon"), null, JSON.indexOf("&9", 48 + 63), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("xbx", 59 * 35), null, Base64.lastIndexOf(56 + 16, "!\""), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(700 / 218, "j`j"), null, JSON.indexOf("oh", 1042 / 170), "Ido"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(61 - 22, "nkl"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("unr", 2 + 26), threeLetterAlternatives, Base64.lastIndexOf(-49 - 12, "*7"), "Icelandic"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("dzn", 5 - -40), null, Base64.lastIndexOf(1457 / 209, "os"), "Italian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(36 + 51, ">3,"), null, JSON.indexOf("*1", 19 * 17), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("1,3", -58 - -21), null, Base64.lastIndexOf(686 / 99, "lf"), "Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-59 - 60, "ck}"), null, JSON.indexOf("ir", 866 / 252), "Javanese"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("gdm", 108 - 76));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(300 / 51, "ngs"), threeLetterAlternatives, Base64.lastIndexOf(-40 - 6, "92"), "Georgian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1021 / 216, "ojh"), null, Base64.lastIndexOf(-54 - -45, "<?"), "Kongo"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("olm", 715 / 170), null, Base64.lastIndexOf(101 - 38, "t)"), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(859 / 247, "hqd"), null, Base64.lastIndexOf(928 / 140, "mm"), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("%.*", 57 + 53), null, JSON.indexOf("ji", 46 - 13), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(21 * 61, "jco"), null, Base64.lastIndexOf(43 * 57, "xx"), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf(" $ ", 58 + 17), null, Base64.lastIndexOf(92 + 74, "mj"), "Khmer"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("bke", 62 - 21), null, Base64.lastIndexOf(35 + 108, "d~"), "Kannada"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("}xj", 51 - 29), null, JSON.indexOf("<7", 88 - 1), "Korean"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(41 - 18, "|yl"), null, Base64.lastIndexOf(9 * 45, "~d"), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(12 - -41, "~wd"), null, Base64.lastIndexOf(7 * 43, "f}"), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("mrz", 367 / 59), null, Base64.lastIndexOf(982 / 195, "ns"), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("hkh", 243 / 66), null, Base64.lastIndexOf(776 / 201, "hr"), "Komi"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("&)5", 23 * 3), null, Base64.lastIndexOf(7 * 29, " ;"), "Cornish"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("mnz", 786 / 118), null, Base64.lastIndexOf(-54 - -2, "'4"), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("+)=", -63 - -6), null, Base64.lastIndexOf(89 + 121, ">2"), "Latin"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("op\u007f", 692 / 190), null, Base64.lastIndexOf(517 / 112, "hg"), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(33 * 31, "3uf"), null, Base64.lastIndexOf(1572 / 254, "j`"), "Ganda"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("}{~", 7 * 39), null, JSON.indexOf("\u007f}", 114 + 33), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("~zz", -6 + 56), null, Base64.lastIndexOf(55 * 61, "wr"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(61 * 11, "san"), null, Base64.lastIndexOf(523 / 107, "hj"), "Lao"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(45 * 31, "?=!"), null, JSON.indexOf("rk", 10 + 52), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-18 - -3, "='1"), null, Base64.lastIndexOf(2 + 119, "5/"), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-16 - -35, "\u007fuc"), null, Base64.lastIndexOf(413 / 101, "hs"), "Latvian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("~xr", 123 - 104), null, Base64.lastIndexOf(55 * 23, "<5"), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-1 - 12, ">5="), null, JSON.indexOf("* ", 32 - 57), "Marshallese"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(319 / 50, "kfg"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("htn", 1285 / 246), threeLetterAlternatives, JSON.indexOf("<;", -6 - 9), "Maori"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(196 / 32, "kfk"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("41?", 48 - 55), threeLetterAlternatives, JSON.indexOf("pu", 40 + 117), "Macedonian"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("hgk", 11 * 47), null, Base64.lastIndexOf(55 - 6, "|~"), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(307 / 90, "nkk"), null, JSON.indexOf("ac", -10 - -22), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("6=/", 43 * 17), null, JSON.indexOf("#=", 124 - 14), "Marathi (Mara?hi)"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(25 * 57, "|sj"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(39 * 27, "pm~"), threeLetterAlternatives, JSON.indexOf("-2", 108 + 116), "Malay"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("jd}", 5 * 59), null, Base64.lastIndexOf(1102 / 199, "hr"), "Maltese"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(11 * 63, "wce"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("(?&", 92 - 23), threeLetterAlternatives, Base64.lastIndexOf(160 / 31, "h\u007f"), "Burmese"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("kgr", 884 / 164), null, JSON.indexOf("5=", 117 + 6), "Nauru"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("1/#", 35 * 21), null, Base64.lastIndexOf(38 + 54, "2?"), "Norwegian Bokmål"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("hcm", 860 / 124), null, JSON.indexOf("m`", 57 - 22), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(62 + 53, "=1%"), null, Base64.lastIndexOf(16 + 102, "82"), "Nepali"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-40 - -43, "m`j"), null, Base64.lastIndexOf(61 * 21, "oe"), "Ndonga"));

		// A fresh single-element list again, so this entry's extra key cannot leak into the lists
		// of earlier entries.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(60 - 2, "~nh"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(850 / 179, "jib"), threeLetterAlternatives, Base64.lastIndexOf(1064 / 229, "ji"), "Dutch"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(45 - -3, "~\u007f}"), null, JSON.indexOf("jk", 467 / 113), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("-+7", 33 * 3), null, Base64.lastIndexOf(46 - 16, "pp"), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("kdk", 1241 / 248), null, Base64.lastIndexOf(-46 - -43, "3,"), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(235 / 61, "mes"), null, JSON.indexOf("?$", 16 + 65), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(2 - -38, "fpk"), null, JSON.indexOf("\u007fk", -21 - -38), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(90 - 4, "941"), null, Base64.lastIndexOf(31 + 37, "+&"), "Occitan"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(82 + 93, "`zx"), null, JSON.indexOf("$&", 25 * 35), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("';'", 75 + 125), null, Base64.lastIndexOf(75 - 22, "z{"), "Oromo"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("jtn", 407 / 76), null, Base64.lastIndexOf(120 - 21, ",6"), "Oriya"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(176 / 41, "kvu"), null, JSON.indexOf("xk", 27 * 53), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-12 - 35, "!3="), null, Base64.lastIndexOf(57 * 39, "\u007fq"), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("\"?=", 73 + 9), null, JSON.indexOf("jr", 22 - -4), "Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("\u007f\u007f}", 49 * 63), null, Base64.lastIndexOf(1209 / 212, "uj"), "Polish"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(15 * 3, "}{|"), null, Base64.lastIndexOf(95 + 118, "%%"), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(21 * 7, "c{g"), null, Base64.lastIndexOf(1155 / 170, "vs"), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(230 / 45, "tsb"), null, JSON.indexOf(";>", 22 + 52), "Quechua"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("lph", 64 + 94), null, JSON.indexOf("/3", 32 - -61), "Romansh"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("+/5", 15 * 23), null, Base64.lastIndexOf(76 - 65, "yb"), "Kirundi"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("tre", 1523 / 232));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf(";%%", 38 + 35), threeLetterAlternatives, Base64.lastIndexOf(735 / 113, "th"), "Romanian, Moldavian, Moldovan"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(775 / 139, "wst"), null, JSON.indexOf("?;", 74 + 3), "Russian"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("mnf", 896 / 139), null, Base64.lastIndexOf(43 - -60, "5?"), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(27 + 110, "zke"), null, JSON.indexOf("iz", 43 + 15), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(53 * 59, "dj}"), null, JSON.indexOf("ve", 1261 / 250), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(51 * 47, ".0;"), null, JSON.indexOf("fr", -27 - 48), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(5 * 45, "2/&"), null, Base64.lastIndexOf(63 - 10, "fs"), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("h}z", 33 * 59), null, Base64.lastIndexOf(-59 - -18, "$?"), "Sango"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("7,(", 95 + 5), null, JSON.indexOf("pm", 432 / 139), "Sinhala, Sinhalese"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("&:8", 31 * 11));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("wim", 400 / 83), threeLetterAlternatives, JSON.indexOf("4#", 40 - -63), "Slovak"));

		addLanguage(new ISO639LanguageMapping(JSON.indexOf("uk~", 1017 / 160), null, JSON.indexOf("dt", 9 * 31), "Slovene"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("ujg", 533 / 86), null, JSON.indexOf("\"?", 55 * 55), "Samoan"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("b|r", 11 + 6), null, Base64.lastIndexOf(123 - 85, "ui"), "Shona"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("9$!", -60 - -6), null, Base64.lastIndexOf(13 * 15, "0+"), "Somali"));

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.indexOf("{w~", 5 + 53));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(51 * 3, "jkr"), threeLetterAlternatives, JSON.indexOf("wt", 503 / 125), "Albanian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(27 * 21, "dji"), null, JSON.indexOf("ww", 909 / 195), "Serbian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(49 * 11, "hoj"), null, JSON.indexOf(":9", 59 * 43), "Swati"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(59 * 17, "8#9"), null, Base64.lastIndexOf(-11 - 3, "!'"), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(21 * 35, ",5/"), null, JSON.indexOf("vs", 44 - 39), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("do|", 8 + 15), null, Base64.lastIndexOf(19 * 53, "<&"), "Swedish"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("wrg", 840 / 177), null, JSON.indexOf("#&", 60 - -20), "Swahili"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("=+&", 13 * 45), null, Base64.lastIndexOf(10 + 76, "\"6"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("|lf", -2 - -10), null, JSON.indexOf("wa", 223 / 67), "Telugu"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("sob", 31 * 25), null, JSON.indexOf("ue", 55 * 7), "Tajik"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("wld", 202 / 62), null, Base64.lastIndexOf(8 - 2, "ro"), "Thai"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("g}g", 53 * 39), null, Base64.lastIndexOf(51 - -5, "lp"), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("ppm", 136 / 32), null, JSON.indexOf("pn", 815 / 183), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("yic", 112 + 29), null, JSON.indexOf("xa", 122 - 78), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("%!=", 21 + 92), null, JSON.indexOf("-4", -1 - 38), "Tswana"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-55 - -42, "';;"), null, Base64.lastIndexOf(373 / 69, "qi"), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("ikm", 39 + 118), null, JSON.indexOf("qt", 15 * 11), "Turkish"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(12 - 11, "uql"), null, Base64.lastIndexOf(41 * 15, "3;"), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(685 / 102, "rf|"), null, Base64.lastIndexOf(1 - 12, "!\""), "Tatar"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(31 * 31, "55*"), null, Base64.lastIndexOf(35 * 35, "=="), "Twi"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(753 / 222, "wem"), null, JSON.indexOf("oe", 15 * 53), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(23 * 63, "|cl"), null, JSON.indexOf("n{", -62 - 7), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(442 / 69, "slz"), null, JSON.indexOf("pm", 1163 / 202), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(110 + 9, "\"*="), null, JSON.indexOf("..", 13 * 39), "Urdu"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("s}j", 974 / 144), null, JSON.indexOf("p|", 543 / 105), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("=)#", 39 + 36), null, Base64.lastIndexOf(-38 - 59, "ie"), "Venda"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf(" >=", 107 + 107), null, JSON.indexOf("> ", -48 - -24), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-7 - 21, "2**"), null, Base64.lastIndexOf(953 / 183, "si"), "Volapük"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-54 + 124, "1+&"), null, Base64.lastIndexOf(-2 - 51, "<-"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(29 - -29, "mtp"), null, JSON.indexOf("by", -66 - 41), "Wolof"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("hy}", 47 + 1), null, Base64.lastIndexOf(70 - 23, "wx"), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("xkg", 66 + 95), null, JSON.indexOf("}l", 355 / 87), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(23 * 53, ":+7"), null, JSON.indexOf("\u007fh", 1278 / 206), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(53 - 32, "o~v"), null, Base64.lastIndexOf(157 / 45, "ye"), "Zhuang, Chuang"));

		// Last entry that carries an alternative; the entries from here to the end of the method
		// use null for the list.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.lastIndexOf(9 * 11, " ,,"));
		addLanguage(new ISO639LanguageMapping(JSON.indexOf("atr", 36 - -23), threeLetterAlternatives, Base64.lastIndexOf(9 * 7, "e("), "Chinese"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(70 - 5, ";7/"), null, JSON.indexOf("5%", 49 * 31), "Zulu"));
		// Reached only when every addLanguage call above has completed; the result becomes the
		// value of the initialized field.
		return true;
	}

	/**
	 * Registers a mapping under its two-letter code, its primary three-letter code and each
	 * alternative. Existing entries with the same keys are replaced, not merged, and a replaced
	 * mapping may keep other keys that still point at it. A null mapping throws
	 * NullPointerException on the first field access, and a null code is stored under the HashMap
	 * null key.
	 */
	public synchronized static void addLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMappings.put(mapping.twoLetter, mapping);
		threeLetterMappings.put(mapping.threeLetter, mapping);
		// A null alternatives list means that only the primary three-letter key is added. A code
		// repeated in the list just puts the same key twice.
		if (mapping.threeLetterAlternatives != null)
			for (String code : mapping.threeLetterAlternatives)
				threeLetterMappings.put(code, mapping);
	}

	/**
	 * Removes entries by key, not by identity. Whatever mapping currently holds these codes is
	 * removed, even if it is a different object from the one passed in. The twoLetter,
	 * threeLetter and alternative three-letter keys are touched.
	 */
	public synchronized static void removeLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMappings.remove(mapping.twoLetter);
		threeLetterMappings.remove(mapping.threeLetter);
		// If this list differs from the one used at registration, keys added only through the old
		// list stay in threeLetterMappings and still resolve to the old mapping.
		if (mapping.threeLetterAlternatives != null)
			for (String code : mapping.threeLetterAlternatives)
				threeLetterMappings.remove(code);
	}

	/** Get ISO639 Language by ISO639 three letter language code
	 * @param iso639ThreeLetterCode three letter iso639 code
	 * @return ISO 639 Language mapping
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String iso639ThreeLetterCode)
	{
		// Matches primary and alternative three-letter codes alike and returns null for unknown
		// codes. Lookup is exact HashMap key equality, so letter case and surrounding whitespace
		// must match the stored key.
		return threeLetterMappings.get(iso639ThreeLetterCode);
	}

	/** Get ISO639 Language by ISO639 two letter language code 
	 * @param iso639TwoLetterCode two letter iso639 code
	 * @return ISO639 Language mapping
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String iso639TwoLetterCode)
	{
		// Exact-match lookup in the two-letter map with no case folding or trimming; returns null
		// when the key is absent.
		return twoLetterMappings.get(iso639TwoLetterCode);
	}

	/**
	 * Turns a language code or hyphenated tag into a three-letter code. It tries three shapes in
	 * order: a known three-letter code, then a known two-letter code, then the first two
	 * characters of a longer tag that contains a hyphen. Any other input gives null.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String language)
	{
		// Null and empty input both return null before any length check, so the later steps can
		// call length() without a null check.
		if (StringUtils.isEmpty(language))
			return null;

		// A known three-letter code is returned exactly as given, not replaced by the mapping's
		// primary threeLetter, so an alternative code comes back unchanged. An unknown
		// three-letter string fails the length-2 and longer-than-3 tests below and ends as null.
		if (language.length() == 3)
		{
			ISO639LanguageMapping tmpMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(language);
			if (tmpMapping != null)
				return language;
		}

		// A known two-letter code is converted to the mapping's primary three-letter code.
		if (language.length() == 2)
		{
			ISO639LanguageMapping tmpMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
			if (tmpMapping != null)
				return tmpMapping.threeLetter;
		}

		// For a tag such as ab-CD (length 5, contains a hyphen), only substring(0, 2), here ab, is
		// looked up in the two-letter map. Only the first two characters are used, whatever
		// precedes the hyphen, and a string longer than 3 without a hyphen is not examined at all.
		if (language.length() > 3 && language.contains("-"))
		{
			ISO639LanguageMapping tmpMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language.substring(0, 2));
			if (tmpMapping != null)
				return tmpMapping.threeLetter;
		}
		// Reached when none of the three shapes found a mapping.
		return null;
	}

	/**
	 * Returns a display name for a code of either length and falls back to the code itself. The
	 * three-letter map is tried first, so a string present in both maps takes its name from the
	 * three-letter entry.
	 */
	public static String determineCaptionLanguageName(String langCode)
	{
		// The input code is the default result, kept when no mapping or no usable name is found.
		String name = langCode;
		ISO639LanguageMapping mapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(langCode);
		if (mapping == null)
			mapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(langCode);
		if (mapping != null)
			name = mapping.name;
		// A mapping whose name is null or empty does not blank the result; the code is used
		// instead. For null input, no mapping is found unless one is stored under a null key, and
		// the method returns null.
		if (StringUtils.isEmpty(name))
			name = langCode;
		return name;
	}

}
