/*
 * Shows the activity_testzoom_two layout and adds nothing else to the standard AppCompatActivity
 * creation.
 */
package com.selrino.thunderword.userinterface;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selrino.ui.R;

public class TestZoomActivityTwo extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_testzoom_two);

    }

}
