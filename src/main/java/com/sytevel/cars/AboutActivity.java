package com.sytevel.cars;

import android.support.v7.app.AppCompatActivity;

/** Opened from the feed's menu; shows its title. */
public class AboutActivity extends AppCompatActivity {
}
