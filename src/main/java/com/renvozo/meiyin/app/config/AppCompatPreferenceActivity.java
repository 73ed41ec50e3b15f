/*
 * Gives a preference screen the AppCompat action bar, toolbar, menu inflater and content-view
 * handling by passing those calls to an AppCompatDelegate instead of the platform versions. The
 * delegate is made in onCreate. Each lifecycle callback below forwards to it alongside the
 * platform call. This lets subclasses show an AppCompat toolbar while still loading preferences
 * the usual PreferenceActivity way.
 */
package com.renvozo.meiyin.app.config;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 通过 AppCompatDelegate 为 PreferenceActivity 提供 AppCompat 支持
 */
public class AppCompatPreferenceActivity extends PreferenceActivity {


    /**
     * Created in onCreate and null until then; every override below dereferences it, so none of
     * them may run before onCreate.
     */
    private AppCompatDelegate mDelegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        mDelegate.addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mDelegate.getMenuInflater();
    }

    /**
     * Returns the ActionBar provided by the AppCompat delegate.
     */
    protected ActionBar getSupportActionBar() {
        return mDelegate.getSupportActionBar();
    }

    /**
     * Sets the given toolbar as the action bar through the AppCompat delegate.
     *
     * @param toolbar Toolbar to set as the Activity's action bar
     */
    public void setSupportActionBar(Toolbar toolbar) {
        mDelegate.setSupportActionBar(toolbar);
    }

    @Override
    public void invalidateOptionsMenu() {
        mDelegate.invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged( final Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        mDelegate.onConfigurationChanged( newConfig );
    }

    @Override
    protected void onCreate( @Nullable final Bundle savedInstanceState ) {
        // The delegate must exist and hook view inflation before super.onCreate runs, since views
        // inflated from then on should go through it.
        mDelegate = AppCompatDelegate.create( this, null );
        mDelegate.installViewFactory();
        mDelegate.onCreate( savedInstanceState );
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDelegate.onDestroy();
    }

    @Override
    protected void onPostCreate( @Nullable final Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        mDelegate.onPostCreate( savedInstanceState );
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mDelegate.onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDelegate.onStop();
    }

    @Override
    protected void onTitleChanged( final CharSequence title , final int color ) {
        super.onTitleChanged( title , color );
        // Only the title text reaches the delegate; the color argument goes to the platform call
        // alone.
        mDelegate.setTitle( title );
    }


    @Override
    public void setContentView( @LayoutRes final int layoutResID ) {
        mDelegate.setContentView( layoutResID );
    }

    @Override
    public void setContentView( View view ) {
        mDelegate.setContentView( view );
    }


    @Override
    public void setContentView( View view , ViewGroup.LayoutParams params ) {
        mDelegate.setContentView( view , params );
    }


}
