/*
 * A FrameLayout that inflates a layout of status icons and a shimmering text once its own
 * inflation finishes. It then switches between offline, no-data, search, empty and error states by
 * toggling the visibility of those children and changing the text. Every child is held through a
 * weak reference, and each method checks both the reference and its target, so calls made before
 * onFinishInflate, or after a view is gone, do nothing. The shimmer starts on the text in
 * onFinishInflate and is cancelled when the view is detached from its window.
 */
package com.mk.music.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mk.music.R;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.lang.ref.WeakReference;

public class LoadingView extends FrameLayout {

    /**
     * The container inside the inflated layout; all the other children are looked up within it.
     */
    private WeakReference<ViewGroup> mContainer;

    private WeakReference<ImageView> mOffline;

    private WeakReference<ImageView> mNoData;

    private WeakReference<ImageView> mSearch;

    private WeakReference<ImageView> mOverlay;

    private WeakReference<ShimmerTextView> mLoadingText;

    /**
     * Created in init by every constructor, so it already exists when onFinishInflate starts it.
     */
    private Shimmer mShimmer;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        mShimmer = new Shimmer();
    }

    /**
     * Changes the icon only when it is VISIBLE, so an INVISIBLE icon stays INVISIBLE instead of
     * becoming GONE.
     */
    public void hideNoData(){
        if(mNoData != null && mNoData.get() != null){
            if(mNoData.get().getVisibility() == View.VISIBLE){
                mNoData.get().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the icon VISIBLE from either GONE or INVISIBLE.
     */
    public void showNoData(){
        if(mNoData != null && mNoData.get() != null){
            if(mNoData.get().getVisibility() != View.VISIBLE){
                mNoData.get().setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideSearch(){
        if(mSearch != null && mSearch.get() != null){
            if(mSearch.get().getVisibility() == View.VISIBLE){
                mSearch.get().setVisibility(View.GONE);
            }
        }
    }

    public void showSearch(){
        if(mSearch != null && mSearch.get() != null){
            if(mSearch.get().getVisibility() != View.VISIBLE){
                mSearch.get().setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideOverlay(){
        if(mOverlay != null && mOverlay.get() != null){
            if(mOverlay.get().getVisibility() == View.VISIBLE){
                mOverlay.get().setVisibility(View.GONE);
            }
        }
    }

    public void showOverlay(){
        if(mOverlay != null && mOverlay.get() != null){
            if(mOverlay.get().getVisibility() != View.VISIBLE){
                mOverlay.get().setVisibility(View.VISIBLE);
            }
        }
    }



    public void hideOffline(){
        if(mOffline != null && mOffline.get() != null){
            if(mOffline.get().getVisibility() == View.VISIBLE){
                mOffline.get().setVisibility(View.GONE);
            }
        }
    }

    public void showOffline(){
        if(mOffline != null && mOffline.get() != null){
            if(mOffline.get().getVisibility() != View.VISIBLE){
                mOffline.get().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Changes only the text, so text that an earlier call hid stays hidden.
     */
    public void setLoadingText(String text){
        if(mLoadingText != null && mLoadingText.get() != null){
            mLoadingText.get().setText(text);
        }
    }

    public void hideLoadingText(){
        if(mLoadingText != null && mLoadingText.get() != null){
            mLoadingText.get().setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the text's visibility as it was, so the offline message shows only if the text is not
     * already hidden.
     */
    public void setOffline(){
        hideNoData();
        hideSearch();
        hideOverlay();
        showOffline();
        setLoadingText(getResources().getString(R.string.website_offline));
    }

    public void setNoData(){
        hideOffline();
        hideSearch();
        hideOverlay();
        showNoData();
        setLoadingText(getResources().getString(R.string.no_data));
    }

    /**
     * Unlike setSearch, this leaves the overlay as it is. The text is hidden and then shown again,
     * so the net result is a visible "searching" message.
     */
    public void setSearchWithText() {
        hideOffline();
        showSearch();
        hideNoData();
        hideLoadingText();
        if(mLoadingText != null && mLoadingText.get() != null){
            setLoadingText(getResources().getString(R.string.searching));
            mLoadingText.get().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the text as well as hiding it, so a later call that only shows the text will not
     * reveal a stale message.
     */
    public void setSearch() {
        hideOffline();
        showSearch();
        hideOverlay();
        hideNoData();
        hideLoadingText();
        if(mLoadingText != null && mLoadingText.get() != null){
            setLoadingText("");
            mLoadingText.get().setVisibility(View.GONE);
        }
    }

    /**
     * Only the text changes; whichever icons are showing stay as they are.
     */
    public void setNoResults() {
        if(mLoadingText != null && mLoadingText.get() != null){
            setLoadingText(getResources().getString(R.string.no_results));
            mLoadingText.get().setVisibility(View.VISIBLE);
        }
    }

    public void setError() {
        if(mLoadingText != null && mLoadingText.get() != null){
            setLoadingText(getResources().getString(R.string.Error));
            mLoadingText.get().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The search icon and the overlay keep their current visibility.
     */
    public void setEmpty(){
        hideOffline();
        hideNoData();
        setLoadingText(getResources().getString(R.string.empty));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Because the root passed in is non-null, the layout is attached to this view, and the
        // returned view is this view itself.
        final View loadingView = inflate(getContext(), R.layout.view_loadingview, this);

        mContainer = new WeakReference<>((ViewGroup)loadingView.findViewById(R.id.loading_container));
        if(mContainer != null && mContainer.get() != null){
            mOffline =
                    new WeakReference<>((ImageView)mContainer.get().findViewById(R.id.site_offline));
            if(mOffline.get() != null){
                mOffline.get().setImageResource(R.drawable.ic_action_globe);
            }
            mNoData = new WeakReference<>((ImageView)mContainer.get().findViewById(R.id.no_data));
            if(mNoData.get() != null){
                mNoData.get().setImageResource(R.drawable.ic_action_warning);
            }
            mSearch = new WeakReference<>((ImageView)mContainer.get().findViewById(R.id.search));
            if(mSearch.get() != null){
                mSearch.get().setImageResource(R.drawable.ic_action_search_large);
                // SRC_IN replaces the icon's colours with the brand colour while keeping its
                // transparent areas.
                mSearch.get().setColorFilter(getResources().getColor(R.color.brand_color_solid), PorterDuff.Mode.SRC_IN);
            }
            // The overlay receives no image here; only its visibility is managed by this class.
            mOverlay = new WeakReference<>((ImageView)mContainer.get().findViewById(R.id.overlay));
            mLoadingText = new WeakReference<>((ShimmerTextView)mContainer.get().findViewById(R.id.loading_text));
            // The shimmer starts only when the text view exists in the inflated layout.
            if(mLoadingText.get() != null && mShimmer != null){
                mShimmer.start(mLoadingText.get());
            }
        }
    }

    /**
     * The shimmer is stopped here, and nothing in this class starts it again if the view is
     * reattached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mShimmer != null){
            mShimmer.cancel();
        }
    }
}
