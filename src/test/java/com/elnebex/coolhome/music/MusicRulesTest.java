/*
 * Tests the music features through MusicBase's helpers. Fake player sessions from MusicApp drive
 * the home card, and each test checks the card by its on-screen text and key icons. LyricCenter,
 * NetEaseLyrics, CoverLoader and the two vendor bridges are also called directly. WebStandIn
 * serves the HTTP replies and records each request, so tests can count network fetches. Vendor
 * apps answer through broadcasts, and asynchronous results are polled with within or Screen.await.
 */
package com.elnebex.coolhome.music;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.util.LruCache;
import android.view.View;

import com.elnebex.coolhome.CoverHero;
import com.elnebex.coolhome.MusicBase;
import com.elnebex.coolhome.R;
import com.elnebex.coolhome.Screen;

import media.MusicApp;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import web.WebStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the music jobs rest on. */
public class MusicRulesTest extends MusicBase {

    @Test public void sessionChoicePrefersThePlayingOneAndFollowsChanges() throws Exception {
        // Both sessions exist at once. The card must pick QQ because it alone is PLAYING, even
        // though the other player was registered first.
        MusicApp p = app("com.example.player", 0, track("乙歌", "乙", 200_000).build(), PAUSED);
        MusicApp qq = app(MusicApp.QQ, 0, track("甲歌", "甲", 200_000).build(), PLAYING);
        assertTrue(shows("甲歌"));
        // Swapping which session plays checks that the choice is re-evaluated on state changes,
        // not fixed at first sight.
        qq.state(PAUSED, 0);
        p.state(PLAYING, 0);
        assertTrue(within(8, () -> Screen.text(card, "乙歌") != null));
        // Once the playing session closes, the card falls back to the paused QQ session instead of
        // going blank.
        p.close();
        assertTrue(shows("甲歌"));
        qq.state(PlaybackState.STATE_STOPPED, 0);
        // A stopped session is not shown as paused. With no other session left, the card shows the
        // idle text.
        assertTrue(shows("未在播放"));
    }

    @Test public void silenceShowsPausedUntilSoundComesBack() throws Exception {
        MusicApp qq = app(MusicApp.QQ, 0, track("甲歌", "甲", 200_000).build(), PLAYING);
        assertTrue(shows("正在播放"));
        qq.audio(false);
        // Right after audio stops the card still says playing, so a short silence must not flip
        // the state at once.
        Screen.idle(10);
        assertNotNull(Screen.text(card, "正在播放"));
        assertTrue(within(12, () -> Screen.text(card, "已暂停") != null));
        qq.audio(true);
        assertTrue(within(6, () -> Screen.text(card, "正在播放") != null));
    }

    @Test public void lrcParsingAndTitleMatching() {
        LyricCenter.noteTrack("晴天", "周杰伦", 0);
        // Text with no timestamps gives no lines at all, not a single untimed line.
        LyricCenter.notifyLyric("no stamps at all", "晴天");
        assertNull(LyricCenter.lines());
        // The title carries a live suffix and an artist part yet still counts as the noted track
        // 晴天.
        LyricCenter.notifyLyric("[ti:晴天]\n[offset:500]\n[00:01.00]作词：周杰伦\n[00:02.5]第一句\n"
                + "[00:04.250]第二句\n\n[01:00.00]最后一句", "晴天 (Live) - 周杰伦");
        LyricCenter.Lines l = LyricCenter.lines();
        // Tags, the blank line and the 作词 credit line are dropped, and the 500 ms offset is
        // subtracted. For example, [00:02.5] gives 2500 − 500 = 2000, [00:04.250] gives 4250 − 500
        // = 3750, and [01:00.00] gives 60000 − 500 = 59500.
        assertArrayEquals(new long[]{2000, 3750, 59500}, l.times);
        assertArrayEquals(new String[]{"第一句", "第二句", "最后一句"}, l.texts);
        // The lookup runs a little ahead of the position. At 1300 ms the line timed 2000 is
        // already current, but at 1100 ms nothing is.
        assertNull(LyricCenter.currentSentence(1100));
        assertEquals("第一句", LyricCenter.currentSentence(1300));
        assertEquals("第二句", LyricCenter.currentSentence(3000));
        assertEquals("最后一句", LyricCenter.currentSentence(90_000));
        assertTrue(LyricCenter.hasLyricForCurrent());
        // Noting a different track drops the stored lines, so old lyrics never show against a new
        // song.
        LyricCenter.noteTrack("稻香", "周杰伦", 0);
        assertNull(LyricCenter.lines());
        assertNull(LyricCenter.currentSentence(3000));
        assertFalse(LyricCenter.hasLyricForCurrent());
        // A credit line pushed on its own does not count as lyrics. A plain line then becomes the
        // current sentence at any position.
        LyricCenter.notifyLine("作曲：周杰伦");
        assertFalse(LyricCenter.hasLyricForCurrent());
        LyricCenter.notifyLine("还记得你说家是唯一的城堡");
        assertEquals("还记得你说家是唯一的城堡", LyricCenter.currentSentence(0));
    }

    @Test public void netEaseTakesTheBestCredibleMatchOnly() throws Exception {
        WebStandIn.route("music.163.com", q -> WebStandIn.Reply.json(q.startsWith("/api/search")
                ? "{\"result\":{\"songs\":["
                + "{\"id\":1,\"name\":\"晴天\",\"artists\":[{\"name\":\"周杰伦\"}],\"duration\":400000},"
                + "{\"id\":2,\"name\":\"晴天（钢琴版）\",\"artists\":[{\"name\":\"别人\"}],\"duration\":241000},"
                + "{\"id\":3,\"name\":\"晴天\",\"artists\":[{\"name\":\"周杰伦\"}],\"duration\":245000},"
                + "{\"id\":4,\"name\":\"阴天\",\"artists\":[{\"name\":\"周杰伦\"}],\"duration\":240000}]}}"
                : "{\"lrc\":{\"lyric\":\"[00:00.00]作曲 : 周杰伦\\n[00:01.00]故事的小黄花" + q + "\"}}"));
        // Of the four results, id 3 wins: same title, an artist that matches the first name of
        // "周杰伦/杨瑞代", and 245000 ms against 240000. Id 1 has a far duration, id 2 a different
        // artist and title, and id 4 a different title. The route echoes the lyric request path
        // into the text, so the assertion also fixes that URL. The leading 作曲 credit line is
        // removed.
        assertEquals("[00:01.00]故事的小黄花/api/song/lyric?id=3&lv=1&kv=1&tv=-1\n", fetch("晴天", "周杰伦/杨瑞代", 240_000));
        // The search query holds the title and only the first artist.
        assertTrue(WebStandIn.requests().get(0).startsWith("music.163.com/api/search/get/web?s=%E6%99%B4%E5%A4%A9+%E5%91%A8%E6%9D%B0%E4%BC%A6&"));
        WebStandIn.requests().clear();
        // With no credible match the result is null. The single request recorded shows that no
        // lyric fetch follows a failed search.
        assertNull(fetch("晴天啊", "", 0));
        assertEquals(1, WebStandIn.requests().size());
    }

    private static String fetch(String title, String artist, long ms) throws InterruptedException {
        // The "pending" sentinel tells a finished fetch that returned null apart from one that has
        // not answered yet.
        AtomicReference<String> out = new AtomicReference<>("pending");
        NetEaseLyrics.fetch(title, artist, ms, out::set);
        assertTrue(within(8, () -> !"pending".equals(out.get())));
        return out.get();
    }

    @Test public void qqMusicJsonCommands() throws Exception {
        MusicApp qq = app(MusicApp.QQ, RATE, track("晴天", "周杰伦", 240_000).build(), PLAYING);
        assertTrue(shows("晴天"));
        cycleLoopKey();
        // Each tap sends one mode command, in the order of the three states cycled.
        assertEquals("[mode 101, mode 105, mode 103]", qq.commands.toString());
        qqSays("{\"command\":{\"method\":\"update_play_mode\",\"data\":{\"play_mode\":7}}}");
        // Malformed JSON is ignored, without changing the mode or favourite state read next.
        qqSays("not json");
        qqSays("{\"command\":{\"method\":\"update_fav\",\"data\":{\"key_title\":\"稻香\",\"key_is_fav\":1}}}");
        assertEquals(QQMusicBridge.MODE_LIST_REPEAT, QQMusicBridge.mode());
        assertTrue(QQMusicBridge.favState("稻香"));
        // A title never reported gives null (unknown) rather than false.
        assertNull(QQMusicBridge.favState("晴天"));
        View heart = key(cardKeys(), 4);
        heart.performClick();
        // The idle covers the wait after a favourite tap. The heart stays on, and no toast
        // appears, once the app's state agrees.
        Screen.idle(3100);
        assertEquals(R.drawable.lu_heart_on, iconRes(heart));
        assertTrue(QQMusicBridge.favState("晴天"));
        assertNull(toast());
        // An update_song message carrying key_is_fav 0 for the current title turns the heart back
        // off.
        qqSays("{\"command\":{\"method\":\"update_song\",\"data\":{\"key_title\":\"晴天\",\"key_is_fav\":0}}}");
        assertTrue(Screen.await(() -> iconRes(heart) == R.drawable.lu_heart));
    }

    /** Taps the card's loop key through 单曲循环, 随机播放, 列表循环, each shown once the app echoes it. */
    private void cycleLoopKey() throws InterruptedException {
        View loop = key(cardKeys(), 0);
        for (String want : new String[]{"单曲循环", "随机播放", "列表循环"}) {
            loop.performClick();
            assertTrue(Screen.await(() -> want.contentEquals(icon(loop).getContentDescription())));
        }
    }

    private static void qqSays(String json) {
        Screen.app().sendBroadcast(new Intent("com.tencent.qqmusiccar.action.PLAY_COMMAND_SEND_FOR_THIRD")
                .putExtra("com.tencent.qqmusiccar.EXTRA_COMMAND_DATA", json));
        // Idling the main looper lets the registered receiver handle the broadcast before the
        // caller checks state.
        Screen.idle(10);
    }

    @Test public void weCarFlowModesFollowItsEchoAndItsFavouriteConfirms() throws Exception {
        MusicApp w = app(MusicApp.WECAR, RATE, track("七里香", "周杰伦", 240_000).build(), PLAYING);
        assertTrue(shows("七里香"));
        cycleLoopKey();
        // The app's own play-mode broadcast is what sets the bridge's mode. Value 3 here reads
        // back as MODE_LIST.
        Screen.app().sendBroadcast(new Intent("com.tencent.wecarflow.action.PLAY_MODE_CHANGED")
                .putExtra("com.tencent.wecarflow.extra.PLAY_MODE", 3));
        Screen.idle(10);
        assertEquals(WeCarFlowBridge.MODE_LIST, WeCarFlowBridge.mode());
        View heart = key(cardKeys(), 4);
        heart.performClick();
        Screen.idle(3100);
        assertEquals(R.drawable.lu_heart_on, iconRes(heart));
        assertNull(toast());
        assertTrue(WeCarFlowBridge.favState("七里香"));
        assertNull(WeCarFlowBridge.favState("稻香"));
        // The recorded commands show the three mode taps, followed by a rate and a favor command.
        assertEquals("[mode 1, mode 2, mode 0, rate true, favor true]", w.commands.toString());
    }

    @Test public void coversFromUrisAreLoadedAndHttpOnesCached() throws Exception {
        WebStandIn.route("p1.music.126.net", q -> WebStandIn.Reply.bytes("image/png", png(0xFF20A040)));
        String http = "https://p1.music.126.net/rules.png";
        File f = new File(Screen.app().getCacheDir(), "cover.png");
        Files.write(f.toPath(), png(0xFFA02080));
        Uri content = Uri.parse("content://media.example/cover/1");
        shadowOf(Screen.app().getContentResolver()).registerInputStream(content, new ByteArrayInputStream(png(0xFF8040C0)));
        MusicApp p = app("com.example.player", 0, cover("一", http), PLAYING);
        List<Integer> seen = new ArrayList<>();
        // Each row is a title, a cover URI and the colour its image was filled with. The fourth
        // row repeats the first HTTP URL.
        for (Object[] c : new Object[][]{{"一", http, 0xFF20A040}, {"二", "file://" + f.getPath(), 0xFFA02080},
                {"三", content.toString(), 0xFF8040C0}, {"四", http, 0xFF20A040}}) {
            p.publish(cover((String) c[0], (String) c[1]));
            assertTrue((String) c[0], Screen.await(() -> coverColor() == (int) c[2]));
            seen.add(WebStandIn.requests().size());
        }
        // The request count stays at 1 after every cover. Only the first HTTP load reaches the
        // network; file and content URIs never do, and the repeat comes from cache.
        assertEquals("[1, 1, 1, 1]", seen.toString());
        Bitmap big = Bitmap.createBitmap(1400, 80, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, o);
        WebStandIn.route("y.gtimg.cn", q -> WebStandIn.Reply.bytes("image/png", o.toByteArray()));
        // A 1400-pixel-wide image comes back 640 wide, so downloads are downsampled.
        assertEquals(640, coverWidth("https://y.gtimg.cn/big.png"));
        Field mem = CoverLoader.class.getDeclaredField("MEM");
        mem.setAccessible(true);
        ((LruCache<?, ?>) mem.get(null)).evictAll();
        assertEquals("from the disk cache, downsampled", 640, coverWidth("https://y.gtimg.cn/big.png"));
        // The total of 2 is one p1 fetch plus one y.gtimg fetch. The reload after eviction made no
        // new request.
        assertEquals(2, WebStandIn.requests().size());
    }

    private static int coverWidth(String url) throws InterruptedException {
        AtomicReference<Bitmap> out = new AtomicReference<>();
        CoverLoader.load(Screen.app(), url, (u, b) -> out.set(b));
        assertTrue(within(8, () -> out.get() != null));
        return out.get().getWidth();
    }

    @Test public void coverHeroTrimsLetterboxBarsAndAResizeKeepsTheNewCover() throws Exception {
        CoverHero hero = new CoverHero(a);
        size(hero, 600);
        Bitmap barred = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        barred.eraseColor(0xFFC04020);
        Paint black = new Paint();
        black.setColor(0xFF000000);
        Canvas c = new Canvas(barred);
        // The two black rects leave rows 14 to 49 as the real art. Drawing from top to bottom
        // without trimming would show black where artTop samples.
        c.drawRect(0, 0, 96, 14, black);
        c.drawRect(0, 50, 96, 64, black);
        hero.setCover(barred);
        assertTrue(within(5, () -> artTop(hero) == 0xFFC04020));
        hero.setCover(solid(0xFF2060C0));
        // Resizing while the new cover is still pending must not let the layout pass redraw the
        // previous cover.
        size(hero, 520);                 // before the new cover is published
        assertTrue(within(5, () -> artTop(hero) == 0xFF2060C0));
        // The wait outlasts any delayed work from the resize. The check confirms the new cover is
        // still the one drawn.
        Thread.sleep(300);
        Screen.idle(10);
        assertEquals(0xFF2060C0, artTop(hero));
    }

    private static void size(View v, int w) {
        // The height is always 300, matching the bitmap height artTop draws into.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, 300);
    }

    /** The colour in the top tenth of the hero's cover art, where a kept letterbox bar would be. */
    private static int artTop(CoverHero hero) {
        Bitmap b = Bitmap.createBitmap(hero.getWidth(), 300, Bitmap.Config.ARGB_8888);
        hero.draw(new Canvas(b));
        return b.getPixel(150, 50);
    }

    private static MediaMetadata cover(String title, String uri) {
        // Only the title and the album-art URI vary. Every cover track has an empty artist and a
        // 200000 ms duration.
        return track(title, "", 200_000).putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, uri).build();
    }
}
