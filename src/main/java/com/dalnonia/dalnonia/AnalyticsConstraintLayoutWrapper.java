/*
 * Reads an optional click label from the analyticsClickLabel XML attribute when inflated. On each
 * performClick it logs the label to Analytics, prefixed with "aw:", before the normal click
 * handling runs.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.overlay.Analytics;

public class AnalyticsConstraintLayoutWrapper extends ConstraintLayout {
	public static final String TAG = AnalyticsConstraintLayoutWrapper.class.getSimpleName();

	public String label;

	public AnalyticsConstraintLayoutWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Read values from the XML attributes
		final TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.AnalyticsConstraintLayoutWrapperProperties, 0, 0);
		a.toString();
		try {
			label = a.getString(R.styleable.AnalyticsConstraintLayoutWrapperProperties_analyticsClickLabel);
		} finally {
			// Recycling in finally returns the TypedArray even if reading the attribute throws.
			a.recycle();
		}
	}

	@Override public boolean performClick() {
		if(label != null) {
			try {
				// Logging errors are swallowed so the click is still delivered. For example, label
				// "share" is logged as "aw:share".
				Analytics.logAnalyticsClick(getContext(), new StringBuilder("aw:").append(label).toString());
			} catch (Exception ignored) {
			}
		}

		return super.performClick();
	}
}
