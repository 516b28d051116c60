/*
 * Binds the calling screen's list to rows of list_row. It keeps the screen's own list rather than
 * a copy, and it loads thumbnails through AppController's shared ImageLoader. Images fetched for
 * one screen are therefore served from the same memory cache to the others.
 */
package com.renrilor.anime9.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renrilor.anime9.R;
import com.renrilor.anime9.app.AppController;
import com.renrilor.anime9.model.AnimeItem;

import java.util.List;

/**
 * Shows the titles of a list screen, one row each: thumbnail, title, episode and type labels. It
 * reads the screen's own list, so the screen notifies it after each change.
 */
public class AnimeAdapter extends BaseAdapter {

    private Activity activity;
    private List<AnimeItem> animes;
    /**
     * Fetched when the adapter is built. The Application is created before any activity, so
     * AppController's onCreate has already stored the instance by then.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public AnimeAdapter(Activity activity, List<AnimeItem> animes) {
        this.activity = activity;
        this.animes = animes;
    }

    @Override
    public int getCount() {
        return animes.size();
    }

    @Override
    public Object getItem(int position) {
        return animes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, because rows have no stable id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds its views, so only new rows are inflated. Every field is
        // set below, so nothing from the row's previous title remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_row, parent, false);
        }
        NetworkImageView thumbnail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView episode = (TextView) convertView.findViewById(R.id.episode);
        TextView type = (TextView) convertView.findViewById(R.id.type);

        AnimeItem anime = animes.get(position);
        // NetworkImageView fetches the address through imageLoader, and the cache answers when it
        // already holds that address.
        thumbnail.setImageUrl(anime.getImageUrl(), imageLoader);
        title.setText(anime.getTitle());
        episode.setText(anime.getEpisode());
        type.setText(anime.getType());
        return convertView;
    }
}
