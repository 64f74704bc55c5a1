/*
 * A vertical, collapsible settings group whose title row is inflated in code and added as the
 * first child, with the section's XML content after it. Tapping the title toggles that content and
 * flips the expand arrow. The first expansion inflates a lazily loaded ViewStub and hands the
 * section once to a listener, so callers can bind the widgets that were just created. A thin
 * divider is drawn along the bottom edge, and the title text and optional icon come from styled
 * attributes.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsSection extends LinearLayout {
    public interface SectionListener {
        void onContentInflated(SettingsSection sd);
    }

    /**
     * Toggled by the title click only after expand() or collapse() has run, so it holds the state
     * that was just applied.
     */
    public boolean expanded = false;

    /**
     * One-shot callback: expand() clears it after the first call, so it fires only for the
     * expansion that inflates the stub.
     */
    public SectionListener listener = null;

    public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final View titleView;

    /**
     * Kept in a field so onAttachedToWindow can restore the handler that onDetachedFromWindow
     * removes.
     */
    private View.OnClickListener titleClickListener;

    @SuppressLint("InflateParams")
    public SettingsSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        String title;
        int icId;
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsSection, 0, 0);

        try {
            title = ta.getString(R.styleable.SettingsSection_sectionTitle);
            // -1 marks a missing sectionIcon attribute, and in that case the icon view keeps what
            // the title layout gives it.
            icId = ta.getResourceId(R.styleable.SettingsSection_sectionIcon, -1);
        }
        finally {
            ta.recycle();
        }

        setOrientation(VERTICAL);

        // Inflated with no parent, so the root layout_ attributes of the title layout are ignored
        // and addView gives it default LinearLayout params.
        titleView = LayoutInflater.from(getContext()).inflate(R.layout.settings_title, null);
        ((TextView)titleView.findViewById(R.id.settings_title)).setText(title);
        titleView.setOnClickListener(titleClickListener = v -> {
            if (!expanded) {
                expand();
            }
            else {
                collapse();
            }
            expanded = !expanded;
        });

        if (icId != -1) {
            ((ImageView) titleView.findViewById(R.id.icon)).setImageResource(icId);
        }
        // The constructor runs before the inflater adds XML children, so the title is child 0 and
        // the section's first declared content becomes child 1, which expand() and collapse() show
        // and hide.
        addView(titleView);

        dividerPaint.setColor(getResources().getColor(android.R.color.darker_gray));
        dividerPaint.setStyle(Paint.Style.FILL);
        // Stroke width equals the display density, so the divider is one dp thick.
        dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public final void expand() {
        // The stub exists only until its first inflate() replaces it, so later expansions skip
        // inflation and the listener call.
        ViewStub v = findViewById(R.id.stub);
        if (v != null) {
            v.inflate();
            if (listener != null) {
                listener.onContentInflated(this);
                listener = null;
            }
        }
        getChildAt(1).setVisibility(VISIBLE);

        // Scale -1 mirrors the arrow vertically to point the other way; collapse() sets it back to
        // 1.
        findViewById(R.id.expand_section).setScaleY(-1);
    }

    public final void collapse() {
        getChildAt(1).setVisibility(GONE);

        findViewById(R.id.expand_section).setScaleY(1);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The divider is drawn after the children so it sits on top of them along the bottom edge.
        super.dispatchDraw(canvas);

        canvas.drawLine(
            0,
            getHeight() - 1,
            getWidth(),
            getHeight(),
            dividerPaint
        );
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        titleView.setOnClickListener(titleClickListener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        titleView.setOnClickListener(null);
        // Drops references while detached; the title's click handler is set again on attach.
        listener = null;
    }

    public void setSettingsSectionListener(SectionListener listener) {
        this.listener = listener;
    }
}
