// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): AdSize, the standard banner
// sizes in dp and the anchored adaptive banner size.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");
    public static final AdSize FULL_BANNER = new AdSize(468, 60, "468x60_as");
    public static final AdSize LARGE_BANNER = new AdSize(320, 100, "320x100_as");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "728x90_as");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "300x250_as");
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600, "160x600_as");
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT, "smart_banner");
    public static final AdSize FLUID = new AdSize(-3, -4, "fluid");
    public static final AdSize INVALID = new AdSize(0, 0, "invalid");
    public static final AdSize SEARCH = new AdSize(-3, 0, "search_v2");

    private final int width;
    private final int height;
    private final String name;

    public AdSize(int width, int height) {
        this(width, height, (width == FULL_WIDTH ? "FULL" : String.valueOf(width)) + "x"
                + (height == AUTO_HEIGHT ? "AUTO" : String.valueOf(height)) + "_as");
    }

    private AdSize(int width, int height, String name) {
        if (width < 0 && width != FULL_WIDTH && width != -3) {
            throw new IllegalArgumentException("Invalid width for AdSize: " + width);
        }
        if (height < 0 && height != AUTO_HEIGHT && height != -4) {
            throw new IllegalArgumentException("Invalid height for AdSize: " + height);
        }
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /**
     * Anchored adaptive banner for the given width in dp. The stand-in's height rule: 15% of the width,
     * kept within 50..90 dp and not above 15% of the screen height.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        if (width <= 0) return INVALID;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
        int height = Math.round(width * 0.15f);
        height = Math.max(50, Math.min(90, height));
        int maxHeight = Math.round(screenHeightDp * 0.15f);
        if (maxHeight > 0 && height > maxHeight) height = Math.max(50, maxHeight);
        return new AdSize(width, height, width + "x" + height + "_as");
    }

    /**
     * Whatever the orientation, this uses the current screen height. The library's portrait
     * variant sizes the banner for portrait.
     */
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
    }

    /**
     * As above, the current screen height is used, while the library's landscape variant sizes the
     * banner for landscape.
     */
    public static AdSize getLandscapeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullWidth() {
        return width == FULL_WIDTH;
    }

    public boolean isAutoHeight() {
        return height == AUTO_HEIGHT;
    }

    public boolean isFluid() {
        return width == -3 && height == -4;
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (width) {
            case FULL_WIDTH:
                return metrics.widthPixels;
            case -3:
                return -1;
            default:
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics));
        }
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (height) {
            case AUTO_HEIGHT: {
                // Smart banner height from the screen height in dp: 32, 50 or 90 dp.
                int screenHeightDp = (int) (metrics.heightPixels / metrics.density);
                int dp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
            }
            case -4:
                return -1;
            default:
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AdSize)) return false;
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height && name.equals(size.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
