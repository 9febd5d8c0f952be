/*
 * Shows one of two stacked layers, depending on navigation state pushed from NaviHub. The idle
 * layer holds a search bar and two destination cards. The active layer holds a turn card and an
 * info bar. The constructor builds every child view once and keeps the views it updates in final
 * fields. onNaviState then only toggles visibility and rewrites text, drawables and one width.
 * onAttachedToWindow registers the listener and onDetachedFromWindow removes it, so updates arrive
 * only while attached. The last* fields cache what was last applied, so icons, lanes and the TTS
 * icon are replaced only when the incoming state differs.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.amap.AmapNavi;
import com.elnebex.coolhome.baidu.BaiduNavi;
import com.elnebex.coolhome.baidu.TurnIcons;
import com.elnebex.coolhome.navi.Lane;
import com.elnebex.coolhome.navi.LaneStripView;
import com.elnebex.coolhome.navi.LightGlyphView;
import com.elnebex.coolhome.navi.NaviHub;
import com.elnebex.coolhome.util.Fmt;
import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * 导航叠加层。
 *
 * 空闲态：搜索栏 + 家/公司两张卡片（分钟数、路况小字、圆形图标）。
 * 导航态：转向卡（转向图标、距离、进入路名、车道、随后转向、电子眼、进度条）
 *        + 底栏（结束按钮、剩余距离/时间、车况芯片、路况文字、播报开关）。
 */
public class NaviOverlay extends FrameLayout implements NaviHub.Listener {

    /** 宿主：用于弹出提示 */
    public interface Host {
        /**
         * Single outlet for user-visible messages: search, navigation start/stop, TTS toggling and
         * app launching all report through it.
         */
        void toast(String msg);
    }

    /**
     * Unscaled turn-card width for the default skin; the scenic skin uses 820 through cardW
     * instead.
     */
    private static final int CARD_W = 560;
    /**
     * Horizontal padding of the turn-card body and destination cards; the default skin also uses
     * it as the turn card's left and top margin. The progress bar's full width is cardW minus
     * twice this value, so changing it changes the bar too.
     */
    private static final int CARD_PAD = 24;

    private final Host host;
    /** 高德版：空闲卡片走高德入口 */
    private final boolean amapIdle;
    /**
     * May be null; when present, its d() replaces Ui.px for the scenic card's left and top margins
     * only.
     */
    private final ScenicScale sc;
    private final boolean scenic; // 风景皮肤：卡片更宽，底栏并入转向卡
    /**
     * 820 when scenic, else CARD_W (560); it drives the scenic card width and the progress bar
     * width in both skins.
     */
    private final int cardW;

    /**
     * Both layers fill this view; outside a crossfade, onNaviState keeps exactly one of them
     * visible.
     */
    private final FrameLayout idle, active;
    private final DestCard homeCard, companyCard;

    private final ImageView turnIcon;
    private final TextView turnNum, turnUnit, turnRoad;
    /** 车道条，有车道信息时才显示 */
    private final FrameLayout laneBox;
    private final LaneStripView laneStrip;
    /** 随后转向行 */
    private final LinearLayout next2Row;
    private final ImageView next2Icon;
    private final TextView next2Text;
    /** 前方电子眼行：图标 + 文字 + 红环限速 */
    private final LinearLayout cameraRow;
    private final ImageView cameraIcon;
    private final TextView cameraText;
    private final FrameLayout cameraLimitBox;
    private final TextView cameraLimitNum;
    private final View turnBar;
    private final TextView remainMain, remainSub;
    /** 车况芯片：车速 · 限速 · 红绿灯 三组，带分隔线 */
    private final LinearLayout driveChip, speedGroup, lightGroup;
    private final TextView speedNum, lightCountNum;
    private final FrameLayout limitBox;
    private final TextView limitNum;
    private final View driveSep1, driveSep2;
    private final TextView roadText;
    private final FrameLayout ttsButton;
    private final ImageView ttsIcon;

    /**
     * Boxed so null can mean no state seen yet; the first onNaviState then sets visibility
     * directly instead of animating.
     */
    private Boolean lastNavigating;
    /**
     * Compared by identity, so a drawable is rebuilt only when a different TurnIcons instance
     * arrives.
     */
    private TurnIcons lastTurnIcon, lastNext2Icon;
    /**
     * Compared by reference, not content: a fresh array holding identical lanes still causes
     * setLanes.
     */
    private Lane[] lastLanes;
    /**
     * Starts true to match the lu_volume icon the button is built with, so the first swap happens
     * only when state reports ttsOpen false.
     */
    private boolean lastTts = true;

    public NaviOverlay(Context ctx, Host host) {
        this(ctx, host, false, false, null);
    }

    public NaviOverlay(Context ctx, Host host, boolean amapIdle, boolean scenic) {
        this(ctx, host, amapIdle, scenic, null);
    }

    /**
     * @param amapIdle 高德版
     * @param scenic   风景皮肤
     * @param shared   非 null 时用于转向卡的边距缩放
     */
    public NaviOverlay(Context ctx, Host host, boolean amapIdle, boolean scenic, ScenicScale shared) {
        super(ctx);
        this.host = host;
        this.amapIdle = amapIdle;
        this.scenic = scenic;
        this.sc = shared;
        // Must be set before the views are built, because the scenic layout widths depend on it.
        this.cardW = scenic ? 820 : CARD_W;

        // ── 空闲态 ──
        idle = new FrameLayout(ctx);
        // idle is added before active, so active draws on top while both are visible during a
        // crossfade.
        addView(idle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 搜索入口：放大镜 + "想去哪儿？"
        LinearLayout search = new LinearLayout(ctx);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(Ui.px(28), 0, Ui.px(10), 0);
        Neu.pressable(search, Neu.FLOAT, 40);
        ImageView magnifier = Ui.iconView(ctx, R.drawable.lu_search, Theme.SUB);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                Ui.px(30), Ui.px(30));
        mlp.rightMargin = Ui.px(14);
        search.addView(magnifier, mlp);
        search.addView(Ui.text(ctx, "想去哪儿？", 26, Theme.SUB, 400));
        // The Amap variant asks AmapNavi to open its search and toasts only if that returns false.
        // Otherwise the search goes through NaviHub, and reportResult toasts only on failure.
        search.setOnClickListener(v -> {
            if (amapIdle) {
                if (!AmapNavi.get().openSearch()) this.host.toast("高德地图未就绪");
                return;
            }
            NaviHub.get().openSearch(this::reportResult);
        });
        // Scenic places the 600x80 bar at (34, 360); the default skin pins it at (24, 24).
        idle.addView(search, frame(scenic ? 34 : 24, scenic ? 360 : 24, 600, 80, Gravity.LEFT | Gravity.TOP));

        LinearLayout row = new LinearLayout(ctx);
        // kind 0 means home and 1 means company; the same integer selects the icon and label, the
        // place lookup and the naviTo target.
        homeCard = new DestCard(ctx, 0);
        companyCard = new DestCard(ctx, 1);
        row.addView(homeCard, new LinearLayout.LayoutParams(0, Ui.px(112), 1));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, Ui.px(112), 1);
        clp.leftMargin = Ui.px(14);
        row.addView(companyCard, clp);
        // Scenic: the row is a fixed 820 wide with no right margin and sits 112 above the bottom.
        // Default: it spans the width minus 24 on each side, 20 above the bottom.
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                scenic ? Ui.px(820) : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        rlp.leftMargin = Ui.px(24);
        rlp.rightMargin = scenic ? 0 : Ui.px(24);
        rlp.bottomMargin = Ui.px(scenic ? 112 : 20);
        idle.addView(row, rlp);

        // ── 导航态，onNaviState 里切换显隐 ──
        active = new FrameLayout(ctx);
        // Added after idle so it overlays it; it is hidden at the end of the constructor until a
        // navigating state arrives.
        addView(active, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // ── 顶部转向卡 ──
        FrameLayout card = new FrameLayout(ctx);
        Neu.style(card, Neu.FLOAT, 28);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.px(CARD_PAD), Ui.px(16), Ui.px(CARD_PAD), Ui.px(14));

        // 转向行：72px 图标 + 距离数字和单位 + 右侧「进入」小字与路名
        LinearLayout top = new LinearLayout(ctx);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Placeholder icon; lastTurnIcon starts null, so the first navigating state always
        // replaces it.
        turnIcon = Ui.iconView(ctx, R.drawable.v8_turn_straight, Theme.ACC);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.px(72), Ui.px(72));
        ilp.rightMargin = Ui.px(18);
        top.addView(turnIcon, ilp);

        LinearLayout distRow = new LinearLayout(ctx);
        // Baseline alignment keeps the large distance number and the small unit on one text
        // baseline.
        distRow.setBaselineAligned(true);
        turnNum = Ui.text(ctx, "--", 64, Theme.TEXT, 300);
        turnNum.setLetterSpacing(-0.02f);
        distRow.addView(turnNum);
        turnUnit = Ui.text(ctx, "米", 26, Theme.SUB, 400);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ulp.leftMargin = Ui.px(6);
        distRow.addView(turnUnit, ulp);
        top.addView(distRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Weight 1 with zero width gives this column the leftover space, so a long road name is
        // ellipsized at the end instead of pushing the row wider.
        LinearLayout nextCol = new LinearLayout(ctx);
        nextCol.setOrientation(LinearLayout.VERTICAL);
        nextCol.setGravity(Gravity.RIGHT);
        nextCol.addView(Ui.text(ctx, "进入", 18, Theme.SUB, 400), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        turnRoad = Ui.text(ctx, "--", 30, Theme.TEXT, 700);
        turnRoad.setSingleLine(true);
        turnRoad.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp2.topMargin = Ui.px(2);
        nextCol.addView(turnRoad, rlp2);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nlp.leftMargin = Ui.px(14);
        top.addView(nextCol, nlp);
        body.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.px(84)));

        // 车道条：小胶囊 + 横排车道，有才显示
        laneBox = new FrameLayout(ctx);
        // Stays GONE until a state carries a non-empty lanes array.
        laneBox.setBackground(Ui.pane(0x143C508C, 0, 14));
        laneBox.setPadding(Ui.px(14), Ui.px(4), Ui.px(14), Ui.px(4));
        laneStrip = new LaneStripView(ctx);
        laneBox.addView(laneStrip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.px(56), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        laneBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp2.topMargin = Ui.px(10);
        body.addView(laneBox, llp2);

        // 随后转向行
        next2Row = new LinearLayout(ctx);
        next2Row.setGravity(Gravity.CENTER_VERTICAL);
        // Starts with no drawable; one is set on the first state whose next2Distance is
        // non-negative.
        next2Icon = new ImageView(ctx);
        next2Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams n2ip = new LinearLayout.LayoutParams(Ui.px(26), Ui.px(26));
        n2ip.rightMargin = Ui.px(8);
        next2Row.addView(next2Icon, n2ip);
        next2Text = Ui.text(ctx, "--", 20, Theme.SUB, 400);
        next2Text.setSingleLine(true);
        next2Row.addView(next2Text);
        next2Row.setVisibility(View.GONE);
        LinearLayout.LayoutParams n2lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        n2lp.topMargin = Ui.px(8);
        body.addView(next2Row, n2lp);

        // 电子眼行：图标 + 文字 + 42px 红环限速（无限速则仅文字）
        cameraRow = new LinearLayout(ctx);
        cameraRow.setGravity(Gravity.CENTER_VERTICAL);
        cameraRow.setBackground(Ui.pane(0x14C0392B, 0, 12));
        cameraRow.setPadding(Ui.px(12), Ui.px(5), Ui.px(12), Ui.px(5));
        cameraIcon = new ImageView(ctx);
        cameraIcon.setImageResource(R.drawable.camera_eye);
        cameraIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cameraRow.addView(cameraIcon, new LinearLayout.LayoutParams(Ui.px(30), Ui.px(30)));
        cameraText = Ui.text(ctx, "--", 20, 0xFF9E2B25, 600);
        cameraText.setSingleLine(true);
        cameraText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ct = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ct.leftMargin = Ui.px(10);
        cameraRow.addView(cameraText, ct);
        // This red-ringed circle is shown only when the camera reports a speed limit above zero;
        // otherwise the row shows text alone.
        cameraLimitBox = new FrameLayout(ctx);
        GradientDrawable rb = Ui.circle(0xFFFFFFFF);
        rb.setStroke(Ui.px(3), Theme.RED);
        cameraLimitBox.setBackground(rb);
        cameraLimitNum = Ui.text(ctx, "--", 17, Theme.TEXT, 700);
        cameraLimitNum.setSingleLine(true);
        cameraLimitBox.addView(cameraLimitNum, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams clp2 = new LinearLayout.LayoutParams(Ui.px(42), Ui.px(42));
        clp2.leftMargin = Ui.px(10);
        cameraRow.addView(cameraLimitBox, clp2);
        cameraRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams cm = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cm.topMargin = Ui.px(8);
        body.addView(cameraRow, cm);

        // 进度条
        FrameLayout track = new FrameLayout(ctx);
        track.setBackground(Ui.pane(Theme.CHIP, 0, 3));
        turnBar = new View(ctx);
        turnBar.setBackground(Ui.pane(Theme.OK, 0, 3));
        // Starts at zero width; onNaviState sets its pixel width from the segment progress.
        track.addView(turnBar, new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.px(6));
        tlp.topMargin = Ui.px(12);
        body.addView(track, tlp);
        card.addView(body, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 点卡片打开导航 APP
        card.setClickable(true);
        // Tapping the turn card (and, below, the bottom bar) opens the navigation app matching the
        // current source.
        card.setOnClickListener(v -> openNaviApp());

        // ── 底部信息栏（风景皮肤下不加底槽样式） ──
        LinearLayout bottom = new LinearLayout(ctx);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(Ui.px(14), 0, Ui.px(14), 0);
        // In the scenic skin the bar sits inside the turn card, so it gets no card style of its
        // own.
        if (!scenic) Neu.style(bottom, Neu.FLOAT, 32);
        bottom.setClickable(true);
        bottom.setOnClickListener(v -> openNaviApp());

        // 左: 圆形结束按钮
        FrameLayout end = circleButton(ctx, R.drawable.lu_close, 28);
        end.setContentDescription("结束导航");
        // The button handles its own click, so a tap on it does not also trigger the bar's
        // openNaviApp handler. The toast shows the callback's message when stopping fails.
        end.setOnClickListener(v -> NaviHub.get().stopNavi((res, msg)
                -> this.host.toast(res ? "已结束导航" : msg)));
        bottom.addView(end, new LinearLayout.LayoutParams(Ui.px(64), Ui.px(64)));

        // 剩余距离 + 时间
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        remainMain = Ui.text(ctx, "剩余 --", 30, Theme.TEXT, 600);
        remainMain.setSingleLine(true);
        col.addView(remainMain);
        remainSub = Ui.text(ctx, "--", 23, 0xFF414D63, 500);
        remainSub.setSingleLine(true);
        LinearLayout.LayoutParams clp3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp3.topMargin = Ui.px(3);
        col.addView(remainSub, clp3);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.leftMargin = Ui.px(20);
        bottom.addView(col, tl);

        // 车况芯片：车速 · 限速环 · 红绿灯 三组
        driveChip = new LinearLayout(ctx);
        driveChip.setGravity(Gravity.CENTER_VERTICAL);
        driveChip.setBackground(Ui.pane(0x143C508C, 0, 18));
        driveChip.setPadding(Ui.px(18), 0, Ui.px(18), 0);
        // The whole chip stays hidden until at least one of speed, limit or light count is
        // present.
        driveChip.setVisibility(View.GONE);
        speedGroup = new LinearLayout(ctx);
        speedGroup.setGravity(Gravity.CENTER_VERTICAL);
        speedNum = Ui.text(ctx, "--", 30, Theme.TEXT, 600);
        speedGroup.addView(speedNum);
        TextView kmh = Ui.text(ctx, "km/h", 14, Theme.SUB, 500);
        LinearLayout.LayoutParams kl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kl.leftMargin = Ui.px(4);
        speedGroup.addView(kmh, kl);
        driveChip.addView(speedGroup, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        driveSep1 = divider(ctx);
        driveChip.addView(driveSep1, dividerLp());
        limitBox = new FrameLayout(ctx);
        GradientDrawable lb = Ui.circle(0xFFFFFFFF);
        lb.setStroke(Ui.px(3), Theme.RED);
        limitBox.setBackground(lb);
        limitNum = Ui.text(ctx, "--", 19, Theme.TEXT, 700);
        limitNum.setSingleLine(true);
        limitNum.setPadding(Ui.px(2), 0, Ui.px(2), 0);
        limitBox.addView(limitNum, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams lb2 = new LinearLayout.LayoutParams(Ui.px(48), Ui.px(48));
        lb2.leftMargin = Ui.px(14);
        driveChip.addView(limitBox, lb2);
        driveSep2 = divider(ctx);
        driveChip.addView(driveSep2, dividerLp());
        lightGroup = new LinearLayout(ctx);
        lightGroup.setGravity(Gravity.CENTER_VERTICAL);
        LightGlyphView glyph = new LightGlyphView(ctx);
        LinearLayout.LayoutParams lgp = new LinearLayout.LayoutParams(Ui.px(18), Ui.px(32));
        lgp.rightMargin = Ui.px(8);
        lightGroup.addView(glyph, lgp);
        lightCountNum = Ui.text(ctx, "--", 28, Theme.TEXT, 600);
        lightGroup.addView(lightCountNum);
        TextView lk = Ui.text(ctx, "个", 14, Theme.SUB, 500);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.leftMargin = Ui.px(2);
        lightGroup.addView(lk, ll);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.leftMargin = Ui.px(14);
        driveChip.addView(lightGroup, glp);
        LinearLayout.LayoutParams chl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.px(56));
        chl.rightMargin = Ui.px(18);
        bottom.addView(driveChip, chl);

        // 右: 路况文字
        roadText = Ui.text(ctx, "--", 21, Theme.SUB, 400);
        roadText.setSingleLine(true);
        roadText.setEllipsize(TextUtils.TruncateAt.END);
        roadText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rl.rightMargin = Ui.px(16);
        bottom.addView(roadText, rl);
        // 导航播报开关：点按切换开启/静音；高德来源时隐藏
        ttsButton = circleButton(ctx, R.drawable.lu_volume, 28);
        // Depends on circleButton adding the icon as its first and only child.
        ttsIcon = (ImageView) ttsButton.getChildAt(0);
        ttsButton.setContentDescription("导航播报");
        ttsButton.setOnClickListener(v -> {
            // The toggle target is the inverse of the hub's current flag. The icon is not changed
            // here; it updates once the hub pushes the new ttsOpen through onNaviState.
            boolean on = !NaviHub.get().state().ttsOpen;
            NaviHub.get().setTts(on, (res, msg) -> host.toast(
                    res ? (on ? "导航播报已开启" : "导航播报已静音") : msg));
        });
        bottom.addView(ttsButton, new LinearLayout.LayoutParams(Ui.px(64), Ui.px(64)));

        // Scenic appends a hairline and the 92-tall bottom bar to the card body, below the
        // progress track, so one card of width cardW holds both.
        if (scenic) {
            // 风景皮肤：细分隔线 + 底栏并入转向卡
            View hair = new View(ctx);
            hair.setBackgroundColor(Theme.HAIR);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.px(1));
            hlp.topMargin = Ui.px(14);
            body.addView(hair, hlp);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.px(92));
            blp.topMargin = Ui.px(8);
            body.addView(bottom, blp);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    Ui.px(cardW), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
            // With no shared scale, the margins fall back to Ui.px.
            fl.leftMargin = sc != null ? sc.d(34f) : Ui.px(34f);
            fl.topMargin = sc != null ? sc.d(42f) : Ui.px(42f);
            active.addView(card, fl);
        } else {
            // Default skin: the card is 560 wide at (24, 24), and the bottom bar is a separate
            // 900x96 block at the bottom-left.
            active.addView(card, frameWrap(CARD_PAD, CARD_PAD, CARD_W, Gravity.LEFT | Gravity.TOP));
            // 底栏贴左下角
            FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(Ui.px(900), Ui.px(96), Gravity.LEFT | Gravity.BOTTOM);
            alp.leftMargin = Ui.px(24); alp.bottomMargin = Ui.px(24);
            active.addView(bottom, alp);
        }
        // Hidden until the first navigating state makes it visible.
        active.setVisibility(View.GONE);
    }

    /** 按当前行程的导航来源拉起对应的导航 APP */
    private void openNaviApp() {
        // Any source other than AMAP maps to the Baidu target, including a state with no trip.
        CarApps.Target t = NaviHub.get().state().source == NaviHub.State.AMAP
                ? CarApps.AMAP : CarApps.BAIDU;
        if (!CarApps.open(getContext(), t)) host.toast("未找到导航应用");
    }

    /**
     * Lays out a view at scaled width w, with wrapped height, offset by scaled x/y margins under
     * gravity g.
     */
    private static FrameLayout.LayoutParams frameWrap(float x, float y, float w, int g) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Ui.px(w), ViewGroup.LayoutParams.WRAP_CONTENT, g);
        lp.leftMargin = Ui.px(x); lp.topMargin = Ui.px(y);
        return lp;
    }

    /**
     * Same as frameWrap, but with a fixed scaled height h.
     */
    private static FrameLayout.LayoutParams frame(float x, float y, float w, float h, int g) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.px(w), Ui.px(h), g);
        lp.leftMargin = Ui.px(x); lp.topMargin = Ui.px(y);
        return lp;
    }

    private static View divider(Context ctx) {
        View v = new View(ctx); v.setBackgroundColor(Theme.HAIR); return v;
    }
    private static LinearLayout.LayoutParams dividerLp() {
        // A 1x26 vertical hairline with 14 of margin on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(1), Ui.px(26));
        lp.leftMargin = Ui.px(14); lp.rightMargin = Ui.px(14); return lp;
    }

    /** 圆形小按钮（结束导航 / 导航播报） */
    private static FrameLayout circleButton(Context ctx, int icon, float size) {
        FrameLayout btn = new FrameLayout(ctx);
        // The CHIP circle and HAIR circle are passed to Ui.pressable as its two backgrounds.
        btn.setBackground(Ui.pressable(Ui.circle(Theme.CHIP), Ui.circle(Theme.HAIR)));
        btn.addView(Ui.iconView(ctx, icon, Theme.TEXT),
                new FrameLayout.LayoutParams(Ui.px(size), Ui.px(size), Gravity.CENTER));
        return btn;
    }

    /** 跳转结果：成功不提示，失败弹出原因 */
    private void reportResult(boolean res, String msg) {
        // Success is silent; only a failure shows the callback's message.
        if (!res) host.toast(msg);
    }

    /**
     * One idle card per destination kind. onNaviState rebinds it only on non-navigating states, so
     * its text freezes while a trip runs.
     */
    private final class DestCard extends LinearLayout {
        private final TextView addr, time, unit, status;

        DestCard(Context ctx, final int kind) {
            super(ctx);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(Ui.px(CARD_PAD), 0, Ui.px(CARD_PAD), 0);
            Neu.pressable(this, Neu.FLOAT, 30);
            // Click routing has three paths. The Amap variant always toasts, with success or
            // not-ready. A place that is known but not set launches the Baidu package so it can be
            // set there. Everything else, including a null or unknown place, calls NaviHub.naviTo.
            setOnClickListener(v -> {
                if (amapIdle) {
                    boolean ok = AmapNavi.get().naviTo(kind);
                    host.toast(ok ? (kind == 0 ? "高德地图：回家"
                            : "高德地图：去公司") : "高德地图未就绪");
                    return;
                }
                // 已知但未设置的地点：直接打开百度地图去设置
                BaiduNavi.Place pl = NaviHub.get().state().place(kind);
                // A null place or one with known false skips this branch and tries to navigate
                // anyway.
                if (pl != null && pl.known && !pl.set) {
                    if (!Ui.launchApp(getContext(), "com.baidu.naviauto")) host.toast("未安装百度地图");
                    return;
                }
                NaviHub.get().naviTo(kind, (res, msg) -> host.toast(res
                        ? (kind == 0 ? "开始导航：回家" : "开始导航：去公司") : msg));
            });

            // 左侧圆形家/公司图标
            FrameLayout badge = new FrameLayout(ctx);
            badge.setBackground(Ui.circle(Theme.CHIP));
            badge.addView(Ui.iconView(ctx, kind == 0 ? R.drawable.lu_home
                    : R.drawable.lu_company, Theme.ACC),
                    new FrameLayout.LayoutParams(Ui.px(28), Ui.px(28), Gravity.CENTER));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(Ui.px(54), Ui.px(54));
            blp.rightMargin = Ui.px(16);
            addView(badge, blp);

            // 标签+地址 两行
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.addView(Ui.text(ctx, kind == 0 ? "回家" : "去公司", 26, Theme.TEXT, 600));
            addr = Ui.text(ctx, "--", 16, Theme.SUB, 400);
            addr.setSingleLine(true);
            addr.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.topMargin = Ui.px(2);
            textCol.addView(addr, alp);
            addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // 右侧时长 + 路况字
            LinearLayout timeCol = new LinearLayout(ctx);
            timeCol.setOrientation(LinearLayout.VERTICAL);
            timeCol.setGravity(Gravity.RIGHT);
            LinearLayout timeRow = new LinearLayout(ctx);
            timeRow.setBaselineAligned(true);
            time = Ui.text(ctx, "--", 42, Theme.TEXT, 300);
            timeRow.addView(time);
            unit = Ui.text(ctx, "分钟", 17, Theme.SUB, 400);
            LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ulp.leftMargin = Ui.px(4);
            timeRow.addView(unit, ulp);
            timeCol.addView(timeRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            status = Ui.text(ctx, "", 16, Theme.OK, 400);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.topMargin = Ui.px(4);
            timeCol.addView(status, slp);
            LinearLayout.LayoutParams tlp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp2.leftMargin = Ui.px(10);
            addView(timeCol, tlp2);
        }

        /**
         * p, p.name and p.address must be non-null, since isEmpty is called on them.
         */
        void bind(BaiduNavi.Place p) {
            // 名称为空时退回地址
            String name = p.name.isEmpty() ? p.address : p.name;
            // Three cases: unknown shows "--"; known but not set shows "未设置"; set shows the name,
            // else the address, else "已设置" when both are empty.
            addr.setText(p.known ? (p.set ? (name.isEmpty() ? "已设置" : name) : "未设置")
                    : "--");
            // 无预估时长或预估已超过 30 分钟则不显示
            if (p.durationSec < 0 || System.currentTimeMillis() - p.forecastAt >= 1_800_000L) {
                time.setText("--");
                unit.setVisibility(View.GONE);
                status.setText("");
                return;
            }
            // 不足 100 分钟按分钟显示，否则按小时（一位小数）
            int min = Math.max(1, Math.round(p.durationSec / 60f));
            if (min < 100) {
                time.setText(String.valueOf(min));
                unit.setText("分钟");
            } else {
                time.setText(Fmt.oneDecimal(min / 60f));
                unit.setText("小时");
            }
            unit.setVisibility(View.VISIBLE);
            // Any positive jam length switches the label to "部分缓行" in WARN colour; zero or
            // negative shows "路况畅通" in OK colour.
            boolean jam = p.jamMeters > 0;
            status.setText(jam ? "部分缓行" : "路况畅通");
            status.setTextColor(jam ? Theme.WARN : Theme.OK);
        }

        /**
         * The Amap variant has no forecast data here, so the time and status are cleared and the
         * unit hidden.
         */
        void bindAmap() {
            addr.setText("高德地图");
            time.setText("");
            unit.setVisibility(View.GONE);
            status.setText("");
        }
    }

    @Override
    public void onNaviState(NaviHub.State s) {
        // First state ever: visibility is set instantly, with no animation.
        if (lastNavigating == null) {
            idle.setVisibility(s.navigating ? GONE : VISIBLE);
            active.setVisibility(s.navigating ? VISIBLE : GONE);
        } else if (lastNavigating != s.navigating) {
            // 待机↔导航交叉淡入淡出
            View fadeIn = s.navigating ? active : idle;
            View fadeOut = s.navigating ? idle : active;
            fadeIn.animate().cancel();
            fadeOut.animate().cancel();
            fadeIn.setAlpha(0f);
            fadeIn.setVisibility(VISIBLE);
            fadeIn.animate().alpha(1f).setDuration(240).start();
            // After hiding, alpha is restored to 1 so the layer is not left transparent.
            fadeOut.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                fadeOut.setVisibility(GONE);
                fadeOut.setAlpha(1f);
            }).start();
        }
        // Recorded after the transition check so the next call compares against this state.
        lastNavigating = s.navigating;

        if (s.navigating) {
            // A missing turn icon falls back to TurnIcons.of(0).
            TurnIcons ti = s.turnIcon == null ? TurnIcons.of(0) : s.turnIcon;
            if (ti != lastTurnIcon) {
                // Tintable icons are tinted ACC. Others are mutated so the instance's state is not
                // shared with other drawables from the same resource. Mirrored icons are flipped
                // horizontally through scaleX.
                turnIcon.setImageDrawable(ti.tintable
                        ? Ui.icon(getContext(), ti.res, Theme.ACC)
                        : getContext().getDrawable(ti.res).mutate());
                turnIcon.setScaleX(ti.mirror ? -1f : 1f);
                lastTurnIcon = ti;
            }
            // Fmt.turnDistance returns the number in [0] and the unit in [1], shown in separate
            // views.
            String[] td = Fmt.turnDistance(s.turnDistance);
            setIfChanged(turnNum, td[0]);
            setIfChanged(turnUnit, td[1]);
            setIfChanged(turnRoad, TextUtils.isEmpty(s.nextRoad) ? "--" : s.nextRoad);

            // 进度条：本段已走过的比例
            float progress = s.turnSpan <= 0 || s.turnDistance < 0 ? 0f
                    : Math.max(0f, Math.min(1f, 1f - (float) s.turnDistance / s.turnSpan));
            // Full length is the body's inner width, cardW minus both paddings: 512 for the
            // default skin and 772 for the scenic one, scaled and then multiplied by progress.
            int w = Math.round(Ui.px(cardW - CARD_PAD * 2) * progress);
            FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) turnBar.getLayoutParams();
            // Layout params are reassigned only when the width actually changes, avoiding a layout
            // request on every update.
            if (blp.width != w) { blp.width = w; turnBar.setLayoutParams(blp); }

            // 车道条：数组引用不变就不重设
            boolean hasLanes = s.lanes != null && s.lanes.length > 0;
            laneBox.setVisibility(hasLanes ? View.VISIBLE : View.GONE);
            // setLanes runs only for a new array reference; clearing lastLanes when lanes vanish
            // makes the same array reapply if it comes back.
            if (hasLanes && s.lanes != lastLanes) {
                lastLanes = s.lanes;
                laneStrip.setLanes(s.lanes);
            } else if (!hasLanes) {
                lastLanes = null;
            }

            // 随后转向行
            boolean hasNext2 = s.next2Distance >= 0;
            // A negative next2Distance means there is no following turn. lastNext2Icon is kept
            // while the row is hidden.
            next2Row.setVisibility(hasNext2 ? View.VISIBLE : View.GONE);
            if (hasNext2) {
                // Same null fallback as the main turn icon, but tinted SUB.
                TurnIcons ni = s.next2Icon == null ? TurnIcons.of(0) : s.next2Icon;
                if (ni != lastNext2Icon) {
                    lastNext2Icon = ni;
                    next2Icon.setImageDrawable(ni.tintable
                            ? Ui.icon(getContext(), ni.res, Theme.SUB)
                            : getContext().getDrawable(ni.res).mutate());
                    next2Icon.setScaleX(ni.mirror ? -1f : 1f);
                }
                String[] nd = Fmt.turnDistance(s.next2Distance);
                setIfChanged(next2Text, "随后 " + nd[0] + nd[1]);
            }

            // 电子眼：距离为 0 时显示"前方"，否则显示距离
            BaiduNavi.Camera cam = s.camera;
            cameraRow.setVisibility(cam == null ? View.GONE : View.VISIBLE);
            if (cam != null) {
                String[] cd = Fmt.turnDistance(cam.distance);
                String type = cam.typeName();
                // Four texts. At distance 0 or less: "前方有电子眼", or "前方" + type + "抓拍" when a type
                // name exists. Otherwise the formatted distance is followed by "后有电子眼抓拍", or by
                // "后有" + type + "抓拍".
                String txt = cam.distance <= 0
                        ? (type.isEmpty() ? "前方有电子眼" : "前方" + type + "抓拍")
                        : (type.isEmpty() ? cd[0] + cd[1] + "后有电子眼抓拍"
                        : cd[0] + cd[1] + "后有" + type + "抓拍");
                setIfChanged(cameraText, txt);
                boolean limit = cam.speedLimit > 0;
                cameraLimitBox.setVisibility(limit ? View.VISIBLE : View.GONE);
                if (limit) setIfChanged(cameraLimitNum, String.valueOf(cam.speedLimit));
            }

            // 剩余距离 · 剩余时间 · 到达时刻
            setIfChanged(remainMain, "剩余 " + Fmt.remainDistance(s.remainDistance));
            // A negative remaining time shows "--". Otherwise it shows the formatted duration, a
            // dot, the arrival time from Fmt.arrival, and "到达".
            setIfChanged(remainSub, s.remainTime < 0 ? "--" : Fmt.duration(s.remainTime)
                    + " · " + Fmt.arrival(s.remainTime) + " 到达");

            // 车况芯片：三组各自显隐
            boolean hasSpeed = s.speedKmh >= 0;
            boolean hasLimit = s.speedLimit > 0;
            boolean hasLight = s.lightNum >= 0;
            driveChip.setVisibility(hasSpeed || hasLimit || hasLight ? View.VISIBLE : View.GONE);
            speedGroup.setVisibility(hasSpeed ? View.VISIBLE : View.GONE);
            limitBox.setVisibility(hasLimit ? View.VISIBLE : View.GONE);
            lightGroup.setVisibility(hasLight ? View.VISIBLE : View.GONE);
            // Separators appear only between visible groups. Example: speed and light without
            // limit hides driveSep1 and shows driveSep2, leaving one divider between the two.
            driveSep1.setVisibility(hasSpeed && hasLimit ? View.VISIBLE : View.GONE);
            // 红绿灯前的分隔线：前面有车速或限速组时才显示
            driveSep2.setVisibility((hasSpeed || hasLimit) && hasLight ? View.VISIBLE : View.GONE);
            if (hasSpeed) {
                setIfChanged(speedNum, String.valueOf(s.speedKmh));
                // Red when a limit is known and speed exceeds it. The colour is set on every call,
                // because setIfChanged covers only the text.
                speedNum.setTextColor(hasLimit && s.speedKmh > s.speedLimit ? Theme.RED : Theme.TEXT);
            }
            if (hasLimit) setIfChanged(limitNum, String.valueOf(s.speedLimit));
            if (hasLight) setIfChanged(lightCountNum, String.valueOf(s.lightNum));

            boolean hasRoad = !TextUtils.isEmpty(s.roadText);
            setIfChanged(roadText, hasRoad ? s.roadText : "--");
            // Applied even when the text is empty, which gives SUB.
            roadText.setTextColor(roadColor(s.roadText));
            // 播报开关：高德来源时隐藏
            ttsButton.setVisibility(s.source != NaviHub.State.AMAP ? VISIBLE : GONE);
            // The icon is swapped only when the flag flips.
            if (lastTts != s.ttsOpen) {
                lastTts = s.ttsOpen;
                ttsIcon.setImageDrawable(Ui.icon(getContext(),
                        s.ttsOpen ? R.drawable.lu_volume : R.drawable.lu_volume_off,
                        Theme.TEXT));
            }
        } else {
            // Destination cards are refreshed only on non-navigating states.
            if (amapIdle) {
                homeCard.bindAmap();
                companyCard.bindAmap();
            } else {
                homeCard.bind(s.home);
                companyCard.bind(s.company);
            }
        }
    }

    /** 相同值不重设，避免无谓的 requestLayout */
    private static void setIfChanged(TextView v, CharSequence s) {
        // TextUtils.equals compares content and accepts nulls, so equal text skips setText and the
        // relayout it can cause.
        if (!TextUtils.equals(v.getText(), s)) v.setText(s);
    }

    /** 拥堵红 / 缓行黄 / 畅通绿 / 无数据灰 / 其他默认色 */
    private static int roadColor(String road) {
        // Order matters: text containing both "拥堵" and "畅通" returns RED, because the red check
        // runs first.
        if (TextUtils.isEmpty(road)) return Theme.SUB;
        if (road.contains("拥堵") || road.contains("严重")) return Theme.RED;
        if (road.contains("缓行")) return Theme.WARN;
        if (road.contains("畅通")) return Theme.OK;
        return Theme.TEXT;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach, so state updates flow only while this view is in a window.
        NaviHub.get().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before super so no callback reaches the view after it leaves the window.
        NaviHub.get().removeListener(this);
        super.onDetachedFromWindow();
    }
}
