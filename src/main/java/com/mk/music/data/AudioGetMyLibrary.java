/*
 * Scans the app's download folder and turns each subfolder holding mp3 files into a
 * MusicPlayerFeed, tidying the folder tree as it goes. getData picks a base folder, then goes
 * through each visible subfolder other than "data" and counts its mp3 files. Along the way it
 * deletes mp3s under 100000 bytes while DownloadService is not running, and deletes folders left
 * with no mp3s. For each kept folder it fills in title, date, path, song count and artwork, and on
 * first sight moves loose artwork into an "artwork" subfolder. Per-folder progress is held in
 * fields (mEmpty, mSongCount, mImageSet) that are reset for each entry. The result is sorted by
 * title and is never null.
 */
package com.mk.music.data;

import android.content.Context;
import android.os.Environment;

import com.mk.music.R;
import com.mk.music.comparators.ComparatorSortFeedByName;
import com.mk.music.downloads.DownloadService;
import com.mk.music.model.MusicPlayerFeed;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AudioGetMyLibrary {
	
	private Context mContext;
	private File mParentDir;
	private File[] mMixtapes;
	private boolean mEmpty;
	private int mSongCount;
	private List<String> mTitleArtist;
	private ArrayList<MusicPlayerFeed> mFeed;
	private boolean mImageSet = false;
	private Date mLastModified;
    private SimpleDateFormat mFormatter;
    private String mFormattedDateString;
	
	/**
	 * Keeps a strong reference to the context for getData and clears the weak reference it came
	 * in.
	 */
	public AudioGetMyLibrary(WeakReference<Context> context) {
		mContext = context.get();
		context.clear();
	}
	 
	public ArrayList<MusicPlayerFeed> getData() {
        try {
            // Search order for the base folder: an app-named folder at the external storage root,
            // then one under the public Downloads folder, then one under the app's internal files
            // directory. The last candidate is kept even if absent, and the exists check below
            // then leads to an empty result.
            mParentDir = new File(Environment.getExternalStorageDirectory() + File.separator + mContext.getString(R.string.app_name));
            if (!mParentDir.exists()) {
                mParentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mContext.getString(R.string.app_name));
                if (!mParentDir.exists()) {
                    mParentDir = new File(mContext.getFilesDir() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + mContext.getString(R.string.app_name));
                }
            }
            if (mParentDir != null && mParentDir.exists()) {
                // listFiles gives null when the path cannot be listed. That leaves mFeed null, and
                // an empty list is returned.
                mMixtapes = mParentDir.listFiles();
                if (mMixtapes != null) {
                    mFeed = new ArrayList<MusicPlayerFeed>();
                    for (int i = 0; i < mMixtapes.length; i++) {
                        MusicPlayerFeed feed = new MusicPlayerFeed();
                        File[] mixtapesList = null;
                        // Each entry starts as empty, and finding one counted mp3 clears the flag.
                        mEmpty = true;
                        if (mMixtapes[i].exists()) {
                            // Only visible directories are scanned. Names starting with a dot,
                            // plain files and a folder named data (in any case) are skipped.
                            if(!mMixtapes[i].getName().startsWith(".") && mMixtapes[i].isDirectory() && !mMixtapes[i].getName().equalsIgnoreCase("data")) {
                        	    mixtapesList = mMixtapes[i].listFiles();
                                if (mixtapesList != null && mixtapesList.length > 0) {
                                    for (int j = 0; j < mixtapesList.length; j++) {
                                        // An mp3 under 100000 bytes is deleted only while
                                        // DownloadService is not running. Because of the && order,
                                        // the service is queried only for such short files. Larger
                                        // mp3s, and short ones found while a download is running,
                                        // are counted.
                                        if (mixtapesList[j].getName().endsWith(".mp3") && mixtapesList[j].length() < 100000 && !DownloadService.isRunning(new WeakReference<Context>(mContext))) {
                                            mixtapesList[j].delete();
                                        } else if (mixtapesList[j].getName().endsWith(".mp3")) {
                                            mSongCount ++;
                                            mEmpty = false;
                                        }
                                    }
                                } else {
                                    // A folder with no children, or one that cannot be listed, is
                                    // removed recursively.
                                    deleteFolder(mMixtapes[i]);
                                }
                                // A listed folder with no counted mp3 is removed as well and gets
                                // no feed. This includes a folder whose only mp3s were just
                                // deleted.
                                if (mEmpty) {
                                    if (mixtapesList != null)
                                        deleteFolder(mMixtapes[i]);
                                } else if (!mEmpty) {
                                    feed.setTitle(mMixtapes[i].getName());
                                    mLastModified = new Date(mMixtapes[i].lastModified());
                                    // The pub date is the folder's last-modified time as
                                    // abbreviated weekday, two-digit day, abbreviated month,
                                    // four-digit year and 24-hour hours:minutes, in the device
                                    // locale.
                                    mFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());
                                    mFormattedDateString = mFormatter.format(mLastModified);
                                    feed.setPubDate(mFormattedDateString);
                                    feed.setLink(mMixtapes[i].getAbsolutePath());
                                    // mImageSet makes the first artwork found win. It is reset for
                                    // each folder.
                                    mImageSet = false;
                                    // When an artwork folder exists, candidates are tried in this
                                    // order: <title>.jpg, else <title>.mkjpg, then AlbumArt.jpg,
                                    // else AlbumArt.mkjpg, then Cover.jpg.
                                    File artworkFolder = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "artwork" + File.separator);
                                    if (artworkFolder.exists()) {
                                        File artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "artwork" + File.separator + feed.getTitle() + ".jpg");
                                        if (artworkFile.exists()) {
                                            if (!mImageSet) {
                                                feed.setImage(artworkFile.getAbsolutePath());
                                                mImageSet = true;
                                            }
                                        } else {
                                            artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "artwork" + File.separator + feed.getTitle() + ".mkjpg");
                                            if (artworkFile.exists()) {
                                                if (!mImageSet) {
                                                    feed.setImage(artworkFile.getAbsolutePath());
                                                    mImageSet = true;
                                                }
                                            }
                                        }
                                        artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "artwork" + File.separator + "AlbumArt.jpg");
                                        if (artworkFile.exists()) {
                                            if (!mImageSet) {
                                                feed.setImage(artworkFile.getAbsolutePath());
                                                mImageSet = true;
                                            }
                                        } else {
                                            artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "artwork" + File.separator + "AlbumArt.mkjpg");
                                            if (artworkFile.exists()) {
                                                if (!mImageSet) {
                                                    feed.setImage(artworkFile.getAbsolutePath());
                                                    mImageSet = true;
                                                }
                                            }
                                        }
                                        artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "artwork" + File.separator + "Cover.jpg");
                                        if (artworkFile.exists()) {
                                            if (!mImageSet) {
                                                feed.setImage(artworkFile.getAbsolutePath());
                                                mImageSet = true;
                                            }
                                        }
                                    } else {
                                        // With no artwork folder yet, creates one with a .nomedia
                                        // file, which Android's media scanner skips. It then moves
                                        // <title>.jpg, AlbumArt.jpg and Cover.jpg in from the
                                        // mixtape folder, in that order of preference.
                                        artworkFolder.mkdir();
                                        File nomedia = new File(artworkFolder.getAbsoluteFile() + File.separator + ".nomedia");
                                        if (!nomedia.exists()) {
                                            try {
                                                // A failure to create .nomedia is ignored and does
                                                // not stop the scan.
                                                nomedia.createNewFile();
                                            } catch (IOException e) {
                                            }
                                        }
                                        File artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + feed.getTitle() + ".jpg");
                                        if (artworkFolder.exists()) {
                                            // The renameTo result is not checked. artworkFile is
                                            // pointed at the destination, so the exists test below
                                            // decides whether the image is used.
                                            artworkFile.renameTo(new File(artworkFolder.getAbsoluteFile() + File.separator + feed.getTitle() + ".jpg"));
                                            artworkFile = new File(artworkFolder, artworkFile.getName());
                                        }
                                        if (!mImageSet && artworkFile.exists()) {
                                            feed.setImage(artworkFile.getAbsolutePath());
                                            mImageSet = true;
                                        }
                                        artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "AlbumArt.jpg");
                                        if (artworkFolder.exists()) {
                                            artworkFile.renameTo(new File(artworkFolder.getAbsoluteFile() + File.separator + "AlbumArt.jpg"));
                                            artworkFile = new File(artworkFolder, artworkFile.getName());
                                        }
                                        if (!mImageSet && artworkFile.exists()) {
                                            feed.setImage(artworkFile.getAbsolutePath());
                                            mImageSet = true;
                                        }
                                        artworkFile = new File(mParentDir + File.separator + feed.getTitle() + File.separator + "Cover.jpg");
                                        if (artworkFolder.exists()) {
                                            artworkFile.renameTo(new File(artworkFolder.getAbsoluteFile() + File.separator + "Cover.jpg"));
                                            artworkFile = new File(artworkFolder, artworkFile.getName());
                                        }
                                        if (!mImageSet && artworkFile.exists()) {
                                            feed.setImage(artworkFile.getAbsolutePath());
                                            mImageSet = true;
                                        }
                                    }
                                }
                            }
                            // The artist first holds the plurals_songs quantity string for the
                            // count. It is replaced below when the title splits into artist and
                            // title.
                            if (mixtapesList != null)
                                feed.setArtist(mContext.getResources().getQuantityString(R.plurals.plurals_songs, mSongCount, mSongCount));
                            feed.setTrackCount(mSongCount);
                            // mSongCount is a field, so it must be reset here or the next folder's
                            // count would include this one's.
                            mSongCount = 0;
                            // A name like "Artist - Tape" splits into artist "Artist" and title
                            // "Tape". With more than one separator, only the first two parts are
                            // used.
                            mTitleArtist = splitTitle(feed.getTitle());
                            if (mTitleArtist != null && mTitleArtist.size() > 1) {
                                feed.setArtist(mTitleArtist.get(0));
                                feed.setTitle(mTitleArtist.get(1));
                            }
                            // Only folders with counted mp3s are added. The list is re-sorted
                            // after each add, so it stays ordered by the possibly split title.
                            if (mFeed != null && !mEmpty) {
                                feed.setType("mixtape_downloads");
                                mFeed.add(feed);
                                Collections.sort(mFeed, new ComparatorSortFeedByName());
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
        } catch (IllegalStateException e) {
        }
		// If a NullPointerException or IllegalStateException ends the scan early, the feeds
		// gathered so far are still returned. A null mFeed becomes an empty list.
		return mFeed != null ? mFeed : new ArrayList<MusicPlayerFeed>();
	}
	
	/**
	 * Deletes a directory's children depth-first, then the directory itself. A plain file passed
	 * in is left alone.
	 */
	private void deleteFolder(File file){
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(file, children[i]);
                if (child.isDirectory()) {
                    deleteFolder(child);
                    child.delete();
                } else {
                    child.delete();
                }
            }
            file.delete();
        }
    }
	
	/**
	 * Splits on a hyphen with a space on each side, plus any extra whitespace. "A - B" gives [A,
	 * B], while "A-B" stays one part.
	 */
	private static List<String> splitTitle(String text) {
	    return Arrays.asList(text.split("\\s* - \\s*"));
	}
}
