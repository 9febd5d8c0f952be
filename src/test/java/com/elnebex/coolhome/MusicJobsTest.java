/*
 * Tests of the path from a music app to the MusicCard and its LyricPage: session metadata and
 * cover, transport keys, seeking, the loop mode, the favourite timeout, eight lyric sources, the
 * lyric page and a pushed cover URL. Each MusicApp records the commands it receives, so a test can
 * assert the exact list and order. Most steps wait through shows, await or within, because the
 * card updates after the main looper idles.
 */
package com.elnebex.coolhome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import media.MusicApp;

import org.junit.Test;

import web.WebStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** M1–M8: the music jobs, from the music app's side to the card and the lyric page. */
public class MusicJobsTest extends MusicBase {

    private int backdropColor() {
        // Climbs from the card to the nearest ancestor whose background is a CoverBackdrop.
        View v = card;
        while (!(v.getBackground() instanceof CoverBackdrop)) v = (View) v.getParent();
        Drawable d = v.getBackground();
        // The backdrop is drawn into a bitmap the size of that ancestor, so the centre pixel is
        // what the screen would show there.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test public void m1SessionFillsTheCard() throws Exception {
        // Read before any session exists, so the change can be compared against it later.
        int before = backdropColor();
        app(MusicApp.QQ, SEEK, track("晴天", "周杰伦", 240_000)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, solid(0xFF2060C0)).build(), PLAYING);
        assertTrue(shows("晴天"));
        // A duration of 240000 ms is shown as 4:00.
        for (String s : new String[]{"周杰伦", "QQ音乐", "正在播放", "4:00"}) assertNotNull(s, Screen.text(card, s));
        assertTrue(Screen.await(() -> coverColor() == 0xFF2060C0));
        assertTrue(Screen.await(() -> backdropColor() != before));
    }

    @Test public void m2TransportReachesTheSession() throws Exception {
        // With no music app installed, the play key can only toast.
        key(cardKeys(), 2).performClick();
        assertEquals("未找到可用的音乐应用", toast());
        Screen.install("jallatec.xsf.mediacenter", "媒体中心");
        Screen.install("com.tencent.wecarflow", "爱趣听");
        // With two packages installed and no session, play opens the second one's activity.
        key(cardKeys(), 2).performClick();
        assertEquals("com.tencent.wecarflow", shadowOf(Screen.app()).getNextStartedActivity().getComponent().getPackageName());
        MusicApp p = app("com.example.player", 0, track("稻香", "周杰伦", 200_000).build(), PLAYING);
        assertTrue(shows("正在播放"));
        // Keys 1 to 3 are previous, play and next; on a playing session the middle key sends
        // pause, and the card then shows the paused text.
        for (int i = 1; i <= 3; i++) key(cardKeys(), i).performClick();
        assertEquals("[previous, pause, next]", p.commands.toString());
        assertTrue(shows("已暂停"));
    }

    @Test public void m3DraggingTheLineSeeksOnlyWhereTheSessionCan() throws Exception {
        View line = card.getChildAt(2);
        // Actions 0 leaves out ACTION_SEEK_TO, so a tap on the line must not seek this session.
        MusicApp fixed = app("com.example.radio", 0, track("电台", "", 240_000).build(), PLAYING);
        assertTrue(shows("电台"));
        tap(line, line.getWidth() / 2f, line.getHeight() / 2f);
        // Closing the first session lets the card switch to the next one.
        fixed.close();
        MusicApp p = app("com.example.player", SEEK, track("稻香", "周杰伦", 240_000).build(), PLAYING);
        assertTrue(shows("稻香"));
        tap(line, line.getWidth() / 2f, line.getHeight() / 2f);
        assertEquals("[]", fixed.commands.toString());
        // A tap at the middle of a 240000 ms track seeks to 240000 / 2 = 120000.
        assertEquals("[seekTo 120000]", p.commands.toString());
    }

    @Test public void m4LoopKeyCyclesQqMusicsModeAndShowsTheEcho() throws Exception {
        MusicApp qq = app(MusicApp.QQ, 0, track("晴天", "周杰伦", 240_000).build(), PLAYING);
        assertTrue(shows("晴天"));
        View loop = key(cardKeys(), 0);
        assertEquals("列表循环", icon(loop).getContentDescription());
        loop.performClick();
        // The icon's description changes only when the mode echo comes back, hence the await; the
        // command recorded is "mode 101".
        assertTrue(Screen.await(() -> "单曲循环".contentEquals(icon(loop).getContentDescription())));
        assertTrue(qq.commands.contains("mode 101"));
    }

    @Test public void m5UnconfirmedFavouriteRevertsAndToasts() throws Exception {
        MusicApp w = app(MusicApp.WECAR, RATE, track("七里香", "周杰伦", 240_000).build(), PLAYING);
        // With answers false, the app never confirms the favourite.
        w.answers = false;
        assertTrue(shows("七里香"));
        View heart = key(cardKeys(), 4);
        heart.performClick();
        // The heart turns on at once, before any answer.
        assertEquals(R.drawable.lu_heart_on, iconRes(heart));
        assertTrue(Screen.await(() -> w.commands.contains("favor true")));
        assertTrue(w.commands.contains("rate true"));
        // 3100 ms is just past the wait after which the unconfirmed heart reverts and the toast
        // shows.
        Screen.idle(3100);
        assertEquals(R.drawable.lu_heart, iconRes(heart));
        assertEquals("爱趣听未响应收藏，请在应用内操作", toast());
    }

    /** Each source in turn, each with its own song. */
    @Test public void m6LyricFromEachSourceShowsOnTheCard() throws Exception {
        // Each step publishes a new title through song() first, so a lyric left from the previous
        // source cannot satisfy the next check.
        MusicApp qq = app(MusicApp.QQ, 0, track("歌一", "甲", 240_000).build(), PLAYING);
        assertTrue(shows("歌一"));
        center.lyric = "[00:00.00]中心的词\n[01:00.00]下一句";
        assertTrue(shows("中心的词"));
        // Cleared before the next song so the media center's lyric cannot answer for it.
        center.lyric = null;
        song(qq, track("歌一B", "甲", 240_000));
        center.sentence = "中心逐句";
        assertTrue(shows("中心逐句"));
        center.sentence = null;
        song(qq, track("歌二", "甲", 240_000));
        Screen.app().sendBroadcast(new Intent("com.kugou.android.auto.music.SYNC_LYRIC_DATA")
                .putExtra("songName", "歌二").putExtra("lyric", "[00:00.00]广播的词"));
        assertTrue(shows("广播的词"));
        song(qq, track("歌二B", "甲", 240_000));     // its lyric comes untimed: 歌二's lines stay off it
        assertTrue(Screen.await(() -> Screen.text(card, "广播的词") == null));
        Screen.app().sendBroadcast(new Intent("com.kugou.android.auto.music.SYNC_LYRIC_DATA")
                .putExtra("songName", "歌二B").putExtra("lyric", "不带时间的词\n第二行"));
        // For two seconds the old timed lines must not come back after an untimed lyric arrives
        // for the new title.
        assertFalse(within(2, () -> Screen.text(card, "广播的词") != null));
        song(qq, track("歌三", "甲", 240_000));
        Bundle b = new Bundle();
        b.putString("wt_music_lyric_obj", "[00:00.00]事件的词");
        qq.event("wt_music_lyric", b);
        assertTrue(shows("事件的词"));
        song(qq, track("歌四", "甲", 240_000));
        b = new Bundle();
        // Of the two lines in the array, the card is expected to show the second.
        b.putStringArray("lyric", new String[]{"上一句", "逐句事件"});
        qq.event("get_lyric_action", b);
        assertTrue(shows("逐句事件"));
        song(qq, track("歌五", "甲", 240_000).putString("android.media.metadata.LYRIC", "[00:00.00]元数据的词"));
        assertTrue(shows("元数据的词"));
        song(qq, track("歌六", "甲", 240_000));
        qq.pushLyric("歌六", "[00:00.00]推送的词");
        assertTrue(shows("推送的词"));
        // The song id and title match the track published next, so the lyric for id 7 belongs to
        // it.
        qqApi.songId = 7;
        qqApi.title = "歌七";
        qqApi.lyrics.put(7L, "[00:00.00]服务的词");
        song(qq, track("歌七", "甲", 240_000));
        assertTrue(shows("服务的词"));
        // Search returns one song, id 8, with the same name, artist and duration as the track, and
        // the lyric query for id 8 returns one timed line; any other path gets an empty JSON
        // object.
        WebStandIn.route("music.163.com", q -> WebStandIn.Reply.json(q.startsWith("/api/search")
                ? "{\"result\":{\"songs\":[{\"id\":8,\"name\":\"歌八\",\"artists\":[{\"name\":\"甲\"}],\"duration\":240000}]}}"
                : q.startsWith("/api/song/lyric?id=8") ? "{\"lrc\":{\"lyric\":\"[00:00.00]网上的词\"}}" : "{}"));
        song(qq, track("歌八", "甲", 240_000));
        // Up to 10 s, since this lyric needs a search and a lyric request over HTTP.
        assertTrue(within(10, () -> Screen.text(card, "网上的词") != null));
    }

    /**
     * Waits for the new title on the card, so the following assertion is about this song and not
     * the one before.
     */
    private void song(MusicApp app, MediaMetadata.Builder md) throws InterruptedException {
        app.publish(md.build());
        assertTrue(shows(md.build().getString(MediaMetadata.METADATA_KEY_TITLE)));
    }

    @Test public void m7LyricPageScrollsSeeksAndCloses() throws Exception {
        MusicApp qq = app(MusicApp.QQ, SEEK, track("晴天", "周杰伦", 240_000).build(), PLAYING);
        assertTrue(shows("晴天"));
        // Three timed lines at 0, 10 and 20 s.
        qq.pushLyric("晴天", "[00:00.00]第一句\n[00:10.00]第二句\n[00:20.00]第三句");
        assertTrue(shows("第一句"));
        // Clicking the title on the card opens the lyric page; 400 ms of idle lets it show.
        Screen.text(card, "晴天").performClick();
        LyricPage page = Screen.find(card, LyricPage.class);
        Screen.idle(400);
        assertTrue(page.isShown());
        LyricView lines = Screen.find(page, LyricView.class);
        // height - 1 is the bottom row of the lyric view, where the 20 s line sits, so the tap
        // seeks to 20000 ms.
        tap(lines, lines.getWidth() / 2f, lines.getHeight() - 1);
        // Key 3 of the page's transport row, child 8, sends next after the seek.
        key((ViewGroup) page.getChildAt(8), 3).performClick();
        assertEquals("[seekTo 20000, next]", qq.commands.toString());
        // The title on the page closes it, and the card shows the title again.
        Screen.text(page, "晴天").performClick();
        Screen.idle(400);
        assertFalse(page.isShown());
        assertTrue(shows("晴天"));
    }

    @Test public void m8PushedCoverUrlIsFetchedAndShown() throws Exception {
        // Every request to that host gets a solid PNG of a known colour.
        WebStandIn.route("y.gtimg.cn", q -> WebStandIn.Reply.bytes("image/png", png(0xFFC04020)));
        MusicApp w = app(MusicApp.WECAR, 0, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "七里香").build(), PLAYING);
        assertTrue(shows("七里香"));
        w.pushCover("七里香", "https://y.gtimg.cn/music/photo/m8.png");
        assertTrue(Screen.await(() -> coverColor() == 0xFFC04020));
        // Recorded requests carry host and path without the scheme.
        assertTrue(WebStandIn.requests().contains("y.gtimg.cn/music/photo/m8.png"));
    }
}
