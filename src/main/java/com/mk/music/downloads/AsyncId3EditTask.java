/*
 * Writes ID3v2.3 tags into a downloaded MP3 in the background. doInBackground reads track fields
 * from a positional String array and sets each tag field in its own try block. It embeds
 * downloaded cover art through albumArt, then writes the tag to the file and asks the app to
 * rescan it. albumArt encodes the artwork as PNG for the tag and passes the same bitmap to
 * saveBitmapToSd, which queues a second AsyncTask that writes a JPEG copy into an artwork folder
 * and then recycles the bitmap. isWithin limits where that folder and file may be created;
 * expected positions are 0 title, 1 album, 2 artist, 3 TPE2 text, 4 file URI, 5 track number, 7
 * year, 8 artwork URL, 9 genre.
 */
package com.mk.music.downloads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.utils.BuildUtils;
import com.mk.music.utils.CrashReporting;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.MediaFile;
import org.blinkenlights.jid3.v2.APICID3V2Frame;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;
import org.blinkenlights.jid3.v2.TPE2TextInformationID3V2Frame;

/**
 * Update ID3 Media Tags for downloaded files
 * 
 */

public class AsyncId3EditTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * The application is held strongly and the caller's context only weakly; the constructor reads
	 * the context at once, so it must be non-null when the task is created.
	 */
	private App mApp;
	private final WeakReference<Context> appContext;


	/**
	 * Constructor of <code>AsyncId3EditTask</code>.
	 * 
	 * @param context
	 *            {@link Context} used to get the application.
	 */
	public AsyncId3EditTask(final Context context) {

		appContext = new WeakReference<Context>(context);
		mApp = (App) appContext.get().getApplicationContext();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPreExecute() {
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCancelled() {

	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Boolean doInBackground(final String... params) {
		
		// If the task was cancelled, abort
		if (isCancelled() || params == null)
			return true;

		String path = Uri.decode(params[4].replace("file://", "")).toString();

		File file = new File(path);
		MediaFile musicFile = new MP3File(file);

		String filePath = file.getParent();

		ID3V2_3_0Tag tag = new ID3V2_3_0Tag();

		File artworkFile;
		File artworkBase;

		// A file whose folder path contains "/data/" keeps its artwork under the app's files
		// directory in Downloads/<app name>/<album>/artwork, and any other file gets an artwork
		// folder beside it. artworkBase is the root that the artwork must stay inside.
		if (filePath.contains("/data/")){
			artworkBase = new File(mApp.getFilesDir()
					+ File.separator
					+ Environment.DIRECTORY_DOWNLOADS
					+ File.separator
					+ mApp.getString(R.string.app_name));
			artworkFile = new File(artworkBase
					+ File.separator
					+ params[1]
					+ File.separator + "artwork");
		}else {
			artworkFile = new File(filePath + File.separator + "artwork");
			// Here the base is the artwork folder itself, so the album-named image must resolve
			// directly inside it.
			artworkBase = artworkFile;
		}

		// Directories are created only when they resolve inside the base, so an album name with
		// separators or ".." that climbs out of it creates nothing.
		if (!artworkFile.exists() && isWithin(artworkBase, artworkFile)){
			artworkFile.mkdirs();
		}

		// A null artFile makes saveBitmapToSd skip writing the image, while the artwork is still
		// embedded in the tag.
		File artFile = new File(artworkFile + File.separator + params[1] + ".jpg");
		if (!isWithin(artworkBase, artFile)) {
			artFile = null;
		}

		// Each field is set in its own try block that also catches OutOfMemoryError, so one bad
		// value (e.g. a non-numeric track number) loses only that field and the remaining fields
		// and the file write still run.
		try {
			tag.setAlbum(params[1]);
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			tag.setArtist(params[2]);
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			tag.setTPE2TextInformationFrame(new TPE2TextInformationID3V2Frame(params[3]));
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			tag.setComment("Download the app from " + BuildUtils.AppStoreLongUrl() );
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			tag.setGenre(params[9]);
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			tag.setTitle(params[0]);
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			tag.setTrackNumber(Integer.valueOf(params[5]));
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			// The placeholder years "0", "error" and "--/--" are skipped; any other non-numeric
			// value throws NumberFormatException, which is reported and leaves the year unset.
			if (!params[7].equalsIgnoreCase("0") && !params[7].equalsIgnoreCase("error") && !params[7].equalsIgnoreCase("--/--")) {
				tag.setYear(Integer.valueOf(params[7]));
			}
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			// Picasso's get() loads synchronously on this background thread. RGB_565 uses 2 bytes
			// per pixel instead of 4, and the memory cache is bypassed, which keeps the bitmap
			// footprint down.
			albumArt(tag, params[1], artFile, App.getPicasso().load(params[8]).config(Bitmap.Config.RGB_565).skipMemoryCache().priority(Picasso.Priority.HIGH).get(), filePath);
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError the same load is tried once more; a second failure is only
			// reported.
			try {
				albumArt(tag, params[1], artFile, App.getPicasso().load(params[8]).config(Bitmap.Config.RGB_565).skipMemoryCache().priority(Picasso.Priority.HIGH).get(), filePath);
			}  catch (Exception e1) {
				CrashReporting.crashReport(e1);
			} catch (OutOfMemoryError e1) {
				CrashReporting.crashReport(e1);
			}
		}

		try {
			// The tag must be attached before sync(), which writes it into the file on disk.
			musicFile.setID3Tag(tag);
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		try {
			musicFile.sync();
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		} catch (OutOfMemoryError e) {
			CrashReporting.crashReport(e);
		}

		// Refresh media library
		if (mApp != null)
			mApp.refreshMediaLibrary(new String[] { path }, 0, false);
		
		// Returns true on every path, including cancellation and reported errors.
		return true;
	}

	/**
	 * Add the album art to the tag and save it next to the media file
	 * 
	 * @param tag
	 *            The tag the album art frame is added to.
	 * @param album
	 *            The album title.
	 * @param art
	 *            The {@link File} the artwork is saved to.
	 * @param artwork
	 *            The artwork bitmap.
	 * @param path
	 *            The folder of the media file.
	 */
	private void albumArt(final ID3V2_3_0Tag tag, final String album,
								   final File art, Bitmap artwork, final String path) {
		// Nothing is embedded or saved without a bitmap, a folder path and a non-empty album name.
		if (artwork == null || path == null || TextUtils.isEmpty(album)) {
			return;
		}

		try {
			// The MIME type says PNG because bitmapToByteArray encodes PNG. The description is the
			// album name when it is shorter than 64 characters and otherwise its first 56, e.g. a
			// 70-character name keeps characters 0 to 55.
			tag.addAPICFrame(new APICID3V2Frame("image/png", APICID3V2Frame.PictureType.Artist, album.length()<64?album:album.substring(0, 56), bitmapToByteArray(artwork)));
		} catch (Exception e) {
			CrashReporting.crashReport(e);
		}

		// The PNG bytes are taken before this call, so the later recycle of the bitmap inside the
		// save task cannot affect the embedded frame.
		saveBitmapToSd(album, art, artwork, ".jpg", true);
	}

	@SuppressLint("NewApi")
	private void saveBitmapToSd(final String album, final File art,
								final Bitmap bitmap, final String ext, final boolean noMedia) {
		// The write runs in its own AsyncTask on the serial executor, so queued saves run one
		// after another rather than in parallel.
		AsyncTask<Void, Void, Void> savebitmapTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {



				// Initialize output stream objects
				FileOutputStream out = null;

				// Check bitmap object
				if ((album != null) && (art != null) && (bitmap != null)) {

					if (!art.getParentFile().exists()){
						art.getParentFile().mkdirs();
					}
					
					if (!art.exists()){
						try {
							art.createNewFile();
						} catch (Exception e) {
							CrashReporting.crashReport(e);
						}
					}
					
					// An empty .nomedia file tells the Android media scanner to ignore this
					// folder, which keeps the cover images out of the device's media collections.
					File nomediafile = new File(art.getParentFile(),".nomedia");
					if (!nomediafile.exists()){
						try {
							nomediafile.createNewFile();
						} catch (Exception e1) {
							CrashReporting.crashReport(e1);
						}
					}

					// Check that the bitmap has not been recycled
					if (!bitmap.isRecycled()) {

						// The image is saved as JPEG at quality 100 to match the .jpg name; the
						// stream is flushed and closed in finally even if compress throws.
						try {

							// Open the output stream
							out = new FileOutputStream(art);

							// Compress the bitmap
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

						} catch (Exception e) {
							CrashReporting.crashReport(e);
						} finally {
							try {
								// Close output stream
								if (out != null) {
									out.flush();
									out.close();
								}
							} catch (IOException e) {
								CrashReporting.crashReport(e);
							}
						}
					}

				}
				try {
					// The bitmap is recycled whether or not a file was written, which frees its
					// pixel memory; no caller may draw from it afterwards.
					if (!bitmap.isRecycled())
						bitmap.recycle();
				} catch (Exception e) {
					CrashReporting.crashReport(e);
				}

				return null;
			}

			/**
             * {@inheritDoc}
             */
			@Override
			protected void onPostExecute(final Void result) {

			}
		};
		savebitmapTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Appending a separator to
	 * the base stops sibling names from matching, e.g. base /music/artwork accepts
	 * /music/artwork/a.jpg but not /music/artwork2/a.jpg. Any IOException counts as outside.
	 */
	private static boolean isWithin(final File base, final File file) {
		try {
			String basePath = base.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.equals(basePath) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * PNG is lossless, so the quality value 100 has no effect here; the whole encoded image is
	 * returned as one byte array.
	 */
	private byte[] bitmapToByteArray(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		return byteArray;
	}

	private Bitmap resizeBitmap(Bitmap overlay) {

		float newheight = overlay.getHeight() * (float) 0.75;
		float newwidth = overlay.getWidth() * (float) 0.75;

		return Bitmap.createScaledBitmap(overlay, (int) newwidth, (int) newheight, false);

	}

	private void putOverlay(Bitmap bmp2, Bitmap overlay) {
		Canvas canvas = new Canvas(bmp2);
		Paint paint = new Paint();

		paint.setFilterBitmap(true);
		
		canvas.drawBitmap(overlay, 0,
				bmp2.getHeight() - overlay.getHeight(), paint);

	}


}
