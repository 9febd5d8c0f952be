package com.elnebex.coolhome.navi;

/**
 * 一条车道：方向位掩码 + 是否推荐。不可变。
 * <p>位序：0 直行，1 左转，2 右转，3–5 百度其余方向码（4 / 5 / 6，见 BaiduNavi.mapDir）。
 */
public final class Lane {

    public final int mask;
    public final boolean recommended;

    public Lane(int mask, boolean recommended) {
        this.mask = mask;
        this.recommended = recommended;
    }

    /** 第 i 个方向位。 */
    public static int bit(int i) { return 1 << i; }
}
