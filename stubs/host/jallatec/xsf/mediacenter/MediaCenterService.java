/*
 * Stand-in for the JALLATEC media center's widget API service (jallatec.xsf.mediacenter/
 * .MediaCenterService, action jallatec.xsf.ACTION_MEDIA_CENTER_WIDGET_API_SERVICE), which this
 * machine lacks. It answers getMusicPlaybackInfo with what the media center plays: title, whole
 * lyric and current sentence, as whoever runs it (a test or the start) sets them; null while all
 * three are null.
 */
package jallatec.xsf.mediacenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

public class MediaCenterService extends IMediaCenterWidgetApiSvc.Stub {
    public volatile String title, lyric, sentence;

    /** Binds a new one where LyricCenter looks for the media center. */
    public static MediaCenterService bind(Context app) {
        MediaCenterService s = new MediaCenterService();
        ComponentName cn = new ComponentName("jallatec.xsf.mediacenter", "jallatec.xsf.mediacenter.MediaCenterService");
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("jallatec.xsf.ACTION_MEDIA_CENTER_WIDGET_API_SERVICE").setComponent(cn), cn, s);
        return s;
    }

    @Override public IMusicPlaybackInfo getMusicPlaybackInfo() {
        final String t = title, l = lyric, s = sentence;
        if (t == null && l == null && s == null) return null;
        return new IMusicPlaybackInfo.Stub() {
            @Override public String getTitle() { return t; }
            @Override public String getLyricContent() { return l; }
            @Override public String getCurrentLyricSentence() { return s; }
        };
    }
}
