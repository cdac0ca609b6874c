/*
 * Welcome screen that plays a looping splash video from the app's assets behind buttons that start
 * onboarding, open the store or launch a virtual bulb. onCreate reads the video's size from its
 * metadata before registering as the surface listener, so the size is known when the surface
 * appears. onSurfaceTextureAvailable then scales the view and starts playback. The player exists
 * only while a surface does: it is created when one becomes available and released when it is
 * destroyed. A playback error hides the video and cross-fades the loading view to an error view.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.store.StoreActivity;
import com.qualeno.app.virtual.VirtualBulbActivity;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import java.io.IOException;

import timber.log.Timber;

public class WelcomeActivity extends Activity implements MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener {

    @InjectView(R.id.video_view) TextureView textureView;
    @InjectView(R.id.loading) View loadingPlaceholder;
    @InjectView(R.id.error) View errorView;
    private MediaPlayer mediaPlayer;
    /**
     * Video size in pixels, used to compute the scale in onSurfaceTextureAvailable.
     */
    private float videoWidth;
    private float videoHeight;

    private static boolean splashDismissed = false;

    /**
     * True when no cloud credentials are stored.
     */
    public static boolean isCloudConfigMissing(Context context) {
        return AndroidCloudConfiguration.loadCredentials(context) == null;
    }

    public static void dismissSplash() {
        splashDismissed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.inject(this);
        try {
            AssetFileDescriptor afd = getAssets().openFd("lifx-splash-video-20150115.mp4");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.release();
            afd.close();
            // Missing or unparsable metadata, or an unreadable asset, falls back to fixed 640 by
            // 1136 dimensions.
            if (height != null && width != null) {
                videoHeight = Float.parseFloat(height);
                videoWidth = Float.parseFloat(width);
            } else {
                videoHeight = 1136f;
                videoWidth = 640f;
            }
        } catch (IOException e) {
            videoHeight = 1136f;
            videoWidth = 640f;
        } catch (NumberFormatException e) {
            videoHeight = 1136f;
            videoWidth = 640f;
        }
        // Registered last, after videoWidth and videoHeight are set, since the surface callback
        // reads them.
        textureView.setSurfaceTextureListener(this);
    }

    @OnClick({ R.id.btn_add_bulb })
    public final void startOnboarding() {
        startActivity(new Intent(this, OnboardingActivity.class));
        // Finished so the welcome screen is not left on the back stack; the store and virtual-bulb
        // screens keep it.
        finish();
    }

    @OnClick({ R.id.btn_buy })
    public final void viewStore() {
        LifxApplication.getAnalytics(this).trackEntity("Buy Bulbs", null, "from", "welcomescreen");
        startActivity(new Intent(this, StoreActivity.class));
    }

    @OnClick({ R.id.btn_virtual_bulb })
    public final void startVirtualBulb() {
        startActivity(new Intent(this, VirtualBulbActivity.class));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int targetWidth = textureView.getWidth();
        int targetHeight = textureView.getHeight();

        float targetScaleX = 1f;
        float targetScaleY = 1f;
        // Compares the video and view sizes to pick a ratio for each axis, then divides both by
        // the smaller ratio, so that axis stays at 1 and only the other stretches, about the
        // view's centre. For example, a 640 by 1136 video in a 480 by 800 view gives 1.333 and
        // 1.42, so scaleX is 1 and scaleY is about 1.065.
        if (videoWidth > targetWidth && videoHeight > targetHeight) {
            targetScaleX = videoWidth / targetWidth;
            targetScaleY = videoHeight / targetHeight;
        } else if (videoWidth < targetWidth && videoHeight < targetHeight) {
            targetScaleY = targetWidth / videoWidth;
            targetScaleX = targetHeight / videoHeight;
        } else if (targetWidth > videoWidth) {
            targetScaleY = targetWidth / videoWidth / (targetHeight / videoHeight);
        } else if (targetHeight > videoHeight) {
            targetScaleX = targetHeight / videoHeight / (targetWidth / videoWidth);
        }
        
        float scaleX = (targetScaleX > targetScaleY) ? targetScaleX / targetScaleY : targetScaleX / targetScaleX;
        float scaleY = (targetScaleX > targetScaleY) ? targetScaleY / targetScaleY : targetScaleY / targetScaleX;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, targetWidth / 2,targetHeight / 2);
        this.textureView.setLayoutParams(new RelativeLayout.LayoutParams(targetWidth, targetHeight));
        this.textureView.setTransform(matrix);
        Surface s = new Surface(surfaceTexture);
        try {
            AssetFileDescriptor afd = getAssets().openFd("lifx-splash-video-20150115.mp4");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setSurface(s);
            mediaPlayer.setLooping(true);
            // Preparation runs asynchronously; onPrepared fades out the loading placeholder and
            // starts the looping playback.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    loadingPlaceholder.animate().alpha(0).start();
                    mp.start();
                }
            });
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            Timber.e(e, "Unable to start welcome video");
        } finally {
            s.release();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            // stop throws IllegalStateException in player states where stopping is not allowed;
            // that is logged and the player is released anyway.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Timber.w(e, "Welcome video was not playing");
            }
            mediaPlayer.release();
            // Nulled so the next available surface builds a fresh player.
            mediaPlayer = null;
        }
        // Restores the loading state and hides any error, so a new surface starts from the
        // placeholder again.
        loadingPlaceholder.setAlpha(1f);
        errorView.setVisibility(View.GONE);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // ignore
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Runs the error transition only once: the video is hidden, then after 500 ms the error
        // view fades in while the placeholder fades out, each over one second.
        if (errorView.getVisibility() != View.VISIBLE) {
            textureView.setVisibility(View.GONE);
            errorView.setAlpha(0f);
            errorView.setVisibility(View.VISIBLE);
            loadingPlaceholder.setAlpha(1f);
            errorView.animate().alpha(1f).setStartDelay(500L).setDuration(1000L).start();
            loadingPlaceholder.animate().alpha(0f).setStartDelay(500L).setDuration(1000L).start();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        return true;
    }
}
