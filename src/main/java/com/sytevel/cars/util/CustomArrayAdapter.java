/*
 * Adapts the feed's scene list to the rows of its list view. The row count comes from the keys
 * array given to ArrayAdapter, while each row's data is the scene at the same position, so both
 * must line up. Clicks go back to the feed: the preview opens SceneActivity for a result, the
 * channel button calls openChannel and the fund button calls onFundAndDownloadButtonClicked.
 */
package com.sytevel.cars.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevel.cars.ChannelsFeed;
import com.sytevel.cars.R;
import com.sytevel.cars.SceneActivity;

import java.util.List;

/** The feed's rows: a scene's title, its preview, its channel button and, for a scene to fund, the fund button. */
public class CustomArrayAdapter extends ArrayAdapter<String> {

    private final int resource;
    private final DisplayMetrics metrics;
    private final ChannelsFeed feed;
    private final String rootChannel;
    private List<Scene> scenes;

    /** Built in the feed's background work, so missing previews are fetched here. */
    public CustomArrayAdapter(Context context, int resource, List<Scene> scenes, String[] keys,
                              DisplayMetrics metrics, ChannelsFeed feed) {
        super(context, resource, keys);
        this.resource = resource;
        this.scenes = scenes;
        this.metrics = metrics;
        this.feed = feed;
        rootChannel = context.getResources().getString(R.string.root_channel);
        // getPreviewImageById(0) downloads a missing preview, so this loop does network work for
        // each scene that has none.
        for (Scene scene : scenes) {
            if (scene.previewFile == null) {
                scene.previewFile = scene.getPreviewImageById(0);
            }
        }
    }

    /**
     * Only the scenes change here; the row count still follows the keys array from the
     * constructor.
     */
    public void updateData(List<Scene> scenes) {
        this.scenes = scenes;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old contents and listeners, so every field below is set again
        // on each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final Scene scene = scenes.get(position);
        ((TextView) row.findViewById(R.id.tvSceneTitle)).setText(scene.title);

        ImageView preview = row.findViewById(R.id.ivScenePreview);
        // The height is the width times heightpercent / 100 in integer maths, e.g. 1080 px wide at
        // 56 gives 60480 / 100 = 604 px. A scene with no stored percentage gets 0.
        preview.getLayoutParams().height = metrics.widthPixels * scene.heightpercent / 100;
        // Set to null when there is no preview file, so a recycled row shows no stale image.
        preview.setImageBitmap(scene.previewFile == null ? null : BitmapFactory.decodeFile(scene.previewFile.getPath()));
        preview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1. The extras let SceneActivity rebuild the scene and return
                // Position in its result.
                feed.startActivityForResult(new Intent(getContext(), SceneActivity.class)
                        .putExtra("url", scene.url)
                        .putExtra("channelfolder", scene.channelFolder)
                        .putExtra("Position", position), 1);
            }
        });

        Button channelButton = row.findViewById(R.id.btnChannel);
        channelButton.setText(scene.channelFolder);
        channelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Scenes of the root channel take the four-argument openChannel with true; all
                // others take the three-argument form.
                if (Base64.encode(scene.channelFolder.getBytes()).equals(rootChannel)) {
                    feed.openChannel(scene, v, feed, true);
                } else {
                    feed.openChannel(scene, v, feed);
                }
            }
        });

        Button fundButton = row.findViewById(R.id.btnFund);
        // Shown only for scenes in state 2 that are not funded yet.
        fundButton.setVisibility(scene.state == 2 && !scene.funded ? View.VISIBLE : View.GONE);
        fundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                feed.onFundAndDownloadButtonClicked(scene);
            }
        });
        return row;
    }
}
