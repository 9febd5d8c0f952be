package com.elnebex.coolhome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动入口：在 Robolectric（本机上的宿主）里按系统处理 HOME intent 的方式启动 HomeActivity，
 * 跑几秒主循环后把屏幕存成 target/ 下的 PNG。
 * <p>用法见 README：-Dstyle=1|2（卡片 / 风景桌面）-DcustomDock=true|false -Dseconds=N。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class Start {

    @Test public void run() throws Exception {
        int style = Integer.getInteger("style", 1);
        boolean customDock = Boolean.getBoolean("customDock");
        // The properties default to style 1, no custom dock (Boolean.getBoolean is true only for
        // "true") and 4 seconds.
        int seconds = Integer.getInteger("seconds", 4);
        Context app = RuntimeEnvironment.getApplication();
        // 启动前经应用自己的 prefs 设定桌面风格与 dock
        app.getSharedPreferences("coolhome", Context.MODE_PRIVATE).edit()
                .putInt("desktop_style", style).putBoolean("custom_dock", customDock).commit();

        vehicle.VehicleStandIns.bindForStart((android.app.Application) app);
        com.baidu.naviauto.LbsService.bindForStart(RuntimeEnvironment.getApplication());
        media.MusicApp.bindForStart(RuntimeEnvironment.getApplication());
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(app.getPackageName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Each pass advances 100 ms of looper time, so seconds × 10 passes give that many seconds.
        // For example, 4 gives 40 passes. The short real sleep lets background threads deliver
        // work to the looper between passes.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView().getRootView();
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        // The file name records the options. For example, style 2 with a custom dock gives
        // target/screen-style2-dock.png under the working directory.
        File out = new File(System.getProperty("user.dir"), "target/screen-style" + style
                + (customDock ? "-dock" : "") + ".png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("SCREENSHOT " + out.getAbsolutePath());
    }
}
