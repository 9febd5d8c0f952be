/*
 * Abstract Robolectric base for the music tests. Before each test it clears statics, binds the EAS
 * service, starts and empties the local web server, binds the media center and QQMusicApiService
 * objects, starts HomeActivity in style 1, finds its MusicCard and connects MusicListenerService.
 * After each test it destroys that listener. The helpers build track metadata and open a MusicApp
 * session, find transport keys by child position, tap at view-local points, read toasts, make
 * solid-colour bitmaps and PNG bytes, and read the centre colour of the cover on show.
 */
package com.elnebex.coolhome;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnebex.coolhome.music.MusicListenerService;
import com.tencent.qqmusiccar.third.api.QQMusicApiService;

import jallatec.xsf.mediacenter.MediaCenterService;
import media.MusicApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import web.WebStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The card desktop started from HOME, the notification listener connected, the music stand-ins bound. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public abstract class MusicBase {
    protected static final int PLAYING = PlaybackState.STATE_PLAYING, PAUSED = PlaybackState.STATE_PAUSED;
    protected static final long SEEK = PlaybackState.ACTION_SEEK_TO, RATE = PlaybackState.ACTION_SET_RATING;
    protected HomeActivity a;
    protected MusicCard card;
    protected MediaCenterService center;
    protected QQMusicApiService qqApi;
    private ServiceController<MusicListenerService> listener;

    @Before public void startHome() throws Exception {
        AppStatics.reset();
        Screen.bindEas();
        WebStandIn.start();
        // reset after start empties routes and recorded requests left by an earlier test.
        WebStandIn.reset();
        center = MediaCenterService.bind(Screen.app());
        qqApi = QQMusicApiService.bind(Screen.app());
        // The card must exist before the listener connects, so the first session the listener
        // reports has somewhere to show.
        a = Screen.start(1, false);
        card = Screen.find(Screen.root(a), MusicCard.class);
        listener = Robolectric.buildService(MusicListenerService.class).create();
        // The system would call onListenerConnected after binding; create() alone does not.
        listener.get().onListenerConnected();
    }

    @After public void stopListener() { listener.destroy(); }

    protected static MediaMetadata.Builder track(String title, String artist, long ms) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).putLong(MediaMetadata.METADATA_KEY_DURATION, ms);
    }

    /** A music app whose session plays (or is paused in) the given track. */
    protected static MusicApp app(String pkg, long actions, MediaMetadata md, int state) {
        MusicApp m = new MusicApp(Screen.app(), pkg, actions);
        // Track and playback state (position 0) are set before open(), so the session already
        // carries both when it opens.
        m.publish(md);
        m.state(state, 0);
        m.open();
        return m;
    }

    /**
     * Polls until a view inside the card shows exactly this text.
     */
    protected boolean shows(String text) throws InterruptedException { return Screen.await(() -> Screen.text(card, text) != null); }

    /** Polls like Screen.await, for up to s seconds. */
    protected static boolean within(int s, BooleanSupplier cond) throws InterruptedException {
        // Each round sleeps 50 ms of real time and idles 50 ms of looper time, for at most s * 20
        // rounds; for s = 2 that is 40 rounds, about 2 s of each, and the final check after the
        // loop decides the result.
        for (int i = 0; i < s * 20 && !cond.getAsBoolean(); i++) { Thread.sleep(50); Screen.idle(50); }
        return cond.getAsBoolean();
    }

    /** Key i of a transport row (loop, prev, play, next, fav / list). */
    protected static View key(ViewGroup row, int i) { return ((ViewGroup) row.getChildAt(i)).getChildAt(0); }

    /**
     * Child 5 of the card is its transport row.
     */
    protected ViewGroup cardKeys() { return (ViewGroup) card.getChildAt(5); }

    protected static ImageView icon(View key) { return (ImageView) ((ViewGroup) key).getChildAt(0); }

    /**
     * The resource id the icon's drawable was created from, compared against R.drawable values.
     */
    protected static int iconRes(View key) { return shadowOf(icon(key).getDrawable()).getCreatedFromResId(); }

    protected static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, so the view treats it as a tap rather than
        // a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    protected static byte[] png(int color) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the bytes.
        solid(color).compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    /** The colour at the middle of the cover the card shows (its lyric page's copy), or 0. */
    protected int coverColor() {
        // Child 2 of the lyric page is the cover image; with no drawable set the method returns 0,
        // which none of the opaque test colours equal.
        ImageView v = (ImageView) Screen.find(card, LyricPage.class).getChildAt(2);
        if (v.getDrawable() == null) return 0;
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
        // The centre pixel is read because a solid source bitmap gives the same colour there
        // whatever the scaling.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
