/*
 * Shows one stored scene, rebuilt from its channel folder and url extras, and lets the user mark
 * it favourite, buy it or download it. A fund request sets up in-app billing and launches the
 * purchase of the scene's sku. A successful purchase marks the scene funded, saves it and starts
 * the download, while a download request goes straight to the download. The download runs on a
 * pool thread and hands its outcome to the UI thread, which saves the flags and shows the status.
 * finish returns the row position and the current flags so the feed can update that row.
 */
package com.sytevel.cars;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.sytevel.cars.util.IabHelper;
import com.sytevel.cars.util.IabResult;
import com.sytevel.cars.util.PkcsCrypt;
import com.sytevel.cars.util.Purchase;
import com.sytevel.cars.util.Scene;
import com.sytevel.cars.util.Utils;

/**
 * One scene: its title, its preview and its favourite switch. With "fundrequested" it buys the scene's sku,
 * and a completed purchase, or "downloadrequested", downloads the scene's source.
 */
public class SceneActivity extends AppCompatActivity {

    /**
     * Request code handed to launchPurchaseFlow for the purchase this activity starts.
     */
    static final int RC_REQUEST = 10001;

    Scene scene;
    int position;
    TextView tvSceneStatus;
    IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        Intent intent = getIntent();
        scene = new Scene(getApplicationContext(), intent.getStringExtra("channelfolder"), intent.getStringExtra("url"));
        // The feed's row index, echoed back in the result; -1 when the extra is absent.
        position = intent.getIntExtra("Position", -1);
        tvSceneStatus = findViewById(R.id.tvSceneStatus);
        ((TextView) findViewById(R.id.tvSceneTitle)).setText(scene.title);
        scene.previewFile = scene.getPreviewImageById(0);
        ((ImageView) findViewById(R.id.ivScenePreview)).setImageBitmap(BitmapFactory.decodeFile(scene.previewFile.getPath()));

        Switch favorite = findViewById(R.id.swFavorite);
        favorite.setChecked(Scene.isSceneInFavorites(getApplicationContext(), scene));
        // Each toggle writes the favourite flag straight to favorites.properties, keyed by the
        // scene's url.
        favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Scene.setSceneInFavorites(getApplicationContext(), scene, isChecked);
            }
        });

        if (intent.getBooleanExtra("fundrequested", false)) {
            fund(intent.getStringExtra("apprequested"));
        } else if (intent.getBooleanExtra("downloadrequested", false)) {
            download();
        }
    }

    /**
     * Setup is asynchronous, so the purchase starts from its callback. The developer payload is
     * the hex of the url's bytes, e.g. url "ab" gives bytes 0x61 0x62 and payload "6162".
     */
    private void fund(String app) {
        mHelper = new IabHelper(this, app);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    tvSceneStatus.setText("Problem setting up in-app billing: " + result);
                } else if (mHelper != null) {
                    mHelper.launchPurchaseFlow(SceneActivity.this, scene.sku, RC_REQUEST, mPurchaseFinishedListener,
                            PkcsCrypt.bytesToHex(scene.url.getBytes()));
                }
            }
        });
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed purchase leaves the scene unfunded and only shows the result.
            if (result.isFailure()) {
                tvSceneStatus.setText("Error purchasing: " + result);
                return;
            }
            scene.funded = true;
            scene.updateScene(scene);
            download();
        }
    };

    private void download() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                // The network work happens off the main thread. The views and the stored flags are
                // touched only back on the UI thread.
                final boolean downloaded = Utils.downloadFile(scene.source, scene.getSourceFile());
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (downloaded) {
                            scene.downloaded = true;
                            // A successful download sets funded as well, so the download alone
                            // leaves the scene funded in storage.
                            scene.funded = true;
                            scene.updateScene(scene);
                        }
                        tvSceneStatus.setText(downloaded ? R.string.scene_downloaded : R.string.message_cant_connect_feed);
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        // RESULT_OK even when nothing changed; CurrentFrame is fixed at 0.
        setResult(RESULT_OK, new Intent()
                .putExtra("SceneUpdated", true)
                .putExtra("Position", position)
                .putExtra("FramesDownloaded", scene.downloaded)
                .putExtra("CurrentFrame", 0)
                .putExtra("scenefunded", scene.funded));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
