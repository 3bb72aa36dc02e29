/*
 * Fetches a mixtape listing page in the background and turns its HTML into a list of
 * MusicPlayerFeed entries. loadInBackground calls getData, which downloads the page with jsoup; on
 * an IOException it goes through retry, which re-enters getData with the same URL and then with a
 * mobile-site URL. retrieveFromNetwork picks the desktop or mobile parser by URL prefix, and the
 * desktop parser hands off to the mobile one when it finds no desktop containers. Both parsers
 * append to the shared musicPlayerFeed field, and nothing shown resets the retry counters during
 * the loader's life.
 */
package com.mk.music.loaders;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.mk.music.App;
import com.mk.music.Constants;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.utils.WeakHandler;
import com.mk.music.utils.WrappedAsyncTaskLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchMixtapesLoader extends WrappedAsyncTaskLoader<List<MusicPlayerFeed>> {

	/**
	 * Desktop, club and indy hosts each end with "/", so relative hrefs can be appended directly
	 * and startsWith checks match only these hosts.
	 */
	private static final String LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://www.livemixtapes.com/";
	private static final String CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://club.livemixtapes.com/";
	private static final String INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://indy.livemixtapes.com/";
	
	/**
	 * The mobile host has no trailing slash, so a mobile href such as "/m/1.html" is appended
	 * as-is.
	 */
	private static final String LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL = "http://mobile.livemixtapes.com";

	public static final String URL_MEDIASTORE = "media_store";
	public static final String URL_MY_DOWNLOADS = "my_downloads";
	
	/**
	 * Each listing URL starts with the desktop or indy base, so retrieveFromNetwork sends these
	 * pages to liveMixtapes.
	 */
	public static final String URL_MAJOR_ALL = LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?l=128";
	public static final String URL_MAJOR_NEW = LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?show=new&l=150&p=0";
	public static final String URL_MAJOR_POPULAR = LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?l=48&sort=highscore";
	public static final String URL_MAJOR_CLASSIC = LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?l=48&sort=oldest";
	public static final String URL_MAJOR_UPCOMING = LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?show=unreleased";
	
	public static final String URL_INDY_ALL = INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?l=128";
	public static final String URL_INDY_NEW = INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?show=new&l=150&p=0";
	public static final String URL_INDY_POPULAR = INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?l=48&sort=highscore";
	public static final String URL_INDY_CLASSIC = INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?l=48&sort=oldest";
	public static final String URL_INDY_UPCOMING = INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL
			+ "main.php?show=unreleased";
	

	/**
	 * Results accumulate here across parser calls; liveMixtapes and liveMixtapesMobile both add to
	 * and return this same list.
	 */
	private ArrayList<MusicPlayerFeed> musicPlayerFeed = new ArrayList<MusicPlayerFeed>();
	private String mUrl;
	private String mMixtapeCategory;

	/**
	 * Read once when the loader is built; RETRIES bounds both the same-URL and the mobile-URL
	 * attempts, and CONNECTION_TIMEOUT is in seconds.
	 */
	private int RETRIES = App.getSharedPrefsKeyNetworkRetry();
	private int CONNECTION_TIMEOUT = App.getSharedPrefsKeyNetworkTimeout();
	
	/**
	 * Attempts already spent by retry on the original URL and on the mobile URL; since nothing
	 * shown resets them, one loader makes at most 1 + 2 × RETRIES fetches.
	 */
	private int count = 0;
	private int mobileCount = 0;
	
    public SearchMixtapesLoader(Context context, String url, String mixtapeCategory) {
        super(context);
        this.mUrl = url;
        this.mMixtapeCategory = mixtapeCategory;
    }

    @Override
    public List<MusicPlayerFeed> loadInBackground() {
    	ArrayList<MusicPlayerFeed> mixtapes = null;
		try {
			final Document doc = getData(mUrl);
			if (doc != null && !TextUtils.isEmpty(doc.toString())) {
				mixtapes = retrieveFromNetwork(doc);
			} else {
				mixtapes = new ArrayList<MusicPlayerFeed>();
			}
		} catch (Exception e) {
			mixtapes = new ArrayList<MusicPlayerFeed>();
		}
        return mixtapes;
    }

	private ArrayList<MusicPlayerFeed> retrieveFromNetwork(Document doc) {
		// Desktop hosts are tested first, and each URL matches at most one branch; any other URL
		// gives an empty list.
		final ArrayList<MusicPlayerFeed> mixtapes;
		// livemixtapes desktop and mobile pages
		if (!TextUtils.isEmpty(this.mUrl)
				&& (mUrl.startsWith(LIVEMIXTAPES_MIXTAPE_BASE_URL) || (mUrl.startsWith(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL) || mUrl.startsWith(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL)))) {
			mixtapes = liveMixtapes(this.mMixtapeCategory, doc);
		} else if (!TextUtils.isEmpty(this.mUrl)
				&& mUrl.startsWith(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL)) {
			mixtapes = liveMixtapesMobile(this.mMixtapeCategory, doc);
		} else {
			mixtapes = new ArrayList<MusicPlayerFeed>();
		}
		return mixtapes;
	}
	
	private Document getData(final String url) {
		Document doc = null;
		try {
			// jsoup takes the timeout in milliseconds, so a stored value of 10 becomes 10000 ms.
			doc = Jsoup
					.connect(url)
					.timeout(CONNECTION_TIMEOUT*1000)
					.userAgent(Constants.MOBILE_USER_AGENT)
					.referrer(Constants.HTTP_REFERER)
					.method(Connection.Method.GET)
					.execute().parse();
			if (doc == null) {
				final WeakHandler handler = new WeakHandler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						retry(url);
					}
				}, 2000);
			}
		} catch (IOException e) {
			// An IOException, timeouts included, passes the same URL to retry, whose result
			// becomes this call's return value.
			doc = retry(url);
		}
		return doc;
	}

	// Retries the same url first, then falls back to the mobile site
	private Document retry(String url) {
		// With RETRIES = 2, failures 1 and 2 refetch the same URL (count 1, 2), failures 3 and 4
		// use the mobile URL (mobileCount 1, 2), and failure 5 returns null; each attempt runs
		// nested inside the previous one's catch.
		if (count < RETRIES) {
			count = count + 1;
			return getData(url);
		}
		else if (mobileCount < RETRIES) {
			mobileCount = mobileCount + 1;
			
			if (url.startsWith("http://indy")) {
				String mobileUrl = url.replace("http://indy", "http://mobile");
				mobileUrl = mobileUrl.replace(".com", ".com/indy");
				return getData(mobileUrl);
			} else {
				String mobileUrl = url.replace("http://www", "http://mobile");
				return getData(mobileUrl);
			}
			
		}
		return null;
	}
	
	public ArrayList<MusicPlayerFeed> liveMixtapes(String mixtapeCategory, Document doc) {
		if (doc != null) {
			// Desktop layout has one mixtape_container per mixtape; when none are found, or there
			// is no document, the same document goes to liveMixtapesMobile.
			final Elements containers = doc.body().getElementsByClass("mixtape_container");
			if (!containers.isEmpty()) {
				final int size = containers.size();
				for (int i = 0; i < size; i++) {
					Element element = containers.get(i);
					final MusicPlayerFeed feed = new MusicPlayerFeed();
					
					// first() gives null when a container lacks a mixtape_title, mixtape_djs or
					// img child; the resulting exception ends parsing and loadInBackground returns
					// an empty list.
					String title = element.getElementsByClass("mixtape_title").first().text();
					final String cleanedTitle = cleanTitleText(title).toString();
					if (!TextUtils.isEmpty(cleanedTitle)) {
						feed.setTitle(cleanedTitle);
						// "Artist - Tape" becomes artist "Artist" and title "Tape" after
						// removeProduction; a title without a spaced dash keeps the whole cleaned
						// text and sets no artist.
						final List<String> splitTitle = splitTitle(cleanedTitle);
						if (splitTitle != null && splitTitle.size() > 1) {
							feed.setArtist(splitTitle.get(0));
							feed.setTitle(com.mk.music.utils.TextUtils.removeProduction(splitTitle.get(1)));
						}
					}

					final String dj = element.getElementsByClass("mixtape_djs").first().text();
					feed.setDj(dj);
					
					// Prefer tn_cover.jpg; otherwise fall back to the last image in the container
					String smallImage = element.select("img[src]").first().attr("src");
					if (!smallImage.contains("tn_cover.jpg")) {
						smallImage = element.select("img[src]").last().attr("src");
					}
					
					if (!smallImage.startsWith("http://") && !smallImage.startsWith("https://")) {
						feed.setSmallImage("http://"+smallImage);
						feed.setImage("http://"+smallImage.replace("tn_", ""));
					} else {
						feed.setSmallImage(smallImage);
						feed.setImage(smallImage.replace("tn_", ""));
					}
					
					// Uses the text of all mixtape_djs elements, while dj above uses only the
					// first.
					final String trackSearchString = element.getElementsByClass("mixtape_djs").text();
					feed.setTrackSearchResult(trackSearchString);
					
					// Absolute club or indy links are kept; any other href is treated as relative
					// to the desktop base.
					final String link = element.getElementsByClass("mixtape_title").first().select("a[href]").first().attr("href");
					if (!TextUtils.isEmpty(link)) {
						if (link.contains(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
							feed.setLink(link);
						} else if (link.contains(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
							feed.setLink(link);
						} else {
							feed.setLink(LIVEMIXTAPES_MIXTAPE_BASE_URL + link);
						}
					}
					if (!TextUtils.isEmpty(feed.getLink())) {
						feed.setShareLink(feed.getLink());
					}
					
					feed.setType("mixtape");
					
					if (!TextUtils.isEmpty(feed.getLink())
							&& !feed.getLink().contains("/certified-clubtapes") 
							&& !feed.getLink().contains("mixtapes/37995/future-purple-reign.html")) {
						musicPlayerFeed.add(feed);
					} else {
						musicPlayerFeed.add(feed);
					}
				}
			} else {
				musicPlayerFeed = liveMixtapesMobile(mixtapeCategory, doc);
			}
		} else {
			musicPlayerFeed = liveMixtapesMobile(mixtapeCategory, doc);
		}
		return musicPlayerFeed;
	}
	
	public ArrayList<MusicPlayerFeed> liveMixtapesMobile(String mixtapeCategory, Document doc) {
		if (doc != null) {
			// Mobile layout has one div.mt_cont per mixtape; with no containers nothing falls
			// back, and the list is returned as it stands.
			final Elements containers = doc.body().select("div.mt_cont");
			if (!containers.isEmpty()) {
				final int size = containers.size();
				for (int i = 0; i < size; i++) {
					Element element = containers.get(i);
					final MusicPlayerFeed feed = new MusicPlayerFeed();
					
					final String title = element.select("div.mt_title").text();
					final String cleanedTitle = cleanTitleText(title).toString();
					if (!TextUtils.isEmpty(cleanedTitle)) {
						feed.setTitle(cleanedTitle);
						final List<String> splitTitle = splitTitle(cleanedTitle);
						if (splitTitle != null && splitTitle.size() > 1) {
							feed.setArtist(splitTitle.get(0));
							feed.setTitle(com.mk.music.utils.TextUtils.removeProduction(splitTitle.get(1)));
							// Mobile entries also keep the raw second part as album title, without
							// removeProduction.
							feed.setAlbumTitle(splitTitle.get(1).toString());
						}
					}
					final String dj = element.select("div.mt_djs").select("a").text();
					feed.setDj(dj);
					
					// Prefer tn_cover.jpg; otherwise fall back to the last image in the container
					String smallImage = element.select("img[src]").first().attr("src");
					if (!smallImage.contains("tn_cover.jpg")) {
						smallImage = element.select("img[src]").last().attr("src");
					}
					
					if (!smallImage.startsWith("http://") && !smallImage.startsWith("https://")) {
						feed.setSmallImage("http://"+smallImage);
						feed.setImage("http://"+smallImage.replace("tn_", ""));
					} else {
						feed.setSmallImage(smallImage);
						feed.setImage(smallImage.replace("tn_", ""));
					}

					String link = element.getElementsByClass("mt_title").first().select("a[href]").first().attr("href");
					if (!TextUtils.isEmpty(link)) {
						if (link.contains(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
							feed.setLink(link);
						} else if (link.contains(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
							feed.setLink(link);
						} else {
							// Relative hrefs here are prefixed with the mobile base, which has no
							// trailing slash.
							feed.setLink(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL + link);
						}
					}
					// Unlike the desktop parser, this copies the share link even when no link was
					// set.
					feed.setShareLink(feed.getLink());
					
					feed.setType("mixtape");
					
					if (!TextUtils.isEmpty(feed.getLink())
							&& !feed.getLink().contains("/certified-clubtapes") 
							&& !feed.getLink().contains("mixtapes/37995/future-purple-reign.html")) {
						musicPlayerFeed.add(feed);
					} else {
						musicPlayerFeed.add(feed);
					}
				}
			}
		}
		return musicPlayerFeed;
	}

	/**
	 * Each step works on the result of the one before, so ".-Tape" loses its dot, then its dash,
	 * giving "Tape"; the result is trimmed.
	 */
	private static String cleanTitleText(String title) {
		title = title.replaceFirst("^\\d+(!?(50.*?cent|40.*?glock|2.*?chainz))", ""); // Removes leading digits run together with 50 Cent, 40 Glock or 2 Chainz
		title = title.replace(" Ft[^\\.]", " Ft "); // Replaces the literal text " Ft[^\\.]" with " Ft "
		title = title.replaceFirst("^\\.+", ""); // Removes leading dots
		title = title.replaceFirst("^\\-+", ""); // Removes leading dashes
		title = title.replaceFirst("^\\s\\-+", ""); // Removes a leading space followed by dashes
		title = title.replaceFirst("(\\(\\d+:\\d+\\))", ""); // Removes the first duration such as (5:23)
		return title.trim();
	}
	
	/**
	 * Splits only on a dash with whitespace on both sides, so "A-B - Tape" gives ["A-B", "Tape"];
	 * "A - B - C" gives three parts, and callers read only the first two.
	 */
	private static List<String> splitTitle(String title) {
		final String[] split = title.split("\\s* - \\s*"); // \\s* means zero or more spaces with trim
		return Arrays.asList(split);
	}
}
