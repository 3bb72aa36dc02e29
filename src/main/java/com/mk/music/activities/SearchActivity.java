/*
 * Hosts a SearchFragment under a toolbar search view and passes it each non-blank submitted query,
 * trimmed, along with an artist or keyword filter taken from a radio group. The search view is
 * expanded as soon as the menu is built. Closing or collapsing it cancels the fragment's search,
 * but only if a query has been submitted since the last cancel. The audio service is bound only
 * while the activity is resumed.
 */
package com.mk.music.activities;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.mk.music.R;
import com.mk.music.data.AudioSearch;
import com.mk.music.fragments.SearchFragment;
import com.mk.music.utils.ToolbarColorizeHelper;

public class SearchActivity extends BaseActivity {

    private static final String SEARCH_FRAGMENT_TAG = "search";


    private SearchFragment mSearchFragment;
    private RadioGroup mFilterGroup;
    /**
     * True from a successful submit until the next cancel; it keeps cancelSearch from reaching the
     * fragment when nothing was searched.
     */
    private boolean mQuerySubmitted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.search);
        ToolbarColorizeHelper.colorizeToolbar(mToolbar, getResources().getColor(R.color.toolbar_icon_color), this);

        mFilterGroup = (RadioGroup) findViewById(R.id.search_filter);

        // After a recreation the fragment manager already holds the fragment under this tag, so it
        // is reused rather than a second one being added.
        mSearchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.search_content, mSearchFragment, SEARCH_FRAGMENT_TAG)
                    .commit();
        }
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

    private int getFilter() {
        // Any checked id other than the artist button counts as a keyword search, and that
        // includes no button being checked.
        return mFilterGroup.getCheckedRadioButtonId() == R.id.search_filter_artist ? AudioSearch.ARTIST : AudioSearch.KEYWORD;
    }

    private void cancelSearch() {
        if (mQuerySubmitted) {
            mSearchFragment.cancel();
            mQuerySubmitted = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // These are inherited fields, so both are checked after the base class has built the menu.
        if (mSearchViewMenuItem != null && mSearchView != null) {
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A query of only spaces is ignored, while "  name " is sent as "name".
                    if (!TextUtils.isEmpty(query.trim())) {
                        mSearchFragment.submitQuery(query.trim(), getFilter());
                        mQuerySubmitted = true;
                        mSearchView.clearFocus();
                    }
                    // Returning true here handles the submit in this listener.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the default behaviour, so results change
                    // only on submit.
                    return false;
                }
            });
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    cancelSearch();
                    // Returning false lets the search view carry out its normal close after the
                    // cancel.
                    return false;
                }
            });
            MenuItemCompat.setOnActionExpandListener(mSearchViewMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    cancelSearch();
                    return true;
                }
            });
            // Opens the search field straight away, so the user can type without tapping the icon.
            MenuItemCompat.expandActionView(mSearchViewMenuItem);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Of the five base menu items, only the third is shown.
        setMenuItemVisibility(false, false, true, false, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
