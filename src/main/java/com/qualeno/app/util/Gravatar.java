/*
 * Fetches an avatar image keyed by the MD5 hex of an email address, caches it as a file in the
 * app's cache directory, and returns it masked to a circle as a Drawable. An asynchronous call
 * only starts a background thread, which calls loadAvatar synchronously to fill the cache, and
 * returns null; a later call then finds the cached file and decodes it. Downloads land in a temp
 * file that is renamed to the cache name only when non-empty. Two pieces of static state are
 * shared across calls: a synchronized set of addresses that drew a not-found response, and a
 * single loader thread guarded by the class lock.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class Gravatar {
    /**
     * Holds the email strings themselves, not their hashes, and is synchronized because the loader
     * thread and callers both touch it; nothing here removes entries, so they last for the
     * process.
     */
    private static final Collection<String> missingHashes = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Where an avatar is fetched from, the hash in place of %s: the system property
     * com.qualeno.GRAVATAR_URL, which runs and tests point at 127.0.0.1, else the avatar service.
     */
    private static final String AVATAR_URL = System.getProperty("com.qualeno.GRAVATAR_URL", "http://www.gravatar.com/avatar/%s?d=404");

    /**
     * Digests the CP1252 bytes of the input and writes each byte as two lowercase hex digits,
     * giving 32 characters; a null input (the caught NullPointerException) or a missing algorithm
     * or charset yields null instead.
     */
    private static String md5Hex(String input) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(input.getBytes("CP1252"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 prints as "ff"
                // rather than as a negative number.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | NullPointerException ignore) {
        }
        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; neither stream is closed
     * here, so the caller owns both.
     */
    private static void copyStream(InputStream source, OutputStream dest) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = source.read(buffer)) > 0) {
            dest.write(buffer, 0, len);
        }
    }

    /**
     * The one background loader, null when idle; it is read and written only while holding the
     * Gravatar.class lock.
     */
    static Thread thread;

    /**
     * Returns null when the address is in the missing set, when called asynchronously without a
     * cached file, when the download fails or is empty, or when the cached file does not decode.
     */
    public static Drawable loadAvatar(final Context context, final String email, boolean loadSynchronously) {
        BitmapDrawable drawable = null;
        // Addresses known to have no avatar are not requested again while the app runs
        if (!missingHashes.contains(email)) {
            final String hash = md5Hex(email);
            File cacheDir = context.getCacheDir();
            File imgCache = null;
            String cacheFilename = "user_avatar_" + hash;
            imgCache = new File(cacheDir, cacheFilename);
            // A cached file skips the network entirely, even when loadSynchronously is false, and
            // goes straight to decoding.
            if (!imgCache.exists()) {
                if (!loadSynchronously) {
                    synchronized (Gravatar.class) {
                        // While another load runs, this request is dropped rather than queued, so
                        // the caller must ask again later to get this address.
                        if (thread == null) {
                            // load in a new thread
                            final Context applicationContext = context.getApplicationContext();
                            thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The returned drawable is discarded; what this call leaves
                                    // behind is the cached file for the next call.
                                    loadAvatar(applicationContext, email, true);
                                    // Cleared under the same lock the starter checks, so the next
                                    // asynchronous caller can start a fresh thread.
                                    synchronized (Gravatar.class) {
                                        thread = null;
                                    }
                                }
                            });
                            thread.start();
                        }
                        // otherwise an avatar is already being loaded
                        return null;
                    }
                } else {
                    InputStream instream = null;
                    File temp = null;
                    OutputStream outstream = null;
                    try {
                        // download into a temp file so a partial download never appears under the cache name
                        temp = File.createTempFile(cacheFilename, null, cacheDir);

                        // try to grab it from the server
                        instream = new BufferedInputStream(new URL(String.format(AVATAR_URL, hash)).openStream());
                        outstream = new BufferedOutputStream(new FileOutputStream(temp));
                        copyStream(instream, outstream);
                        instream.close();
                        instream = null;
                        outstream.close();
                        outstream = null;
                        // An empty response is not cached; temp stays non-null, so the finally
                        // block deletes it.
                        if (temp.length() > 0) {
                            if (temp.renameTo(imgCache)) {
                                // Nulling temp after a successful rename stops the finally block
                                // from deleting the file now stored under the cache name.
                                temp = null;
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    } catch (FileNotFoundException ignore) {
                        // For an http URL, a 404 reply (asked for by d=404 in the default URL)
                        // surfaces from openStream as FileNotFoundException, so only this case
                        // marks the address as having no avatar.
                        missingHashes.add(email);
                        return null;
                    } catch (IOException allOtherIgnore) {
                        // Don't save missing hashes in this case, since the error may be transient (network outage, etc)
                        return null;
                    } finally {
                        // Runs on every exit path, so a failed or empty download leaves no stray
                        // temp file and no open stream.
                        if (temp != null) {
                            temp.delete();
                        }
                        if (instream != null) {
                            try {
                                instream.close();
                            } catch (IOException ignore) {
                            }
                        }
                        if (outstream != null) {
                            try {
                                outstream.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
            }

            // Yields null when the file is not a decodable image, and no drawable is built.
            Bitmap imageBitmap = BitmapFactory.decodeFile(imgCache.getAbsolutePath());
            Bitmap croppedBitmap = null;
            if (imageBitmap != null) {
                // ARGB_8888 keeps an alpha channel, so pixels outside the circle stay transparent.
                croppedBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(croppedBitmap);
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());

                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                // The radius is half the width, so for an 80x60 image the circle sits at (40, 30)
                // with radius 40 and is clipped at top and bottom.
                canvas.drawCircle(imageBitmap.getWidth() / 2, imageBitmap.getHeight() / 2,
                        imageBitmap.getWidth() / 2, paint);
                // SRC_IN keeps the image's pixels only where the circle was painted, which masks
                // the square image to a round one.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(imageBitmap, rect, rect, paint);
            }
            if (croppedBitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), croppedBitmap);
            }
        }
        return drawable;
    }
}
