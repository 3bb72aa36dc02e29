/*
 * Builds the track list for one mixtape, either by scanning a local folder of MP3 files or by
 * fetching a web page with Jsoup and scraping its track entries into MusicPlayerFeed objects.
 * loadInBackground picks the path from the audio id. For a web page it first fetches the document
 * through getData, whose failures recurse into retry with instance-level counters. It then fills
 * trackidMap from an inline script, and only after that does retrieveFromNetwork pass the page to
 * one of three parsers chosen by URL prefix. The desktop parser falls back to the mobile parser
 * when its title and checkbox lists do not line up, and the mobile parser reads trackidMap, so the
 * map has to be built first.
 */
package com.mk.music.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.mk.music.App;
import com.mk.music.Constants;
import com.mk.music.comparators.ComparatorSortFeedByTrackNumber;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.utils.WeakHandler;
import com.mk.music.utils.WrappedAsyncTaskLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.MediaFile;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The retry counters and the result list live in instance fields and the counters are never reset,
 * so a second load on the same instance starts with whatever retries the first one used up.
 */
public class TracklistLoader extends WrappedAsyncTaskLoader<List<MusicPlayerFeed>> {

    public static final int ID_TRACKLIST = 20;

    /**
     * Stripped from the upload line before its MM/dd/yyyy date is parsed, so 'Uploaded 03/14/2015'
     * becomes '03/14/2015'.
     */
    private static final String UPLOADED = "Uploaded ";

    /**
     * retrieveFromNetwork matches mUrl against these prefixes, and the first three all lead to the
     * desktop parser.
     */
    private static final String LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://www.livemixtapes.com/";
    private static final String CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://club.livemixtapes.com/";
    private static final String INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL = "http://indy.livemixtapes.com/";
    /**
     * Has no trailing slash, so download links are built by appending '/download/' and an id to
     * it.
     */
    private static final String LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL = "http://mobile.livemixtapes.com";
    /**
     * URLs with this prefix go to crackMixtapes, which also uses it as the root of its audio file
     * links.
     */
    private static final String CRACKMIXTAPES_BASE_URL = "http://crackmixtapes.com/";

    private static final Pattern mobilePattern = Pattern.compile("http://www");
    /**
     * retry replaces the first match of this pattern in an indy URL with '.com/indy', which moves
     * the indy host name into the path before the host is switched to mobile.
     */
    private static final Pattern indyPattern = Pattern.compile(".com");
    /**
     * Removing 'tn_' from the image URL gives the full-size image, which is stored next to the
     * original small one.
     */
    private static final Pattern thumbnailPattern = Pattern.compile("tn_");
    /**
     * The parentheses are escaped, so only the literal '(New)' and '(New Today)' markers match,
     * and each marker is removed from album and track titles.
     */
    private static final Pattern newPattern = Pattern.compile("\\(New\\)");
    private static final Pattern newTodayPattern = Pattern.compile("\\(New Today\\)");
    /**
     * The match has to start at the first character with a run of digits, and cleanTitleText
     * removes the whole first match.
     */
    private static final Pattern titlePattern1 = Pattern.compile("^\\d+(!?(50.*?cent|40.*?glock|2.*?chainz))");
    /**
     * Leading dots, leading dashes and a whitespace character followed by dashes: cleanTitleText
     * removes each of these at most once, starting with pattern 4, then 3, then 2.
     */
    private static final Pattern titlePattern2 = Pattern.compile("^\\.+");
    private static final Pattern titlePattern3 = Pattern.compile("^\\-+");
    private static final Pattern titlePattern4 = Pattern.compile("^\\s\\-+");
    /**
     * Matches a duration in parentheses such as '(3:45)', and only the first one in a title is
     * removed.
     */
    private static final Pattern titlePattern5 = Pattern.compile("(\\(\\d+:\\d+\\))");
    /**
     * Matches ' Ft' plus one following character that is not a dot, and cleanTitleText replaces
     * the whole match with ' Ft ', so ' Ft.' is left as it is.
     */
    private static final Pattern featurePattern = Pattern.compile(" Ft[^\\.]");
    /**
     * Splits 'Artist - Title' on a dash with a space on each side and absorbs any extra
     * whitespace, so 'A  -  B' gives ['A', 'B'], while a dash inside a word such as 'Hip-Hop' does
     * not split.
     */
    private static final Pattern splitPattern = Pattern.compile("\\s* - \\s*");

    /**
     * Holds the page URL for network loads, or the folder path when mAudioId is the downloads id.
     */
    private String mUrl;
    /**
     * Album metadata from the caller: retrieveFromNetwork passes it on to the parser, and
     * downloads uses the art and title as defaults for every file.
     */
    private String mAlbumArt;
    private String mAlbumTitle;
    private String mAlbumArtist;
    /**
     * Each track stores this mixtape page link as both its share link and its mixtape link, and
     * the mobile parser also takes the mixtape id and the desktop page URL from it.
     */
    private String mShareLink;

    /**
     * Each parser and downloads replace this list with a new one and return it, while
     * loadInBackground keeps its own local variable of the same name.
     */
    private ArrayList<MusicPlayerFeed> musicPlayerFeed;

    /**
     * createTrackIdMap fills this map before any parsing starts, and the mobile parser looks up
     * download ids in it using the last six characters of a track id.
     */
    private Map<String, String> trackidMap = new HashMap<String, String>();

    /**
     * Both values are read from shared preferences once, when the loader is built: RETRIES limits
     * each of the two retry phases, and CONNECTION_TIMEOUT is in seconds and multiplied by 1000
     * for Jsoup.
     */
    private int RETRIES = App.getSharedPrefsKeyNetworkRetry();
    private int CONNECTION_TIMEOUT = App.getSharedPrefsKeyNetworkTimeout();

    /**
     * Count the attempts made so far on the original URL and on its mobile rewrite, and they are
     * shared by every getData call in this instance.
     */
    private int count = 0;
    private int mobileCount = 0;

    /**
     * loadInBackground chooses the source from this id: the downloads id means a local folder, the
     * media-store id produces no list, and any other id means a web page.
     */
    private int mAudioId;

    /**
     * Only stores the source and the metadata, and no network or disk work happens until
     * loadInBackground runs.
     */
    public TracklistLoader(Context context, int audioId, String url, String albumArt, String albumTitle, String albumArtist, String share) {
        super(context);

        mUrl = url;
        mAlbumArt = albumArt;
        mAlbumTitle = albumTitle;
        mAlbumArtist = albumArtist;
        mShareLink = share;

        mAudioId = audioId;
    }

    /**
     * Leaves the url and album fields null and mAudioId at 0, and the public parsing methods take
     * their inputs as arguments instead.
     */
    public TracklistLoader(Context context) {
        super(context);
    }

    /**
     * For the media-store id the result stays null, while an empty url, a failed fetch or any
     * exception gives an empty list instead.
     */
    @Override
    public List<MusicPlayerFeed> loadInBackground() {

        Document data = null;

        List<MusicPlayerFeed> musicPlayerFeed = null;

        try {
            if (mAudioId == LMMixtapesLoader.ID_MY_DOWNLOADS)
                musicPlayerFeed = downloads(mUrl);
            else if (mAudioId != LMMixtapesLoader.ID_MEDIASTORE) {
                // An empty url skips getData, so data stays null and the result is an empty list.
                if (!TextUtils.isEmpty(mUrl))
                    data = getData(mUrl);

                // createTrackIdMap has to run before retrieveFromNetwork because the mobile parser
                // reads trackidMap.
                if (data != null && !TextUtils.isEmpty(data.toString())) {
                    createTrackIdMap(data);
                    musicPlayerFeed = retrieveFromNetwork(data);
                } else
                    musicPlayerFeed = new ArrayList<>();

            }
        } catch (final Exception e) {
            // Any exception thrown by a parser is swallowed here and reported as an empty track
            // list.
            musicPlayerFeed = new ArrayList<>();
        }

        return musicPlayerFeed;
    }

    /**
     * Looks through every inline script for one that mentions 'trackIds', takes the first {...}
     * block in it, drops the quotes and splits the rest into comma-separated key:value entries.
     * For example, {"a1":"cba"} becomes the entry a1:cba, and the map gets a1 -> abc. A later
     * script can overwrite a key set by an earlier one.
     */
    private void createTrackIdMap(Document data) {

        Elements scripts = data.getElementsByTag("script");

        for(Element script : scripts) {
            for (DataNode node : script.dataNodes()) {
                if (node.getWholeData().contains("trackIds")) {
                    Pattern pattern = Pattern.compile("\\{([^}]*?)\\}");
                    String text = node.getWholeData().toString();
                    Matcher m = pattern.matcher(text);
                    if (m.find()) {
                        // The quotes are removed before splitting, so keys and values are stored
                        // without them, and the comma split also swallows any whitespace around
                        // each comma.
                        List<String> data1 = Arrays.asList(m.group(1).replace("\"", "").split("\\s*,\\s*"));

                        if (data1 == null || data1.size() <= 0)
                            continue;

                        for (int i = 0; i < data1.size(); i++) {
                            String trackOnly = data1.get(i);

                            // pairs of "key:value", the value is stored reversed
                            String[] trackIds = trackOnly.split(":");
                            // The extra j++ inside the loop makes it step by two, so trackIds[j]
                            // is read as a key and trackIds[j + 1] as its value.
                            for (int j = 0; j < trackIds.length; j++) {
                                trackidMap.put(trackIds[j], new StringBuffer(trackIds[j + 1]).reverse().toString());
                                j++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the desktop hosts first, then the mobile host, then the other site, and a URL with
     * none of these prefixes gives an empty list without any parsing.
     */
    private ArrayList<MusicPlayerFeed> retrieveFromNetwork(Document data) {
        return
                (!TextUtils.isEmpty(mUrl) && (mUrl.startsWith(LIVEMIXTAPES_MIXTAPE_BASE_URL) || mUrl.startsWith(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL) || mUrl.startsWith(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL))) ?
                        liveMixtapes(data, mAlbumArt, mAlbumTitle, mAlbumArtist, mShareLink) :

                        (!TextUtils.isEmpty(mUrl) && mUrl.startsWith(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL)) ?
                                liveMixtapesMobile(data, mAlbumArt, mAlbumTitle, mAlbumArtist, mShareLink) :

                                (!TextUtils.isEmpty(mUrl) && mUrl.startsWith(CRACKMIXTAPES_BASE_URL)) ?
                                        crackMixtapes(data, mAlbumArt, mAlbumTitle, mAlbumArtist, mShareLink) : new ArrayList<MusicPlayerFeed>();
    }

    /**
     * Sends a GET with the mobile user agent and the referrer from Constants, and parses the
     * response. Any exception passes the URL to retry, and whatever Document retry returns becomes
     * the result, possibly from a rewritten URL, with null meaning every attempt failed.
     */
    private Document getData(final String url) {

        Document d = null;

        try {
            d = Jsoup.connect(url).timeout(CONNECTION_TIMEOUT * 1000).userAgent(Constants.MOBILE_USER_AGENT).referrer(Constants.HTTP_REFERER).method(Connection.Method.GET).execute().parse();

            // When parse returns null, a retry is posted to the main looper after 2000 ms, but its
            // Document is not passed back, so this call still returns null.
            if (d == null) {
                WeakHandler weakHandler = new WeakHandler(Looper.getMainLooper());
                weakHandler.postDelayed(new Runnable() {

                    public void run() {
                        retry(url);
                    }
                }, 2000);
            }
        } catch (Exception e) {
            d = retry(url);
        }

        return d;
    }

    /**
     * Works in two phases, each with its own budget of RETRIES: first it tries the same URL again,
     * then a mobile-host rewrite of it. Each attempt goes back through getData, which calls retry
     * again on failure. With RETRIES = 2, a dead URL is tried three times as given and twice
     * rewritten before null comes back.
     */
    private Document retry(String url) {

        if (count < RETRIES) {
            count++;
            return getData(url);
        } else if (mobileCount < RETRIES) {
            mobileCount++;
            if (url.startsWith("http://indy")) {
                Matcher m = indyPattern.matcher(url);
                url = m.replaceFirst(".com/indy");
                m = Pattern.compile("http://indy").matcher(url);
                url = m.replaceFirst("http://mobile");
                return getData(url);
            } else {
                Matcher n = mobilePattern.matcher(url);
                url = n.replaceFirst("http://mobile");
                return getData(url);
            }
        }

        return null;
    }

    /**
     * Parses the desktop page by pairing the i-th 'li h3' title with the i-th 'track-check'
     * element. It only does this when there is at least one title and no fewer titles than
     * checkboxes, and otherwise, or when the document is null, it hands the same document to
     * liveMixtapesMobile. Album artist and album title come from the arguments, not from the page.
     */
    private ArrayList<MusicPlayerFeed> liveMixtapes(Document doc, String image, String title, String dataCHILD4, String shareLink) {

        Date date = null;
        String newDate = null;
        Calendar c = null;
        Elements dataCHILD2;
        Elements dataCHILDMP3;

        String track;

        if(doc != null) {

           SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

            try {
                // A missing element or an unparsable date lands in the catch and leaves date null,
                // and newDate keeps the raw text when only the parse fails.
                newDate = doc.select("div.mixtape-views").select("div").last().text();
                date = format.parse(newDate.replace(UPLOADED, ""));
            } catch (Exception e) {
                date = null;
            }

            // Reformats the date, for example 03/14/2015 becomes 14 March 2015 with an English
            // default locale, and the Calendar then supplies the year for each track.
            if (date != null) {
                format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                newDate = format.format(date);
                c = Calendar.getInstance();
                c.setTime(date);
            }

            String description = doc.select("div.mixtape-desc").text();

            musicPlayerFeed = new ArrayList<MusicPlayerFeed>();
            dataCHILD2 = doc.select("li h3");

            Elements directory1 = doc.select("div.directory").select("a");

            String id = "";
            try {
                // The mixtape id is the second path segment of the page location, so
                // /mixtapes/12345/name.html gives 12345, and the id stays empty when the path is
                // shorter.
                Uri uri = Uri.parse(doc.location());
                List<String> segments = uri.getPathSegments();
                id = segments.get(1);

            } catch(Exception e) {
            }

            if(dataCHILD2.size() > 0 && dataCHILD2.size() >= doc.getElementsByClass("track-check").size())
                dataCHILDMP3 = doc.getElementsByClass("track-check");
            else
                dataCHILDMP3 = null;

            if (dataCHILDMP3 == null)
                return liveMixtapesMobile(doc, image, title, dataCHILD4, shareLink);

            String album = title;

            for (int i = 0; i <= dataCHILDMP3.size()-1; i++) {
                final MusicPlayerFeed trackInfo = new MusicPlayerFeed();

                String mImage = null;
                String mAlbumTitle = null;
                String mArtistName = null;
                String mTrack = null;
                String mId = null;

                trackInfo.setSmallImage(image);

                mImage = image;
                // image must not be null here, because the matcher would throw and
                // loadInBackground would then return an empty list.
                mImage = thumbnailPattern.matcher(mImage).replaceAll("");
                trackInfo.setImage(mImage);

                mId = id;
                trackInfo.setLmMixtapeId(mId);

                String albumTitle = album;

                // The title argument is read as 'Artist - Album', so 'Some Artist - Tape (New)'
                // gives the artist 'Some Artist' and the album 'Tape' once the markers are
                // removed, and a title without a spaced dash becomes the album title as a whole.
                List<String> data = Arrays.asList(albumTitle.split(splitPattern.pattern()));

                if (data != null && data.size() > 0) {
                    if (data.size() > 0 && data.get(0) != null) {
                        mArtistName = data.get(0);
                        if (!TextUtils.isEmpty(mArtistName))
                            trackInfo.setArtist(mArtistName);
                    }

                    if (data.size() >= 2) {
                        if (data.get(1) != null) {
                            mAlbumTitle = data.get(1);
                            if (!TextUtils.isEmpty(mAlbumTitle))
                                trackInfo.setAlbumTitle(newPattern.matcher(newTodayPattern.matcher(mAlbumTitle).replaceAll("")).replaceAll(""));
                        }
                    } else {
                        mAlbumTitle = albumTitle;
                        trackInfo.setAlbumTitle(mAlbumTitle);
                        // The New markers are stripped from the whole title only when the page has
                        // a last directory link with text; otherwise the title is kept as it is.
                        if (directory1.select("a").last() != null && !TextUtils.isEmpty(directory1.select("a").last().text()))
                            trackInfo.setAlbumTitle(newPattern.matcher(newTodayPattern.matcher(mAlbumTitle).replaceAll("")).replaceAll(""));
                    }
                } else {
                    mAlbumTitle = albumTitle;
                    trackInfo.setAlbumTitle(mAlbumTitle);
                    if (directory1.select("a").last() != null && !TextUtils.isEmpty(directory1.select("a").last().text()))
                        trackInfo.setAlbumTitle(newPattern.matcher(newTodayPattern.matcher(mAlbumTitle).replaceAll("")).replaceAll(""));
                }

                trackInfo.setShareLink(shareLink);
                trackInfo.setMixtapeLink(shareLink);

                // The size check above keeps index i inside dataCHILD2, since each checkbox is
                // paired with the title at the same index.
                track = dataCHILD2.get(i).text();
                int pos = track.lastIndexOf(")");

                // For example, cleanTitleText('01. Song (3:45) (New)') gives '01. Song', and the
                // two-digit prefix strip below then leaves 'Song'.
                mTrack = cleanTitleText(track);

                // Raw text that contains 'Votes' is not treated as a date and is not used as the
                // release date.
                if (!TextUtils.isEmpty(newDate) && !newDate.contains("Votes")) {
                    trackInfo.setReleaseDate(newDate.replace(UPLOADED, ""));
                }
                if (c != null) {
                    trackInfo.setYear(c.get(Calendar.YEAR));
                }
                String albumArtist = dataCHILD4;
                if (!TextUtils.isEmpty(albumArtist))
                    trackInfo.setAlbumArtist(albumArtist);

                if (mTrack != null) {
                    String t = mTrack.replaceFirst("^\\d{2}\\.", "").trim();
                    trackInfo.setTitle(t);

                    // A spaced dash in the track title overrides the album-level artist, so 'Guest
                    // - Song' sets the artist to 'Guest' and passes 'Song' to removeProduction.
                    List<String> list = splitTitle(t);

                    if (list != null && list.size() > 1) {
                        trackInfo.setArtist(list.get(0));
                        String trackTitle = list.get(1);
                        trackTitle = com.mk.music.utils.TextUtils.removeProduction(trackTitle);
                        trackInfo.setTitle(trackTitle);
                    }
                }

                // Only the digits of the checkbox value are kept, so 'track_0012345' becomes
                // '0012345'.
                String dataIDMP3 = dataCHILDMP3.get(i).attr("value").replaceAll("[^\\d]", "");

                if (dataIDMP3.contains(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL))
                    trackInfo.setLink(dataIDMP3);
                else if (dataIDMP3.contains(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL))
                    trackInfo.setLink(dataIDMP3);
                else
                    trackInfo.setLink(LIVEMIXTAPES_MIXTAPE_BASE_URL + dataIDMP3);

                // An id longer than six digits keeps only its last six, so '0012345' becomes
                // '012345', which removeLeadingZero turns into '12345', giving the link ending in
                // /download/12345. This replaces whatever link the branch above set.
                if (dataIDMP3.length() > 6)
                    dataIDMP3 = dataIDMP3.substring(dataIDMP3.length() - 6);

                trackInfo.setLink(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL + "/download/" + removeAlphaCharacters(removeLeadingZero(dataIDMP3)));

                trackInfo.setType("mixtape");

                if (!trackInfo.getLink().contains("mixtapes/37995/future-purple-reign.html"))
                    musicPlayerFeed.add(trackInfo);
            }
            // Clearing only empties this selection list and leaves the parsed document unchanged.
            if (dataCHILD2 != null)
                dataCHILD2.clear();

            return musicPlayerFeed;
        } else
            return liveMixtapesMobile(doc, image, title, dataCHILD4, shareLink);
    }

    /**
     * Fetches the page through getData with the same retry rules and parses it as a mobile page,
     * so a failed fetch gives null and therefore an empty list.
     */
    public ArrayList<MusicPlayerFeed> getTracklisting(String url, String image, String title, String dataCHILD4, String shareLink) {
        Document doc = getData(url);
        return liveMixtapesMobile(doc, image, title, dataCHILD4, shareLink);
    }

    /**
     * Parses the track divs inside div#tracks of a mobile page. It returns an empty list for a
     * null document or a document without a body.
     */
    public ArrayList<MusicPlayerFeed> liveMixtapesMobile(Document doc, String image, String title, String dataCHILD4, String shareLink) {

        Date date = null;
        Calendar c = null;

        if(doc != null && doc.body() != null) {

            String dateVotes = null;

            // This second request is made once, with no retry: it swaps the mobile base in
            // shareLink for the desktop base, and any failure just leaves the tracks without a
            // date.
            if (shareLink != null) {

                // the upload date is only shown on the desktop page
                try {
                    Document d = Jsoup.connect(shareLink.replace(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL, LIVEMIXTAPES_MIXTAPE_BASE_URL)).timeout(CONNECTION_TIMEOUT * 1000).userAgent(Constants.MOBILE_USER_AGENT).referrer(Constants.HTTP_REFERER).method(Connection.Method.GET).execute().parse();
                    dateVotes = d.select("div.mixtape-views").select("div").last().text();
                } catch (Exception e) {
                }

            }

            if(!TextUtils.isEmpty(dateVotes)) {

                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

                try {
                    date = format.parse(dateVotes.replace(UPLOADED, ""));
                } catch (Exception e) {
                    date = null;
                }

                if (date != null) {
                    format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                    dateVotes = format.format(date);
                    c = Calendar.getInstance();
                    c.setTime(date);
                }
            }

            String description = doc.select("div.mixtape-desc").text();

            musicPlayerFeed = new ArrayList<MusicPlayerFeed>();

            // Tracks that are both downloadable and streamable are preferred, and streamable-only
            // tracks are used only when there are none of those.
            Elements howmany = doc.body().select("div#content").select("div#tracks").select("div.track.track-downloadable.track-streamable");

            if(howmany.isEmpty()) {
                howmany = doc.body().select("div#content").select("div#tracks").select("div.track.track-streamable");
            }

            Elements directory1 = doc.select("div.directory").select("a");

            String id = "";
            try {
                // Here the mixtape id comes from the second path segment of shareLink rather than
                // from the document location.
                Uri uri = Uri.parse(shareLink);
                List<String> segments = uri.getPathSegments();
                id = segments.get(1);
            } catch (Exception e) {
            }


            if (!howmany.isEmpty()) {

                for (Element element : howmany) {
                    final MusicPlayerFeed trackInfo = new MusicPlayerFeed();

                    String mImage = null;
                    String mAlbumTitle = null;
                    String mArtistName = null;
                    String mTrack = null;
                    String mId = null;

                    trackInfo.setSmallImage(image);

                    mImage = image;
                    mImage = thumbnailPattern.matcher(mImage).replaceAll("");
                    trackInfo.setImage(mImage);

                    mId = id;
                    trackInfo.setLmMixtapeId(mId);

                    String albumTitle = title;

                    List<String> data = Arrays.asList(albumTitle.split(splitPattern.pattern()));

                    if (data != null && data.size() > 0) {
                        if (data.size() > 0 && data.get(0) != null) {
                            mArtistName = data.get(0);
                            if (!TextUtils.isEmpty(mArtistName))
                                trackInfo.setArtist(mArtistName);
                        }

                        if (data.size() >= 2) {
                            if (data.get(1) != null) {
                                mAlbumTitle = data.get(1);
                                if (!TextUtils.isEmpty(mAlbumTitle))
                                    trackInfo.setAlbumTitle(newPattern.matcher(newTodayPattern.matcher(mAlbumTitle).replaceAll("")).replaceAll(""));
                            }
                        } else {
                            mAlbumTitle = albumTitle;
                            trackInfo.setAlbumTitle(mAlbumTitle);
                            if (directory1.select("a").last() != null && !TextUtils.isEmpty(directory1.select("a").last().text()))
                                trackInfo.setAlbumTitle(newPattern.matcher(newTodayPattern.matcher(mAlbumTitle).replaceAll("")).replaceAll(""));
                        }
                    } else {
                        mAlbumTitle = albumTitle;
                        trackInfo.setAlbumTitle(mAlbumTitle);
                        if (directory1.select("a").last() != null && !TextUtils.isEmpty(directory1.select("a").last().text()))
                            trackInfo.setAlbumTitle(newPattern.matcher(newTodayPattern.matcher(mAlbumTitle).replaceAll("")).replaceAll(""));
                    }

                    trackInfo.setShareLink(shareLink);
                    trackInfo.setMixtapeLink(shareLink);

                    // The title text comes from div.track-title inside each track's
                    // div.track-content and is cleaned the same way as on the desktop page.
                    mTrack = cleanTitleText(element.select("div.track-content").select("div.track-title").text()).toString();

                    if (!TextUtils.isEmpty(dateVotes) && !dateVotes.contains("Votes")) {
                        trackInfo.setReleaseDate(dateVotes.replace(UPLOADED, ""));
                    }
                    if (c != null) {
                        trackInfo.setYear(c.get(Calendar.YEAR));
                    }
                    String albumArtist = dataCHILD4;
                    if (!TextUtils.isEmpty(albumArtist))
                        trackInfo.setAlbumArtist(albumArtist);

                    if (mTrack != null) {
                        String t = mTrack.replaceFirst("^\\d{2}\\.", "").trim();

                        // Removes a dash left over after the number strip, so '01. - Song' ends up
                        // as 'Song'.
                        if(t.startsWith("-"))
                            t = t.replaceFirst("-", "").trim();

                        trackInfo.setTitle(t);

                        List<String> list = splitTitle(t);

                        if (list != null && list.size() > 1) {
                            trackInfo.setArtist(list.get(0));
                            String trackTitle = list.get(1);

                            if(trackTitle.startsWith("-"))
                                trackTitle = trackTitle.replaceFirst("-", "").trim();

                            trackTitle = com.mk.music.utils.TextUtils.removeProduction(trackTitle);
                            trackInfo.setTitle(trackTitle);
                        }
                    }

                    // The id is used exactly as read from data-track-id, without the digit filter
                    // that the desktop parser applies.
                    String dataIDMP3 = element.attr("data-track-id");

                    // For every id except this literal, the link is built from the id's own last
                    // six characters with leading zeros and all but digits and dots removed, so
                    // '00987' gives '987'.
                    if(!dataIDMP3.equalsIgnoreCase("9999999")) {

                        if (dataIDMP3.contains(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL))
                            trackInfo.setLink(dataIDMP3);
                        else if (dataIDMP3.contains(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL))
                            trackInfo.setLink(dataIDMP3);
                        else
                            trackInfo.setLink(LIVEMIXTAPES_MIXTAPE_BASE_URL + dataIDMP3);

                        if (dataIDMP3.length() > 6)
                            dataIDMP3 = dataIDMP3.substring(dataIDMP3.length() - 6);

                        trackInfo.setLink(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL + "/download/" + removeAlphaCharacters(removeLeadingZero(dataIDMP3)));

                    } else {

                        if (dataIDMP3.contains(CLUB_LIVEMIXTAPES_MIXTAPE_BASE_URL))
                            trackInfo.setLink(dataIDMP3);
                        else if (dataIDMP3.contains(INDY_LIVEMIXTAPES_MIXTAPE_BASE_URL))
                            trackInfo.setLink(dataIDMP3);
                        else
                            trackInfo.setLink(LIVEMIXTAPES_MIXTAPE_BASE_URL + dataIDMP3);

                        if (dataIDMP3.length() > 6)
                            dataIDMP3 = dataIDMP3.substring(dataIDMP3.length() - 6);


                        // For the excluded id, the download id comes from trackidMap, looked up by
                        // the last six characters of the id, and that map is filled by
                        // createTrackIdMap in loadInBackground.
                        trackInfo.setLink(LIVEMIXTAPES_MOBILE_MIXTAPE_BASE_URL + "/download/" + trackidMap.get(dataIDMP3));
                    }

                    trackInfo.setType("mixtape");

                    if (!trackInfo.getLink().contains("mixtapes/37995/future-purple-reign.html"))
                        musicPlayerFeed.add(trackInfo);
                }
            }
            if (howmany != null)
                howmany.clear();

            return musicPlayerFeed;
        } else
            return new ArrayList<>();
    }

    /**
     * Lists each file in the folder at url whose name contains '.mp3' as a local track. The title
     * comes from the file name and the posted date from the modification time, and further fields
     * come from the ID3v2 tag when jid3 can read one. It sets the audio service's playlist type to
     * local first, and a path that is not a readable folder gives an empty list.
     */
    private ArrayList<MusicPlayerFeed> downloads(String url) {

        Date date;

        AudioServiceUtils.setPlaylistType("local");

        File dir = new File(url);
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            musicPlayerFeed = new ArrayList<MusicPlayerFeed>();
            for (int i = 0; i < listFiles.length; i++) {
                final MusicPlayerFeed trackInfo = new MusicPlayerFeed();
                if (listFiles[i].getName().contains(".mp3")) {
                    date = new Date(listFiles[i].lastModified());
                    // Produces text such as 'Sat, 14 Mar 2015 18:05' with an English default
                    // locale.
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());
                    String datePosted = format.format(date);
                    // replace removes every '.mp3' in the name, not just the one at the end.
                    trackInfo.setTitle(listFiles[i].getName().replace(".mp3", ""));
                    trackInfo.setPubDate(datePosted);
                    trackInfo.setLink(listFiles[i].getAbsolutePath().toString());
                    trackInfo.setLocation(dir.getAbsolutePath());
                    trackInfo.setImage(!TextUtils.isEmpty(mAlbumArt) ? mAlbumArt : "");
                    trackInfo.setAlbumTitle(!TextUtils.isEmpty(mAlbumTitle) ? mAlbumTitle : "");

                    // Tag read failures are swallowed, which leaves the track with only the
                    // file-based fields set above.
                    try {
                        File f = new File(trackInfo.getLink());
                        MediaFile mp3 = new MP3File(f);
                        if (mp3.getID3V2Tag() != null) {
                            String artist = mp3.getID3V2Tag().getArtist();

                            if (artist != null) {
                                trackInfo.setAlbumArtist(artist);
                                trackInfo.setArtist(artist);
                            }

                            // A year of zero or less is treated as missing and sets no release
                            // date.
                            int year = mp3.getID3V2Tag().getYear();

                            if (year > 0) {
                                trackInfo.setReleaseDate(String.valueOf(year));
                            }

                            String description = mp3.getID3V2Tag().getComment();

                            if (!TextUtils.isEmpty(description)) {
                                // The first comma-separated part of the comment becomes the share
                                // link unless it contains the app promotion phrase, which is
                                // checked in lower case.
                                List<String> data = Arrays.asList(description.split(",\\s*"));
                                if (data != null && !data.get(0).toLowerCase(Locale.US).contains("download the app from")) {
                                    trackInfo.setShareLink(data.get(0));
                                }
                            }
                            trackInfo.setTrackPosition(mp3.getID3V2Tag().getTrackNumber());
                        }
                    } catch (Exception e) {
                    }

                    trackInfo.setType("mixtape_downloads");
                    musicPlayerFeed.add(trackInfo);
                    // The list is sorted again after each add, so it stays in
                    // ComparatorSortFeedByTrackNumber order as it grows.
                    Collections.sort(musicPlayerFeed, new ComparatorSortFeedByTrackNumber());
                }
            }
            return musicPlayerFeed;
        } else
            return new ArrayList<>();
    }

    /**
     * Parses the other site's track items (each li under ul#tracks) and numbers them from 1 in
     * page order. Every track starts with the page's artist link text as its artist, which a
     * spaced dash in the title can override. loadInBackground only calls this with a non-null
     * document, since there is no null check here.
     */
    public ArrayList<MusicPlayerFeed> crackMixtapes(Document doc, String image, String title, String dataCHILD4, String shareLink) {

        String artist = doc.select("div.info").select("span.artist").select("a").text();
        Elements dataCHILDMP3 = doc.select("ul#tracks").select("li");

        ArrayList<MusicPlayerFeed> musicPlayerFeed = new ArrayList<MusicPlayerFeed>();
        int trackPos = 1;

        for (Element element : dataCHILDMP3) {
            final MusicPlayerFeed trackInfo = new MusicPlayerFeed();

            String mTrack = null;

            trackInfo.setTrackPosition(trackPos);
            trackInfo.setImage(image);

            if (title != null && !TextUtils.isEmpty(title))
                trackInfo.setAlbumTitle(title);
            if (dataCHILD4 != null && !TextUtils.isEmpty(dataCHILD4))
                trackInfo.setAlbumArtist(dataCHILD4);
            if (artist != null && !TextUtils.isEmpty(artist))
                trackInfo.setArtist(artist);

            String data4 = element.select("p").text();

            mTrack = cleanTitleText(data4);

            if (mTrack != null) {
                trackInfo.setTitle(mTrack);
                List<String> data2 = splitTitle(mTrack);

                if (data2 != null && data2.size() > 1) {
                    trackInfo.setArtist(data2.get(0));
                    trackInfo.setTitle(com.mk.music.utils.TextUtils.removeProduction(data2.get(1)));
                }
            }

            trackInfo.setShareLink(shareLink);
            trackInfo.setMixtapeLink(shareLink);

            // This href is the fallback link, and it is kept only when the play button's onclick
            // has no parenthesised arguments.
            String dataIDMP3 = element.select("a.download").attr("href");
            // the play handler's arguments give the folder and track number of the audio file
            Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
            String text = element.select("a.play").attr("onclick");
            Matcher m = pattern.matcher(text);
            // For example, play('abc', '3') gives ['abc', '3'], the second part is padded to '03',
            // and with the title 'My Song' the link ends in
            // media/files_audio/abc/03%20My%20Song.mp3. set works because Arrays.asList returns a
            // fixed-size but writable list, and a later parenthesised group overwrites an earlier
            // one.
            while (m.find()) {
                List<String> data3 = Arrays.asList(m.group(1).replace("'", "").split("\\s*,\\s*"));
                if (data3 != null && data3.get(1).length() == 1)
                    data3.set(1, "0" + data3.get(1));
                dataIDMP3 = CRACKMIXTAPES_BASE_URL + "media/files_audio/" + data3.get(0) + "/" + data3.get(1) + "%20" + element.select("p").text().replace(" ", "%20") + ".mp3";
            }

            trackInfo.setLink(dataIDMP3);

            trackInfo.setType("mixtape");
            musicPlayerFeed.add(trackInfo);
            trackPos++;
        }
        return musicPlayerFeed;
    }

    /**
     * Strips the markers and decorations in a fixed order: every New marker, the first duration,
     * one leading whitespace-and-dash run, leading dashes, leading dots, then the titlePattern1
     * prefix, and finally it normalises ' Ft' and trims. Since each anchored pattern runs once,
     * '-.Song' loses both characters, while '.-Song' loses only the dot. A leading track number
     * such as '01.' survives, and the callers strip it afterwards.
     */
    private static String cleanTitleText(String title) {
        Matcher m = newPattern.matcher(title);
        title = m.replaceAll("");

        m = newTodayPattern.matcher(title);
        title = m.replaceAll("");

        m = titlePattern5.matcher(title);
        title = m.replaceFirst("");

        m = titlePattern4.matcher(title);
        title = m.replaceFirst("");

        m = titlePattern3.matcher(title);
        title = m.replaceFirst("");

        m = titlePattern2.matcher(title);
        title = m.replaceFirst("");

        m = titlePattern1.matcher(title);
        title = m.replaceFirst("");

        m = featurePattern.matcher(title);
        title = m.replaceAll(" Ft ").trim();

        return title;
    }

    /**
     * Always returns at least one element, and 'A - B - C' gives three parts of which callers use
     * only the first two, while 'Song - ' gives just ['Song'] because trailing empty parts are
     * dropped.
     */
    private static List<String> splitTitle(String title) {
        return Arrays.asList(title.split(splitPattern.pattern()));
    }

    /**
     * Drops leading zeros but keeps a lone final zero, so '00123' becomes '123' and '000' becomes
     * '0'.
     */
    private String removeLeadingZero(String input) {
        return input.replaceFirst("^0+(?!$)", "");
    }

    /**
     * Keeps only digits and dots, so 'a1.2b' becomes '1.2'.
     */
    private String removeAlphaCharacters(String input) {
        return input.replaceAll("[^\\d.]", "");
    }
}
