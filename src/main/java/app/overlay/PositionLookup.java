/*
 * Looks up a stored vertical position for the current device, locale and font settings, returning
 * -1 when the key is absent.
 */
package app.overlay;

import android.os.Build;

import androidx.collection.ArrayMap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class PositionLookup {
    /**
     * The map is built empty and wrapped read-only, so it cannot be filled after construction.
     */
    public static final Map<String,Integer> positions = Collections.unmodifiableMap(new ArrayMap<String,Integer>() {});

    public static int findYPosition(float fontSize, float densityDpi, float scaledDensity) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        // The key joins font size, build fields, locale and densities in a fixed order. fontSize
        // uses Float.toString, densityDpi at most two decimals with a dot, and scaledDensity
        // exactly three decimals. For example, 420f gives density_dpi=420 and 2.625f gives
        // scaled_density=2.625.
        String key = "font=" + fontSize
            + ",device=" + Build.DEVICE
            + ",model=" + Build.MODEL
            + ",os=" + Build.VERSION.SDK_INT
            + ",manufacturer=" + Build.MANUFACTURER
            + ",lang=" + Locale.getDefault().getLanguage()
            + ",country=" + Locale.getDefault().getCountry()
            + ",density_dpi=" + decimalFormat.format(densityDpi)
            + ",scaled_density=" + String.format(Locale.US, "%.3f", scaledDensity);
        Integer i = positions.get(key);
        if(i != null) {
            return i;
        } else {
            return -1;
        }
    }
}
