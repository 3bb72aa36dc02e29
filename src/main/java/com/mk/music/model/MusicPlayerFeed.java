/*
 * Holds the metadata for one mixtape or track entry, along with its download progress, and carries
 * it between Android components as a Parcelable. The no-argument constructor fills placeholder
 * values. Most string setters ignore null or empty input, so those placeholders survive partial
 * data. writeToParcel and the Parcel constructor form one serialization path, and they must agree
 * field by field on order and type. Equality and hashing depend only on the title, so two entries
 * with the same title count as the same item.
 */
package com.mk.music.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

/**
 * Each instance is a mutable value object with no synchronization, so an instance shared across
 * threads needs outside coordination.
 */
public class MusicPlayerFeed implements Parcelable {


    private String title;
    private String artist;
    private String featuredArtist;
    private String category;
    private String link;
    private String shareLink;
    private String mixtapeLink;
    private String smallImage;
    private String image;
    private String type;
    private boolean isNew;
    private String pubDate;
    private String releaseDate;
    private String albumTitle;
    private String dj;
    private String albumArtist;
    private String location;
    private String nameOfPlaylist;
    private int year;
    private long id;
    private String trackNumberAndTitle;
    private String trackSearchResult;
    private String m3u8Url;
    private int trackNumber;
    private int trackCount;
    private boolean isExclusive;
    private int genre;

    private long downloadId;
    private String downloadStatus;
    private long downloadCompletedAt;
    private long startedAt;
    private String lmMixtapeId;
    private String playlistImage;

    /**
     * Fields not assigned here keep Java defaults: id is 0, isNew is false, and nameOfPlaylist and
     * trackSearchResult are null. The value -1 in downloadCompletedAt and startedAt is a sentinel
     * that their string getters turn into "--/--".
     */
    public MusicPlayerFeed() {

        title = "Mixtape King";
        artist = "";
        featuredArtist = "";
        link = "http://www.error.com";
        shareLink = "http://play.google.com/store/apps/details?id=com.mk.music";
        image = "http://www.error.com";
        category = "error";
        pubDate = "error";
        albumTitle = "Mixtape King";
        albumArtist = "artist";
        dj = "";
        location = "error";
        smallImage = "";
        type = "mixtape";
        releaseDate = "--/--";
        downloadId = 0;
        downloadStatus = "failed";
        downloadCompletedAt = -1;
        startedAt = -1;
        mixtapeLink = "";
        trackNumberAndTitle = "";
        lmMixtapeId = "";
        m3u8Url = "";
        trackNumber = 0;
        trackCount = -1;
        year = 0;
        isExclusive = false;
        genre = 0;
        playlistImage = "";
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean getExclusive(){
        return isExclusive;
    }

    public void setExclusive(boolean exclusive){
        isExclusive = exclusive;
    }


    public int getTrackPosition(){
        return trackNumber;
   }

   public void setTrackPosition(int trackNumber){
    this.trackNumber = trackNumber;
   }

    public int getTrackCount(){
        return trackCount;
    }

    public void setTrackCount(int trackCount){
        this.trackCount = trackCount;
    }

    public String getType() {
        return type;
    }


    /**
     * A null or empty argument leaves the current value, so setType("") on a new instance keeps
     * "mixtape".
     */
    public void setType(String type) {
        if(type!= null && !TextUtils.isEmpty(type)){
            this.type = type;
        }
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getTitle() {
        return title;
    }


    /**
     * A null or empty argument is ignored, so a new instance keeps "Mixtape King" until a
     * non-empty title arrives.
     */
    public void setTitle(String title) {
        if(title!= null && !TextUtils.isEmpty(title)){
            this.title = title;
        }
    }

    public String getLmMixtapeId() {
        return lmMixtapeId;
    }

    public void setLmMixtapeId(String lmMixtapeId) {
        this.lmMixtapeId = lmMixtapeId;
    }

    public String getM3u8Url() {
        return m3u8Url;
    }

    public void setM3u8Url(String m3u8Url) {
        this.m3u8Url = m3u8Url;
    }

    public String getDj() {
        return dj;
    }

    /**
     * The match is case-insensitive, so "NoDJ" and "nodj" both store "Various Artists". A null or
     * empty argument leaves dj unchanged, which is "" on a new instance.
     */
    public void setDj(String dj) {
        if(dj!= null && !TextUtils.isEmpty(dj)){
            if(dj.equalsIgnoreCase("nodj")){
                this.dj = "Various Artists";
            }
            else{
                this.dj = dj;
            }

        }
    }

    public String getLink() {
        return link;
    }

    /**
     * The shareLink keeps the store-page default until a non-empty value is given.
     */
    public void setShareLink(String shareLink) {
        if(shareLink!= null && !TextUtils.isEmpty(shareLink)){
            this.shareLink = shareLink;
        }
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setLink(String link) {
        if(link!= null && !TextUtils.isEmpty(link)){
            this.link = link;
        }
    }

    /**
     * A null image can only come from the Parcel constructor, because setImage and setBitmapToFile
     * reject null. The replacement "none" is stored in the field, so later calls and
     * getBitmapFromFile see it too.
     */
    public String getImage() {
        if(image == null){
            image = "none";
        }
        return image;
    }

    public void setImage(String image) {
        if(image!= null && !TextUtils.isEmpty(image)){
            this.image = image;
        }
    }

    public String getSmallImage() {
        return smallImage;
    }

    /**
     * This setter has no guard, unlike most string setters here, so null or "" replaces the value
     * as given.
     */
    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }


    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        if(artist!= null && !TextUtils.isEmpty(artist)){
            this.artist = artist;
        }
    }

    public String getFeaturedArtist() {
        return featuredArtist;
    }

    public void setFeaturedArtist(String featuredArtist) {
        if(featuredArtist!= null && !TextUtils.isEmpty(featuredArtist)){
            this.featuredArtist = featuredArtist;
        }
    }


    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        if(category!= null && !TextUtils.isEmpty(category)){
            this.category = category;
        }
    }

    public String getNameOfPlaylist() {
        return nameOfPlaylist;
    }


    /**
     * There is no guard and no constructor default, so this returns null until it is set or read
     * from a parcel.
     */
    public void setNameOfPlaylist(String nameOfPlaylist) {
        this.nameOfPlaylist = nameOfPlaylist;
    }


    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        if(pubDate!= null && !TextUtils.isEmpty(pubDate)){
            this.pubDate = pubDate;
        }
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        if(releaseDate!= null && !TextUtils.isEmpty(releaseDate)){
            this.releaseDate = releaseDate;
        }
    }



    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        if(albumTitle!= null && !TextUtils.isEmpty(albumTitle)){
            this.albumTitle = albumTitle;
        }
    }


    /**
     * This parses the raw image field without the null substitution that getImage performs. If
     * getImage has never been called after a parcel delivered null, the argument here is null.
     */
    public Uri getBitmapFromFile(){
        return Uri.parse(image);
    }

    /**
     * This writes the same image field as setImage, with the same null-or-empty guard. Whichever
     * of the two is called last decides the value that getImage and getBitmapFromFile return.
     */
    public void setBitmapToFile(String path){
        if(path!= null && !TextUtils.isEmpty(path)){
            this.image = path;
        }
    }

    public long getDownloadId(){
        return Long.valueOf(downloadId);
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * The -1 sentinel gives "--/--". Any other value is formatted relative to the current clock
     * with minimum resolution 0 and abbreviated units, so a timestamp from two hours ago renders
     * as a short "2 hours ago" style phrase.
     */
    public String getDownloadCompletedAt() {
        if(downloadCompletedAt == -1){
            return "--/--";
        }
        else
            return (String) DateUtils.getRelativeTimeSpanString(downloadCompletedAt, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * This follows the same sentinel and formatting rules as getDownloadCompletedAt, applied to
     * startedAt.
     */
    public String getStartedAt() {
        if(startedAt == -1){
            return "--/--";
        }
        else
            return (String) DateUtils.getRelativeTimeSpanString(startedAt, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);

    }
    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    /**
     * This returns the raw millisecond value, including -1 when no completion has been recorded,
     * for callers that compare or sort instead of displaying.
     */
    public long getDownloadCompletedAtTimeStamp(){
        return downloadCompletedAt;
    }

    public String getMixtapeLink() {
        return mixtapeLink;
    }

    public void setMixtapeLink(String mixtapeLink) {
        this.mixtapeLink = mixtapeLink;
    }

    public void setDownloadCompletedAt(long downloadCompletedAt) {
        this.downloadCompletedAt = downloadCompletedAt;
    }

    public String getTrackNumberAndTitle() {
        return trackNumberAndTitle;
    }

    public void setTrackNumberAndTitle(String trackNumberAndTitle) {
        this.trackNumberAndTitle = trackNumberAndTitle;
    }

    public String getTrackSearchResult() {
        return trackSearchResult;
    }

    public void setTrackSearchResult(String trackSearchResult) {
        this.trackSearchResult = trackSearchResult;
    }

    public boolean getIsNew() {
        return isNew;
    }

    /**
     * This sets the value read by getIsNew. The flag is carried through the parcel as a single
     * byte.
     */
    public void setisNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getGenre(){return genre;}
    public void setGenre(int genre){this.genre = genre;}

    /**
     * Only the title is compared, and the comparison is case-sensitive. Two entries with different
     * ids, links or types but the title "Intro" are therefore equal, which affects contains,
     * remove and de-duplication in collections.
     */
    @Override
    public boolean equals(Object o) {

        if(o instanceof MusicPlayerFeed){
            MusicPlayerFeed feed = (MusicPlayerFeed)o;
            if(this.title.equals(feed.getTitle())){

                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This hashes the same single field that equals compares, so equal objects get equal
        // hashes. A null title hashes to 0.
        return title == null? 0 : title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor. Adding, removing or
     * reordering a field on one side without the other shifts every later read. The two booleans
     * travel as one byte each: 1 for true, 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(featuredArtist);
        dest.writeString(link);
        dest.writeString(shareLink);
        dest.writeString(image);
        dest.writeString(category);
        dest.writeString(nameOfPlaylist);
        dest.writeString(pubDate);
        dest.writeString(albumTitle);
        dest.writeString(albumArtist);
        dest.writeString(dj);
        dest.writeString(location);
        dest.writeString(smallImage);
        dest.writeString(type);
        dest.writeString(releaseDate);
        // The second long in the stream comes after seventeen strings. Its position must line up
        // with in.readLong() for downloadId in the Parcel constructor.
        dest.writeLong(downloadId);
        dest.writeString(downloadStatus);
        dest.writeLong(downloadCompletedAt);
        dest.writeLong(startedAt);
        dest.writeString(mixtapeLink);
        dest.writeString(trackNumberAndTitle);
        dest.writeString(trackSearchResult);
        dest.writeInt(trackNumber);
        dest.writeInt(trackCount);
        dest.writeInt(year);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeInt(genre);
        dest.writeString(lmMixtapeId);
        dest.writeString(m3u8Url);
        // isExclusive is the last value written, and it must stay last on the reading side as
        // well.
        dest.writeByte((byte) (isExclusive ? 1 : 0));
    }

    /**
     * The Android framework looks up this static field by the name CREATOR to rebuild instances,
     * so the name and the static modifier are required.
     */
    public static final Parcelable.Creator<MusicPlayerFeed> CREATOR = new Parcelable.Creator<MusicPlayerFeed>() {
        @Override
        public MusicPlayerFeed createFromParcel(Parcel parcel) {
            // All reading is delegated to the Parcel constructor, which consumes the values in
            // writeToParcel order.
            return new MusicPlayerFeed(parcel);
        }

        @Override
        public MusicPlayerFeed[] newArray(int i) {
            // The returned array holds i null slots, which the framework fills itself.
            return new MusicPlayerFeed[i];
        }
    };

    /**
     * This constructor does not run the no-argument defaults. Every field takes exactly what was
     * written, so strings that were null when sent arrive as null, bypassing the setter guards.
     */
    public MusicPlayerFeed(Parcel in) {
        // Not part of the parcel, so keep the default
        playlistImage = "";
        // The first read is a long because writeToParcel writes id first. Reading a string here
        // would misalign every field that follows.
        id = in.readLong();
        title = in.readString();
        artist = in.readString();
        featuredArtist = in.readString();
        link = in.readString();
        shareLink = in.readString();
        image = in.readString();
        category = in.readString();
        nameOfPlaylist = in.readString();
        pubDate = in.readString();
        albumTitle = in.readString();
        albumArtist = in.readString();
        dj = in.readString();
        location = in.readString();
        smallImage = in.readString();
        type = in.readString();
        releaseDate = in.readString();
        downloadId = in.readLong();
        downloadStatus = in.readString();
        downloadCompletedAt = in.readLong();
        startedAt = in.readLong();
        mixtapeLink = in.readString();
        trackNumberAndTitle = in.readString();
        trackSearchResult = in.readString();
        trackNumber = in.readInt();
        trackCount = in.readInt();
        year = in.readInt();
        // Any non-zero byte becomes true, matching the 1 or 0 written for isNew.
        isNew = in.readByte() != 0;
        genre = in.readInt();
        lmMixtapeId = in.readString();
        m3u8Url = in.readString();
        // This final byte mirrors the last write in writeToParcel. Nothing may be read after it
        // unless a matching write is added at the end there.
        isExclusive = in.readByte() != 0;
    }

    public void setPlaylistImage(String playlistImage){
        this.playlistImage = playlistImage;
    }

    public String getPlaylistImage(){
        return playlistImage;
    }
}
