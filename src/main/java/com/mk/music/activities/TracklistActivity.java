/*
 * Shows the tracks of one album that arrives through intent extras, loaded by a TracklistLoader
 * into a rebuilt TracklistAdapter. The album art, loaded through Picasso, may supply a palette
 * colour; a new colour updates the play button and rebuilds the adapter, because the adapter takes
 * its colour only when created. Playback compares the album title with the audio service's current
 * album to choose pause, resume or play from the start. It hands the whole list and a start
 * position to AudioServiceUtils.getPlaylist. A new intent replaces the extras and restarts the
 * loader, and readExtras must run before the loader is created because onCreateLoader reads those
 * fields.
 */
package com.mk.music.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.adapters.TracklistAdapter;
import com.mk.music.downloads.DownloadService;
import com.mk.music.interfaces.OverflowClickListener;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.loaders.TracklistLoader;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.picasso.PaletteTransformation;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.utils.ToolbarColorizeHelper;
import com.software.shell.fab.ActionButton;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TracklistActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<MusicPlayerFeed>>, OverflowClickListener {

    /**
     * The downloads loader id is reused as the audio id that marks a local album.
     */
    private static final int LOCAL = LMMixtapesLoader.ID_MY_DOWNLOADS;

    private String mLink;
    private String mAlbumArt;
    private String mAlbumTitle;
    private String mAlbumArtist;
    private int mAudioId;
    private boolean mFavourites;

    private ListView mListView;
    private View mProgress;
    private ImageView mAlbumArtView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracklist);

        // The brand colour is used until an album-art palette gives another one.
        mPaletteColor = getResources().getColor(R.color.brand_color_solid);
        mPaletteColorDark = darker(mPaletteColor);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ToolbarColorizeHelper.colorizeToolbar(mToolbar, getResources().getColor(R.color.toolbar_icon_color), this);

        mAlbumArtView = (ImageView) findViewById(R.id.tracklist_album_art);
        mProgress = findViewById(R.id.tracklist_progress);
        mListView = (ListView) findViewById(R.id.tracklist_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position);
            }
        });

        mFab = (ActionButton) findViewById(R.id.fab);
        mFab.setImageResource(R.drawable.ic_action_playback_play);
        mFab.setStrokeColor(mPaletteColor);
        mFab.setButtonColorPressed(mPaletteColorDark);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pause and play listeners are inherited from the base activity; if another album
                // or nothing is playing, this album starts from its first track.
                if (isThisAlbum() && AudioServiceUtils.isPlaying()) {
                    mPauseClickListener.onClick(view);
                } else if (isThisAlbum() && AudioServiceUtils.isPaused()) {
                    mPlayClickListener.onClick(view);
                } else {
                    play(0);
                }
            }
        });

        readExtras(getIntent());
        // Must follow readExtras, because onCreateLoader builds the loader from the fields it
        // sets.
        getSupportLoaderManager().initLoader(TracklistLoader.ID_TRACKLIST, null, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the old album's intent.
        setIntent(intent);
        readExtras(intent);
        mListView.setAdapter(null);
        mTracklistAdapter = null;
        // A restart is needed because initLoader would hand back the result already cached for the
        // previous album.
        getSupportLoaderManager().restartLoader(TracklistLoader.ID_TRACKLIST, null, this);
    }

    private void readExtras(Intent intent) {
        mLink = intent.getStringExtra("link");
        mAlbumArt = intent.getStringExtra("album_art");
        mAlbumTitle = intent.getStringExtra("album_title");
        mAlbumArtist = intent.getStringExtra("album_artist");
        mFavourites = intent.getBooleanExtra("favourites", false);
        // A "local" mode overrides any audio_id extra, and a missing audio_id becomes 0.
        mAudioId = "local".equals(intent.getStringExtra("mode")) ? LOCAL : intent.getIntExtra("audio_id", 0);

        getSupportActionBar().setTitle(mAlbumTitle);
        getSupportActionBar().setSubtitle(mAlbumArtist);
        supportInvalidateOptionsMenu();

        mProgress.setVisibility(View.VISIBLE);
        // The empty view is detached while loading and set again in onLoadFinished, so the empty
        // message does not show before results arrive.
        mListView.setEmptyView(null);
        findViewById(R.id.tracklist_empty).setVisibility(View.GONE);
        loadAlbumArt();
    }

    private void loadAlbumArt() {
        if (TextUtils.isEmpty(mAlbumArt) || mAlbumArt.equals("none")) {
            mAlbumArtView.setImageResource(R.drawable.watermark);
            return;
        }
        // Values that are http or https URLs are fetched over the network; anything else is
        // treated as a local file path.
        RequestCreator request = mAlbumArt.startsWith("http://") || mAlbumArt.startsWith("https://")
                ? App.getPicasso().load(mAlbumArt) : App.getPicasso().load(new File(mAlbumArt));
        request.placeholder(R.drawable.watermark).error(R.drawable.watermark).fit().centerCrop()
                .transform(PaletteTransformation.instance())
                .into(mAlbumArtView, new PaletteTransformation.PaletteCallback(mAlbumArtView) {
                    @Override
                    public void onSuccess(Palette palette, Bitmap bitmap) {
                        // Takes the vibrant swatch, falls back to light vibrant, and then to 0,
                        // which means no colour was found and the current one is kept.
                        int color = palette.getVibrantColor(palette.getLightVibrantColor(0));
                        if (color != 0) {
                            setPaletteColor(color);
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    private void setPaletteColor(int color) {
        mPaletteColor = color;
        mPaletteColorDark = darker(color);
        mFab.setStrokeColor(mPaletteColor);
        mFab.setButtonColorPressed(mPaletteColorDark);
        // the adapter takes its colour when it is made
        if (mTracklistAdapter != null) {
            showTracks(new ArrayList<MusicPlayerFeed>(mTracklistAdapter.getItems()));
        }
    }

    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Lowers only the HSV value by a fifth, keeping hue and saturation; for example, a value
        // of 1.0 becomes 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    private void showTracks(ArrayList<MusicPlayerFeed> tracks) {
        mTracklistAdapter = new TracklistAdapter(this, R.layout.row_items_listview_track_list_cell,
                new WeakReference<ArrayList<MusicPlayerFeed>>(tracks), mPaletteColor, mAudioId, this);
        mListView.setAdapter(mTracklistAdapter);
        // Reapplies now-playing state to the new adapter.
        checkNowPlaying();
    }

    @Override
    public void onResume() {
        bindToAudioService();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindFromAudioService();
    }

    @Override
    protected void onAudioServiceConnected(final ComponentName name, final IBinder service) {
        super.onAudioServiceConnected(name, service);
        // Once connected, the service can report what is playing, so the rows and the play button
        // are refreshed.
        checkNowPlaying();
    }

    private boolean isThisAlbum() {
        // Uses the album title of the first loaded track, or the extra's title when nothing is
        // loaded yet, and compares it with the service's album ignoring case; a null title gives
        // false.
        String album = mTracklistAdapter != null && mTracklistAdapter.getCount() > 0
                ? mTracklistAdapter.getItem(0).getAlbumTitle() : mAlbumTitle;
        return album != null && album.equalsIgnoreCase(AudioServiceUtils.getCurrentAlbumTitle());
    }

    @Override
    protected void checkNowPlaying() {
        boolean thisAlbum = isThisAlbum();
        boolean playing = thisAlbum && AudioServiceUtils.isPlaying();
        if (mTracklistAdapter != null) {
            mTracklistAdapter.setNowPlayingSong(AudioServiceUtils.getCurrentSongTitle());
            mTracklistAdapter.setIsSongPlaying(playing);
            mTracklistAdapter.setIsSongPaused(thisAlbum && AudioServiceUtils.isPaused());
            mTracklistAdapter.notifyDataSetChanged();
        }
        // Inherited check run on each refresh.
        checkLoadingStatus();
        // The play button shows pause only when this album is the one playing.
        mFab.setImageResource(playing ? R.drawable.ic_action_playback_pause : R.drawable.ic_action_playback_play);
    }

    private void play(int position) {
        // Taps that arrive before tracks load, or on an empty list, do nothing.
        if (mTracklistAdapter == null || mTracklistAdapter.getCount() == 0) {
            return;
        }
        if (AudioServiceUtils.isPlaying()) {
            AudioServiceUtils.stop();
        }
        // Passes a copy of the list, so later adapter rebuilds do not change the queue.
        AudioServiceUtils.getPlaylist(new ArrayList<MusicPlayerFeed>(mTracklistAdapter.getItems()), position, mPaletteColor);
    }

    private void download(int position) {
        requestStoragePermission();
        MusicPlayerFeed track = mTracklistAdapter.getItem(position);
        final Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.setAction("com.mk.music.services.PlayerService..action.DOWNLOAD");
        // The track's fields go by position in one string array. The track number is 1-based, so
        // the row at position 0 is sent as "1".
        downloadIntent.putExtra("download", new String[]{track.getTitle(),
                track.getLink(),
                track.getImage(),
                track.getArtist(),
                track.getAlbumTitle(),
                track.getAlbumArtist(),
                String.valueOf(position + 1),
                String.valueOf(track.getYear()),
                track.getShareLink()
        });
        startService(downloadIntent);
    }

    /**
     * Row overflow menus. TracklistAdapter calls this as onClick(position, menuItemId).
     */
    @Override
    public void onClick(int position, int itemId) {
        switch (itemId) {
            case R.id.play:
                play(position);
                break;
            case R.id.download:
                download(position);
                break;
            // Other menu ids are ignored.
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean network = mAudioId != LOCAL;
        // Favourite items appear only for albums that are not local: add when the album is not a
        // favourite, remove when it is.
        setMenuItemVisibility(false, false, false, network && !mFavourites, network && mFavourites);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.add_to_favourites_menu_item:
                // A null artist is stored as an empty string.
                App.addToFavouritesDB(mAlbumTitle, mAlbumArt, mLink, mAlbumArtist != null ? mAlbumArtist : "");
                mFavourites = true;
                supportInvalidateOptionsMenu();
                return true;
            case R.id.remove_from_favourites_menu_item:
                // Removal is keyed by album title alone.
                App.deleteFromFavouritesDB(mAlbumTitle);
                mFavourites = false;
                supportInvalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<List<MusicPlayerFeed>> onCreateLoader(int id, Bundle args) {
        return new TracklistLoader(this, mAudioId, mLink, mAlbumArt, mAlbumTitle, mAlbumArtist, mLink);
    }

    @Override
    public void onLoadFinished(Loader<List<MusicPlayerFeed>> loader, List<MusicPlayerFeed> data) {
        mProgress.setVisibility(View.GONE);
        mListView.setEmptyView(findViewById(R.id.tracklist_empty));
        // Copies the loader's list before handing it to the adapter.
        showTracks(new ArrayList<MusicPlayerFeed>(data));
    }

    @Override
    public void onLoaderReset(Loader<List<MusicPlayerFeed>> loader) {
        mListView.setAdapter(null);
        // Drops the adapter so that no rows keep the reset loader's data.
        mTracklistAdapter = null;
    }
}
