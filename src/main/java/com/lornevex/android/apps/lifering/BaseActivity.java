package com.lornevex.android.apps.lifering;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity every screen of the app extends.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
