/*
 * Gives app fragments a shared base: a handler whose pending work is dropped in onDestroy, an
 * inflater cached in onCreate, a first-resume flag, an attached-and-loaded check, a bottom toast
 * and an online check. Subclasses share these protected fields; mLoadingView is public.
 */
package com.mk.music.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;

import com.github.johnpersano.supertoasts.SuperToast;
import com.mk.music.R;
import com.mk.music.utils.NetworkUtils;
import com.mk.music.utils.WeakHandler;
import com.mk.music.widget.LoadingView;
import com.mk.music.widget.SafeRecyclerView;

public class BaseFragment extends Fragment {

    protected WeakHandler mHandler;
    protected SafeRecyclerView mRecyclerView;
    protected LayoutInflater mInflater;
    public LoadingView mLoadingView;

    protected int currentPosition;

    protected boolean loaded;
    protected String mShareLink;
    protected boolean isResumed;

    public BaseFragment() {
        // Created in the constructor so subclasses can post to it before onCreate; onDestroy
        // passes a null token to clear its pending callbacks and messages.
        mHandler = new WeakHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        // Set on the first resume and never reset here, so it means "resumed at least once".
        if (!isResumed) {
            isResumed = true;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mInflater == null) {
            // Taken from the host activity, which is attached by onCreate; kept if already set.
            mInflater = getActivity().getLayoutInflater();
        }
    }

    protected boolean isloading() {
        // True only while attached and after a subclass has set loaded.
        if (getActivity() == null || !loaded) {
            return false;
        }
        return true;
    }

    protected void showCustomToast(String message, int duration) {

        // Building the toast needs the activity and its resources, so it returns quietly when
        // detached.
        if (getActivity() == null || isDetached()) return;

        try {

            SuperToast superToast = new SuperToast(getActivity());
            superToast.setDuration(SuperToast.Duration.EXTRA_LONG);
            superToast.setText(message);
            superToast.setTextSize(SuperToast.TextSize.SMALL);
            // Bottom gravity with a y offset of one action bar height raises the toast above the
            // bottom edge.
            superToast.setGravity(Gravity.BOTTOM, 0, this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
            superToast.setBackground(R.drawable.super_toast_background);
            superToast.setAnimations(SuperToast.Animations.FADE);
            // Cancels any toast still showing so only this message is visible.
            SuperToast.cancelAllSuperToasts();
            superToast.show();

        } catch (Exception e) {
        }

    }

    protected boolean isOnline() {
        // With no activity there is no system service to ask, so it reports offline.
        if (getActivity() == null) {
            return false;
        }
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return NetworkUtils.isNetworkOnline(connMgr);
    }
}
