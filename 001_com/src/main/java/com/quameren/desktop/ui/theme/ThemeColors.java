/*
 * Holds a fixed palette of seventy-one colors. Each is built once, when the class initialises, by
 * passing a literal to Compose's ColorKt.Color, and is kept as the long that call returns. Static
 * getters hand those longs out, so callers read a color without creating an instance. Several
 * literals repeat, so differently numbered fields hold equal colors. A field's number says nothing
 * about its value, and editing one literal changes only that field, not its duplicates.
 */
package com.quameren.desktop.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

public final class ThemeColors {
    /**
     * Same literal as color22, color40 and color46. These four hold equal colors but are set
     * independently, so a change must be made in each place.
     */
    private static final long color1 = ColorKt.Color(4282865001L);
    /**
     * The literal repeats in color6, color10, color14, color19 and color23, giving six fields with
     * equal values.
     */
    private static final long color2 = ColorKt.Color(4294967295L);
    /**
     * Shares its literal with color32 and color48. Each keeps its own copy, so a palette tweak
     * must edit all three.
     */
    private static final long color3 = ColorKt.Color(4293060848L);
    /**
     * Same literal as color28 and color45, so all three fields compare equal.
     */
    private static final long color4 = ColorKt.Color(4280166715L);
    /**
     * Repeated by color43 and color51 with the identical literal.
     */
    private static final long color5 = ColorKt.Color(4284773515L);
    private static final long color6 = ColorKt.Color(4294967295L);
    /**
     * Same literal as color29, color50 and color69, giving four equal fields.
     */
    private static final long color7 = ColorKt.Color(4294047225L);
    /**
     * Matches color42 exactly.
     */
    private static final long color8 = ColorKt.Color(4281549141L);
    /**
     * Matches color41 and color47 exactly.
     */
    private static final long color9 = ColorKt.Color(4279203438L);
    private static final long color10 = ColorKt.Color(4294967295L);
    /**
     * Matches color49 exactly.
     */
    private static final long color11 = ColorKt.Color(4291623921L);
    private static final long color12 = ColorKt.Color(4279455306L);
    /**
     * Matches color67 exactly; color12 just above uses a literal found nowhere else.
     */
    private static final long color13 = ColorKt.Color(4292617766L);
    private static final long color14 = ColorKt.Color(4294967295L);
    /**
     * color15 through color17 each use a literal that appears only once in the palette.
     */
    private static final long color15 = ColorKt.Color(4294894306L);
    private static final long color16 = ColorKt.Color(4288224027L);
    private static final long color17 = ColorKt.Color(4294507260L);
    /**
     * Repeated by color20, two lines below, with the same literal.
     */
    private static final long color18 = ColorKt.Color(4279179050L);
    private static final long color19 = ColorKt.Color(4294967295L);
    private static final long color20 = ColorKt.Color(4279179050L);
    private static final long color21 = ColorKt.Color(4293849846L);
    private static final long color22 = ColorKt.Color(4282865001L);
    private static final long color23 = ColorKt.Color(4294967295L);
    private static final long color24 = ColorKt.Color(4294638330L);
    private static final long color25 = ColorKt.Color(4294309365L);
    private static final long color26 = ColorKt.Color(4293914607L);
    private static final long color27 = ColorKt.Color(4293454056L);
    private static final long color28 = ColorKt.Color(4280166715L);
    private static final long color29 = ColorKt.Color(4294047225L);
    private static final long color30 = ColorKt.Color(4287931320L);
    /**
     * Shares its literal with color52, color70 and color71. The last two sit side by side and are
     * identical.
     */
    private static final long color31 = ColorKt.Color(4291548641L);
    private static final long color32 = ColorKt.Color(4293060848L);
    /**
     * color33 through color39 each use a literal found nowhere else in the palette, and so does
     * color44 further down.
     */
    private static final long color33 = ColorKt.Color(4283265891L);
    private static final long color34 = ColorKt.Color(4290141976L);
    private static final long color35 = ColorKt.Color(4283920267L);
    private static final long color36 = ColorKt.Color(4293423660L);
    private static final long color37 = ColorKt.Color(4289744911L);
    private static final long color38 = ColorKt.Color(4294832618L);
    private static final long color39 = ColorKt.Color(4292436495L);
    private static final long color40 = ColorKt.Color(4282865001L);
    private static final long color41 = ColorKt.Color(4279203438L);
    private static final long color42 = ColorKt.Color(4281549141L);
    private static final long color43 = ColorKt.Color(4284773515L);
    private static final long color44 = ColorKt.Color(4286083436L);
    private static final long color45 = ColorKt.Color(4280166715L);
    private static final long color46 = ColorKt.Color(4282865001L);
    private static final long color47 = ColorKt.Color(4279203438L);
    private static final long color48 = ColorKt.Color(4293060848L);
    private static final long color49 = ColorKt.Color(4291623921L);
    private static final long color50 = ColorKt.Color(4294047225L);
    private static final long color51 = ColorKt.Color(4284773515L);
    private static final long color52 = ColorKt.Color(4291548641L);
    /**
     * From color53 to color66, every literal appears only once in the palette, so each of these
     * fields is the sole holder of its color.
     */
    private static final long color53 = ColorKt.Color(4293916415L);
    private static final long color54 = ColorKt.Color(4280640491L);
    private static final long color55 = ColorKt.Color(4287874557L);
    private static final long color56 = ColorKt.Color(4293983732L);
    private static final long color57 = ColorKt.Color(4279673674L);
    private static final long color58 = ColorKt.Color(4287033260L);
    private static final long color59 = ColorKt.Color(4294966251L);
    private static final long color60 = ColorKt.Color(4292441862L);
    private static final long color61 = ColorKt.Color(4294759245L);
    private static final long color62 = ColorKt.Color(4294964456L);
    private static final long color63 = ColorKt.Color(4286137643L);
    private static final long color64 = ColorKt.Color(4293588462L);
    private static final long color65 = ColorKt.Color(4281425480L);
    private static final long color66 = ColorKt.Color(4294898418L);
    private static final long color67 = ColorKt.Color(4292617766L);
    private static final long color68 = ColorKt.Color(4294747557L);
    private static final long color69 = ColorKt.Color(4294047225L);
    private static final long color70 = ColorKt.Color(4291548641L);
    private static final long color71 = ColorKt.Color(4291548641L);

    /**
     * Returns the cached long rather than calling ColorKt.Color again, since the field is computed
     * once when the class loads.
     */
    public static final long getColor1() {
        return color1;
    }

    public static final long getColor2() {
        return color2;
    }

    public static final long getColor3() {
        return color3;
    }

    public static final long getColor4() {
        return color4;
    }

    public static final long getColor5() {
        return color5;
    }

    public static final long getColor6() {
        return color6;
    }

    public static final long getColor7() {
        return color7;
    }

    public static final long getColor8() {
        return color8;
    }

    public static final long getColor9() {
        return color9;
    }

    public static final long getColor10() {
        return color10;
    }

    public static final long getColor11() {
        return color11;
    }

    public static final long getColor12() {
        return color12;
    }

    public static final long getColor13() {
        return color13;
    }

    public static final long getColor14() {
        return color14;
    }

    public static final long getColor15() {
        return color15;
    }

    public static final long getColor16() {
        return color16;
    }

    public static final long getColor17() {
        return color17;
    }

    public static final long getColor18() {
        return color18;
    }

    public static final long getColor19() {
        return color19;
    }

    /**
     * Returns a value equal to getColor18, because both fields share one literal.
     */
    public static final long getColor20() {
        return color20;
    }

    public static final long getColor21() {
        return color21;
    }

    /**
     * Returns a value equal to getColor1, because both fields share one literal.
     */
    public static final long getColor22() {
        return color22;
    }

    /**
     * Equal to getColor2, getColor6, getColor10, getColor14 and getColor19, all built from the
     * same literal.
     */
    public static final long getColor23() {
        return color23;
    }

    public static final long getColor24() {
        return color24;
    }

    public static final long getColor25() {
        return color25;
    }

    public static final long getColor26() {
        return color26;
    }

    public static final long getColor27() {
        return color27;
    }

    /**
     * Equal to getColor4, since color28 and color4 share a literal.
     */
    public static final long getColor28() {
        return color28;
    }

    /**
     * Equal to getColor7, getColor50 and getColor69.
     */
    public static final long getColor29() {
        return color29;
    }

    public static final long getColor30() {
        return color30;
    }

    public static final long getColor31() {
        return color31;
    }

    /**
     * Equal to getColor3 and getColor48.
     */
    public static final long getColor32() {
        return color32;
    }

    public static final long getColor33() {
        return color33;
    }

    public static final long getColor34() {
        return color34;
    }

    public static final long getColor35() {
        return color35;
    }

    public static final long getColor36() {
        return color36;
    }

    public static final long getColor37() {
        return color37;
    }

    public static final long getColor38() {
        return color38;
    }

    public static final long getColor39() {
        return color39;
    }

    /**
     * Equal to getColor3 and getColor32, since all three fields share a literal.
     */
    public static final long getColor48() {
        return color48;
    }

    public static final long getColor50() {
        return color50;
    }

    /**
     * Equal to getColor5, since color51 and color5 share a literal.
     */
    public static final long getColor51() {
        return color51;
    }

    /**
     * Equal to getColor31, getColor70 and getColor71.
     */
    public static final long getColor52() {
        return color52;
    }

    public static final long getColor53() {
        return color53;
    }

    public static final long getColor54() {
        return color54;
    }

    public static final long getColor55() {
        return color55;
    }

    public static final long getColor56() {
        return color56;
    }

    public static final long getColor57() {
        return color57;
    }

    public static final long getColor58() {
        return color58;
    }

    public static final long getColor59() {
        return color59;
    }

    public static final long getColor60() {
        return color60;
    }

    public static final long getColor61() {
        return color61;
    }

    public static final long getColor62() {
        return color62;
    }

    public static final long getColor63() {
        return color63;
    }

    public static final long getColor64() {
        return color64;
    }

    public static final long getColor65() {
        return color65;
    }

    public static final long getColor66() {
        return color66;
    }

    /**
     * Equal to getColor13, since color67 and color13 share a literal.
     */
    public static final long getColor67() {
        return color67;
    }

    public static final long getColor68() {
        return color68;
    }

    public static final long getColor69() {
        return color69;
    }

    public static final long getColor70() {
        return color70;
    }

    /**
     * Equal to getColor70, getColor52 and getColor31, so the last two getters return the same
     * color.
     */
    public static final long getColor71() {
        return color71;
    }
}
