/*
 * Holds a downloaded item's metadata as a MusicPlayerFeed, keeping its own fields behind the
 * overridden getters and setters. Every field starts as a placeholder, and each setter ignores
 * null or empty input, so values never set, or set to blank, read back as the placeholder rather
 * than null.
 */
package com.mk.music.model;

import android.net.Uri;
import android.text.TextUtils;

public class DownloadedMixtapesFeed extends MusicPlayerFeed {

    /**
     * Placeholders are returned until a setter receives non-empty text.
     */
    private String title = "error";
    private String link = "http://www.error.com";
    private String image = "http://www.error.com";
    private String description = "error";
    private String category = "error";
    private String pubDate = "error";
    private String guid = "error";
    private String summary = "error";
    private String audio = "error";
    private String fileLocation = "error";
    
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        // Every ".mp3" is removed, not only a trailing extension, so "Tape.mp3" becomes "Tape".
        if (title != null && !TextUtils.isEmpty(title)) {
            // remove any instances of .mp3 from the title
            this.title = title.replace(".mp3", "");
        }
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public void setLink(String link) {
        if (link != null && !TextUtils.isEmpty(link)) {
            this.link = link;
        }
    }
    
    /**
     * Parses whatever image holds, so before any image is set it returns a Uri for the placeholder
     * address.
     */
    public Uri getBitmap() {
    	return Uri.parse(image);
    }
    
    /**
     * Writes the field directly and again through setImage, which in this class stores the same
     * field.
     */
    public void setBitmap(String image) {
        if (image != null && !TextUtils.isEmpty(image)) {
            this.image = image;
            setImage(image);
        }
    }
    
    @Override
    public String getImage() {
    	// Returns "none" instead of null; the setters never store null, so the field normally
    	// holds the placeholder or a set value.
    	if (image == null) {
    		image = "none";
    	}
        return image;
    }

    @Override
    public void setImage(String image) {
        if (image != null && !TextUtils.isEmpty(image)) {
            this.image = image;
        }
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (description != null && !TextUtils.isEmpty(description)) {
            this.description = description;
        }
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        if (category != null && !TextUtils.isEmpty(category)) {
            this.category = category;
        }
    }

    @Override
    public String getPubDate() {
        return pubDate;
    }

    @Override
    public void setPubDate(String pubDate) {
        if (pubDate != null && !TextUtils.isEmpty(pubDate)) {
            this.pubDate = pubDate;
        }
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        if (guid != null && !TextUtils.isEmpty(guid)) {
            this.guid = guid;
        }
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        if (summary != null && !TextUtils.isEmpty(summary)) {
            this.summary = summary;
        }
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        if (audio != null && !TextUtils.isEmpty(audio)) {
            this.audio = audio;
        }
    }

}
