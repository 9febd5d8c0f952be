/*
 * Holds the package name and broadcast action strings shared by the navigation code: ACTION_SEND
 * is what the receiver listens for, ACTION_RECV carries commands back, and the widget actions
 * request search, home or work routing.
 */
package com.elnebex.coolhome.amap;

/**
 * 高德地图（标准广播协议）公共常量。
 */
public final class Amap {

    public static final String PKG = "com.autonavi.amapauto";

    public static final String ACTION_SEND = "AUTONAVI_STANDARD_BROADCAST_SEND";
    public static final String ACTION_RECV = "AUTONAVI_STANDARD_BROADCAST_RECV";

    /** 高德桌面组件广播：发给 com.autonavi.amapauto 执行对应动作。 */
    public static final String ACTION_WIDGET_SEARCH = "com.autonavi.amapauto.AUTO_WIDGET_SET_DESTINATION";
    public static final String ACTION_WIDGET_HOME = "com.autonavi.amapauto.AUTO_WIDGET_GO_HOME";
    public static final String ACTION_WIDGET_COMPANY = "com.autonavi.amapauto.AUTO_WIDGET_GO_COMPANY";

    private Amap() {
    }
}
