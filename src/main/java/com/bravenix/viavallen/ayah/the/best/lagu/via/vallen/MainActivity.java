package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the playlist screens by their titles and opens the one chosen. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final Class<?>[] SCREENS = {Audio230753.class, Audio230757.class, Audio230763.class, Audio230767.class, Audio305789.class};
    private static final int[] TITLES = {R.string.Audio230753_activity_title, R.string.Audio230757_activity_title,
            R.string.Audio230763_activity_title,
            R.string.Audio230767_activity_title,
            R.string.Audio305789_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
