/*
 * Resolves numeric turn codes from two navigation sources into shared, immutable icon descriptors,
 * each holding a drawable resource id, a mirror flag and a tint flag. Lookup tables are filled
 * once during class initialization and only read afterwards. Baidu codes are looked up in their
 * table first, and a code with no entry is sorted into a generic direction icon by a switch. Amap
 * codes are looked up in their own table and fall back to the straight icon. A ring exit number
 * from 1 to 10 can override the Amap icon for the four roundabout codes.
 */
package com.elnebex.coolhome.baidu;

import android.util.SparseArray;

import com.elnebex.coolhome.R;

/**
 * Instances are never built outside this class. Callers only receive the shared constants and
 * table entries, so comparing them by reference works.
 */
public final class TurnIcons {
    // 通用方向图标，左向图标由右向图标镜像得到
    private static final TurnIcons STRAIGHT = new TurnIcons(R.drawable.v8_turn_straight, false, true);
    private static final TurnIcons RIGHT    = new TurnIcons(R.drawable.v8_turn_right,    false, true);
    /**
     * Shares the right-turn drawable and sets mirror, so the renderer must flip the image
     * horizontally to show a left turn. The slight and sharp left pairs below do the same.
     */
    private static final TurnIcons LEFT     = new TurnIcons(R.drawable.v8_turn_right,    true,  true);
    private static final TurnIcons SLIGHT_RIGHT = new TurnIcons(R.drawable.v8_turn_slight, false, true);
    private static final TurnIcons SLIGHT_LEFT  = new TurnIcons(R.drawable.v8_turn_slight, true,  true);
    private static final TurnIcons SHARP_RIGHT  = new TurnIcons(R.drawable.v8_turn_sharp, false, true);
    private static final TurnIcons SHARP_LEFT   = new TurnIcons(R.drawable.v8_turn_sharp, true,  true);
    private static final TurnIcons UTURN    = new TurnIcons(R.drawable.v8_turn_uturn,   false, true);
    private static final TurnIcons RING     = new TurnIcons(R.drawable.v8_turn_ring,     false, true);
    private static final TurnIcons DEST     = new TurnIcons(R.drawable.v8_turn_dest,      false, true);

    /**
     * The capacity of 29 matches the entries added below: codes 2 through 28 and 65 and 66.
     * SparseArray grows past its initial capacity if needed.
     */
    private static final SparseArray<TurnIcons> AMAP = new SparseArray<TurnIcons>(29);
    /**
     * Several Baidu codes point to one shared entry, so the number of codes is larger than the
     * number of distinct drawables.
     */
    private static final SparseArray<TurnIcons> BAIDU = new SparseArray<TurnIcons>(123);

    // 环岛出口序号 1~10 对应的图标
    private static final SparseArray<TurnIcons> AMAP_RING_R = new SparseArray<TurnIcons>(10);
    private static final SparseArray<TurnIcons> AMAP_RING_L = new SparseArray<TurnIcons>(10);
    /**
     * Index 0 holds 0 so that an array index equals the exit number. The loop that fills the ring
     * tables starts at 1, so slot 0 is never read.
     */
    private static final int[] AMAP_RING_R_RES = {0, R.drawable.amap_ring_r_1, R.drawable.amap_ring_r_2,
            R.drawable.amap_ring_r_3, R.drawable.amap_ring_r_4, R.drawable.amap_ring_r_5, R.drawable.amap_ring_r_6,
            R.drawable.amap_ring_r_7, R.drawable.amap_ring_r_8, R.drawable.amap_ring_r_9, R.drawable.amap_ring_r_10};
    private static final int[] AMAP_RING_L_RES = {0, R.drawable.amap_ring_l_1, R.drawable.amap_ring_l_2,
            R.drawable.amap_ring_l_3, R.drawable.amap_ring_l_4, R.drawable.amap_ring_l_5, R.drawable.amap_ring_l_6,
            R.drawable.amap_ring_l_7, R.drawable.amap_ring_l_8, R.drawable.amap_ring_l_9, R.drawable.amap_ring_l_10};

    /**
     * Android drawable resource id. For mirrored instances it is the id of the right-facing image.
     */
    public final int res;
    /**
     * When true, the image must be flipped horizontally before it is drawn.
     */
    public final boolean mirror;
    // 是否可由渲染层按主题着色
    public final boolean tintable;

    /**
     * Every instance created in this class passes true for tintable.
     */
    private TurnIcons(int res, boolean mirror, boolean tintable) {
        this.res = res;
        this.mirror = mirror;
        this.tintable = tintable;
    }

    static {
        // Static initializers run in textual order, so this block can rely on the constants and
        // ring resource arrays declared above already being set.
        map(AMAP, R.drawable.amap_turn_2, 2);
        map(AMAP, R.drawable.amap_turn_3, 3);
        map(AMAP, R.drawable.amap_turn_4, 4);
        map(AMAP, R.drawable.amap_turn_5, 5);
        map(AMAP, R.drawable.amap_turn_6, 6);
        map(AMAP, R.drawable.amap_turn_7, 7);
        map(AMAP, R.drawable.amap_turn_8, 8);
        map(AMAP, R.drawable.amap_turn_9, 9);
        map(AMAP, R.drawable.amap_turn_10, 10);
        map(AMAP, R.drawable.amap_turn_11, 11);
        map(AMAP, R.drawable.amap_turn_12, 12);
        map(AMAP, R.drawable.amap_turn_13, 13);
        map(AMAP, R.drawable.amap_turn_14, 14);
        map(AMAP, R.drawable.amap_turn_15, 15);
        map(AMAP, R.drawable.amap_turn_16, 16);
        map(AMAP, R.drawable.amap_turn_17, 17);
        map(AMAP, R.drawable.amap_turn_18, 18);
        map(AMAP, R.drawable.amap_turn_19, 19);
        map(AMAP, R.drawable.amap_turn_20, 20);
        map(AMAP, R.drawable.amap_turn_21, 21);
        map(AMAP, R.drawable.amap_turn_22, 22);
        map(AMAP, R.drawable.amap_turn_23, 23);
        map(AMAP, R.drawable.amap_turn_24, 24);
        map(AMAP, R.drawable.amap_turn_25, 25);
        map(AMAP, R.drawable.amap_turn_26, 26);
        map(AMAP, R.drawable.amap_turn_27, 27);
        map(AMAP, R.drawable.amap_turn_28, 28);
        map(AMAP, R.drawable.amap_turn_65, 65);
        map(AMAP, R.drawable.amap_turn_66, 66);

        // The first argument after the drawable is the code in that drawable's name. Any further
        // numbers are extra Baidu codes that share the same image.
        map(BAIDU, R.drawable.bd_turn_1, 1, 150);
        map(BAIDU, R.drawable.bd_turn_2,  2);
        map(BAIDU, R.drawable.bd_turn_3,  3);
        map(BAIDU, R.drawable.bd_turn_4,  4);
        // Codes 5, 69, 70 and 501 all resolve to one instance. Code 5 never reaches the U-turn
        // fallback, because the table lookup succeeds first.
        map(BAIDU, R.drawable.bd_turn_5,  5, 69, 70, 501);
        map(BAIDU, R.drawable.bd_turn_6,  6);
        map(BAIDU, R.drawable.bd_turn_7,  7);
        map(BAIDU, R.drawable.bd_turn_8,  8);
        map(BAIDU, R.drawable.bd_turn_9,  9);
        map(BAIDU, R.drawable.bd_turn_10, 10);
        map(BAIDU, R.drawable.bd_turn_11, 11);
        map(BAIDU, R.drawable.bd_turn_12, 12);
        map(BAIDU, R.drawable.bd_turn_13, 13, 32, 34, 45, 151);
        map(BAIDU, R.drawable.bd_turn_14, 14, 36, 42, 47);
        map(BAIDU, R.drawable.bd_turn_15, 15, 33, 35, 46, 152);
        map(BAIDU, R.drawable.bd_turn_16, 16, 38, 44, 49);
        map(BAIDU, R.drawable.bd_turn_17, 17, 22, 37, 40, 43, 48, 155);
        map(BAIDU, R.drawable.bd_turn_18, 18);
        map(BAIDU, R.drawable.bd_turn_19, 19);
        map(BAIDU, R.drawable.bd_turn_20, 20, 39, 153);
        map(BAIDU, R.drawable.bd_turn_21, 21, 41, 154);
        map(BAIDU, R.drawable.bd_turn_23, 23);
        map(BAIDU, R.drawable.bd_turn_24, 24);
        map(BAIDU, R.drawable.bd_turn_25, 25, 26, 27, 28);
        map(BAIDU, R.drawable.bd_turn_29, 29, 30);
        map(BAIDU, R.drawable.bd_turn_31, 31, 500);
        map(BAIDU, R.drawable.bd_turn_50, 50);
        map(BAIDU, R.drawable.bd_turn_51, 51);
        map(BAIDU, R.drawable.bd_turn_52, 52);
        map(BAIDU, R.drawable.bd_turn_53, 53);
        map(BAIDU, R.drawable.bd_turn_54, 54);
        map(BAIDU, R.drawable.bd_turn_55, 55);
        map(BAIDU, R.drawable.bd_turn_56, 56);
        map(BAIDU, R.drawable.bd_turn_57, 57);
        map(BAIDU, R.drawable.bd_turn_58, 58);
        map(BAIDU, R.drawable.bd_turn_59, 59);
        map(BAIDU, R.drawable.bd_turn_60, 60);
        map(BAIDU, R.drawable.bd_turn_61, 61);
        map(BAIDU, R.drawable.bd_turn_62, 62);
        map(BAIDU, R.drawable.bd_turn_63, 63);
        map(BAIDU, R.drawable.bd_turn_64, 64);
        map(BAIDU, R.drawable.bd_turn_65, 65);
        map(BAIDU, R.drawable.bd_turn_66, 66);
        map(BAIDU, R.drawable.bd_turn_67, 67);
        map(BAIDU, R.drawable.bd_turn_68, 68);
        map(BAIDU, R.drawable.bd_turn_71, 71);
        map(BAIDU, R.drawable.bd_turn_72, 72);
        map(BAIDU, R.drawable.bd_turn_73, 73);
        map(BAIDU, R.drawable.bd_turn_74, 74);
        map(BAIDU, R.drawable.bd_turn_75, 75);
        map(BAIDU, R.drawable.bd_turn_76, 76);
        map(BAIDU, R.drawable.bd_turn_77, 77);
        map(BAIDU, R.drawable.bd_turn_78, 78);
        map(BAIDU, R.drawable.bd_turn_79, 79);
        map(BAIDU, R.drawable.bd_turn_80, 80);
        map(BAIDU, R.drawable.bd_turn_81, 81);
        map(BAIDU, R.drawable.bd_turn_82, 82);
        map(BAIDU, R.drawable.bd_turn_83, 83);
        map(BAIDU, R.drawable.bd_turn_84, 84);
        map(BAIDU, R.drawable.bd_turn_85, 85);
        map(BAIDU, R.drawable.bd_turn_86, 86);
        map(BAIDU, R.drawable.bd_turn_87, 87);
        map(BAIDU, R.drawable.bd_turn_88, 88);
        map(BAIDU, R.drawable.bd_turn_89, 89);
        map(BAIDU, R.drawable.bd_turn_90, 90);
        map(BAIDU, R.drawable.bd_turn_91, 91);
        map(BAIDU, R.drawable.bd_turn_92, 92);
        map(BAIDU, R.drawable.bd_turn_93, 93);
        map(BAIDU, R.drawable.bd_turn_94, 94);
        map(BAIDU, R.drawable.bd_turn_95, 95);
        map(BAIDU, R.drawable.bd_turn_96, 96);
        map(BAIDU, R.drawable.bd_turn_97, 97);
        map(BAIDU, R.drawable.bd_turn_100, 100);
        map(BAIDU, R.drawable.bd_turn_101, 101);
        map(BAIDU, R.drawable.bd_turn_102, 102);
        map(BAIDU, R.drawable.bd_turn_103, 103);
        map(BAIDU, R.drawable.bd_turn_104, 104);
        map(BAIDU, R.drawable.bd_turn_105, 105);
        map(BAIDU, R.drawable.bd_turn_106, 106);
        map(BAIDU, R.drawable.bd_turn_107, 107);
        map(BAIDU, R.drawable.bd_turn_108, 108);
        map(BAIDU, R.drawable.bd_turn_109, 109);
        map(BAIDU, R.drawable.bd_turn_110, 110);
        map(BAIDU, R.drawable.bd_turn_111, 111);
        map(BAIDU, R.drawable.bd_turn_112, 112);
        map(BAIDU, R.drawable.bd_turn_113, 113);
        map(BAIDU, R.drawable.bd_turn_114, 114);
        map(BAIDU, R.drawable.bd_turn_115, 115);
        map(BAIDU, R.drawable.bd_turn_116, 116);
        map(BAIDU, R.drawable.bd_turn_117, 117);
        // Fills exit numbers 1 to 10 for both ring tables. After this, the four-way branch in
        // ofAmap(code, ringRank) gets a null ring only when the code is not 11, 12, 17 or 18.
        for (int i = 1; i <= 10; ++i) {
            // The left-hand ring images are separate drawables, so mirror stays false here, unlike
            // the generic left icons.
            AMAP_RING_R.put(i, new TurnIcons(AMAP_RING_R_RES[i], false, true));
            AMAP_RING_L.put(i, new TurnIcons(AMAP_RING_L_RES[i], false, true));
        }
    }

    /**
     * Builds one instance and stores that same object under every listed code. A later put for a
     * code that is already present would replace the earlier entry.
     */
    private static void map(SparseArray<TurnIcons> map, int res, int... codes) {
        final TurnIcons icons = new TurnIcons(res, false, true);
        for (int code : codes) {
            map.put(code, icons);
        }
    }

    /**
     * Returns the table entry for a mapped Baidu code. For example, code 22 returns the bd_turn_17
     * icon. An unmapped code such as 98 goes to fallback and returns RING, and an unmapped code
     * that no case lists, such as 1000, returns STRAIGHT. Never returns null.
     */
    public static TurnIcons of(int code) {
        final TurnIcons icons = BAIDU.get(code);
        // 无对应图标时按方向回退
        return icons == null ? fallback(code) : icons;
    }

    /**
     * Never returns null. For example, code 1 and code 29 are not in the Amap table, so both give
     * STRAIGHT.
     */
    public static TurnIcons ofAmap(int code) {
        final TurnIcons icons = AMAP.get(code);
        // 未知 code 兜底直行
        return icons == null ? STRAIGHT : icons;
    }

    // 环岛序号图标：序号 1~10 时，11/12 用右环岛图，17/18 用左环岛图；其余走普通图标
    public static TurnIcons ofAmap(int code, int ringRank) {
        // A ringRank outside 1 to 10, including 0 or a negative number, skips the ring icons and
        // returns the plain Amap icon.
        if (ringRank >= 1 && ringRank <= 10) {
            final TurnIcons ring;
            // For example, code 12 with ringRank 3 returns the amap_ring_r_3 icon, and code 18
            // with ringRank 10 returns amap_ring_l_10.
            if (code == 11 || code == 12) ring = AMAP_RING_R.get(ringRank);
            else if (code == 17 || code == 18) ring = AMAP_RING_L.get(ringRank);
            else ring = null;
            // ring is null only for codes other than the four roundabout codes, since every exit
            // number from 1 to 10 is filled.
            if (ring != null) return ring;
        }
        // Reached when ringRank is out of range or the code has no ring image. For example, code
        // 11 with ringRank 11 gives the normal amap_turn_11 icon.
        return ofAmap(code);
    }

    /**
     * Only called for codes missing from the Baidu table. It sorts such codes into broad direction
     * groups, using the same generic drawables as the constants above.
     */
    private static TurnIcons fallback(int code) {
        switch (code) {
            case 24:
                return DEST;
            case 5:
            case 64: case 65: case 66: case 67: case 68:
            case 100: case 103: case 104: case 105: case 106: case 107:
                return UTURN;
            // The slight-left and slight-right groups reuse one drawable each, and they differ
            // only in the mirror flag of the returned constant.
            case 2: case 12: case 15: case 16: case 19: case 21: case 33: case 35: case 38: case 41: case 44:
            case 62: case 63: case 72: case 77: case 78: case 79: case 102:
                return SLIGHT_RIGHT;
            case 8: case 11: case 13: case 14: case 18: case 20: case 32: case 34: case 36: case 39: case 42:
            case 60: case 61: case 71: case 74: case 75: case 76:
                return SLIGHT_LEFT;
            case 6:
            case 73: case 80: case 81: case 82: case 83: case 84:
                return SHARP_LEFT;
            case 4: case 101:
            case 85: case 86: case 87: case 88: case 89:
                return SHARP_RIGHT;
            case 7:
            case 50: case 51: case 52: case 53: case 54:
                return LEFT;
            case 3:
            case 55: case 56: case 57: case 58: case 59:
                return RIGHT;
            // Among the listed ring codes, 98 and 99 are the only ones without a Baidu table
            // entry. Only those two actually reach this branch and get RING.
            case 9: case 10:
            case 90: case 91: case 92: case 93: case 94:
            case 95: case 96: case 97: case 98: case 99:
            case 108: case 109: case 110: case 111: case 112:
            case 113: case 114: case 115: case 116: case 117:
                return RING;
        }
        // Any code that no case lists, including negative numbers and large values such as 500
        // plus, ends here and gets the straight icon.
        return STRAIGHT;
    }
}
