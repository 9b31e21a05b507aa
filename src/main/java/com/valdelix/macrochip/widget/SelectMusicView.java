/*
 * Builds its rows once, in the constructor: a "no music" entry with an empty path, then one entry
 * for each file in the music folder, sorted and shown by name without its extension. An inner
 * adapter serves those entries as plain TextViews, and an item click passes the chosen entry to
 * the OnSelectListener and hides the list. The list is not rebuilt later, so files that reach the
 * folder after construction do not appear.
 */
package com.valdelix.macrochip.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelix.macrochip.R;
import com.valdelix.macrochip.mode.MusicBean;
import com.valdelix.macrochip.utils.AssetsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Music picker of the edit mode: "no music" first, then the files of the copied music folder.
 * A tap reports the track and hides the list.
 */
public class SelectMusicView extends ListView {
    private List<MusicBean> beans = new ArrayList<>();
    private OnSelectListener onSelectListener;

    public SelectMusicView(Context context) {
        this(context, null);
    }

    public SelectMusicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The empty path marks the no-music row; getView checks it to leave out the duration.
        beans.add(new MusicBean(context.getString(R.string.text_no_music), ""));
        File[] files = AssetsUtils.getMusicDir(context).listFiles();
        // listFiles gives null when the folder is missing or unreadable; only the no-music row is
        // left then.
        if (files != null) {
            // File sorts by its path, which within one folder orders by file name.
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                // dot > 0 keeps a name that only begins with a dot whole, while "tone_a.wav" is
                // shown as "tone_a".
                int dot = name.lastIndexOf('.');
                beans.add(new MusicBean(dot > 0 ? name.substring(0, dot) : name, file.getAbsolutePath()));
            }
        }
        setAdapter(new MusicAdapter());
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes beans directly, because the adapter serves beans in
                // order with the no-music entry at 0.
                onSelectListener.select(beans.get(position));
                setVisibility(GONE);
            }
        });
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void select(MusicBean bean);
    }

    private class MusicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public MusicBean getItem(int position) {
            return beans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            // Only newly created rows are styled, with 12 dp of padding converted to pixels; a
            // recycled row just gets new text.
            if (textView == null) {
                textView = new TextView(getContext());
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                textView.setPadding(padding, padding, padding, padding);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            MusicBean bean = beans.get(position);
            // File rows append two spaces and the entry's duration; the no-music row shows its
            // name alone.
            textView.setText(bean.getPath().isEmpty() ? bean.getName() : bean.getName() + "  " + bean.getDuration());
            return textView;
        }
    }
}
