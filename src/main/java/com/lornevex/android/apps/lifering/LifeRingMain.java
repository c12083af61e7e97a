package com.lornevex.android.apps.lifering;

import android.os.Bundle;

/**
 * The launcher screen.
 */
public class LifeRingMain extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
