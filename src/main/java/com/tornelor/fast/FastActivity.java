package com.tornelor.fast;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class FastActivity extends AppCompatActivity {

    /* Hooks for subclasses; they do nothing by default. */

    public void onCustomContentChanged() {
    }

    public boolean onCustomKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
