/*
 * A span action that highlights each range it is applied to in black on the owning item. When web
 * element properties are present, it also hides that range using the stored layout info and span
 * list.
 */
package app.overlay;

import android.graphics.Color;
import android.widget.TextView;

import com.dalnonia.dalnonia.ScreenInfoProto$WebElementPropertiesList;

import java.util.List;

public class TextStyleUpdater extends RecentItem.SpanAction {
    public final RecentItem owner;
    public final ScreenInfoProto$WebElementPropertiesList.Builder properties;
    public final RecentItem.TextLayoutInfo fontInfo;
    public final List spans;

    @Override
    public void apply(TextView value, int index, int spanLength) {
        owner.highlightRange(value, index, spanLength, Color.BLACK);
        if (properties != null) {
            owner.hideRange(fontInfo, index, spanLength, spans, properties);
        }
    }

    public TextStyleUpdater(RecentItem owner, ScreenInfoProto$WebElementPropertiesList.Builder properties, RecentItem.TextLayoutInfo fontInfo, List spans) {
        // SpanAction is an inner class of RecentItem, so this constructor must bind it to the
        // owner as its enclosing instance.
        owner.super();
        this.owner = owner;
        this.properties = properties;
        this.fontInfo = fontInfo;
        this.spans = spans;
    }
}
