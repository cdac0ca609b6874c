package com.qualeno.app.effects;

import android.content.Context;
import android.media.audiofx.Visualizer;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.beta.R;

/**
 * Follows the music the phone plays: the platform's visualizer on the output mix gives the
 * spectrum of each frame, whose loudest band sets the hue and whose loudness sets the brightness.
 */
public class MusicVisualizerEffect extends BaseEffect {

    private static final int CAPTURE_SIZE = 256;
    private static final long FRAME_MILLIS = 100;

    private Visualizer visualizer;

    public MusicVisualizerEffect() {
        super(
                R.string.effect_music_visualizer,
                0,
                R.string.notification_description_music_visualizer,
                R.string.effect_music_visualizer_description);
    }

    @Override
    public final long getDuration() {
        return FRAME_MILLIS;
    }

    @Override
    public final void start(Context context, Client client, LightTarget target) {
        super.start(context, client, target, true);
        // Session 0 is the output mix: whatever the phone plays.
        visualizer = new Visualizer(0);
        visualizer.setCaptureSize(CAPTURE_SIZE);
        visualizer.setEnabled(true);
    }

    @Override
    public final String getName() {
        return "Music Visualizer";
    }

    @Override
    public final void applyFrame() {
        byte[] fft = new byte[CAPTURE_SIZE];
        if (visualizer == null || visualizer.getFft(fft) != Visualizer.SUCCESS) {
            return;
        }
        // After the DC and Nyquist terms come (real, imaginary) pairs, band 1 up to CAPTURE_SIZE/2-1.
        int bands = CAPTURE_SIZE / 2;
        int loudestBand = 1;
        double loudest = 0;
        for (int band = 1; band < bands; band++) {
            double magnitude = Math.hypot(fft[2 * band], fft[2 * band + 1]);
            if (magnitude > loudest) {
                loudest = magnitude;
                loudestBand = band;
            }
        }
        float hue = 360f * (loudestBand - 1) / (bands - 1);
        float brightness = (float) Math.min(1.0, loudest / (128 * Math.sqrt(2)));
        HSBKColor color = new HSBKColor(hue, 1f, brightness, 3500);
        for (Light light : lights) {
            light.updateColor(color, FRAME_MILLIS);
        }
    }

    @Override
    public final void stop() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
