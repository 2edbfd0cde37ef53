/*
 * Draws the fish-tank home-screen widget into an ARGB bitmap. renderTankBitmap creates the bitmap
 * and scales its canvas by density, so every later drawing call works in dp. It then hands off to
 * one of four scene painters chosen by scene type. Each scene paints either the tank interior
 * (background, weather tint, fish sprites, glass, weather effects) or a row of fish cards, then
 * overlays badges, titles and captions. Locked scenes are rendered offscreen and box-blurred, and
 * weather desaturation goes through a color-filtered layer. The static logo bitmap is the only
 * state shared between renders, and every brand badge reads it.
 */
package app.quavovel;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;

import widgetdata.ItemFormatter;
import widgetdata.DayPhase;
import widgetdata.FishSprite;
import widgetdata.TankState;
import widgetdata.TideReading;
import widgetdata.TideSchedule;
import widgetdata.TideSchedule.TidePhase;
import widgetdata.TankData;
import widgetdata.TankData.FishInfo;
import widgetdata.TankData.FishRecord;
import widgetdata.TankData.TankStatus;
import widgetdata.Weather;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the fish-tank widget scenes into bitmaps.
 */
public final class TankRenderer {

    /**
     * Layout sizes in dp. Every scene draws on a canvas that is already scaled by density, so
     * these values are never multiplied by density again.
     */
    public static final float PAD_LARGE = 14f;
    public static final float PAD_SMALL = 12f;
    public static final float TITLE_SIZE = 26f;
    public static final float BIG_SIZE = 30f;

    // Logo drawn in the brand badge
    @Nullable
    public static volatile Bitmap logo;

    /**
     * INSTANCE must stay declared above the palette fields. Static initializers run in text order,
     * and each palette color calls INSTANCE.rgbColor, so moving INSTANCE below them would leave it
     * null there and make class initialization fail.
     */
    @NotNull
    public static final TankRenderer INSTANCE = new TankRenderer();

    // Palette
    public static final int LIME = INSTANCE.rgbColor(0.78, 1.0, 0.24);
    /**
     * rgbColor truncates each channel rather than rounding it, e.g. 0.94 * 255 = 239.7 becomes
     * 239.
     */
    public static final int CYAN = INSTANCE.rgbColor(0.24, 0.94, 1.0);
    public static final int SAND = INSTANCE.rgbColor(0.75, 0.64, 0.46);
    public static final int CREAM = INSTANCE.rgbColor(1.0, 0.92, 0.71);
    public static final int DARK_BROWN = INSTANCE.rgbColor(0.21, 0.15, 0.04);
    /**
     * The only palette entry given as 0–255 integers instead of fractions, so it is built directly
     * with Color.rgb.
     */
    public static final int ORANGE = Color.rgb(255, 149, 0);

    /**
     * The field is volatile, so a logo set on one thread is visible to renders on another.
     * drawBrandBadge copies it into a local before its null check so both uses see the same
     * bitmap.
     */
    public final void setLogo(@Nullable Bitmap logoBitmap) {
        logo = logoBitmap;
    }

    @Nullable
    public final Bitmap getLogo() {
        return logo;
    }

    // ─── Public: tank render size & offscreen bitmap ─────────────

    @NotNull
    public final Bitmap renderTankBitmap(@NotNull QuavoVelState state,
                                         float widthDp, float heightDp,
                                         float density, float cornerRadiusDp) {
        // Pixel size is dp times density, truncated and forced to at least 1, e.g. 155.5 dp at
        // density 2.75 gives 427 pixels. A zero size would make createBitmap throw.
        int w = Math.max(1, (int) (widthDp * density));
        int h = Math.max(1, (int) (heightDp * density));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // After this scale, every drawing call below and in the scene painters uses dp
        // coordinates.
        canvas.scale(density, density);
        // The separate layer lets the CLEAR pass below erase pixels in this layer only. When
        // restore composites it, the corners are left transparent.
        canvas.saveLayer(0, 0, widthDp, heightDp, null);

        // MEDIUM and LARGE share one layout, and ACE and ACE_SMALL share another; drawAceScene
        // checks the scene type itself to tell the small variant apart.
        switch (state.getSceneType()) {
            case MEDIUM:
            case LARGE:
                drawMediumScene(canvas, state, widthDp, heightDp);
                break;
            case COUNTDOWN:
                drawCountdownScene(canvas, state, widthDp, heightDp);
                break;
            case CUBE:
                drawCubeScene(canvas, state, widthDp, heightDp);
                break;
            case ACE:
            case ACE_SMALL:
                drawAceScene(canvas, state, widthDp, heightDp);
                break;
        }

        // The rim is drawn before the corner cutout so that its outer edge is trimmed to the same
        // rounded shape as the scene.
        if (state.getData().isVip()) {
            drawRimRing(canvas, widthDp, heightDp, cornerRadiusDp);
        }
        Path cutout = new Path();
        // With inverse winding the path covers everything outside the rounded rectangle, so the
        // erase below clears only the corners.
        cutout.setFillType(Path.FillType.INVERSE_WINDING);
        cutout.addRoundRect(new RectF(0, 0, widthDp, heightDp), cornerRadiusDp, cornerRadiusDp, Path.Direction.CW);
        Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(cutout, erase);

        // Pops the layer saved above, compositing the scene with its cleared corners onto the
        // bitmap that is returned.
        canvas.restore();
        return bitmap;
    }

    /**
     * Paints a black base, then the tank with sprites clamped below y 32 so they clear the header.
     * On top go an optional empty hint, the header, and a bottom row with tide text.
     */
    public final void drawMediumScene(Canvas g, QuavoVelState state, float w, float h) {
        g.drawColor(Color.BLACK);
        drawTank(g, state, w, h, 32f);
        // The empty hint appears for any non-OK status. It also appears for OK status when there
        // is no tank state or the tank has no sprites.
        if (state.getData().getStatus() == TankStatus.OK) {
            TankState tank = state.getState();
            if (tank == null || tank.getSprites().isEmpty()) {
                drawEmptyHint(g, state.getData().getStatus(), w, h);
            }
        } else {
            drawEmptyHint(g, state.getData().getStatus(), w, h);
        }

        float pad = PAD_LARGE;
        drawBrandBadge(g, pad, PAD_SMALL, false, state.getData().isVip());
        drawTitle(g, w - pad, PAD_SMALL, null);

        // The bottom row is drawn only when a tide reading exists. It is laid out right to left
        // from rightX, with every baseline at h - 12.
        TankState tank = state.getState();
        if (tank != null && tank.getTide() != null) {
            float rightX = w - pad;
            // Leaves 34 units for the feed button at the bottom right.
            if (state.showFeed()) rightX -= 34f;
            TideReading tide = tank.getTide();
            float baseline = h - PAD_SMALL;
            Integer level = tide.getLevel();
            // Without a level there is no rate block, and the two-line label can use the width up
            // to rightX.
            if (level != null) {
                int rate = level;
                Paint smallLabel = createTextPaint(10f, withAlpha(Color.WHITE, 0.9), 400, false, false);
                // A level of 70 or more draws the number in lime; below 70 it draws in white.
                Paint tidePaint = createTitlePaint(rate >= 70);
                String rateText = String.valueOf(rate);
                float rateWidth = tidePaint.measureText(rateText);
                // The rate block is as wide as the wider of the number and the small caption. Both
                // are right-aligned on rightX.
                float tagWidth = Math.max(rateWidth, smallLabel.measureText("鱼口"));
                drawShadowedText(g, "鱼口", rightX - smallLabel.measureText("鱼口"), baseline - getDescent(smallLabel), smallLabel, 1.5f, 1f, 0.85);
                // The number's baseline sits above the caption: one caption text height plus 1
                // above the caption's bottom, then up by the number's own descent.
                float rateY = baseline - getTextHeight(smallLabel) - 1 - getDescent(tidePaint);
                drawShadowedText(g, rateText, rightX - rateWidth, rateY, tidePaint, 3f, 2f, 0.6);
                // Moves the right edge left past the rate block plus an 8 gap, so the tide label
                // stops before the block.
                rightX -= tagWidth + 8f;
            }
            // Max width is rightX - pad. For example, w 329 with no feed button and a 30-wide
            // block gives rightX 315 - 38 = 277, so the label may use 263.
            drawTwoLineLabel(g, tide.getTitle(), tide.getSubtitle(), pad, baseline, rightX - pad);
        }
    }

    /**
     * Builds the card entries once, draws the backdrop and cards (blurred when locked), then one
     * overlay message and the header title.
     */
    public final void drawAceScene(Canvas g, QuavoVelState state, float w, float h) {
        boolean isSmall = state.getSceneType() == SceneType.ACE_SMALL;
        g.drawColor(rgbColor(0.02, 0.024, 0.03));
        // The same list feeds both the lambda and the empty check below, so both see identical
        // entries.
        final List<FishCard> entries = buildEntries(state.getData(), isSmall);
        // The tank scene is passed as a lambda so drawWithOptionalBlur can render it into a
        // blurred offscreen bitmap when the widget is locked.
        Function1<Canvas, Unit> draw = gg -> drawTankScene(w, h, isSmall, state, entries, gg);
        drawWithOptionalBlur(g, state.isLocked(), w, h, draw);

        // Only one overlay is drawn. A lock takes priority, then a non-OK status, then an unlocked
        // OK widget with no entries.
        if (state.isLocked()) {
            drawMembershipBanner(g, "王牌展柜", isSmall, w, h);
        } else if (state.getData().getStatus() != TankStatus.OK) {
            drawEmptyHint(g, state.getData().getStatus(), w, h);
        } else if (entries.isEmpty()) {
            Paint tip = createTextPaint(12f, CREAM, 600, false, false);
            String hint = "打开 App 刷新王牌";
            float tw = tip.measureText(hint);
            // Adding baselineOffset centers the tip's text box vertically on h/2.
            g.drawText(hint, (w - tw) / 2, h / 2 + baselineOffset(tip), tip);
        }

        float headX = isSmall ? 10f : PAD_LARGE;
        float headY = isSmall ? 9f : PAD_SMALL;
        // The badge width is kept so the title can size itself to the space left of it.
        float brandW = drawBrandBadge(g, headX, headY, isSmall, state.getData().isVip());

        String title = isSmall ? "KING" : "KING'S CABINET · 王牌展柜";
        float textSize = isSmall ? 11f : 13f;
        TextPaint tp = createTextPaint(textSize, SAND, 900, true, true);
        // Letter spacing is in ems, so dividing by the size gives a fixed 1.5 or 2 dp, e.g. 2 / 13
        // ≈ 0.154 em.
        tp.setLetterSpacing(isSmall ? 1.5f / textSize : 2f / textSize);
        // The title shrinks to fit the width left after both margins, the badge and a 4 gap, but
        // never below 70% of its size. It is not ellipsized.
        shrinkTextToFit(tp, title, w - headX * 2 - brandW - 4f, 0.7f);
        float rightX = w - headX;
        // Vertically centers the title in a 14 or 18 dp row starting at headY, which matches the
        // badge's logo height.
        float baseline = headY + (isSmall ? 14f : 18f) / 2 + baselineOffset(tp);
        g.drawText(title, rightX - tp.measureText(title), baseline, tp);
    }

    /**
     * Static and returns Unit so it can serve as the Function1 body in drawAceScene. Only the
     * backdrop is desaturated to 0.7; the cards are drawn afterwards at full color.
     */
    public static Unit drawTankScene(float w, float h, boolean small, QuavoVelState state,
                                     List<FishCard> entries, Canvas g) {
        INSTANCE.drawDesaturated(g, 0.7f, w, h, () -> drawDimmedBackdrop(state, g, w, h));
        if (small) {
            // The small scene shows only the first entry. With no entries it passes null, which
            // still draws the glow.
            INSTANCE.drawMeasurementCard(g, state, entries.isEmpty() ? null : entries.get(0), w, h);
        } else {
            INSTANCE.drawTankRow(g, state, entries, w, h);
        }
        return Unit.INSTANCE;
    }

    /**
     * Draws both images with cover scaling, then a 58% black wash, whose alpha is (int)(0.58 *
     * 255) = 147.
     */
    public static Unit drawDimmedBackdrop(QuavoVelState state, Canvas g, float w, float h) {
        Bitmap background = state.getImages().getBackground();
        if (background != null) {
            INSTANCE.drawCoverBitmap(g, background, w, h);
        }
        Bitmap foregroundGlass = state.getImages().getGlassBitmap();
        if (foregroundGlass != null) {
            INSTANCE.drawCoverBitmap(g, foregroundGlass, w, h);
        }
        g.drawColor(INSTANCE.withAlpha(Color.BLACK, 0.58));
        return Unit.INSTANCE;
    }

    public final void drawMembershipBanner(Canvas g, String title, boolean compact, float w, float h) {
        float titleSize = compact ? 11f : 13f;
        TextPaint tp = createTextPaint(titleSize, CREAM, 400, false, false);
        // Letter spacing in ems divided by the text size gives exactly 1 dp between letters.
        tp.setLetterSpacing(1f / tp.getTextSize());

        float subSize = compact ? 11f : 12f;
        Paint sp = createTextPaint(subSize, DARK_BROWN, 600, false, false);

        float maxWidth = w - 16f;
        // The prefixed title is shrunk to 70% of its size if needed and then ellipsized to fit w -
        // 16. ellipsizeText also changes tp's size, and that size is used for the measurements
        // below.
        String title2 = ellipsizeText(tp, "会员专属 · " + title, maxWidth, 0.7f);

        float gap = compact ? 6f : 8f;
        float boxH = getTextHeight(sp) + 10f;
        float boxW = sp.measureText("开通会员解锁") + (compact ? 20f : 28f);
        float totalH = getTextHeight(tp) + gap + boxH;
        // startY is the space left after the block. The block starts at startY / 2, which centers
        // it vertically. For example, h 155 and totalH 50 put it from 52.5 to 102.5.
        float startY = h - totalH;

        float tx = (w - tp.measureText(title2)) / 2;
        // A baseline of top minus ascent places the top of the title's text box exactly at startY
        // / 2.
        drawShadowedText(g, title2, tx, startY / 2 - tp.getFontMetrics().ascent, tp, 2f, 1f, 0.6);

        float yBtn = startY / 2 + getTextHeight(tp) + gap;
        RectF btn = new RectF((w - boxW) / 2, yBtn, (w + boxW) / 2, yBtn + boxH);
        // A radius of half the height gives the button fully round ends.
        float rBtn = boxH / 2f;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new LinearGradient(btn.left, btn.top, btn.right, btn.bottom,
                CREAM, SAND, Shader.TileMode.CLAMP));
        g.drawRoundRect(btn, rBtn, rBtn, fill);
        g.drawText("开通会员解锁", (w - sp.measureText("开通会员解锁")) / 2, btn.centerY() + baselineOffset(sp), sp);
    }

    /**
     * Draws the tank layer (blurred when locked), then an overlay message, the header with peak
     * time, and a bottom caption with a clock or countdown.
     */
    public final void drawCountdownScene(Canvas g, QuavoVelState state, float w, float h) {
        g.drawColor(Color.BLACK);
        // drawTankLayer places sprites below y 32, the same as the medium scene.
        drawWithOptionalBlur(g, state.isLocked(), w, h, gg -> drawTankLayer(state, w, h, gg));
        TideSchedule schedule = state.getSchedule();
        boolean locked = state.isLocked();
        if (locked) {
            drawMembershipBanner(g, "鱼口倒计时", false, w, h);
        } else if (state.getData().getStatus() != TankStatus.OK) {
            drawEmptyHint(g, state.getData().getStatus(), w, h);
        }

        float rightX = w - PAD_LARGE;
        float topY = PAD_SMALL;
        float bottomY = h - PAD_SMALL;

        // Brand badge on the left
        drawBrandBadge(g, PAD_LARGE, PAD_SMALL, false, state.getData().isVip());

        // phase is null when there is no schedule. The time then reads "--:--:--" and the caption
        // falls back to its BEFORE text.
        TidePhase phase = schedule != null ? schedule.getPhase() : null;
        // The peak time appears under the title only on an unlocked widget with a schedule.
        Pair<String, String> todayText = !locked && schedule != null
                ? TuplesKt.to("今日鱼口 · 高峰 ", formatClock(schedule.getPeakTime(), state.getTimeZone()))
                : null;
        // A null pair makes drawTitle draw only the title line.
        drawTitle(g, rightX, topY, todayText);

        // A locked widget shows only the banner, with no countdown text.
        if (locked) return;

        // The time turns lime while a schedule exists and its phase is BEFORE or DURING.
        boolean highlight = schedule != null && schedule.getPhase() != TidePhase.OVER;
        TextPaint timePaint = createTitlePaint(highlight);
        // timeY is the top of the big time's text box. The caption is placed above it even when
        // the time itself is not drawn.
        float timeY = bottomY - getTextHeight(timePaint);
        // When showCountdown is true, this method draws no time text, only the caption above the
        // reserved space.
        if (!state.showCountdown()) {
            // BEFORE shows the peak clock time, DURING the end time, and OVER a fixed word.
            // schedule is non-null whenever phase is, so these calls are reached only with a
            // schedule.
            String timeText = phase == null ? "--:--:--" : switch (phase) {
                case BEFORE -> formatClock(schedule.getPeakTime(), state.getTimeZone());
                case DURING -> formatClock(schedule.endTime(), state.getTimeZone());
                case OVER -> "已过";
            };
            drawShadowedText(g, timeText, PAD_LARGE, bottomY - getDescent(timePaint), timePaint, 3f, 2f, 0.6);
        }

        String caption = phase == null ? "距鱼口高峰" : switch (phase) {
            case BEFORE -> "距鱼口高峰";
            case DURING -> "鱼口高峰中，持续到";
            case OVER -> "今天的鱼口高峰";
        };
        Paint smallPaint = createTextPaint(10f, LIME, 400, false, false);
        smallPaint.setLetterSpacing(0.1f);
        // The caption's baseline sits 2 above the time's text box.
        drawShadowedText(g, caption, PAD_LARGE, timeY - 2 - getDescent(smallPaint), smallPaint, 1.5f, 1f, 0.85);
    }

    /**
     * Paints a dark gradient, renders the tank into a rounded offscreen square, tilts it in
     * perspective, and adds the badge and a status hint.
     */
    public final void drawCubeScene(Canvas g, QuavoVelState state, float w, float h) {
        Paint bgPaint = new Paint();
        bgPaint.setShader(new LinearGradient(0, 0, 0, h,
                rgbColor(0.06, 0.08, 0.11),
                rgbColor(0.03, 0.04, 0.06),
                Shader.TileMode.CLAMP));
        g.drawRect(0, 0, w, h, bgPaint);
        // The tank square is 70% of the shorter side, e.g. 108.5 on a 155 × 155 widget.
        float size = Math.min(w, h) * 0.7f;

        // Render the tank into an offscreen bitmap at the canvas's current scale.
        float density = getCanvasScale(g);
        // The offscreen bitmap is sized at the canvas's current scale, so the tank is as sharp as
        // the rest of the widget before it is tilted.
        int pw = Math.max(1, (int) (size * density));
        Bitmap sceneBitmap = Bitmap.createBitmap(pw, pw, Bitmap.Config.ARGB_8888);
        Canvas bc = new Canvas(sceneBitmap);
        bc.scale(density, density);
        // save and restore bracket the rounded clip, so the border stroke drawn after restore is
        // not cut by it.
        bc.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, size, size), 6f, 6f, Path.Direction.CW);
        bc.clipPath(clip);

        // A tankTopY of 0 lets sprites clamp to the whole square instead of leaving header room.
        drawTank(bc, state, size, size, 0f);

        bc.restore();
        // Insetting by 0.75, half the 1.5 stroke width, keeps the whole border stroke inside the
        // bitmap.
        RectF borderRect = new RectF(0.75f, 0.75f, size - 0.75f, size - 0.75f);
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.5f);
        borderPaint.setShader(new LinearGradient(0, 0, size, size,
                withAlpha(Color.WHITE, 0.7),
                withAlpha(Color.WHITE, 0.15),
                Shader.TileMode.CLAMP));
        bc.drawRoundRect(borderRect, 6f, 6f, borderPaint);

        // Perspective placement of the tank bitmap
        Matrix portrait = new Matrix();
        Camera camera = new Camera();
        // The camera distance is proportional to size, so the perspective strength stays the same
        // whatever the cube size.
        float distanceDp = -size * 1.06f / 72f;
        camera.setLocation(0, 0, distanceDp);
        camera.rotateY(15.52f);
        camera.rotateX(-3.84f);
        camera.getMatrix(portrait);
        // preTranslate moves the square's center to the origin so the rotations pivot about it.
        // postTranslate then puts that center at (w / 2, 0.56 h).
        portrait.preTranslate(-size / 2, -size / 2);
        portrait.postTranslate(w / 2, 0.56f * h);

        g.save();
        g.concat(portrait);
        // The bitmap has pw pixels but is drawn into a size × size dp rect, which maps it back to
        // dp before the perspective matrix applies.
        g.drawBitmap(sceneBitmap, null, new RectF(0, 0, size, size),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        g.restore();
        sceneBitmap.recycle();

        drawBrandBadge(g, 10f, 9f, true, state.getData().isVip());

        // EMPTY gets one hint text, and every other non-OK status gets the other.
        if (state.getData().getStatus() != TankStatus.OK) {
            Paint hintPaint = createTextPaint(11f, withAlpha(Color.WHITE, 0.85), 600, false, false);
            String hintText = state.getData().getStatus() == TankStatus.EMPTY ? "去拍鱼" : "登录看鱼";
            float hw = hintPaint.measureText(hintText);
            g.drawText(hintText, (w - hw) / 2, h - 8f - getDescent(hintPaint), hintPaint);
        }
    }

    /**
     * Static adapter that returns Unit so drawTank can be passed to drawWithOptionalBlur as a
     * Function1, with the top at 32.
     */
    public static Unit drawTankLayer(QuavoVelState state, float w, float h, Canvas gg) {
        INSTANCE.drawTank(gg, state, w, h, 32f);
        return Unit.INSTANCE;
    }

    public final float getCanvasScale(Canvas g) {
        // Horizontal scale of the canvas's current matrix, at least 1.
        float[] values = new float[9];
        g.getMatrix().getValues(values);
        // Under renderTankBitmap's scale this equals density. The lower bound of 1 keeps offscreen
        // bitmaps at one pixel per dp or more.
        return Math.max(1f, values[Matrix.MSCALE_X]);
    }

    // ─── Tank interior ────────────────────────────────────────────

    public final void drawTank(Canvas g, QuavoVelState state, float w, float h, final float tankTopY) {
        final TankState tank = state.getState();
        // Without tank state the saturation is 1, which skips the filter layer entirely.
        float saturation = tank != null ? weatherSaturation(tank, state.getWeatherCode()) : 1f;
        drawDesaturated(g, saturation, w, h, () -> {
            drawTankContents(state, g, w, h, tank, tankTopY);
            return Unit.INSTANCE;
        });
    }

    public final float weatherSaturation(TankState tank, String weatherCode) {
        if (tank.getWeather() != null) {
            switch (tank.getWeather()) {
                case RAIN:
                    // The code is compared case-insensitively. LIGHT_RAIN gives 0.75, and any
                    // other code, including null, gives 0.55.
                    return !"LIGHT_RAIN".equals(weatherCode != null ? weatherCode.toUpperCase(Locale.ROOT) : null) ? 0.55f : 0.75f;
                case FOG: return 0.6f;
                case CLOUDY: return 0.65f;
                default:
            }
        }
        // Other weather values, or no weather, fall through to the waves check.
        if (tank.hasWaves()) return 0.9f;
        return 1f;
    }

    public static Unit drawTankContents(QuavoVelState state, Canvas g, float w, float h, final TankState tank, final float tankTopY) {
        Bitmap background = state.getImages().getBackground();
        if (background != null) {
            INSTANCE.drawCoverBitmap(g, background, w, h);
        } else {
            Paint selfGrad = new Paint();
            selfGrad.setShader(new LinearGradient(0, 0, 0, h,
                    INSTANCE.rgbColor(0.05, 0.22, 0.27),
                    INSTANCE.rgbColor(0.02, 0.06, 0.09),
                    Shader.TileMode.CLAMP));
            g.drawRect(0, 0, w, h, selfGrad);
        }

        // Without tank state only the background is drawn.
        if (tank != null) {
            INSTANCE.drawWeatherTint(g, tank, w, h);

            Bitmap foregroundGlass = state.getImages().getGlassBitmap();
            if (foregroundGlass != null) {
                // When glass exists, sprites with isFront set are drawn first so the glass covers
                // them. The remaining sprites are drawn after the glass, on top of it.
                List<FishSprite> frontSprites = new ArrayList<>();
                for (FishSprite s : tank.getSprites()) if (s.isFront()) frontSprites.add(s);
                INSTANCE.drawFishSprites(g, state, tank, frontSprites, w, h, tankTopY);

                // The glass gets its own layer so the SRC_ATOP tint colors only glass pixels and
                // leaves the sprites and background beneath untouched.
                g.saveLayer(0, 0, w, h, null);
                if (tank.hasWaves()) {
                    // With waves the glass is sheared horizontally (see skewMatrix) before
                    // drawing.
                    g.concat(INSTANCE.skewMatrix(h));
                }
                INSTANCE.drawCoverBitmap(g, foregroundGlass, w, h);
                Integer tint = INSTANCE.weatherTintColor(tank);
                if (tint != null) {
                    Paint tintPaint = new Paint();
                    tintPaint.setColor(tint);
                    tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    g.drawRect(0, 0, w, h, tintPaint);
                }
                g.restore();

                List<FishSprite> backSprites = new ArrayList<>();
                for (FishSprite s : tank.getSprites()) if (!s.isFront()) backSprites.add(s);
                INSTANCE.drawFishSprites(g, state, tank, backSprites, w, h, tankTopY);
            } else {
                INSTANCE.drawFishSprites(g, state, tank, tank.getSprites(), w, h, tankTopY);
            }

            // Weather effects and bubbles come last, so they sit above sprites and glass.
            INSTANCE.drawWeatherEffects(g, tank, state.getWeatherCode(), w, h);

            Number bubbleOffset = tank.getBubbleOffset();
            if (bubbleOffset != null) {
                // bubbleOffset is a fraction of the width, e.g. 0.25 on a 300-wide tank puts
                // bubbles at x 75, starting at y 0.2 h.
                INSTANCE.drawBubbles(g, (float) (bubbleOffset.doubleValue() * w), 0.2f * h);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * A dimmed tank wins over any day phase, then night, dawn and dusk are checked in that order.
     * Any other phase gives null and no tint.
     */
    public final Integer weatherTintColor(TankState tank) {
        if (tank.isDimmed()) return withAlpha(Color.BLACK, 0.55);
        if (tank.getDayPhase() == DayPhase.NIGHT) return withAlpha(rgbColor(0.02, 0.04, 0.12), 0.35);
        if (tank.getDayPhase() == DayPhase.DAWN) return withAlpha(ORANGE, 0.1);
        if (tank.getDayPhase() == DayPhase.DUSK) return withAlpha(rgbColor(0.9, 0.4, 0.2), 0.14);
        return null;
    }

    /**
     * Tints the whole scene. drawTankContents applies the same color a second time to the glass
     * pixels only.
     */
    public final void drawWeatherTint(Canvas g, TankState tank, float w, float h) {
        Integer color = weatherTintColor(tank);
        if (color != null) {
            Paint p = new Paint();
            p.setColor(color);
            g.drawRect(0, 0, w, h, p);
        }
    }

    // ─── Fish sprites ────────────────────────────────────────────

    public final void drawFishSprites(Canvas g, QuavoVelState state, TankState tank, List<FishSprite> sprites, float w, float h, float tankTopY) {
        // Dimmed sprites are drawn at alpha (int)(255 * 0.55) = 140.
        double alpha = tank.isDimmed() ? 0.55 : 1.0;
        for (FishSprite s : sprites) {
            Bitmap bmp = state.getImages().getFishBitmaps().get(s.getImageKey());
            if (bmp != null) {
                // Width is a fraction of the tank width and height keeps the bitmap's aspect. For
                // example, scale 0.2 on 300 gives 60 wide, and a 200 × 100 bitmap then gives 30
                // high.
                float fw = (float) (s.getScale() * w);
                float fh = bmp.getHeight() * fw / bmp.getWidth();
                Pair<Float, Float> pos = clampPosition(s, fw, fh, w, h, tankTopY);
                float cx = pos.getFirst();
                float cy = pos.getSecond();

                g.save();
                g.translate(cx, cy);
                // The flip mirrors about the sprite's center because the translate to that center
                // happens first.
                if (s.isFlipped()) g.scale(-1, 1);
                RectF dst = new RectF(-fw / 2, -fh / 2, fw / 2, fh / 2);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                p.setAlpha((int) (255 * alpha));
                g.drawBitmap(bmp, null, dst, p);
                g.restore();
            } else {
                // With no bitmap, the name comes from the first FishInfo whose id equals the
                // sprite kind, with a fixed fallback text.
                String name = null;
                for (FishInfo info : state.getData().getFishInfos()) {
                    if (Objects.equals(info.getId(), s.getKind())) { name = info.getName(); break; }
                }
                if (name == null) name = "鱼";
                float fw = (float) (s.getScale() * w);
                // The name tag is clamped as if it were fw wide and fw / 2 tall.
                Pair<Float, Float> pos = clampPosition(s, fw, fw / 2, w, h, tankTopY);
                drawNameTag(g, name, pos.getFirst(), pos.getSecond(), alpha);
            }
        }
    }

    public final Pair<Float, Float> clampPosition(FishSprite s, float fw, float fh, float w, float h, float tankTopY) {
        float cx = (float) (s.getX() * w);
        float cy = (float) (s.getY() * h);
        // Horizontal clamping applies only when the sprite is narrower than the tank. For example,
        // w 300, fw 60 and x 0.95 give 285, which clamps to 270.
        if (fw < w) {
            float hw = fw / 2;
            cx = Math.min(Math.max(cx, hw), w - hw);
        }
        // Vertically, the center stays between tankTopY plus half the height and h minus half the
        // height. No vertical clamp happens when the sprite doesn't fit below tankTopY.
        if (tankTopY + fh < h) {
            float hh = fh / 2;
            cy = Math.min(Math.max(cy, tankTopY + hh), h - hh);
        }
        return TuplesKt.to(cx, cy);
    }

    // ─── Rim + glow ──────────────────────────────────────────────

    public final void drawRimRing(Canvas g, float w, float h, float cornerRadius) {
        // The first and last stops are the same color, so no seam shows where the sweep wraps
        // around.
        int[] gradColors = {
                rgbColor(1, 0.91, 0.66),
                SAND,
                rgbColor(0.49, 0.94, 1.0),
                rgbColor(0.78, 0.65, 1.0),
                rgbColor(1.0, 0.82, 0.91),
                SAND,
                rgbColor(1, 0.91, 0.66)
        };
        Shader shader = new SweepGradient(w / 2, h / 2, gradColors, null);
        Matrix m = new Matrix();
        // Rotating the shader moves the sweep's start to 110 degrees around the center.
        m.setRotate(110, w / 2, h / 2);
        shader.setLocalMatrix(m);
        // An inset of 2 with a 2-wide stroke covers 1 to 3 in from the edge. The radius shrinks by
        // 2 to follow the outer rounding and never goes below 0.
        RectF rect = new RectF(2, 2, w - 2, h - 2);
        float r = Math.max(0, cornerRadius - 2);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setShader(shader);
        g.drawRoundRect(rect, r, r, p);
    }

    public final void drawGlowOval(Canvas g, float cx, float cy, float width, float height) {
        // A circle of diameter width is scaled vertically by height / width, giving a width ×
        // height oval, e.g. 120 × 150 uses a factor of 1.25.
        float ry = height / width;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient fades from 22% cream at the center to transparent at a radius of 0.6 ×
        // width.
        p.setShader(new RadialGradient(0, 0, width * 0.6f, withAlpha(CREAM, 0.22),
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
        g.save();
        g.translate(cx, cy);
        g.scale(1, ry);
        g.drawOval(new RectF(-width / 2, -width / 2, width / 2, width / 2), p);
        g.restore();
    }

    // ─── Weather effects ─────────────────────────────────────────

    public final void drawWeatherEffects(Canvas g, TankState tank, String weatherCode, float w, float h) {
        // Heavy rain follows the same rule as weatherSaturation: rain with any code other than
        // LIGHT_RAIN.
        boolean heavyRain = tank.getWeather() == Weather.RAIN
                && !"LIGHT_RAIN".equals(weatherCode != null ? weatherCode.toUpperCase(Locale.ROOT) : null);

        // A dimmed tank skips the wash, but the rain, fog and snow drawings below are still drawn.
        if (!tank.isDimmed() && tank.getWeather() != null) {
            switch (tank.getWeather()) {
                case RAIN:
                    g.drawColor(withAlpha(rgbColor(0.16, 0.24, 0.31), heavyRain ? 0.45 : 0.25));
                    break;
                case CLOUDY:
                    g.drawColor(withAlpha(Color.BLACK, 0.15));
                    break;
                default:
            }
        }

        if (tank.getWeather() != null) {
            switch (tank.getWeather()) {
                case RAIN: {
                    // Heavy rain gets 16 shapes and light rain 9. The path is seeded the same on
                    // every call, so shapes stay put between renders.
                    Path bubblePath = buildBubblePath(heavyRain ? 16 : 9, heavyRain, w);
                    Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bp.setStyle(Paint.Style.STROKE);
                    bp.setStrokeWidth(1f);
                    bp.setColor(withAlpha(rgbColor(0.9, 0.97, 1.0), 0.55));
                    g.drawPath(bubblePath, bp);
                    break;
                }
                case FOG: {
                    int white = rgbColor(0.88, 0.91, 0.93);
                    Paint fogPaint = new Paint();
                    fogPaint.setShader(new LinearGradient(0, 0, 0, h,
                            new int[]{withAlpha(white, 0.55), withAlpha(white, 0.25), withAlpha(white, 0.35)},
                            new float[]{0f, 0.6f, 1f},
                            Shader.TileMode.CLAMP));
                    g.drawRect(0, 0, w, h, fogPaint);
                    break;
                }
                case SNOW: {
                    Paint snow = new Paint(Paint.ANTI_ALIAS_FLAG);
                    snow.setColor(withAlpha(Color.WHITE, 0.7));
                    for (int i = 0; i < 14; i++) {
                        // The 14 flakes sit at fixed spots: i*37%100 percent across and i*53%30
                        // percent down, so all are in the top 30%. For example, i 3 lands at 11%
                        // across and 9% down.
                        float sx = (i * 37 % 100) * w / 100f;
                        float sy = (i * 53 % 30) * h / 100f;
                        g.drawCircle(sx, sy, 1.5f, snow);
                    }
                    break;
                }
                default:
            }
        }

        if (tank.hasWaves()) {
            float baseY = 10f;
            // A lower control point makes a taller crest: 8 above the baseline for heavy rain and
            // 6 otherwise.
            float controlY = heavyRain ? 2f : 4f;
            Path wave = buildWavePath(w, baseY, controlY);
            g.save();

            Paint up = new Paint(Paint.ANTI_ALIAS_FLAG);
            up.setStyle(Paint.Style.STROKE);
            up.setStrokeWidth(1.4f);
            up.setColor(withAlpha(rgbColor(0.92, 0.98, 1.0), 0.6));
            g.drawPath(wave, up);

            // A second, fainter copy shifted left 7 and down 6 gives a trailing wave line.
            g.translate(-7f, 6f);
            Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
            back.setStyle(Paint.Style.STROKE);
            back.setStrokeWidth(1f);
            back.setColor(withAlpha(rgbColor(0.92, 0.98, 1.0), 0.3));
            g.drawPath(wave, back);
            g.restore();
        }

        if (tank.hasSun()) {
            float sunX = 0.77f * w;
            g.save();
            g.translate(sunX, 6f);
            // The squash turns the 30-radius glow into an ellipse 60 wide and 24 tall, centered at
            // 0.77 w, y 6.
            g.scale(1, 0.4f);
            Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sunPaint.setShader(new RadialGradient(0, 0, 30f, withAlpha(rgbColor(1, 0.97, 0.86), 0.55),
                    Color.TRANSPARENT, Shader.TileMode.CLAMP));
            sunPaint.setMaskFilter(new BlurMaskFilter(2f, BlurMaskFilter.Blur.NORMAL));
            g.drawCircle(0, 0, 30f, sunPaint);
            g.restore();
        }
    }

    /**
     * Each segment is 14 wide with its control point midway at controlY. The loop runs while x ≤
     * w, so the path can extend up to 14 past w, e.g. w 30 ends at 42.
     */
    public final Path buildWavePath(float w, float baseY, float controlY) {
        Path p = new Path();
        float dx = 14f;
        p.moveTo(0, baseY);
        for (float x = 0; x <= w; x += dx) {
            p.quadTo(x + 7f, controlY, x + dx, baseY);
        }
        return p;
    }

    /**
     * Each shape is an outer flattened ellipse plus a smaller inner one. Every shape takes three
     * random draws in a fixed order, and the seed restarts at 7, so equal arguments give an
     * identical path.
     */
    public final Path buildBubblePath(int count, boolean heavy, float w) {
        Path p = new Path();
        long[] seed = {7L};
        for (int i = 0; i < count; i++) {
            // x falls in [8, w − 8) and y in [5, 21).
            float x = 8f + nextRandom(seed) * (w - 16f);
            float y = 5f + nextRandom(seed) * 16f;
            float maj = heavy ? 10f + nextRandom(seed) * 16f : 6f + nextRandom(seed) * 8f;
            // The minor radius is 0.28 of the major, so each shape is a flat ellipse.
            float min = maj * 0.28f;
            RectF rect = new RectF(x - maj, y - min, x + maj, y + min);
            p.addOval(rect, Path.Direction.CW);
            RectF inner = new RectF(x - maj * 0.5f, y - maj * 0.14f, x + maj * 0.5f, y + maj * 0.14f);
            p.addOval(inner, Path.Direction.CW);
        }
        return p;
    }

    // Linear congruential generator step; returns a value in [0, 1).
    private static float nextRandom(long[] seed) {
        // Updates the one-element array in place so successive calls advance the same sequence.
        seed[0] = seed[0] * 6364136223846793005L + 1442695040888963407L;
        return (seed[0] >>> 33) / 2.1474836E9F;
    }

    /**
     * Draws six dots at fixed offsets. x is ox + (i*7)%24 − 12, giving −12, −5, 2, 9, −8, −1; y
     * steps 6 down from oy.
     */
    public final void drawBubbles(Canvas g, float ox, float oy) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(LIME);
        for (int i = 0; i < 6; i++) {
            float x = ox - 12 + (i * 7) % 24;
            float y = oy + i * 6;
            g.drawCircle(x, y, 2f, p);
        }
    }

    public final void drawDesaturated(Canvas g, float saturation, float w, float h, Function0<Unit> body) {
        // At full saturation no layer is allocated.
        if (saturation >= 1f) { body.invoke(); return; }
        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        // The paint's color filter is applied when restore composites the layer, so everything
        // body draws is desaturated together.
        g.saveLayer(0, 0, w, h, p);
        body.invoke();
        g.restore();
    }

    public final void drawWithOptionalBlur(Canvas g, boolean blur, float w, float h,
                                           Function1<? super Canvas, Unit> body) {
        if (!blur) {
            body.invoke(g);
            return;
        }
        // The bitmap is w × h pixels with an identity matrix, so body draws one pixel per dp.
        // Drawing it into the w × h rect under g's density scale then enlarges it, which the blur
        // hides. Both sides are at least 1.
        Bitmap temp = Bitmap.createBitmap(Math.max(1, (int) w), Math.max(1, (int) h), Bitmap.Config.ARGB_8888);
        Canvas tc = new Canvas(temp);
        body.invoke(tc);
        // Three box passes of radius 3, each horizontal then vertical, give a smoother blur than
        // one pass.
        for (int i = 0; i < 3; i++) INSTANCE.blurBitmap(temp, 3);
        g.drawBitmap(temp, null, new RectF(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        temp.recycle();
        // A 50% black wash over the blurred image is what makes the locked banner readable.
        g.drawColor(withAlpha(Color.BLACK, 0.5));
    }

    // ─── Cards ───────────────────────────────────────────────────

    public final void drawTankRow(Canvas g, QuavoVelState state, List<FishCard> entries, float w, float h) {
        List<Double> weights = ItemFormatter.INSTANCE.splitWeights(entries.size());
        // Each card gets an equal slot. The max of 1 avoids division by zero for an empty list.
        float perCard = w / Math.max(entries.size(), 1);
        int i = 0;
        for (FishCard entry : entries) {
            float cx = (float) (weights.get(i) * w);
            float glowWidth = 120f;
            float glowHeight = 150f;
            // The glow is centered at y 62, the fish image at y 74, and the card text block 32
            // above the bottom.
            INSTANCE.drawGlowOval(g, cx, 62, glowWidth, glowHeight);
            // Images are at most 80% of the slot and never wider than 120.
            float imgW = Math.min(perCard * 0.8f, 120f);
            float imgH = 62f;
            INSTANCE.drawFishImage(g, state, entry, cx, 74f, imgW, imgH);
            INSTANCE.drawSmallMeasurementCard(g, entry, cx, h - 32f, perCard - 12f);
            i++;
        }
    }

    public final void drawMeasurementCard(Canvas g, QuavoVelState state, FishCard entry, float w, float h) {
        // The glow is drawn even with no entry, so an empty small scene still has it.
        drawGlowOval(g, w / 2, h * 0.38f, 130f, 150f);
        if (entry == null) return;

        drawFishImage(g, state, entry, w / 2, h * 0.45f, w * 0.74f, h * 0.42f);

        TextPaint numberPaint = createTextPaint(TITLE_SIZE, CREAM, 900, true, true);
        TextPaint unitPaint = createTextPaint(13f, CREAM, 900, true, true);
        TextPaint detailPaint = createTextPaint(10f, withAlpha(CREAM, 0.5), 600, true, true);
        TextPaint labelPaint = createTextPaint(10f, withAlpha(CREAM, 0.75), 400, false, false);
        labelPaint.setLetterSpacing(0.05f);

        float maxWidth = w - 24f;
        // Cards without a length, such as non-VIP ones, show "--".
        String valueText = entry.getLength() != null ? entry.getLength() : "--";
        float numWidth = numberPaint.measureText(valueText);
        float uwidth = unitPaint.measureText("cm");
        // The detail and its 6 gap count toward the width only when the detail is non-empty.
        float dwidth = entry.getDetail().isEmpty() ? 0f : detailPaint.measureText(entry.getDetail()) + 6f;
        float totalW = numWidth + uwidth + dwidth;
        if (totalW > maxWidth) {
            // One factor scales all three paints, floored at 0.7. For example, maxWidth 140 and
            // totalW 160 give 0.875, while totalW 250 gives 0.7 and the row stays wider than
            // maxWidth.
            float scale = Math.max(0.7f, maxWidth / totalW);
            List<TextPaint> fonts = new ArrayList<>();
            fonts.add(numberPaint);
            fonts.add(unitPaint);
            fonts.add(detailPaint);
            for (Paint pt : fonts) pt.setTextSize(pt.getTextSize() * scale);
        }

        // The number row's baseline sits 10 above the bottom plus the number's descent.
        float baseline = h - 10f - getDescent(numberPaint);
        float startX = 12f;

        g.drawText(valueText, startX, baseline, numberPaint);
        startX += numberPaint.measureText(valueText);

        g.drawText("cm", startX, baseline, unitPaint);
        startX += unitPaint.measureText("cm") + 6f;

        if (entry.getDetail().length() > 0) {
            // The detail is ellipsized into whatever remains between startX and w - 12.
            String detail = ellipsizeText(detailPaint, entry.getDetail(), w - 12f - startX, 1f);
            g.drawText(detail, startX, baseline, detailPaint);
        }

        String label = ellipsizeText(labelPaint, entry.getName(), maxWidth, 0.7f);
        // The label line sits above the number: at the number's text top (baseline plus ascent),
        // minus 1, minus the label's descent.
        float labelY = baseline + numberPaint.getFontMetrics().ascent - 1f - getDescent(labelPaint);
        g.drawText(label, 12f, labelY, labelPaint);
    }

    public final void drawSmallMeasurementCard(Canvas g, FishCard entry, float cx, float centerY, float width) {
        Paint numberPaint = createTextPaint(17f, CREAM, 900, true, true);
        Paint unitPaint = createTextPaint(11f, CREAM, 900, true, true);
        TextPaint labelPaint = createTextPaint(9.5f, withAlpha(CREAM, 0.75), 400, false, false);
        labelPaint.setLetterSpacing(0.05263158f);
        TextPaint detailPaint = createTextPaint(10f, withAlpha(CREAM, 0.5), 600, true, true);

        String valueText = entry.getLength() != null ? entry.getLength() : "--";
        float totalNumber = numberPaint.measureText(valueText) + unitPaint.measureText("cm");
        // The max of 1 avoids division by zero. For example, width 88 and total 110 give 0.8, and
        // total 200 gives 0.44, which is raised to 0.7.
        float scale = Math.min(1f, width / Math.max(totalNumber, 1f));
        scale = RangesKt.coerceAtLeast(scale, 0.7f);
        numberPaint.setTextSize(numberPaint.getTextSize() * scale);
        unitPaint.setTextSize(unitPaint.getTextSize() * scale);
        // The name is shrunk to 70% of its size if needed and then ellipsized within the card
        // width.
        String weightText = ellipsizeText(labelPaint, entry.getName(), width, 0.7f);
        String detailText = entry.getDetail().length() == 0 ? "" :
                ellipsizeText(detailPaint, entry.getDetail(), width, 0.7f);

        // Stack height is the number, a 4 gap, a 1 gap, the label, and the optional detail plus 1.
        // It uses the already-scaled number size and centers the stack on centerY.
        float totalHeight = getTextHeight(numberPaint) + 4f + 1f + getTextHeight(labelPaint)
                + (detailText.length() == 0 ? 0f : getTextHeight(detailPaint) + 1f);
        float top = centerY - totalHeight / 2;
        float left = cx - width / 2;
        float right = cx + width / 2;
        float y = top + 1f;
        Paint line = new Paint();
        line.setColor(withAlpha(SAND, 0.55));
        // A 1-unit sand hairline marks the top of the stack.
        g.drawRect(left, top, right, y, line);

        float numberY = top + 4f;
        float numberWidth = numberPaint.measureText(valueText) + unitPaint.measureText("cm");
        float baseLineY = numberY - numberPaint.getFontMetrics().ascent;
        // The number and its unit are centered together on cx.
        float lineStartX = cx - numberWidth / 2;

        g.drawText(valueText, lineStartX, baseLineY, numberPaint);
        g.drawText("cm", lineStartX + numberPaint.measureText(valueText), baseLineY, unitPaint);

        float labelY = numberY + getTextHeight(numberPaint) + 1f;
        g.drawText(weightText, cx - labelPaint.measureText(weightText) / 2, labelY - labelPaint.getFontMetrics().ascent, labelPaint);

        float detailY = labelY + getTextHeight(labelPaint) + 1f;
        if (detailText.length() > 0) {
            g.drawText(detailText, cx - detailPaint.measureText(detailText) / 2, detailY - detailPaint.getFontMetrics().ascent, detailPaint);
        }
    }

    public final void drawFishImage(Canvas g, QuavoVelState state, FishCard entry, float centerX, float centerY, float maxWidth, float maxHeight) {
        Bitmap bitmap = state.getImages().getFishBitmaps().get(entry.getImage());
        if (bitmap == null) {
            drawNameTag(g, entry.getName(), centerX, centerY, 1.0);
            return;
        }
        // The image fits inside the box with its aspect kept. For example, 200 × 100 in 120 × 62
        // gives min(0.6, 0.62) = 0.6, so 120 × 60.
        float ratio = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        float scaledW = bitmap.getWidth() * ratio;
        float scaledH = bitmap.getHeight() * ratio;
        RectF rect = new RectF(centerX - scaledW / 2, centerY - scaledH / 2,
                centerX + scaledW / 2, centerY + scaledH / 2);
        // The alpha-only copy is colored by each paint. It draws first as a blurred cream halo,
        // then as a dark shadow 6 lower, and both come before the fish so the fish sits on top.
        Bitmap alphaBitmap = bitmap.extractAlpha();
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shadow.setColor(withAlpha(CREAM, 0.18));
        shadow.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
        g.drawBitmap(alphaBitmap, null, rect, shadow);
        Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        dark.setColor(withAlpha(Color.BLACK, 0.6));
        dark.setMaskFilter(new BlurMaskFilter(4f, BlurMaskFilter.Blur.NORMAL));
        RectF darkRect = new RectF(rect.left, rect.top + 6f, rect.right, rect.bottom + 6f);
        g.drawBitmap(alphaBitmap, null, darkRect, dark);
        alphaBitmap.recycle();
        g.drawBitmap(bitmap, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
    }

    /**
     * Returns the width from x to the end of the text or VIP badge. drawAceScene uses it to size
     * its title.
     */
    public final float drawBrandBadge(Canvas g, float x, float y, boolean compact, boolean vip) {
        float size = compact ? 14f : 18f;
        float radius = compact ? 4f : 5f;
        float gap = compact ? 4f : 5f;
        Bitmap lb = logo;
        // The text is offset by size + gap whether or not a logo exists, so the layout doesn't
        // shift when the logo is absent.
        if (lb != null) {
            g.save();
            Path clip = new Path();
            clip.addRoundRect(new RectF(x, y, x + size, y + size), radius, radius, Path.Direction.CW);
            g.clipPath(clip);
            g.drawBitmap(lb, null, new RectF(x, y, x + size, y + size), new Paint(Paint.FILTER_BITMAP_FLAG));
            g.restore();
        }
        Paint p = createTextPaint(compact ? 10f : 11.5f, Color.WHITE, 600, false, false);
        float tx = x + size + gap;
        float mid = size / 2 + y;
        // The text is vertically centered on the logo square's middle.
        drawShadowedText(g, "钓鱼佬", tx, mid + baselineOffset(p), p, 1.5f, 1f, 0.7);
        float endX = tx + p.measureText("钓鱼佬");
        if (vip) {
            endX += gap;
            endX += drawVipBadge(g, endX, mid);
        }
        return endX - x;
    }

    /**
     * Draws a pill 8 wider than the text, with 4 padding per side, centered on mid, and returns
     * its width.
     */
    public final float drawVipBadge(Canvas g, float x, float mid) {
        Paint p = createTextPaint(10f, DARK_BROWN, 900, true, true);
        p.setLetterSpacing(0.08f);
        float w = p.measureText("VIP");
        float h = getTextHeight(p) + 3f;
        RectF rc = new RectF(x, mid - h / 2, x + w + 8f, mid + h / 2);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new LinearGradient(rc.left, rc.top, rc.right, rc.bottom,
                CREAM, SAND, Shader.TileMode.CLAMP));
        g.drawRoundRect(rc, 4f, 4f, fill);
        // The half-unit nudge shifts the text slightly down within the pill.
        float ty = mid + baselineOffset(p) + 0.5f;
        g.drawText("VIP", x + 4f, ty, p);
        return rc.width();
    }

    /**
     * Cover scaling fills the whole w × h and centers horizontally. Vertically it shows a window
     * that ends at 86% of the scaled height. For example, a 100 × 200 bitmap in 100 × 100 gives lh
     * 200 and offset 72, so rows 72 to 172 show.
     */
    public final void drawCoverBitmap(Canvas g, Bitmap bitmap, float w, float h) {
        float bmpW = bitmap.getWidth();
        float bmpH = bitmap.getHeight();
        // Zero-size bitmaps are skipped so the scale below never divides by zero.
        if (bmpW <= 0 || bmpH <= 0) return;
        float scale = Math.max(w / bmpW, h / bmpH);
        float lw = bmpW * scale;
        float lh = bmpH * scale;
        float visibleHeight = 0.86f * lh;
        float offsetY = Math.max(visibleHeight - h, 0f);
        // The offset never exceeds lh - h, so the scaled bitmap's bottom edge never rises above h.
        offsetY = Math.min(offsetY, lh - h);
        RectF dst = new RectF((w - lw) / 2, -offsetY, (w + lw) / 2, lh - offsetY);
        g.drawBitmap(bitmap, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * A pill with fully round ends behind centered text. The background's alpha is 45% of the
     * given alpha.
     */
    public final void drawNameTag(Canvas g, String name, float centerX, float centerY, double alpha) {
        Paint p = createTextPaint(10f, withAlpha(Color.WHITE, alpha), 600, false, false);
        float hpad = 7f, vpad = 3f;
        float width = p.measureText(name);
        float height = getTextHeight(p) + vpad * 2;
        RectF r = new RectF(centerX - width / 2 - hpad, centerY - height / 2,
                centerX + width / 2 + hpad, centerY + height / 2);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(withAlpha(Color.BLACK, alpha * 0.45));
        g.drawRoundRect(r, height / 2, height / 2, bg);
        float ty = centerY + baselineOffset(p);
        g.drawText(name, centerX - width / 2, ty, p);
    }

    public final void drawEmptyHint(Canvas g, TankStatus status, float w, float h) {
        Paint p = createTextPaint(13f, withAlpha(Color.WHITE, 0.9), 600, false, false);
        // EMPTY gets one text. Every other status gets the second, including OK when
        // drawMediumScene calls this for a tank without sprites.
        String text = status == TankStatus.EMPTY ? "拍一条鱼放进来" : "登录后看看你的鱼";
        float tw = p.measureText(text);

        Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeWidth(1.6f);
        icon.setColor(withAlpha(Color.WHITE, 0.8));
        // Three outline circles sit 14 above center, and the text is centered 14 below it.
        float cx = w / 2, cy = h / 2 - 14f;
        g.drawCircle(cx - 3, cy + 2, 6f, icon);
        g.drawCircle(cx + 6, cy - 5, 3.5f, icon);
        g.drawCircle(cx + 7, cy + 6, 2f, icon);

        g.drawText(text, (w - tw) / 2, h / 2 + 14f + baselineOffset(p), p);
    }

    // ─── Text helpers ────────────────────────────────────────────

    public final void drawTitle(Canvas g, float rightX, float topY, Pair<String, String> countdown) {
        String title = "CYBER TANK";
        Paint tp = createTextPaint(15f, Color.WHITE, 900, true, true);
        float tw = tp.measureText(title);
        float tx = rightX - tw;
        // The gradient spans exactly the text's width, from cyan at its left to lime at its right.
        tp.setShader(new LinearGradient(tx, 0, rightX, 0, CYAN, LIME, Shader.TileMode.CLAMP));
        tp.setShadowLayer(3f, 0, 0, withAlpha(CYAN, 0.45));
        // A baseline of top minus ascent puts the top of the title's text box at topY.
        float ty = topY - tp.getFontMetrics().ascent;
        g.drawText(title, tx, ty, tp);

        if (countdown == null) return;
        Paint small = createTextPaint(11f, withAlpha(Color.WHITE, 0.92), 400, false, false);
        Paint bold = createTextPaint(13f, withAlpha(Color.WHITE, 0.92), 600, true, false);
        // The two parts are measured together so the second line can be right-aligned as a unit.
        float totalW = small.measureText(countdown.getFirst()) + bold.measureText(countdown.getSecond());
        float sx = rightX - totalW;
        // The second line's baseline sits 3 below the title's descent, plus the bold part's
        // ascent.
        float sy = ty + tp.getFontMetrics().descent + 3f - bold.getFontMetrics().ascent;
        drawShadowedText(g, countdown.getFirst(), sx, sy, small, 1.5f, 1f, 0.8);
        // The first part starts at rightX - totalW and the second ends at rightX, so they meet
        // exactly.
        drawShadowedText(g, countdown.getSecond(), rightX - bold.measureText(countdown.getSecond()), sy, bold, 1.5f, 1f, 0.8);
    }

    public final void drawTwoLineLabel(Canvas g, String small, String large, float leftX, float bottomY, float maxWidth) {
        TextPaint smallPaint = createTextPaint(10f, LIME, 400, false, false);
        smallPaint.setLetterSpacing(0.05f);
        TextPaint largePaint = createTextPaint(11.5f, Color.WHITE, 600, false, false);

        // Both texts shrink to 80% of their size if needed and are then ellipsized. This changes
        // the paints' sizes, which the placement below relies on.
        String sm = ellipsizeText(smallPaint, small, maxWidth, 0.8f);
        String lg = ellipsizeText(largePaint, large, maxWidth, 0.8f);
        float baseY = bottomY - getDescent(largePaint);
        drawShadowedText(g, lg, leftX, baseY, largePaint, 1.5f, 1f, 0.85);
        // The small line goes above the large one: 2 above the large text's top, minus the small
        // descent.
        float smallY = baseY + largePaint.getFontMetrics().ascent - 2 - getDescent(smallPaint);
        drawShadowedText(g, sm, leftX, smallY, smallPaint, 1.5f, 1f, 0.85);
    }

    public final void drawShadowedText(Canvas g, String text, float x, float y, Paint p,
                                       float blur, float dy, double alpha) {
        // The shadow is set for this single draw and cleared right after, so callers can reuse the
        // paint without it.
        p.setShadowLayer(blur, 0, dy, withAlpha(Color.BLACK, alpha));
        g.drawText(text, x, y, p);
        p.clearShadowLayer();
    }

    public final String ellipsizeText(TextPaint paint, String text, float maxWidth, float minScale) {
        // A non-positive width returns an empty string without touching the paint.
        if (maxWidth <= 0) return "";
        // Shrinking changes the caller's paint size. For example, a 200-wide text in 150 at
        // minScale 0.7 shrinks by 0.75 and fits; in 100 it stops at 0.7, which is 140 wide, so it
        // gets ellipsized.
        shrinkTextToFit(paint, text, maxWidth, minScale);
        CharSequence ellipsized = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
        return ellipsized.toString();
    }

    public final void shrinkTextToFit(TextPaint p, String text, float maxWidth, float minScale) {
        float w = p.measureText(text);
        // The w <= 0 check also covers empty text, so the division below never divides by zero.
        if (w <= maxWidth || w <= 0) return;
        float scale = maxWidth / w;
        // The shrink factor is floored at minScale, so text may still be wider than maxWidth
        // afterwards.
        p.setTextSize(p.getTextSize() * Math.max(minScale, scale));
    }

    // ─── Paint helpers ───────────────────────────────────────────

    public final TextPaint createTextPaint(float sizeDp, int color, int weight, boolean italic, boolean condensed) {
        String family = condensed ? "sans-serif-condensed" : "sans-serif";
        Typeface base = Typeface.create(family, Typeface.NORMAL);
        Typeface tf;
        // From API 28, any numeric weight is used directly. Older versions map a weight of 600 or
        // more to bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tf = Typeface.create(base, weight, italic);
        } else {
            int style = (weight >= 600 ? Typeface.BOLD : Typeface.NORMAL)
                    | (italic ? Typeface.ITALIC : Typeface.NORMAL);
            tf = Typeface.create(base, style);
        }
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(tf);
        // The size is in dp units, because all drawing happens on density-scaled canvases.
        p.setTextSize(sizeDp);
        p.setColor(color);
        return p;
    }

    public final TextPaint createTitlePaint(boolean highlight) {
        // Large 30 dp heavy italic condensed text, in lime when highlighted.
        return createTextPaint(BIG_SIZE, highlight ? LIME : Color.WHITE, 900, true, true);
    }

    public final float getDescent(Paint p) { return p.getFontMetrics().descent; }

    public final float getTextHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public final float baselineOffset(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Pass y + offset as the baseline to center the text box on y. For example, ascent −10 and
        // descent 3 give 3.5, so the box spans y − 6.5 to y + 6.5.
        return -(fm.ascent + fm.descent) / 2f;
    }

    public final int withAlpha(int color, double alpha) {
        // Replaces the color's alpha, clamped to 0..255. For example, 0.58 gives (int)147.9 = 147.
        int a = RangesKt.coerceIn((int) (alpha * 255), 0, 255);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    public final int rgbColor(double r, double g, double b) {
        return Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    /**
     * Index of a pixel stored row by row in an array of the given width.
     */
    public static int rowMajorIndex(int width, int row, int column) {
        return row * width + column;
    }

    /**
     * Same formula as rowMajorIndex with the arguments swapped, so a vertical pass can treat each
     * column as a line.
     */
    public static int columnMajorIndex(int width, int column, int row) {
        return row * width + column;
    }

    // One box-blur pass along each line, using a sliding window sum per channel.
    public static void blurPass(int radius, int[] src, int[] dst, int n, int lines, Function2<? super Integer, ? super Integer, Integer> index) {
        // The window holds 2r + 1 pixels. Each channel's sum is divided by the window size to get
        // the average.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int aSum = 0, rSum = 0, gSum = 0, bSum = 0;
            // Primes the sum for position 0 with clamped indices, so pixels past the edge repeat
            // the edge pixel.
            for (int i = -radius; i <= radius; i++) {
                int px = RangesKt.coerceIn(i, 0, n - 1);
                int idx = index.invoke(line, px);
                int p = src[idx];
                aSum += (p >>> 24) & 0xFF;
                rSum += (p >> 16) & 0xFF;
                gSum += (p >> 8) & 0xFF;
                bSum += p & 0xFF;
            }
            for (int p = 0; p < n; p++) {
                int targetIdx = index.invoke(line, p);
                // Writes the current average, then slides the window one step for the next
                // position.
                dst[targetIdx] = ((aSum / window) << 24)
                        | ((rSum / window) << 16)
                        | ((gSum / window) << 8)
                        | (bSum / window);

                // Removes pixel p − r and adds pixel p + r + 1, both clamped, which turns window
                // [p − r, p + r] into the window for p + 1.
                int removeIdx = index.invoke(line, RangesKt.coerceIn(p - radius, 0, n - 1));
                int addIdx = index.invoke(line, RangesKt.coerceIn(p + radius + 1, 0, n - 1));
                int removePx = src[removeIdx];
                int addPx = src[addIdx];

                aSum += ((addPx >>> 24) & 0xFF) - ((removePx >>> 24) & 0xFF);
                rSum += ((addPx >> 16) & 0xFF) - ((removePx >> 16) & 0xFF);
                gSum += ((addPx >> 8) & 0xFF) - ((removePx >> 8) & 0xFF);
                bSum += (addPx & 0xFF) - (removePx & 0xFF);
            }
        }
    }

    public final void blurBitmap(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // The horizontal pass writes into tmp, and the vertical pass then writes from tmp back
        // into pixels.
        blurPass(radius, pixels, tmp, w, h, (row, column) -> rowMajorIndex(w, row, column));
        // Here the lines are the w columns and n is h, so (column, row) maps to row * w + column.
        blurPass(radius, tmp, pixels, h, w, (column, row) -> columnMajorIndex(w, column, row));
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    // ─── Scene entries ───────────────────────────────────────────

    @NotNull
    public final List<String> fishImageNames(@NotNull TankData s, boolean isSmall) {
        // Uses the same entries as drawAceScene, so these image keys match the bitmaps the scene
        // will look up.
        List<String> names = new ArrayList<>();
        for (FishCard entry : buildEntries(s, isSmall)) names.add(entry.getImage());
        return names;
    }

    @NotNull
    public final List<FishCard> buildEntries(TankData s, boolean isSmall) {
        List<FishCard> cards = new ArrayList<>();
        // Small scenes show one card; other scenes show up to three.
        int limit = isSmall ? 1 : 3;
        if (s.isVip()) {
            // A VIP's null record list is treated as empty, giving no cards.
            List<FishRecord> records = s.getFishRecords() == null ? CollectionsKt.emptyList() : s.getFishRecords();
            for (FishRecord r : CollectionsKt.take(records, limit)) {
                cards.add(new FishCard(r.getImage(),
                        ItemFormatter.INSTANCE.formatTag(r.getLength()),
                        ItemFormatter.INSTANCE.formatLine(r),
                        r.getDate()));
            }
            return cards;
        }
        // Non-VIP cards have a null length and empty detail, so they render "--" and no detail
        // line.
        for (FishInfo info : CollectionsKt.take(s.getFishInfos(), limit)) {
            cards.add(new FishCard(info.getImage(), null, info.getName(), ""));
        }
        return cards;
    }

    /**
     * Immutable card data: image key, optional length text, name line and detail text.
     */
    public static final class FishCard {
        @NotNull public final String image;
        @Nullable public final String length;
        @NotNull public final String name;
        @NotNull public final String detail;

        public FishCard(@NotNull String image,
                        @Nullable String length,
                        @NotNull String name,
                        @NotNull String detail) {
            this.image = image;
            this.length = length;
            this.name = name;
            this.detail = detail;
        }

        @NotNull public String getImage() { return image; }
        @Nullable public String getLength() { return length; }
        @NotNull public String getName() { return name; }
        @NotNull public String getDetail() { return detail; }
    }

    @NotNull
    public final String formatClock(double seconds, @NotNull TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis((long) (seconds * 1000));
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public final Matrix skewMatrix(float h) {
        // tan(−4°) ≈ −0.0699, the horizontal shear per unit of y.
        float skewAngle = (float) Math.tan(-4.0 * Math.PI / 180);
        // The matrix maps x to x + skew × (y − h). The row at y = h stays in place and the top row
        // moves right by about 0.07 h, e.g. 7 when h is 100.
        float shiftY = -skewAngle * h;
        Matrix m = new Matrix();
        float[] values = {
                1f, skewAngle, shiftY,
                0f, 1f, 0f,
                0f, 0f, 1f
        };
        m.setValues(values);
        return m;
    }
}
