/*
 * Shows a list of mixtapes in a RecyclerView grid, binds to the audio service while the fragment
 * is resumed, and marks the album that is playing. onCreate builds the grid layout manager.
 * onCreateView inflates the list, wires pull-to-refresh and then calls the load hook. Subclasses
 * supply the loader, load, refresh, reload and deleteMixtape. loadFeed swaps in a new adapter for
 * each first page. Scrolling near the end calls getMore, and loadMore appends later pages. The
 * service callback and checkNowPlaying keep the adapter's now-playing state in step with the
 * static AudioServiceUtils service reference.
 */
package com.mk.music.fragments;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.activities.BaseActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.adapters.MixtapeListRecyclerViewAdapter;
import com.mk.music.data.AudioGetMore;
import com.mk.music.interfaces.RecyclerViewClickListener;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.services.AudioService;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.services.IAudioService;
import com.mk.music.services.IAudioServiceCallback;
import com.mk.music.widget.HackySwipeRefreshLayout;
import com.mk.music.widget.LoadingView;
import com.mk.music.widget.SafeRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.MediaFile;

public class MixtapeBaseFragment extends BaseFragment implements ServiceConnection, LoaderManager.LoaderCallbacks<List<MusicPlayerFeed>>, RecyclerViewClickListener {

    protected View mDialogView;

    protected AudioGetMore mAudioGetMore;
    
    protected MixtapeListRecyclerViewAdapter mMixtapeListAdapter;

    /**
     * Passed to every adapter that loadFeed creates, and -1 until a subclass assigns its own
     * loader ID in onCreate.
     */
    protected int mPicassoTag = -1;

    protected GridLayoutManager mGridLayoutManager;

    boolean mDeleted;
    
    Intent activityIntent;
    
    /**
     * Read only in setupListview, so a subclass must set it in onCreate, before onCreateView runs.
     */
    protected boolean mFixedSize = false;
    
    protected String mUrl;


    protected HackySwipeRefreshLayout mSwipeToRefreshLayout;

    private int columns;
    protected View view;
    int mLastVisiblePosition;

    int pageNumber = 2;
    int searchPageNumber = 0;
    
    /**
     * Reset to 2 whenever loadFeed installs a new first page, and raised by one for each non-empty
     * page that loadMore appends: after two more pages it is 4.
     */
    protected int mCurrentPage = 2;
    
    protected static final String LOADER_TYPE = "loader_type";
    
    protected static final int LOADER_TYPE_FIRST = 0;
    protected static final int LOADER_TYPE_MORE = 1;
    
    
    /**
     * Non-null exactly while this fragment holds a binding, so repeated resume or pause calls
     * neither bind twice nor unbind twice.
     */
    private AudioServiceUtils.AudioServiceToken mAudioServiceToken;

    /**
     * Binds before the superclass resumes. It also re-attaches the refresh listener that onPause
     * detached.
     */
    @Override
    public void onResume() {

        bindToAudioService();
        
        if (mSwipeToRefreshLayout != null) {
            mSwipeToRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The adapter is cleaned up here, and again in onLoaderReset, so that cleanup can run more
        // than once per adapter.
        super.onDestroy();

        mInflater = null;



        if (mMixtapeListAdapter != null) {
          
            mMixtapeListAdapter.cleanup();
        }
        mAudioGetMore = null;
    }

    /**
     * Detaching the refresh listener stops a swipe from calling refresh while the fragment is
     * paused. The service is then unbound, which matches the bind in onResume.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();

        if (mSwipeToRefreshLayout != null) {
            mSwipeToRefreshLayout.setOnRefreshListener(null);
        }


        unbindFromAudioService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       
        // Tablets get two columns and everything else gets one. This must happen before
        // onCreateView, which hands the manager to the list in setupListview.
        mGridLayoutManager = newGridLayoutManager(App.isTablet() ? 2 : 1);

    }

    /**
     * An anonymous subclass returns false from supportsPredictiveItemAnimations, so the
     * RecyclerView skips predictive item animations for this grid.
     */
    private GridLayoutManager newGridLayoutManager(final int spanCount) {
        return new GridLayoutManager(getActivity(), spanCount) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


       

    }


    /**
     * The order matters. setupListview needs the layout manager from onCreate, and load() runs
     * only after the loading view, refresh layout and list exist. Subclasses read the inflated
     * root from the view field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.mixtape_list, container, false);

        mLoadingView = (LoadingView) view.findViewById(R.id.loading_view);
        mSwipeToRefreshLayout = (HackySwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        mSwipeToRefreshLayout.setColorSchemeResources(R.color.brand_color_solid);
        mSwipeToRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        setupListview(savedInstanceState, view);

        load();

        return view;
    }

    
    /**
     * Hook for subclasses to start their first load. It is empty here.
     */
    protected void load() {
        
    }

    private void bindToAudioService() {
        if (mAudioServiceToken == null) {
            mAudioServiceToken = AudioServiceUtils.bindToService(getActivity(), this);
        }
    }

    /**
     * The listener is removed from the shared static service before unbinding. If that reference
     * is already null, the call throws and the exception is ignored, so unbinding still happens.
     */
    private void unbindFromAudioService() {
        if (mAudioServiceToken != null) {
            try {
                AudioServiceUtils.mAudioService.removeAudioServiceListener(mAudioServiceCallback);
            } catch (Exception e) {

            }
            AudioServiceUtils.unbindFromService(mAudioServiceToken);
            mAudioServiceToken = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only connections to AudioService are handled, matched by class name ignoring case. Any
        // other bound service is ignored.
        if (name.getClassName().equalsIgnoreCase(AudioService.class.getName())) {
            onAudioServiceConnected(name, service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (name.getClassName().equalsIgnoreCase(AudioService.class.getName())) {
            onAudioServiceDisonnected(name);
        }
    }

    protected void onAudioServiceConnected(ComponentName name, IBinder service) {
        // The proxy is stored in a static field, so other code reading
        // AudioServiceUtils.mAudioService sees this connection. Registering the callback and then
        // calling checkNowPlaying syncs the list with whatever is already playing.
        AudioServiceUtils.mAudioService = IAudioService.Stub.asInterface(service);
        try {
            AudioServiceUtils.mAudioService.setAudioServiceListener(mAudioServiceCallback);
        } catch (Exception e) {

        }

        checkNowPlaying();
    }

    protected void onAudioServiceDisonnected(ComponentName name) {
        try {
            AudioServiceUtils.mAudioService.removeAudioServiceListener(mAudioServiceCallback);
        } catch (Exception e) {

        }

        // Cleared after removing the listener, so later checks see no service rather than a dead
        // binder.
        AudioServiceUtils.mAudioService = null;
    }

    /**
     * Only play and pause events refresh the now-playing marker. The other events are ignored.
     * These calls can arrive off the main thread, which is why checkNowPlaying moves its adapter
     * update to the UI thread.
     */
    protected IAudioServiceCallback.Stub mAudioServiceCallback = new IAudioServiceCallback.Stub() {
        @Override
        public void onPlay(String title, String album, String artist, String image, int duration, String shareLink) {
            try {
                checkNowPlaying();
            } catch (Exception e) {

            }
        }

        @Override
        public void onPause(String title, String album, String artist, String image, int duration, String shareLink) {
            try {
                checkNowPlaying();
            } catch (Exception e) {

            }
        }

        @Override
        public void onStop(String title, String album, String artist, String image, int duration, String shareLink) {

        }

        @Override
        public void onCompletion() {

        }

        @Override
        public void onAudioProgress(int position, int duration) {

        }

        @Override
        public void onPlaylistReady(boolean ready) {

        }

        @Override
        public void onLoad(boolean isLoading, String title, String album) {

        }

        @Override
        public void repeatState(boolean status) {

        }

        @Override
        public void shuffleState(boolean status) {

        }

        @Override
        public void serviceKilled() {

        }
    };

    protected void setupListview(Bundle savedInstanceState, View v) {
       

        mRecyclerView = (SafeRecyclerView) v.findViewById(R.id.list);
        // The scroll listener drives paging, and it reads mGridLayoutManager, so the same manager
        // must be the one set on the list.
        mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setHasFixedSize(mFixedSize);
    }

    

    /**
     * Returns null here, so any subclass that starts a loader with this fragment as callback must
     * override this method.
     */
    @Override
    public Loader<List<MusicPlayerFeed>> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<MusicPlayerFeed>> loader, List<MusicPlayerFeed> data) {
        
    }

    @Override
    public void onLoaderReset(Loader<List<MusicPlayerFeed>> loader) {

        if (mMixtapeListAdapter != null) {
           
            mMixtapeListAdapter.cleanup();
        }
    }


    /**
     * When the argument's static type is ArrayList, Java picks this overload over loadFeed(List),
     * and this one does nothing.
     */
    protected void loadFeed(ArrayList<MusicPlayerFeed> feed) {

    }
    
    /**
     * The list is cast to ArrayList, so any other List type throws ClassCastException. For a
     * non-empty feed, the old adapter is detached, a new one is built over a weak reference to the
     * list, paging restarts at page 2, and the loading view is hidden. The first item is passed to
     * initNowPlaying, then the caller's list is cleared. An empty feed shows the empty state
     * instead. Either way the refresh spinner stops.
     */
    protected void loadFeed(List<MusicPlayerFeed> feed) {

        if (feed.size() > 0) {


            mRecyclerView.setAdapter(null);
            mMixtapeListAdapter = null;

            
            mMixtapeListAdapter = new MixtapeListRecyclerViewAdapter(new WeakReference((ArrayList<MusicPlayerFeed>) feed), mPicassoTag, this);

            mRecyclerView.setAdapter(mMixtapeListAdapter);
            mCurrentPage = 2;
            
            mLoadingView.setVisibility(View.GONE);

            checkNowPlaying();

            ((BaseActivity) getActivity()).initNowPlaying(feed.get(0));

            feed.clear();



        } else {
            if (mLoadingView != null) {
                mLoadingView.setEmpty();
            }
        }

        if (mSwipeToRefreshLayout != null) {
            mSwipeToRefreshLayout.setRefreshing(false);
        }


    }
   
    /**
     * A null or empty page tells the adapter that paging is finished. Any exception, for example
     * from a null adapter, is ignored.
     */
    protected void loadMore(List<MusicPlayerFeed> feed) {
        try {

            if (feed != null && feed.size() > 0) {
                mMixtapeListAdapter.add(new WeakReference<List<MusicPlayerFeed>>(feed));
                mCurrentPage++;
            } else {
                mMixtapeListAdapter.donePaging();

            }

        } catch (Exception e) {

        }

    }

    /**
     * Puts the adapter into paging mode. The scroll listener checks isPaging and requests nothing
     * more until loadMore or the adapter ends that mode.
     */
    protected void getMore() {
        try {
            mMixtapeListAdapter.setPaging();

        } catch (Exception e) {

        }
    }
    
    protected void refresh() {
        
    }

    @Override
    public void onClick(int tag, int pos, int id) {


        // Dispatches on the clicked view's id. Any id not listed falls through to opening the
        // details screen.
        switch (id) {

            case R.id.open:
                openDetailsActivity(pos, tag);
                break;

            case R.id.add_to_favourites:

                try {

                    if (mMixtapeListAdapter != null) {
                        // Stores the item's title, image, share link and artist in the favourites
                        // database.
                        App.addToFavouritesDB(mMixtapeListAdapter.getItem(pos).getTitle(), mMixtapeListAdapter.getItem(pos).getImage(), mMixtapeListAdapter.getItem(pos).getShareLink(), mMixtapeListAdapter.getItem(pos).getArtist());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;


            case R.id.remove_from_favourites:
                try {
                    if (mMixtapeListAdapter != null) {
                        // The favourite is deleted by title and its row is removed at the same
                        // position.
                        App.deleteFromFavouritesDB(mMixtapeListAdapter.getItem(pos).getTitle());
                        mMixtapeListAdapter.remove(pos);
                    }
                } catch (Exception e) {


                }
                break;

            case R.id.delete_mixtape:
                deleteMixtape(pos);
                break;
          
            default:
                openDetailsActivity(pos, tag);
                break;

        }

    }

    protected void reload() {
        
    }

    /**
     * When offline, only favourites and downloads (local sources) may open. Items with a track
     * count of 0 are ignored. The intent object is reused, so every extra is written on each call,
     * including favourites set to false, to avoid stale values from an earlier click. The artist
     * falls back to the DJ when empty.
     */
    protected void openDetailsActivity(int position, int tag) {
        if (!isOnline() && (tag != LMMixtapesLoader.ID_FAVOURITES && tag != LMMixtapesLoader.ID_MY_DOWNLOADS)) {
            showCustomToast(getString(R.string.network_error), Toast.LENGTH_LONG);
        } else if (mMixtapeListAdapter.getItem(position).getTrackCount() != 0) {
            if (activityIntent == null) {
                activityIntent = new Intent(getActivity(), TracklistActivity.class);
            }
            activityIntent.putExtra("link", mMixtapeListAdapter.getItem(position).getLink());
            activityIntent.putExtra("album_art", mMixtapeListAdapter.getItem(position).getImage());
            activityIntent.putExtra("album_title", mMixtapeListAdapter.getItem(position).getTitle());
            activityIntent.putExtra("audio_id", tag);

            if (tag == LMMixtapesLoader.ID_FAVOURITES) {
                activityIntent.putExtra("favourites", true);
            } else {
                activityIntent.putExtra("favourites", false);
            }


            if (!TextUtils.isEmpty(mMixtapeListAdapter.getItem(position).getArtist())) {
                activityIntent.putExtra("album_artist", mMixtapeListAdapter.getItem(position).getArtist());
            } else {
                activityIntent.putExtra("album_artist", mMixtapeListAdapter.getItem(position).getDj());
            }
            startActivity(activityIntent);
        }
    }
    
    
    
   protected void deleteMixtape(int position) {
       
   }

   /**
    * Renames the mixtape folder to the given album name in the same parent directory, for example
    * /music/Old becomes /music/New. A cover named Old.jpg, matched ignoring case, is renamed to
    * New.jpg inside the renamed folder. The item's image, title and link are then updated. Nothing
    * happens when the album name is empty or the link is not an existing directory.
    */
   protected void editMixtape(int position, String artist, String album) {
       if (!TextUtils.isEmpty(album)) {
           File mixtape = new File(mMixtapeListAdapter.getItem(position).getLink());
           if (mixtape.isDirectory() && mixtape.exists()) {
               String artPath = null;
               String[] files = null;
               files = mixtape.list();

               String comment = null;
               if (files.length > 0) {

                   for (int i = 0; i < files.length; i++) {

                       if (files[i].equalsIgnoreCase(mixtape.getName() + ".jpg")) {
                           artPath = files[i].trim();
                       }
                       if (files[i].endsWith(".mp3")) {
                           File file = new File(mMixtapeListAdapter.getItem(position).getLink() + "/" + files[i]);
                           if (file.exists()) {
                               MediaFile audioFile = new MP3File(file);
                               try {
                                   // Tags are read but their values are not kept
                                   if (audioFile.getID3V2Tag() != null) {
                                       audioFile.getID3V2Tag().getComment();
                                       audioFile.getID3V2Tag().getGenre();
                                       audioFile.getID3V2Tag().getTitle();
                                       audioFile.getID3V2Tag().getTrackNumber();
                                   }
                               } catch (Exception e) {

                               }
                           }
                       }
                   }
               }


               String path = mixtape.getParent() + "/" + album;
               // The item's title and link change only if the directory rename succeeds. The list
               // is refreshed in either case.
               if (mixtape.exists() && mixtape.renameTo(new File(path))) {

                   if (!TextUtils.isEmpty(comment)) {
                       File comment_file = new File(path + "/" + comment);
                   }

                   if (!TextUtils.isEmpty(artPath)) {
                       File oldPic = new File(Uri.decode(path + "/" + artPath));
                       if (oldPic.exists()) {
                           oldPic.renameTo(new File(path + "/" + album + ".jpg"));
                           mMixtapeListAdapter.getItem(position).setImage(path + "/" + album + ".jpg");
                           try {
                               // Asks the content resolver to delete the old image's file URI. Any
                               // failure is ignored.
                               getActivity().getContentResolver().delete(Uri.fromFile(oldPic), null, null);
                           } catch (Exception e) {

                           }
                       }
                   }
                   mMixtapeListAdapter.getItem(position).setTitle(album);
                   mMixtapeListAdapter.getItem(position).setLink(path);
               }

               try {
                   // RecyclerView throws IllegalStateException when notified during layout or
                   // scrolling. That is caught here, leaving the rows unrefreshed.
                   mMixtapeListAdapter.notifyDataSetChanged();

               } catch (IllegalStateException e) {

               }
           }
       }

   }

   /**
    * Returns the ID3v2 artist of the first .mp3 in the folder when every other .mp3 with a v2 tag
    * has the same artist, ignoring case. Otherwise it returns null. For example, a.mp3 "X" and
    * b.mp3 "x" give "X", but adding c.mp3 "Y" gives null. Files without a v2 tag, or that fail to
    * read, are skipped. A path that is not a directory, or a directory with no entries, returns
    * null.
    */
   protected String checkAlbumArtist(String path) {

       File dir = new File(path);
       if (dir.isDirectory()) {
           String[] tracks = dir.list();
           String correct = null;

           String selected = null;

           if (tracks.length > 0) {
               int n = 0;
               // Skips to the first name ending in .mp3. n equals tracks.length when there is
               // none.
               while (n < tracks.length && !tracks[n].endsWith(".mp3")) {
                   n++;
               }
               if (n < tracks.length && !TextUtils.isEmpty(tracks[n])) {
                   try {
                       File file = new File(dir.getAbsolutePath() + "/" + tracks[n]);

                       if (file.exists()) {
                           MP3File audioFile = new MP3File(file);
                           if (audioFile.getID3V2Tag() != null) {
                               selected = audioFile.getID3V2Tag().getArtist();
                           }
                       }


                   } catch (Exception e) {
                       selected = null;
                   }
               }

               correct = selected;

               for (int i = 0; i < tracks.length; i++) {


                   if (!TextUtils.isEmpty(tracks[i])) {
                       if (tracks[i].endsWith(".mp3")) {
                           try {

                               File file = new File(dir.getAbsolutePath() + "/" + tracks[i]);


                               if (file.exists()) {
                                   MP3File audioFile = new MP3File(file);
                                   if (audioFile.getID3V2Tag() != null) {
                                       // When the reference artist is empty, no comparison is
                                       // made, so the empty or null value is returned unchanged.
                                       if (!TextUtils.isEmpty(selected)) {
                                           if (!selected.equalsIgnoreCase(audioFile.getID3V2Tag().getArtist())) {
                                               correct = null;
                                               break;
                                           }
                                       }
                                   }
                               }

                           } catch (Exception e) {

                           }

                       }

                   }

               }
           }

           return correct;
       }

       return null;
   }

   @Override
   public void onMore(int pos) {
       
   }

   /**
    * The result has the same length as the input, with null left in slots whose file is null or
    * missing. For example, [a exists, b missing] gives [a's path, null]. It returns null when the
    * input is null or empty, or when no file exists.
    */
   private String[] getFilePaths(File[] files) {
       String[] paths = null;
       if (files != null && files.length > 0)
           for (int n = 0; n < files.length; n++) {
               if (files[n] != null && files[n].exists()) {
                   if (paths == null) {
                       paths = new String[files.length];
                   }
                   paths[n] = files[n].getAbsolutePath();
               }
           }
       return paths;
   }

   /**
    * While audio is playing, the adapter's album name is replaced only when it already holds a
    * non-empty one that differs, ignoring case, from the service's current album title. When
    * nothing plays, the playing flag is cleared and the list is always redrawn. Notifications must
    * run on the main thread, so they are posted through runOnUiThread when called from another
    * thread. Any exception, for example from a detached fragment with no activity, is ignored.
    */
   protected void checkNowPlaying() {
       try {
           if (mMixtapeListAdapter != null) {

               if(AudioServiceUtils.isPlaying()) {
                   mMixtapeListAdapter.setIsAlbumPlaying(true);
                   if (mMixtapeListAdapter != null && !TextUtils.isEmpty(mMixtapeListAdapter.getNowPlayingAlbum())) {
                       String currentAlbum = AudioServiceUtils.getCurrentAlbumTitle();

                       if (!mMixtapeListAdapter.getNowPlayingAlbum().equalsIgnoreCase(currentAlbum)) {
                           mMixtapeListAdapter.setNowPlayingAlbum(currentAlbum);
                           if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                               mMixtapeListAdapter.notifyDataSetChanged();
                           } else {

                               getActivity().runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       mMixtapeListAdapter.notifyDataSetChanged();
                                   }
                               });
                           }
                       }
                   }
               } else {
                   mMixtapeListAdapter.setIsAlbumPlaying(false);
                   if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                       mMixtapeListAdapter.notifyDataSetChanged();
                   } else {

                       getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               mMixtapeListAdapter.notifyDataSetChanged();
                           }
                       });
                   }
               }

           }
       } catch (Exception e) {

       }
   }

   /**
    * Pull-to-refresh only forwards to the refresh hook. Subclasses decide what refresh reloads.
    */
   SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
       @Override
       public void onRefresh() {
           refresh();
       }
   };

   /**
    * Endless-scroll trigger. It holds its own counters, so they persist across adapters.
    */
   protected RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {

       int visibleItemCount;
       int totalItemCount;
       int firstVisibleItem;
       private int previousTotal = 0;
       // Starts true, so the first trigger waits until the item count has grown past
       // previousTotal.
       private boolean loading = true;
       private int visibleThreshold = 1;

       @Override
       public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
           super.onScrollStateChanged(recyclerView, newState);
       }

       @Override
       public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
           super.onScrolled(recyclerView, dx, dy);
           visibleItemCount = recyclerView.getChildCount();
           totalItemCount = mGridLayoutManager.getItemCount();
           firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

           // A smaller count means the list was replaced. Lowering previousTotal lets the next
           // growth clear the loading flag.
           if (totalItemCount < previousTotal) {
               previousTotal = totalItemCount;
           }
           if (loading) {
               if (totalItemCount > previousTotal) {
                   loading = false;
                   previousTotal = totalItemCount;
               }
           }
           if (mMixtapeListAdapter != null) {
               if (!mMixtapeListAdapter.isPaging()) {
                   // Fires when the items beyond those on screen are no more than the first
                   // visible position plus the threshold. For example, with 20 items, 5 visible
                   // and the first at 14, 15 <= 15, so more are requested. Setting loading blocks
                   // repeats until the count grows.
                   if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                       getMore();

                       loading = true;
                   }
               }
           }
       }
   };
}
