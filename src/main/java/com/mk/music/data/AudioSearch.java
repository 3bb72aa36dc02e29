/*
 * Builds a search feed URL from a user query. search() first rewrites the query through
 * lmSearchCorrections, which maps a fixed set of misspelled names to a set replacement spelling.
 * It then hands the query to searchLiveMixtapes, which picks a keyword or artist URL form from the
 * number argument and adds a page parameter when location is non-zero. The class keeps no state
 * between calls, so the methods can be called in any order.
 */
package com.mk.music.data;

import android.net.Uri;

import com.mk.music.loaders.LMMixtapesLoader;

/**
 * Takes in search query and creates URL for feed. Searches by keyword or
 * artist.
 */
public class AudioSearch {

	// Search Data Sources
	private static final String LIVEMIXTAPES_SEARCH_KEYWORD = "http://mobile.livemixtapes.com/main.php?search=";
	/**
	 * Artist searches put the name in this path rather than in a query parameter, with spaces
	 * turned into underscores before encoding.
	 */
	private static final String LIVEMIXTAPES_SEARCH_ARTIST = "http://mobile.livemixtapes.com/artists/";

	private static final String CRACK_MIXTAPES_SEARCH_URL = "http://crackmixtapes.com/search/";

	/**
	 * Values of the number argument of searchLiveMixtapes; any other number gets the keyword form.
	 */
	public static final int KEYWORD = 401;
	public static final int ARTIST = 400;

	/**
	 * Appended to every URL that searchLiveMixtapes builds, in both the keyword and the artist
	 * form.
	 */
	private static final String RESULTS_PER_PAGE = "&l=100";
	/**
	 * Followed by the location value and added only when location is non-zero, so location 0
	 * yields a URL with no page parameter.
	 */
	private static final String PAGE = "&p=";

	/**
	 * Only keyword-form URLs carry this sort parameter; artist-form URLs never do.
	 */
	private static final String NEWEST = "&sort=newest";

	/**
	 * Every source value, including ones that match no case, takes the same path: the query is
	 * corrected and passed to searchLiveMixtapes with number and location unchanged. The result
	 * therefore depends only on query, number and location. query must not be null, because the
	 * corrections call equalsIgnoreCase on it.
	 */
	public String search(int source, String query, int number, int location) {

		String url;
		switch (source) {
		case LMMixtapesLoader.ID_LM_ARTIST_SEARCH:
			query = lmSearchCorrections(query);
			url = searchLiveMixtapes(query, number, location);
			break;
		case LMMixtapesLoader.ID_LM_TRACK_SEARCH:
			query = lmSearchCorrections(query);
			url = searchLiveMixtapes(query, number, location);
			break;
		case LMMixtapesLoader.ID_LM_KEYWORD_SEARCH:
			query = lmSearchCorrections(query);
			url = searchLiveMixtapes(query, number, location);
			break;
		default:
			query = lmSearchCorrections(query);
			url = searchLiveMixtapes(query, number, location);
			break;
		}

		return url;
	}

	/**
	 * Builds the URL for one page of results, with number picking the form and location the page.
	 * Example: keyword query "wiz khalifa" with location 3 gives the keyword base followed by
	 * "wiz+khalifa&l=100&sort=newest&p=3".
	 */
	public String searchLiveMixtapes(String query, int number, int location) {
		String url;
		switch (number) {
		case KEYWORD:
			if (location == 0) {
				// Uri.encode is told to leave spaces alone, and they are then turned into plus
				// signs; other reserved characters are percent-encoded, so "a$ap mob" becomes
				// "a%24ap+mob".
				url = LIVEMIXTAPES_SEARCH_KEYWORD
						+ Uri.encode(query, " ").replace(" ", "+")
						+ RESULTS_PER_PAGE + NEWEST;
			} else {
				url = LIVEMIXTAPES_SEARCH_KEYWORD
						+ Uri.encode(query, " ").replace(" ", "+")
						+ RESULTS_PER_PAGE + NEWEST + PAGE
						+ location;
			}
			break;
		case ARTIST:
			if (location == 0) {
				// Spaces become underscores before encoding, so Uri.encode never sees them. For
				// example, "wiz khalifa" gives the artist base followed by "wiz_khalifa&l=100".
				url = LIVEMIXTAPES_SEARCH_ARTIST + Uri.encode(query.replace(" ", "_"))
						+ RESULTS_PER_PAGE;
			} else {
				url = LIVEMIXTAPES_SEARCH_ARTIST + Uri.encode(query.replace(" ", "_"))
						+ RESULTS_PER_PAGE + PAGE + location;
			}
			break;
		default:
			// Number values other than KEYWORD and ARTIST fall back to the keyword form, with the
			// same encoding and parameters.
			if (location == 0) {
				url = LIVEMIXTAPES_SEARCH_KEYWORD
						+ Uri.encode(query, " ").replace(" ", "+")
						+ RESULTS_PER_PAGE + NEWEST;
			} else {
				url = LIVEMIXTAPES_SEARCH_KEYWORD
						+ Uri.encode(query, " ").replace(" ", "+")
						+ RESULTS_PER_PAGE + NEWEST + PAGE + location;
			}
			break;
		}

		return url;
	}

	// search corrections
	private String lmSearchCorrections(String query) {

		// Each test is a whole-string, case-insensitive match with no trimming, so "JCOLE" matches
		// but " jcole" does not. The first matching branch wins and later branches are not
		// checked. Every replacement is lower case whatever the input case was.
		if (query.equalsIgnoreCase("jcole") || query.equalsIgnoreCase("jcol")
				|| query.equalsIgnoreCase("j col")
				|| query.equalsIgnoreCase("j cole")) {
			query = "j. cole";

		} else if (query.equalsIgnoreCase("nippssey hussle")
				|| query.equalsIgnoreCase("nipssey hussle")
				|| query.equalsIgnoreCase("nippsey hussle")
				|| query.equalsIgnoreCase("nippssey husle")
				|| query.equalsIgnoreCase("nipssey husle")
				|| query.equalsIgnoreCase("nippsey husle")
				|| query.equalsIgnoreCase("nippssey hustle")
				|| query.equalsIgnoreCase("nipssey hustle")
				|| query.equalsIgnoreCase("nippsey hustle")
				|| query.equalsIgnoreCase("nippssey hustle")
				|| query.equalsIgnoreCase("nipssey hustle")
				|| query.equalsIgnoreCase("nippsey hustle")
				|| query.equalsIgnoreCase("nipsey hustle")) {
			query = "nipsey hussle";

		} else if (query.equalsIgnoreCase("wiz kalifa")) {
			query = "wiz khalifa";

		} else if (query.equalsIgnoreCase("ti")) {
			query = "t.i";

		} else if (query.equalsIgnoreCase("big krit")
				|| query.equalsIgnoreCase("big crit")) {
			query = "big k.r.i.t";

		} else if (query.equalsIgnoreCase("fabulous")) {
			query = "fabolous";

		} else if (query.equalsIgnoreCase("bob")) {
			query = "b.o.b";

		} else if (query.equalsIgnoreCase("2 chains")) {
			query = "2 chainz";

		} else if (query.equalsIgnoreCase("fetty wop")) {
			query = "fetty wap";

		} else if (query.equalsIgnoreCase("cheif keef")
				|| query.equalsIgnoreCase("cheif keith")
				|| query.equalsIgnoreCase("chief keith")
				|| query.equalsIgnoreCase("chief ceef")
				|| query.equalsIgnoreCase("cheef keef")) {
			query = "chief keef";

		} else if (query.equalsIgnoreCase("lil snoop")) {
			query = "lil snupe";

		} else if (query.equalsIgnoreCase("kdot")) {
			query = "k-dot";

		} else if (query.equalsIgnoreCase("doeb")) {
			query = "doe b";

		} else if (query.equalsIgnoreCase("absoul")
				|| query.equalsIgnoreCase("ab soul")) {
			query = "ab-soul";

		} else if (query.equalsIgnoreCase("les")) {
			query = "le$";

		} else if (query.equalsIgnoreCase("smoke diza")
				|| query.equalsIgnoreCase("smoke dizza")) {
			query = "smoke dza";

		} else if (query.equalsIgnoreCase("kcamp")
				|| query.equalsIgnoreCase("cheef keef")) {
			query = "k-camp";

		} else if (query.equalsIgnoreCase("tory lanes")) {
			query = "tory lanez";

		} else if (query.equalsIgnoreCase("mackonen")
				|| query.equalsIgnoreCase("mackonnen")
				|| query.equalsIgnoreCase("i love mackonen")
				|| query.equalsIgnoreCase("i love mackonnen")
				|| query.equalsIgnoreCase("i luv mackonen")
				|| query.equalsIgnoreCase("i lov mackonnen")
				|| query.equalsIgnoreCase("i love makonnen")
				|| query.equalsIgnoreCase("i love makonnen")
				|| query.equalsIgnoreCase("i luv makonnen")
				|| query.equalsIgnoreCase("i lov makonnen")) {
			query = "ilovemakonnen";

		} else if (query.equalsIgnoreCase("igy azala")
				|| query.equalsIgnoreCase("iggy azala")) {
			query = "iggy azalea";

		} else if (query.equalsIgnoreCase("dee1")
				|| query.equalsIgnoreCase("dee 1")) {
			query = "dee-1";

		} else if (query.equalsIgnoreCase("gucci main")) {
			query = "gucci mane";

		} else if (query.equalsIgnoreCase("asap")) {
			// Because matching is on the whole string, "asap" and "asap mob" each match only
			// themselves, and a longer query that starts with "asap" is left as typed.
			query = "a$ap";

		} else if (query.equalsIgnoreCase("asap mob")) {
			query = "a$ap mob";

		} else if (query.equalsIgnoreCase("asap ty")
				|| query.equalsIgnoreCase("asap tyy")
				|| query.equalsIgnoreCase("asap tye")
				|| query.equalsIgnoreCase("asap tie")) {
			query = "a$ap tyy";

		} else if (query.equalsIgnoreCase("trap a holics")) {
			query = "trap-a-holics";

		} else if (query.equalsIgnoreCase("trey songs")
				|| query.equalsIgnoreCase("tre songs")
				|| query.equalsIgnoreCase("tre songz")) {
			query = "trey songz";

		} else if (query.equalsIgnoreCase("lil dirk")) {
			query = "lil durk";

		} else if (query.equalsIgnoreCase("don kennedy")) {
			query = "dom kennedy";

		} else if (query.equalsIgnoreCase("currensy")
				|| query.equalsIgnoreCase("currency")) {
			query = "curren$y";

		} else if (query.equalsIgnoreCase("pusha t")) {
			query = "push-t";

		} else if (query.equalsIgnoreCase("jada kiss")
				|| query.equalsIgnoreCase("jaddakiss")
				|| query.equalsIgnoreCase("jada kiss")) {
			query = "jadakiss";

		} else if (query.equalsIgnoreCase("joey badass")
				|| query.equalsIgnoreCase("joey bad ass")) {
			query = "joey bada$$";

		} else if (query.equalsIgnoreCase("piles")) {
			query = "plies";

		} else if (query.equalsIgnoreCase("loyd banks")) {
			query = "lloyd banks";

		} else if (query.equalsIgnoreCase("zeytoven")
				|| query.equalsIgnoreCase("zeytovan")
				|| query.equalsIgnoreCase("zaytovan")) {
			query = "zaytoven";

		} else if (query.equalsIgnoreCase("young geezy")) {
			query = "young jeezy";
		} else if (query.equalsIgnoreCase("travis scott")
				|| query.equalsIgnoreCase("travis scot")) {
			query = "travi$ scott";
		} else if (query.equalsIgnoreCase("tity boy")
				|| query.equalsIgnoreCase("titty boy")) {
			query = "titi boi";
		} else if (query.equalsIgnoreCase("shorty low")
				|| query.equalsIgnoreCase("shawty low")
				|| query.equalsIgnoreCase("shorty lo")) {
			query = "shawty lo";
		} else if (query.equalsIgnoreCase("tpain")
				|| query.equalsIgnoreCase("t pain")) {
			query = "t-pain";
		} else if (query.equalsIgnoreCase("rich da kid")) {
			query = "rich the kid";

		} else if (query.equalsIgnoreCase("jayz")
				|| query.equalsIgnoreCase("jay z")) {
			query = "jay-z";

		} else if (query.equalsIgnoreCase("the joker")) {
			query = "tha joker";
		} else if (query.equalsIgnoreCase("acorn")) {
			query = "akon";
		} else if (query.equalsIgnoreCase("french montanna")) {
			query = "french montana";
		}

		// A query that matched no branch reaches here unchanged, keeping its original case and
		// spacing.
		return query;

	}

}
