/*
 * Builds a tappable list of the audio screens in code, with no layout file. Each row's title is
 * looked up by resource name from the screen's class name, and the row's position indexes back
 * into SCREENS to pick the activity to start.
 */
package com.lantavel.drake.bestsong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first screen (activity 000): lists the audio screens by their titles and opens the
 * one tapped.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The order here is the order shown; each class listed needs a string resource named
     * "<SimpleName>_activity_title".
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1599738694_7a190ea89d.class,
            Audioplayer_1587714429_aa75cc32d0.class,
            Audioplayer_1587713322_3fa14fc61a.class,
            Audioplayer_1587709868_8b49991ef8.class,
            Audioplayer_1587710655_f6e5dea200.class,
            Audioplayer_1587714956_dbe9fa624f.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // getIdentifier returns 0 when no such string exists, and getString(0) then throws, so
            // a missing title keeps this screen from opening.
            titles[i] = getString(getResources().getIdentifier(
                    SCREENS[i].getSimpleName() + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
