/*
 * Holds integer Android resource identifiers, grouped into nested classes by resource kind, so
 * code can pass them to resource lookups by field name instead of by literal. MainActivity is the
 * reader shown here. It takes the three shortcut fields from StringResources and DrawableResources
 * and hands them to getString and Icon.createWithResource when it builds launcher shortcuts. There
 * is no logic and no call order to respect. Each value only works while it matches an entry in the
 * packaged resources, and a stale one shows up only at run time, when getString throws
 * Resources.NotFoundException for an unknown id.
 */
package com.callenia.diaoyulao.app;

/**
 * The outer class is final and has no members of its own, so it only namespaces the nested groups.
 * Each group is reached statically, as in AppResources.StringResources.shortcutCatch.
 */
public final class AppResources {

    public static final class BoolResources {
        /**
         * These fields are public static but not final, so they are not compile-time constants.
         * Every read fetches the current value at run time, and they cannot serve as switch case
         * labels. Any code can reassign them, and all later readers in the process see the new
         * value. The same holds for every field in this class.
         */
        public static int boolOne = 2131034278;
        public static int boolTwo = 2131034279;
    }

    public static final class ColorResources {
        public static int colorOne = 2131099908;
    }

    public static final class DimenResources {
        public static int dimenA = 2131231064;
        public static int dimenB = 2131231065;
        public static int dimenC = 2131231066;
    }

    public static final class DrawableResources {
        /**
         * Drawable values rise in declaration order, and the three shortcut fields sit between the
         * lettered ones. The lettered names skip B, D and F at the positions where the shortcut
         * fields appear.
         */
        public static int drawableA = 2131165269;
        /**
         * shortcutCatch, shortcutTank and shortcutDex are the launcher shortcut icons in
         * MainActivity.
         */
        public static int shortcutCatch = 2131165327;
        public static int drawableC = 2131165328;
        public static int shortcutDex = 2131165329;
        public static int drawableE = 2131165330;
        public static int shortcutTank = 2131165331;
        public static int drawableG = 2131165332;
        public static int drawableH = 2131165334;
        public static int drawableI = 2131165335;
        public static int drawableJ = 2131165381;
        public static int drawableK = 2131165382;
        public static int drawableL = 2131165383;
        public static int drawableM = 2131165384;
        public static int drawableN = 2131165385;
        public static int drawableO = 2131165386;
        public static int drawableP = 2131165387;
    }

    public static final class LayoutResources {
        public static int layoutA = 2131427436;
    }

    public static final class MenuResources {
        public static int menuA = 2131558400;
        public static int menuB = 2131558401;
    }

    /**
     * shortcutCatch, shortcutTank and shortcutDex supply the launcher shortcut
     * labels, so renaming them needs the same change in MainActivity.
     */
    public static final class StringResources {
        /**
         * Each letter in this group has a base field and a 0 variant. A 1 variant exists for
         * uppercase A to Q and for every lowercase letter except M, N and O, where the three
         * shortcut fields appear instead. The base and 0 values are consecutive across the
         * alphabet, but the 1 variants jump: stringLowerF1 is 2131689621 while stringLowerG1 is
         * 2131689625. A value therefore cannot be inferred from its neighbours.
         */
        public static int stringUpperA = 2131689538;
        public static int stringUpperA0 = 2131689590;
        public static int stringUpperA1 = 2131689822;
        public static int stringUpperB = 2131689539;
        public static int stringUpperB0 = 2131689591;
        public static int stringUpperB1 = 2131689824;
        public static int stringUpperC = 2131689540;
        public static int stringUpperC0 = 2131689592;
        public static int stringUpperC1 = 2131689825;
        public static int stringUpperD = 2131689541;
        public static int stringUpperD0 = 2131689593;
        public static int stringUpperD1 = 2131689826;
        public static int stringUpperE = 2131689542;
        public static int stringUpperE0 = 2131689594;
        public static int stringUpperE1 = 2131689827;
        public static int stringUpperF = 2131689543;
        public static int stringUpperF0 = 2131689595;
        public static int stringUpperF1 = 2131689828;
        public static int stringUpperG = 2131689544;
        public static int stringUpperG0 = 2131689596;
        public static int stringUpperG1 = 2131689829;
        public static int stringUpperH = 2131689545;
        public static int stringUpperH0 = 2131689597;
        public static int stringUpperH1 = 2131689830;
        public static int stringUpperI = 2131689546;
        public static int stringUpperI0 = 2131689598;
        public static int stringUpperI1 = 2131689831;
        public static int stringUpperJ = 2131689547;
        public static int stringUpperJ0 = 2131689599;
        public static int stringUpperJ1 = 2131689832;
        public static int stringUpperK = 2131689548;
        public static int stringUpperK0 = 2131689600;
        public static int stringUpperK1 = 2131689833;
        public static int stringUpperL = 2131689549;
        public static int stringUpperL0 = 2131689601;
        public static int stringUpperL1 = 2131689834;
        public static int stringUpperM = 2131689550;
        public static int stringUpperM0 = 2131689602;
        public static int stringUpperM1 = 2131689835;
        public static int stringUpperN = 2131689551;
        public static int stringUpperN0 = 2131689603;
        public static int stringUpperN1 = 2131689836;
        public static int stringUpperO = 2131689552;
        public static int stringUpperO0 = 2131689604;
        public static int stringUpperO1 = 2131689837;
        public static int stringUpperP = 2131689553;
        public static int stringUpperP0 = 2131689605;
        public static int stringUpperP1 = 2131689839;
        public static int stringUpperQ = 2131689554;
        public static int stringUpperQ0 = 2131689606;
        public static int stringUpperQ1 = 2131689840;
        public static int stringUpperR = 2131689555;
        public static int stringUpperR0 = 2131689607;
        public static int stringUpperS = 2131689556;
        public static int stringUpperS0 = 2131689608;
        public static int stringUpperT = 2131689557;
        public static int stringUpperT0 = 2131689609;
        public static int stringUpperU = 2131689558;
        public static int stringUpperU0 = 2131689610;
        public static int stringUpperV = 2131689559;
        public static int stringUpperV0 = 2131689611;
        public static int stringUpperW = 2131689560;
        public static int stringUpperW0 = 2131689612;
        public static int stringUpperX = 2131689561;
        public static int stringUpperX0 = 2131689613;
        public static int stringUpperY = 2131689562;
        public static int stringUpperY0 = 2131689614;
        public static int stringUpperZ = 2131689563;
        public static int stringUpperZ0 = 2131689615;

        /**
         * The lowercase block is declared after the uppercase one yet holds the lower values,
         * starting at 2131689512 against 2131689538 for stringUpperA. Declaration order carries no
         * meaning for the ids.
         */
        public static int stringLowerA = 2131689512;
        public static int stringLowerA0 = 2131689564;
        public static int stringLowerA1 = 2131689616;
        public static int stringLowerB = 2131689513;
        public static int stringLowerB0 = 2131689565;
        public static int stringLowerB1 = 2131689617;
        public static int stringLowerC = 2131689514;
        public static int stringLowerC0 = 2131689566;
        public static int stringLowerC1 = 2131689618;
        public static int stringLowerD = 2131689515;
        public static int stringLowerD0 = 2131689567;
        public static int stringLowerD1 = 2131689619;
        public static int stringLowerE = 2131689516;
        public static int stringLowerE0 = 2131689568;
        public static int stringLowerE1 = 2131689620;
        public static int stringLowerF = 2131689517;
        public static int stringLowerF0 = 2131689569;
        public static int stringLowerF1 = 2131689621;
        public static int stringLowerG = 2131689518;
        public static int stringLowerG0 = 2131689570;
        public static int stringLowerG1 = 2131689625;
        public static int stringLowerH = 2131689519;
        public static int stringLowerH0 = 2131689571;
        public static int stringLowerH1 = 2131689773;
        public static int stringLowerI = 2131689520;
        public static int stringLowerI0 = 2131689572;
        public static int stringLowerI1 = 2131689774;
        public static int stringLowerJ = 2131689521;
        public static int stringLowerJ0 = 2131689573;
        public static int stringLowerJ1 = 2131689775;
        public static int stringLowerK = 2131689522;
        public static int stringLowerK0 = 2131689574;
        public static int stringLowerK1 = 2131689776;
        public static int stringLowerL = 2131689523;
        public static int stringLowerL0 = 2131689575;
        public static int stringLowerL1 = 2131689777;
        public static int stringLowerM = 2131689524;
        public static int stringLowerM0 = 2131689576;
        /**
         * shortcutCatch, shortcutDex and shortcutTank here share their names with fields in
         * DrawableResources but hold different values. MainActivity passes each one to getString
         * as a shortcut label. If any id is absent from the packaged resources, getString throws
         * and setupDynamicShortcuts catches the exception, so none of the three shortcuts is
         * published.
         */
        public static int shortcutCatch = 2131689793;
        public static int stringLowerN = 2131689525;
        public static int stringLowerN0 = 2131689577;
        public static int shortcutDex = 2131689794;
        public static int stringLowerO = 2131689526;
        public static int stringLowerO0 = 2131689578;
        public static int shortcutTank = 2131689795;
        public static int stringLowerP = 2131689527;
        public static int stringLowerP0 = 2131689579;
        public static int stringLowerP1 = 2131689811;
        public static int stringLowerQ = 2131689528;
        public static int stringLowerQ0 = 2131689580;
        public static int stringLowerQ1 = 2131689812;
        public static int stringLowerR = 2131689529;
        public static int stringLowerR0 = 2131689581;
        public static int stringLowerR1 = 2131689813;
        public static int stringLowerS = 2131689530;
        public static int stringLowerS0 = 2131689582;
        public static int stringLowerS1 = 2131689814;
        public static int stringLowerT = 2131689531;
        public static int stringLowerT0 = 2131689583;
        public static int stringLowerT1 = 2131689815;
        public static int stringLowerU = 2131689532;
        public static int stringLowerU0 = 2131689584;
        public static int stringLowerU1 = 2131689816;
        public static int stringLowerV = 2131689533;
        public static int stringLowerV0 = 2131689585;
        public static int stringLowerV1 = 2131689817;
        public static int stringLowerW = 2131689534;
        public static int stringLowerW0 = 2131689586;
        public static int stringLowerW1 = 2131689818;
        public static int stringLowerX = 2131689535;
        public static int stringLowerX0 = 2131689587;
        public static int stringLowerX1 = 2131689819;
        public static int stringLowerY = 2131689536;
        public static int stringLowerY0 = 2131689588;
        public static int stringLowerY1 = 2131689820;
        public static int stringLowerZ = 2131689537;
        public static int stringLowerZ0 = 2131689589;
        public static int stringLowerZ1 = 2131689821;
    }

    public static final class StyleResources {
        public static int styleA = 2131755222;
        public static int styleB = 2131755224;
    }

    public static final class StyleableResources {
        public static int styleableA = 2131886080;
        public static int styleableB = 2131886086;
        public static int styleableC = 2131886087;
        public static int styleableD = 2131886088;
        public static int styleableE = 2131886089;
        public static int styleableF = 2131886090;
        public static int styleableG = 2131886091;
    }
}
