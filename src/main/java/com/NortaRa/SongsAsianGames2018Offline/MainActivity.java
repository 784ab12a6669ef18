/*
 * Builds a list of playlist screens from two parallel arrays and starts the screen whose row is
 * tapped. The row position is used directly as the index into the class array.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first screen, named by R.array.activity_000_classes: lists the playlist screens by
 * their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Must stay aligned with SCREEN_TITLES: entry i here is the screen opened by the row showing
     * title i. Adding or reordering a screen means changing both arrays together.
     */
    private static final Class<?>[] SCREENS = {
        Audio370186.class,
        Audio370187.class,
        Audio370188.class,
        Audio370189.class,
        Audio370190.class,
        Audio370192.class,
        Audio370194.class,
        Audio370195.class,
    };
    private static final int[] SCREEN_TITLES = {
        R.string.Audio370186_activity_title,
        R.string.Audio370187_activity_title,
        R.string.Audio370188_activity_title,
        R.string.Audio370189_activity_title,
        R.string.Audio370190_activity_title,
        R.string.Audio370192_activity_title,
        R.string.Audio370194_activity_title,
        R.string.Audio370195_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once from resources, so the adapter gets plain strings in the same
        // order as SCREENS.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        // The list is created in code and becomes the whole content view, so no layout file is
        // involved.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position equals the array index because the adapter was given the titles in SCREENS
        // order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
