/*
 * Robolectric tests that drive the feed screens end to end. They start activities from the intents
 * the feed asks for, pass the results back, and check the rows, titles and stored scene flags.
 * Starting activities, finding rows and waiting come from FeedTestBase. The assertions name the
 * channel folders cars, classics and racing and their scene titles. Owned purchases are held in
 * Inventory and cleared after each test, so one test's purchases do not carry into the next.
 */
package com.sytevel.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.sytevel.cars.util.Inventory;
import com.sytevel.cars.util.Purchase;
import com.sytevel.cars.util.Scene;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

public class FeedScreensTest extends FeedTestBase {

    @After
    public void sellNothing() {
        Inventory.clearOwnedPurchases();
    }

    /**
     * The share chooser carries the channel's link as plain text, both for the main feed (title
     * Cars) and for a single-channel feed opened on classics.
     */
    @Test
    public void shareOffersTheDecodedLinkOfTheShownChannel() throws Exception {
        ChannelsFeed feed = startFeed();
        shadowOf(feed).clickMenuItem(R.id.menu_action_share);
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertEquals("Share channel Cars", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("http://feeds.example/share/cars",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        ChannelsFeed channel = start(ChannelFeed.class,
                new Intent(feed, ChannelFeed.class).putExtra("channelfolder", "classics"));
        shadowOf(channel).clickMenuItem(R.id.menu_action_share);
        assertEquals("http://feeds.example/share/classics", ((Intent) shadowOf(channel).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void channelButtonOpensTheChannelOfTheScene() throws Exception {
        ChannelsFeed feed = startFeed();
        // From the main feed, a scene's channel button asks for ChannelFeed. Once started, that
        // feed lists the classics scenes and shows Classics in its action bar.
        row(feed, rowOf(feed, "Coupe at sunset")).findViewById(R.id.btnChannel).performClick();
        Intent asked = shadowOf(feed).getNextStartedActivity();
        assertEquals(ChannelFeed.class.getName(), asked.getComponent().getClassName());
        ChannelsFeed channel = start(ChannelFeed.class, asked);
        assertEquals(Arrays.asList("Sedan in the rain", "Roadster in the hills", "Coupe at sunset"), rows(channel));
        assertEquals("Classics", channel.getSupportActionBar().getTitle());
        row(feed, rowOf(feed, "GT in the pit lane")).findViewById(R.id.btnChannel).performClick();
        assertEquals("racing", shadowOf(feed).getNextStartedActivity().getStringExtra("channelfolder"));
        // Inside the root channel's own feed the button keeps channelfolder cars, the adapter
        // branch where the encoded folder equals root_channel.
        ChannelsFeed root = start(ChannelFeed.class, new Intent(feed, ChannelFeed.class).putExtra("channelfolder", "cars"));
        row(root, rowOf(root, "Coupe at sunset")).findViewById(R.id.btnChannel).performClick();
        assertEquals("cars", shadowOf(root).getNextStartedActivity().getStringExtra("channelfolder"));
    }

    @Test
    public void sceneMarkedFavouriteShowsInFavourites() throws Exception {
        ChannelsFeed feed = startFeed();
        int position = rowOf(feed, "Rally car in the dust");
        row(feed, position).findViewById(R.id.ivScenePreview).performClick();
        Intent asked = shadowOf(feed).getNextStartedActivity();
        // The Position extra is the row index, which SceneActivity sends back in its result.
        assertEquals(position, asked.getIntExtra("Position", -1));
        Activity scene = start(SceneActivity.class, asked);
        assertEquals("Rally car in the dust", ((TextView) scene.findViewById(R.id.tvSceneTitle)).getText());
        ((Switch) scene.findViewById(R.id.swFavorite)).setChecked(true);
        scene.finish();
        shadowOf(feed).receiveResult(asked, Activity.RESULT_OK, shadowOf(scene).getResultIntent());
        settle(feed);

        shadowOf(feed).clickMenuItem(R.id.menu_action_favorites);
        ChannelsFeed favorites = start(ChannelsFeedFavorites.class, shadowOf(feed).getNextStartedActivity());
        assertEquals(Arrays.asList("Rally car in the dust"), rows(favorites));
        // The favourites feed has no manage-channels view.
        assertNull(favorites.tvManageChannels);
    }

    @Test
    public void channelSwitchedOffLeavesTheFeed() throws Exception {
        ChannelsFeed feed = startFeed();
        feed.tvManageChannels.performClick();
        Intent asked = shadowOf(feed).getNextStartedActivity();
        assertEquals(ChannelsSummaryActivity.class.getName(), asked.getComponent().getClassName());
        Activity summary = start(ChannelsSummaryActivity.class, asked);
        // The content holds a ScrollView around the LinearLayout of switches, hence the two
        // getChildAt(0) steps. There are three channels, and racing is third.
        ViewGroup content = (ViewGroup) summary.findViewById(android.R.id.content);
        ViewGroup switches = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(3, switches.getChildCount());
        Switch racing = (Switch) switches.getChildAt(2);
        assertEquals("Racing", racing.getText());
        // Unchecking stores state 0 for racing and makes finish return channelsupdated.
        racing.setChecked(false);
        summary.finish();
        assertTrue(shadowOf(summary).getResultIntent().getBooleanExtra("channelsupdated", false));
        shadowOf(feed).receiveResult(asked, Activity.RESULT_OK, shadowOf(summary).getResultIntent());
        settle(feed);
        // After the result, the racing scene GT in the pit lane is gone and only these three
        // remain.
        assertEquals(Arrays.asList("Sedan in the rain", "Roadster in the hills", "Coupe at sunset"), rows(feed));
    }

    @Test
    public void menuOpensEachTitledScreen() throws Exception {
        ChannelsFeed feed = startFeed();
        int[] items = {R.id.menu_action_wallpaper_settings, R.id.menu_action_propose,
                R.id.menu_action_feedback, R.id.menu_action_about, R.id.menu_action_channels};
        String[] titles = {"Wallpaper settings", "Propose", "Feedback", "About", "Channels"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(feed).clickMenuItem(items[i]);
            Intent asked = shadowOf(feed).getNextStartedActivity();
            // Each menu item's intent names its screen class, which is started and must carry the
            // expected title.
            Activity opened = start(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked);
            assertEquals(titles[i], opened.getTitle().toString());
        }
    }

    @Test
    public void fundingEndsInThePurchaseErrorAndDownloadFunds() throws Exception {
        ChannelsFeed feed = startFeed();
        row(feed, rowOf(feed, "Roadster in the hills")).findViewById(R.id.btnFund).performClick();
        Intent asked = shadowOf(feed).getNextStartedActivity();
        assertEquals(feed.app, asked.getStringExtra("apprequested"));
        Activity scene = start(SceneActivity.class, asked);
        // After idling the purchase has failed, so the status shows the error and the stored scene
        // stays unfunded.
        idle();
        assertTrue(((TextView) scene.findViewById(R.id.tvSceneStatus)).getText().toString().startsWith("Error purchasing"));
        assertFalse(new Scene(feed, "classics", "roadster-hills").funded);

        // A download-only start needs no billing. download() sets both downloaded and funded, so
        // success alone funds the scene.
        final SceneActivity download = start(SceneActivity.class, new Intent(feed, SceneActivity.class)
                .putExtra("url", "roadster-hills").putExtra("channelfolder", "classics").putExtra("downloadrequested", true));
        // The download runs on a pool thread, so the test waits for the flag that is set back on
        // the UI thread.
        await(() -> download.scene.downloaded);
        Scene stored = new Scene(feed, "classics", "roadster-hills");
        assertTrue(stored.funded && stored.downloaded && stored.getSourceFile().length() > 0);
    }

    @Test
    public void inventoryFundsOnlyOwnedScenesWithAValidPayload() throws Exception {
        // Of the two owned purchases, only the one with payload ab12 funds its scene; the one with
        // payload "not valid" leaves formula-night unfunded.
        Inventory.addOwnedPurchase(new Purchase("scene_roadster_hills", "ab12"));
        Inventory.addOwnedPurchase(new Purchase("scene_formula_night", "not valid"));
        ChannelsFeed feed = startFeed();
        assertTrue(feed.mHelper != null);
        assertTrue(new Scene(feed, "classics", "roadster-hills").funded);
        assertFalse(new Scene(feed, "racing", "formula-night").funded);
        // A funded scene hides its fund button, since the adapter shows it only for unfunded
        // scenes in state 2.
        assertEquals(android.view.View.GONE, row(feed, rowOf(feed, "Roadster in the hills")).findViewById(R.id.btnFund).getVisibility());
    }
}
