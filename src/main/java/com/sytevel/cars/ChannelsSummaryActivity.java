/*
 * Lists the feed's channels as a column of switches, built in code inside a scroll view. The root
 * channel comes first, then the stored related ids. Toggling a switch writes that channel's new
 * state to its channel.properties at once. finish then reports through its result whether any
 * switch was touched, so the feed can tell that the channel set changed.
 */
package com.sytevel.cars;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import com.sytevel.cars.util.Channel;

import java.io.File;

/** Every channel of the feed with a switch for its state (1 shown in the feed, 0 not). */
public class ChannelsSummaryActivity extends AppCompatActivity {

    /**
     * Set by any toggle, even one toggled back again, and read only by finish.
     */
    boolean channelsUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        File appInfoFile = new File(getFilesDir(), ChannelsFeed.appInfoFileName);
        for (final Channel channel : Channel.getChannels(getApplicationContext(),
                Channel.getAllChannelsList(getApplicationContext(), appInfoFile))) {
            Switch channelSwitch = new Switch(this);
            String title = channel.getChannelTitle();
            // A channel whose properties hold no title yet is shown by its folder name mUrl.
            channelSwitch.setText(title != null ? title : channel.mUrl);
            channelSwitch.setChecked(channel.state == 1);
            channelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    channel.setState(isChecked ? 1 : 0);
                    channelsUpdated = true;
                }
            });
            list.addView(channelSwitch);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    public void finish() {
        // Without a toggle no result is set, so the caller gets Android's default RESULT_CANCELED.
        if (channelsUpdated) {
            setResult(RESULT_OK, new Intent().putExtra("channelsupdated", true));
        }
        super.finish();
    }
}
