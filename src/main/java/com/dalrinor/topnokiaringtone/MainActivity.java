/*
 * Shows a plain ListView of soundboard titles from a string-array resource and, on a tap, starts
 * the activity whose class name is the app package plus the matching entry of SOUNDBOARDS.
 */
package com.dalrinor.topnokiaringtone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the ten soundboards by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
    /**
     * Position i of this array must name the activity for position i of R.array.soundboard_titles;
     * the list shows the titles but launches by these names.
     */
    private static final String[] SOUNDBOARDS = {"Audio368080", "Audio368094", "Audio368102", "Audio368111",
            "Audio368118", "Audio368125", "Audio368131", "Audio368136", "Audio368138", "Audio368142"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.soundboard_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // E.g. tapping row 2 starts getPackageName() + ".Audio368102".
                startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + SOUNDBOARDS[position]));
            }
        });
        setContentView(list);
    }
}
