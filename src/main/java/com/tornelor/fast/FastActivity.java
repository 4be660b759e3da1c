/*
 * Base activity that forwards its create, start, resume and pause callbacks to the shared
 * Ga4Tracker instance, each after the superclass call. It also offers two empty hooks that
 * subclasses may override.
 */
package com.tornelor.fast;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelor.fast.analytics.Ga4Tracker;

public class FastActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ga4Tracker.getInstance().onActivityCreated(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Ga4Tracker.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ga4Tracker.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ga4Tracker.getInstance().onActivityPaused(this);
    }

    /* Hooks for subclasses; they do nothing by default. */

    public void onCustomContentChanged() {
    }

    /**
     * By default this returns false, so no key is reported as handled.
     */
    public boolean onCustomKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
