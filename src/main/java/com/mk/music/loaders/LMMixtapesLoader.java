package com.mk.music.loaders;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.mk.music.App;
import com.mk.music.Constants;
import com.mk.music.data.AudioGetMyLibrary;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.utils.WeakHandler;
import com.mk.music.utils.WrappedAsyncTaskLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads a MusicPlayerFeed list for one loader id. It returns either the local library or an HTML
 * page fetched with Jsoup and parsed into items. Any failure gives an empty list instead of an
 * exception.
 */
@SuppressWarnings("unused")
public class LMMixtapesLoader extends WrappedAsyncTaskLoader<List<MusicPlayerFeed>> {

    public static final int ID_HIP_HOP = 10;
    public static final int ID_EDM = 11;
    public static final int ID_FAVOURITES = 12;
    public static final int ID_MEDIASTORE = 113;
    public static final int ID_MY_DOWNLOADS = 112;
    public static final int ID_HIP_HOP_MORE = 114;
    public static final int ID_EDM_MORE = 115;
    public static final int ID_LM_ARTIST_SEARCH = 121;
    public static final int ID_LM_TRACK_SEARCH = 122;
    public static final int ID_LM_KEYWORD_SEARCH = 123;
    public static final int ID_CM_SEARCH = 124;
    public static final int ID_PLAYLIST = 125;
    public static final int ID_STACK_OR_STARVE = 126;


    private final static Pattern thumbnailPattern = Pattern.compile("tn_cover.jpg");
    private final static Pattern mobilePattern = Pattern.compile("http://www");
    private final static Pattern indyPattern = Pattern.compile(".com");
    private final static Pattern clubPattern = Pattern.compile(".com");
    private final static Pattern httpPattern = Pattern.compile("http://");
    private final static Pattern httpsPattern = Pattern.compile("https://");
    private final static Pattern newPattern = Pattern.compile("\\(New\\)");
    private final static Pattern newTodayPattern = Pattern.compile("\\(New Today\\)");
    private final static Pattern titlePattern1 = Pattern.compile("^\\d+(!?(50.*?cent|40.*?glock|2.*?chainz))");
    private final static Pattern titlePattern2 = Pattern.compile("^\\.+");
    private final static Pattern titlePattern3 = Pattern.compile("^\\-+");
    private final static Pattern titlePattern4 = Pattern.compile("^\\s\\-+");
    private final static Pattern titlePattern5 = Pattern.compile("(\\(\\d+:\\d+\\))");
    private final static Pattern featurePattern = Pattern.compile(" Ft[^\\.]");
    private final static Pattern splitPattern = Pattern.compile("\\s* - \\s*");
    /**
     * Page size as text, spliced into the query strings of the list URLs below. p=0 is the first
     * page.
     */
    public final static String RESULTS_PER_PAGE = "75";
    private final static String LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL = "http://mobile.livemixtapes.com";
    /**
     * The form without a trailing slash prefixes relative links in liveMixtapesMobile. This form
     * prefixes track-search links and is used in prefix checks.
     */
    private final static String LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://mobile.livemixtapes.com/";
    private final static String CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://club.livemixtapes.com/";
    private final static String INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://indy.livemixtapes.com/";
    public final static String URL_HIP_HOP = "http://mobile.livemixtapes.com/main.php?l=" + RESULTS_PER_PAGE + "&p=0";
    public final static String URL_EDM = "http://mobile.livemixtapes.com/club/main.php?l=" + RESULTS_PER_PAGE + "&p=0";
    /**
     * These are not URLs. loadInBackground matches them, ignoring case, to pick a local source
     * instead of fetching.
     */
    public final static String URL_MY_DOWNLOADS = "my_downloads";
    public final static String URL_MEDIASTORE = "media_store";

    private ArrayList<MusicPlayerFeed> musicPlayerFeed, mixtapes, newTodayMixtapes, newMixtapes;
    private String mUrl;

    public LMMixtapesLoader(Context context) {
        super(context);
    }

    public LMMixtapesLoader(Context context, String url) {
        super(context);
        mUrl = url;
    }

    /**
     * The local keys are checked before any fetch. The media-store key returns null, not a list. A
     * null or empty page gives an empty list, and so does any exception, including one thrown
     * while parsing.
     */
    @Override
    public List<MusicPlayerFeed> loadInBackground() {
        Document doc = null;

        ArrayList<MusicPlayerFeed> feed = null;
        try {
            if (!TextUtils.isEmpty(mUrl)) {
                if (mUrl.equalsIgnoreCase(URL_MY_DOWNLOADS)) {
                    return new AudioGetMyLibrary(new WeakReference<Context>(getContext())).getData();
                }

                if (mUrl.equalsIgnoreCase(URL_MEDIASTORE)) {
                    return feed;
                }

                doc = getData(mUrl);
            }

            if (doc == null || TextUtils.isEmpty(doc.toString())) {
                feed = new ArrayList<>();
            } else {
                // getId is the id the loader was registered under. Only ID_LM_TRACK_SEARCH gets
                // the track parser.
                switch (getId()) {
                    case ID_LM_TRACK_SEARCH: {
                        feed = liveMixtapesTrackSearch(doc);
                        break;
                    }
                    default: {
                        feed = retrieveFromNetwork(doc);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            feed = new ArrayList<>();
        }
        return feed;
    }

    /**
     * Only URLs under the known site prefixes are parsed, all with the same parser. Any other URL
     * yields an empty list.
     */
    private ArrayList<MusicPlayerFeed> retrieveFromNetwork(Document document) {
        ArrayList<MusicPlayerFeed> musicPlayerFeed = new ArrayList<>();
        if (!TextUtils.isEmpty(mUrl) && mUrl.startsWith(LIVEMIXTAPES_MIXTAPE_BASE_URL)
                || mUrl.startsWith(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL)
                || mUrl.startsWith(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
            musicPlayerFeed = liveMixtapesMobile(document);
        } else if (!TextUtils.isEmpty(mUrl) && mUrl.startsWith(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL)) {
            musicPlayerFeed = liveMixtapesMobile(document);
        } else {
            return musicPlayerFeed;
        }
        return musicPlayerFeed;
    }

    Document mDoc = null;
    /**
     * Read once per loader from shared preferences. The timeout is in seconds and is multiplied by
     * 1000 for Jsoup.
     */
    private int RETRIES = App.getSharedPrefsKeyNetworkRetry();
    private int CONNECTION_TIMEOUT = App.getSharedPrefsKeyNetworkTimeout();
    /**
     * count is shared by every retry on this loader, so RETRIES caps the extra attempts in total,
     * not per call.
     */
    private int count = 0, mobileCount = 0;;

    /**
     * Methods that gets a doc object from a url
     */
    public Document getData(final String url) {
        try {
            mDoc = Jsoup.connect(url)
                    .timeout(CONNECTION_TIMEOUT * 1000)
                    .userAgent(Constants.MOBILE_USER_AGENT)
                    .referrer(Constants.HTTP_REFERER)
                    .method(Connection.Method.GET)
                    .execute()
                    .parse();

            // retry
            if (mDoc == null) {
                WeakHandler waitHandler = new WeakHandler(Looper.getMainLooper());
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retry(url);
                    }
                }, 2000L);
            }
        } catch (Exception e) {
            retry(url);
        }
        return mDoc;
    }

    /**
     * Method to retry the doc get
     */
    private void retry(final String url) {
        // The recursion is bounded by count. With RETRIES = 3, a URL that keeps failing is tried 4
        // times in all.
        if (count < RETRIES) {
            count++;
            getData(url);
        }
    }

    /**
     * Method that parse a Livemixtapes document and converts it to a list of MusicPlayerFeed
     */
    public ArrayList<MusicPlayerFeed> liveMixtapesMobile(Document doc) {

        // Parses every "mt_cont" block into an item. "New Today" items come first, then "(New)"
        // items, then the rest, each group in page order, with duplicates dropped. A block without
        // a title link or image throws, and the whole page then comes back empty through
        // loadInBackground's catch.
        int k, size;
        Element loElement = null;
        Elements loElements = null;
        musicPlayerFeed = new ArrayList<>();
        newTodayMixtapes = new ArrayList<>();
        newMixtapes = new ArrayList<>();
        mixtapes = new ArrayList<>();

        if (doc != null) {
            loElements = doc.getElementsByClass("mt_cont");

            if (!loElements.isEmpty()) {
                for (k = 0, size = loElements.size(); k < size; k++) {
                    loElement = loElements.get(k);
                    MusicPlayerFeed feed = new MusicPlayerFeed();
                    // The title is cleaned before it is split. For example, "Artist - Tape (New)"
                    // gives artist "Artist" and title "Tape (New)". Parts after the second are
                    // ignored.
                    String title = cleanTitleText(loElement.getElementsByClass("mt_title").first().text());

                    if (!TextUtils.isEmpty(title)) {
                        feed.setTitle(title);
                        List<String> list = splitTitle(title);

                        if (list != null && list.size() > 1) {
                            feed.setArtist(list.get(0));
                            feed.setTitle(list.get(1));
                            // title now holds only the part after the artist, so the New markers
                            // below are looked for there.
                            title = feed.getTitle();
                            feed.setAlbumTitle(list.get(1).toString());
                        }
                    }

                    String mixtapeDj = loElement.getElementsByClass("mt_djs").select("a").text();
                    feed.setDj(mixtapeDj);
                    String imageLink = loElement.select("img[src]").first().attr("src");

                    // When the first image is not a thumbnail, the last image in the block is used
                    // instead.
                    if (!imageLink.contains("tn_cover.jpg")) {
                        imageLink = loElement.select("img[src]").last().attr("src");
                    }

                    if (imageLink.startsWith(httpPattern.pattern()) || imageLink.startsWith(httpsPattern.pattern())) {
                        feed.setSmallImage(imageLink);

                        if (imageLink.endsWith("tn_cover.jpg")) {
                            feed.setImage(thumbnailPattern.matcher(imageLink).replaceAll("cover.jpg"));
                        } else {
                            feed.setImage(imageLink);
                        }
                    } else {
                        feed.setSmallImage("http://" + imageLink);

                        if (imageLink.endsWith("tn_cover.jpg")) {
                            feed.setImage("http://" + thumbnailPattern.matcher(imageLink).replaceAll("cover.jpg"));
                        } else {
                            feed.setImage("http://" + imageLink);
                        }
                    }

                    String mixtapeLink = loElement.getElementsByClass("mt_title").first().select("a[href]").first().attr("href");

                    if (!TextUtils.isEmpty(mixtapeLink)) {
                        // Absolute club and indy links are kept as they are. Any other link is
                        // treated as relative to the mobile base.
                        if (mixtapeLink.contains(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
                            feed.setLink(mixtapeLink);
                        } else if (mixtapeLink.contains(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
                            feed.setLink(mixtapeLink);
                        } else {
                            mixtapeLink = LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL + mixtapeLink;
                            feed.setLink(mixtapeLink);
                        }
                    }

                    feed.setShareLink(feed.getLink());
                    feed.setType("mixtape");

                    // Items that match an exclusion, or that have an empty title, are never added
                    // to any group.
                    if (!hasMobileLmMixtapeExclusions(feed.getTitle(), feed.getArtist(), feed.getDj(), feed.getLink())) {
                        if (!TextUtils.isEmpty(title)) {
                            // "New Today" is checked first. Stripping a marker can leave a
                            // trailing space, for example "Tape (New)" becomes "Tape ".
                            if (title.contains("New Today")) {
                                if (newTodayMixtapes != null) {
                                    feed.setTitle(title.replace("(New Today)", ""));
                                    feed.setAlbumTitle(title.replace("(New Today)", ""));
                                    feed.setisNew(true);
                                    newTodayMixtapes.add(feed);
                                }
                            } else if (title.contains("(New)")) {
                                if (newMixtapes != null) {
                                    feed.setTitle(title.replace("(New)", ""));
                                    feed.setAlbumTitle(title.replace("(New)", ""));
                                    feed.setisNew(false);
                                    newMixtapes.add(feed);
                                }
                            } else {
                                // Untagged items keep the album title set from the split.
                                if (mixtapes != null) {
                                    feed.setTitle(title);
                                    feed.setisNew(false);
                                    mixtapes.add(feed);
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(feed.getLink())) {
                        feed.setShareLink(feed.getLink());
                    }

                    feed.setType("mixtape");
                }
            }
        }

        if (loElements != null) {
            loElements.clear();
        }

        // Merge order is New Today, then New, then the rest.
        if (newTodayMixtapes != null) {
            for (k = 0, size = newTodayMixtapes.size(); k < size; k++) {
                musicPlayerFeed.add(newTodayMixtapes.get(k));
            }
        }

        if (newMixtapes != null) {
            for (k = 0, size = newMixtapes.size(); k < size; k++) {
                musicPlayerFeed.add(newMixtapes.get(k));
            }
        }

        if (mixtapes != null) {
            for (k = 0, size = mixtapes.size(); k < size; k++) {
                musicPlayerFeed.add(mixtapes.get(k));
            }
        }

        ArrayList<MusicPlayerFeed> filterdContent;

        // drop duplicates while keeping order
        if (musicPlayerFeed != null && musicPlayerFeed.size() > 0) {
            LinkedHashSet<MusicPlayerFeed> uniqueFeeds = new LinkedHashSet<>();
            uniqueFeeds.addAll(musicPlayerFeed);
            musicPlayerFeed.clear();
            musicPlayerFeed.addAll(uniqueFeeds);
            filterdContent = new ArrayList<MusicPlayerFeed>(musicPlayerFeed);
        } else {
            filterdContent = new ArrayList<MusicPlayerFeed>();
        }

        return filterdContent;
    }

    /**
     * Method to parse the track search page.
     */
    public ArrayList<MusicPlayerFeed> liveMixtapesTrackSearch(Document doc) {
        Element loElement = null;
        Elements loElements = null;
        musicPlayerFeed = new ArrayList<>();

        if (doc != null
                && doc.body() != null) {
            loElements = doc.body().getElementsByClass("result-container");
            if (!loElements.isEmpty()) {
                for (int k = 0, size = loElements.size(); k < size; k++) {
                    loElement = loElements.get(k);
                    MusicPlayerFeed feed = new MusicPlayerFeed();
                    String title = cleanTitleText(loElement.getElementsByClass("result-title").first().text()).toString();

                    if (!TextUtils.isEmpty(title)) {
                        feed.setTitle(title);
                        List<String> list = splitTitle(title);
                        if (list != null) {
                            if (list.size() > 1) {
                                feed.setArtist(list.get(0));
                                feed.setTitle(list.get(1));
                                feed.setAlbumTitle(list.get(1).toString());
                            } else if (list.size() == 1) {
                                feed.setArtist("N/A");
                                feed.setTitle(list.get(0));
                                feed.setAlbumTitle("N/A");
                            }
                        }
                    }

                    String track = loElement.getElementsByClass("result-tracks").select("div.track.track-odd.track-first").text();

                    if (!TextUtils.isEmpty(track)) {
                        feed.setTrackSearchResult(track);
                    } else {
                        track = loElement.getElementsByClass("result-tracks").select("div.track.track-odd.track-first.track-last").text();
                        if (!TextUtils.isEmpty(track)) {
                            feed.setTrackSearchResult(track);
                        }
                    }

                    // Elements.attr returns the first match's value, or "" when nothing matches.
                    // Without a thumbnail, this falls back to the container's last image.
                    String imageLink = loElement.getElementsByClass("result-cover").select("img").attr("src");
                    if (!imageLink.contains("tn_cover.jpg")) {
                        imageLink = loElement.select("img[src]").last().attr("src");
                    }

                    if (imageLink.startsWith(httpPattern.pattern()) || imageLink.startsWith(httpsPattern.pattern())) {
                        feed.setSmallImage(imageLink);

                        if (imageLink.endsWith("tn_cover.jpg")) {
                            feed.setImage(thumbnailPattern.matcher(imageLink).replaceAll("cover.jpg"));
                        } else {
                            feed.setImage(imageLink);
                        }
                    } else {
                        feed.setSmallImage("http://" + imageLink);

                        if (imageLink.endsWith("tn_cover.jpg")) {
                            feed.setImage("http://" + thumbnailPattern.matcher(imageLink).replaceAll("cover.jpg"));
                        } else {
                            feed.setImage("http://" + imageLink);
                        }
                    }

                    String mixtapeLink = loElement.getElementsByClass("result-title").first().select("a[href]").first().attr("href");

                    if (!TextUtils.isEmpty(mixtapeLink)) {
                        if (mixtapeLink.contains(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
                            feed.setLink(mixtapeLink);
                        } else if (mixtapeLink.contains(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL)) {
                            feed.setLink(mixtapeLink);
                        } else {
                            // Relative links here use the slash-ended base.
                            mixtapeLink = LIVEMIXTAPES_MIXTAPE_BASE_URL + mixtapeLink;
                            feed.setLink(mixtapeLink);
                        }
                    }

                    musicPlayerFeed.add(feed);
                }

                if (loElements != null) {
                    loElements.clear();
                }
                return musicPlayerFeed;
            } else {
                return liveMixtapesMobile(doc);
            }
        } else {
            return liveMixtapesMobile(doc);
        }
    }

    /**
     * Returns true for items to hide. It matches fixed mixtape links, title phrases
     * (case-sensitive contains), exact titles (ignoring case), and artist or DJ names. All four
     * arguments must be non-null.
     */
    private boolean hasMobileLmMixtapeExclusions(String title, String artist, String dj, String link) {
        // removed items
        if (link.contains("http://mobile.livemixtapes.com/mixtapes/38874/ripp-flamez-dayone-forever.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39321/bricc-baby-shitro-nasty-dealer-2.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39289/zoey-dollaz-portauprince.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39996/jody-breeze-no-promo.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/38255/young-dolph-jay-fizzle-bino-brown-bosses-shooters.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39941/peewee-longway-money-pounds-ammunition-3.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39912/moneybagg-yo-elo.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/37995/future-purple-reign.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/36898/lil-wayne-no-ceilings-2.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/34905/young-thug-slime-season.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/38105/jacquees-mood.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/36002/yo-gotti-the-return.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39867/maxo-kream-the-persona-tape.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39617/jaio-moment-of-silence.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39367/lil-lonnie-tkwgo-2.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39661/strap-hard-times.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39008/trouble-skoobzilla.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/39455/go-yayo-boom-god.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/28935/young-scooter-street-lottery-3.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/37662/famous-dex-drippy.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/37677/kodak-black-institution.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/37323/ripp-flamez-waveforever.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/34963/bankroll-fresh.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/38365/go-yayo-super-saiyan-yayo.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/37253/21-savage-slaughter-king.html")
                || link.contains("http://mobile.livemixtapes.com/mixtapes/37618/key-martin-luther-key.html")

                || title.contains("6 God")
                || title.contains("Major Purple Key")
                || title.contains("Certified Clubtapes")
                || title.contains("BBC Radio 1")
                || title.contains("Chopped N Screwed")
                || title.contains("Chopped Not Slopped")
                || title.equalsIgnoreCase("Purple Savage Mode")
                || title.equalsIgnoreCase("Purple Campaign")
                || title.contains("Life Is Purple")
                || artist.contains("Digital Plugg")
                || dj.contains("Digital Plugg")
                || artist.contains("Chopstars")
                ) {

            return true;
        }
        return false;
    }

    private static String cleanTitleText(String title) {

        // The passes run from the innermost outward: the first "(m:ss)" duration, then a leading "
        // -", leading dashes, leading dots, and the digit-led pattern. For example, "(3:45) -
        // Tape" becomes "Tape". Finally, " Ft" followed by any character but '.' has that
        // character turned into a space.
        return featurePattern.matcher(titlePattern1.matcher(titlePattern2.matcher(titlePattern3.matcher(titlePattern4.matcher(titlePattern5.matcher(title).replaceFirst(""))
        .replaceFirst(""))
        .replaceFirst(""))
        .replaceFirst(""))
        .replaceFirst("")).replaceAll(" Ft ").trim();
    }

    private static List<String> splitTitle(String title) {
        // The pattern's text is used as the split regex. This never returns null. Input with no "
        // - " comes back as a single element, for example "A - B - C" gives three parts.
        return Arrays.asList(title.split(splitPattern.pattern()));
    }
}
