/*
 * Stand-in for a music app on the head unit (QQ Music car, WeCarFlow, or any other player), which
 * this machine lacks. Its media session reaches the launcher as the system hands it over: a
 * Robolectric MediaController, listed by the MediaSessionManager, on a session binder that this
 * class answers like a player (play / pause / seek / rating change its state and are published
 * back; next / previous are taken). For QQ Music and WeCarFlow it also takes the launcher's command
 * broadcasts (play mode, favourite, state request) and reports back as those apps do, unless
 * `answers` is false. Whoever runs it (a test or the start) gives the track and the state; every
 * command it received is kept in `commands`.
 */
package media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.elnebex.coolhome.music.MusicListenerService;
import com.tencent.qqmusiccar.third.api.QQMusicApiService;

import jallatec.xsf.mediacenter.MediaCenterService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class MusicApp {
    public static final String QQ = "com.tencent.qqmusiccar", WECAR = "com.tencent.wecarflow";
    private static final String QQ_STATE = "com.tencent.qqmusiccar.action.PLAY_COMMAND_SEND_FOR_THIRD";
    private static final String WECAR_ACTION = WECAR + ".action.", WECAR_EXTRA = WECAR + ".extra.";

    public final String pkg;
    public final MediaController controller;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** false: takes commands but reports nothing back */
    public volatile boolean answers = true;
    private final Context ctx;
    private final long actions;
    private volatile MediaMetadata md = new MediaMetadata.Builder().build();
    private volatile int state = PlaybackState.STATE_NONE;
    private volatile long pos;
    /** play mode in the app's own values (QQ 101/103/105, WeCarFlow 0/1/2) */
    private volatile int mode;
    private volatile boolean fav;

    public MusicApp(Context ctx, String pkg, long actions) {
        this.ctx = ctx;
        this.pkg = pkg;
        this.actions = actions;
        mode = QQ.equals(pkg) ? 103 : 0;
        ISessionController[] self = new ISessionController[1];
        Binder binder = new Binder() {
            @Override public IInterface queryLocalInterface(String d) { return self[0]; }
        };
        self[0] = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class)
                        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : pkg;
                    if (m.getName().equals("asBinder")) return binder;
                    if (m.getName().equals("getPackageName")) return pkg;
                    session(m.getName(), a);
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == long.class) return 0L;
                    return r == int.class ? (Object) 0 : null;
                });
        controller = new MediaController(ctx, new MediaSession.Token(android.os.Process.myUid(), self[0]));
        shadowOf(controller).setPackageName(pkg);
        IntentFilter f = new IntentFilter();
        if (QQ.equals(pkg)) { f.addAction(Intent.ACTION_VIEW); f.addDataScheme("qqmusiccar"); }
        if (WECAR.equals(pkg)) { f.addAction(WECAR_ACTION + "SET_PLAY_MODE"); f.addAction(WECAR_ACTION + "SET_FAVOR"); }
        if (f.countActions() > 0) ctx.registerReceiver(commandsIn, f);
    }

    /** The session appears in the system's list of active sessions. */
    public void open() { shadowOf(msm()).addController(controller); }

    /** The session goes away. */
    public void close() {
        ShadowMediaSessionManager s = shadowOf(msm());
        List<MediaController> keep = new ArrayList<>(msm().getActiveSessions(null));
        keep.remove(controller);
        s.clearControllers();
        for (MediaController c : keep) s.addController(c);
    }

    /** Publishes a new track (or new metadata for this one). */
    public void publish(MediaMetadata m) {
        md = m;
        shadowOf(controller).executeOnMetadataChanged(m);
    }

    /** Publishes the playback state; playing also sounds in the audio system. */
    public void state(int st, long position) {
        state = st;
        pos = position;
        audio(st == PlaybackState.STATE_PLAYING);
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(st, position, st == PlaybackState.STATE_PLAYING ? 1f : 0f).setActions(actions).build());
    }

    /** Whether the audio system hears music from it. */
    public void audio(boolean on) {
        shadowOf((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(on);
    }

    /** A session event, as the app sends it to its controllers. */
    public void event(String name, Bundle extras) {
        int what = ReflectionHelpers.getStaticField(MediaController.class, "MSG_EVENT");
        ReflectionHelpers.callInstanceMethod(MediaController.class, controller, "postMessage",
                ClassParameter.from(int.class, what), ClassParameter.from(Object.class, name),
                ClassParameter.from(Bundle.class, extras));
    }

    /** QQ Music's lyric push (update_lyric). */
    public void pushLyric(String songName, String lrc) throws Exception {
        qq("update_lyric", new JSONObject().put("lyric", lrc).put("song_name", songName));
    }

    /** WeCarFlow's cover push for a title. */
    public void pushCover(String title, String url) {
        ctx.sendBroadcast(new Intent(WECAR_ACTION + "COVER_CHANGED").putExtra(WECAR_EXTRA + "TITLE", title)
                .putExtra(WECAR_EXTRA + "COVER_URL", url));
    }

    private String title() {
        String d = md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
        return d != null ? d : md.getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    private void session(String name, Object[] a) throws Exception {
        switch (name) {
            case "play": commands.add(name); state(PlaybackState.STATE_PLAYING, pos); break;
            case "pause": commands.add(name); state(PlaybackState.STATE_PAUSED, pos); break;
            case "next": case "previous": commands.add(name); break;
            case "seekTo": commands.add(name + " " + a[1]); state(state, (Long) a[1]); break;
            case "rate":
                Rating r = (Rating) a[1];
                commands.add(name + " " + r.hasHeart());
                if (!answers) break;
                fav = r.hasHeart();
                publish(new MediaMetadata.Builder(md).putRating(MediaMetadata.METADATA_KEY_USER_RATING, r).build());
                if (QQ.equals(pkg) && answers)
                    qq("update_fav", new JSONObject().put("key_title", title()).put("key_is_fav", fav ? 1 : 0));
                break;
            default:
        }
    }

    private final BroadcastReceiver commandsIn = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            try {
                Uri u = i.getData();
                String action = u != null ? u.getQueryParameter("action") : i.getAction().substring(WECAR_ACTION.length());
                if ("20".equals(action) || "SET_PLAY_MODE".equals(action)) {
                    int m = u != null ? Integer.parseInt(u.getQueryParameter("m0")) : i.getIntExtra(WECAR_EXTRA + "PLAY_MODE", -1);
                    commands.add("mode " + m);
                    if (answers) { mode = m; report(); }
                } else if ("100".equals(action)) {
                    commands.add("state");
                    if (answers) report();
                } else if ("SET_FAVOR".equals(action)) {
                    boolean f = i.getBooleanExtra(WECAR_EXTRA + "FAVOR", false);
                    commands.add("favor " + f);
                    if (answers) {
                        fav = f;
                        ctx.sendBroadcast(new Intent(WECAR_ACTION + "FAVOR_CHANGED").putExtra(WECAR_EXTRA + "TITLE", title())
                                .putExtra(WECAR_EXTRA + "FAVOR", f));
                    }
                }
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    };

    /** Reports the play mode (and, for QQ Music, the song's favourite state). */
    private void report() throws Exception {
        if (WECAR.equals(pkg)) {
            ctx.sendBroadcast(new Intent(WECAR_ACTION + "PLAY_MODE_CHANGED").putExtra(WECAR_EXTRA + "PLAY_MODE", mode));
            return;
        }
        qq("update_play_mode", new JSONObject().put("play_mode", mode));
        if (title() != null) qq("update_song", new JSONObject().put("key_title", title()).put("key_is_fav", fav ? 1 : 0));
    }

    private void qq(String method, JSONObject data) throws Exception {
        String body = new JSONObject().put("command", new JSONObject().put("method", method).put("data", data)).toString();
        ctx.sendBroadcast(new Intent(QQ_STATE).putExtra("com.tencent.qqmusiccar.EXTRA_COMMAND_DATA", body));
    }

    private MediaSessionManager msm() { return (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE); }

    /**
     * For the start: binds the media center and QQ Music API stand-ins; with -Dsong=title (and
     * -Dlrc=file.lrc) QQ Music plays that song, the media center and QQ Music's lyric service give
     * the lyric, and the notification listener is connected as the system does.
     */
    public static void bindForStart(Application app) throws Exception {
        MediaCenterService mc = MediaCenterService.bind(app);
        QQMusicApiService api = QQMusicApiService.bind(app);
        String song = System.getProperty("song");
        if (song == null) return;
        String lrc = System.getProperty("lrc") == null ? null : new String(Files.readAllBytes(Paths.get(System.getProperty("lrc"))), "UTF-8");
        mc.title = song;
        mc.lyric = lrc;
        api.title = song;
        api.songId = 1;
        if (lrc != null) api.lyrics.put(1L, lrc);
        MusicApp qq = new MusicApp(app, QQ, PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SET_RATING);
        qq.publish(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, song)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, System.getProperty("artist", ""))
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 240_000).build());
        qq.state(PlaybackState.STATE_PLAYING, 0);
        qq.open();
        Robolectric.setupService(MusicListenerService.class).onListenerConnected();
    }
}
