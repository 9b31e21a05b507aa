package com.photoalbum.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.photoalbum.entity.Setting;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the photo album library's activity: lists the photos (.jpg) and videos (.mp4) of a
 * folder, newest first, with their dates in Setting's locale; back starts the given activity again.
 */
public class MediaActivity extends Activity {
    private static final String EXTRA_BACK = "back";
    private static final String EXTRA_PATH = "path";

    public static Intent intent(Context context, Class<?> back, String path) {
        return new Intent(context, MediaActivity.class).putExtra(EXTRA_BACK, back).putExtra(EXTRA_PATH, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<File> media = new ArrayList<>();
        File[] files = new File(getIntent().getStringExtra(EXTRA_PATH)).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".mp4")) media.add(file);
            }
        }
        // Newest first; files of the same time by name, later names first.
        Collections.sort(media, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.lastModified() != b.lastModified()
                        ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName());
            }
        });
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Setting.getInstance().getLocale());
        List<String> items = new ArrayList<>();
        for (File file : media) {
            items.add(file.getName() + "\n" + format.format(new Date(file.lastModified())));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        setContentView(listView);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, (Class<?>) getIntent().getSerializableExtra(EXTRA_BACK)));
        finish();
    }
}
