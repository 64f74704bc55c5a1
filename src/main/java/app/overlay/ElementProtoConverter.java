/*
 * Receives page element descriptions from a WebView's JavaScript bridge, each as a JSON array
 * string, parses them into ElementSpec records and later turns the whole set into a
 * WebElementPropertiesList protobuf. onElements replaces the element array under a lock, and
 * toProto reads it under the same lock. toProto first marks earlier elements overlapped by later
 * visible ones, then fills one builder per element with geometry, colors, border, list style, text
 * styling and an image payload taken from a ByteStreamCache or a ResourceLoader. Images larger
 * than their box are re-encoded smaller, SVG markup is sent as a string, and the finished list can
 * be gzipped into a single compressed field.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$WebElementProperties;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementPropertiesList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Pair;
import android.webkit.JavascriptInterface;

import androidx.collection.ArraySet;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;

public class ElementProtoConverter {
  private static final String TAG = "bs";

  /**
   * Set by onElements; it is null before the first call or after any item fails to parse, and then
   * toProto returns null. Null slots are skipped by both toProto and hideOverlappedText.
   */
  public ElementSpec[] elements = null;

  /**
   * Taken by both onElements and toProto, so a conversion never reads an array that is still being
   * filled.
   */
  public final Lock lock = new ReentrantLock();

  /**
   * Updated in place by windowSize; the reference is final, so anyone holding it sees the new
   * values.
   */
  public final PointF viewportSize = new PointF(1f, 1f);

  /**
   * One parsed element. CSS values stay as strings, and text and font fields are set only for
   * items in the longer text layout, otherwise null. type is 1 for IMG or a visible border style,
   * 3 for TD, 0 for text and 2 for the rest.
   */
  public static class ElementSpec {
    public float left, top, right, bottom;
    public String src;
    public String backgroundColor;
    public String border;
    public String color;
    public String listStyleType;

    public String borderStyle;

    public boolean notOccluded;
    public boolean visible;

    public String text;
    public String fontSize, fontWeight, textDecoration, fontStyle, textTransform;
    public String textAlign;
    public String verticalAlign;
    public String svgString;

    public String tagName;
    public int type;
    public int parentIndex;
    public int depth;
    public int nodeId;
  }

  /**
   * Called only when the cache has no bytes for a src; toProto treats a null return as a failed
   * load and sends the element without a payload.
   */
  public interface ResourceLoader {
    public ByteArrayOutputStream load(String src);
  }

  /**
   * Returns null when no elements are loaded or any step throws (after logging with the url);
   * otherwise one entry per non-null ElementSpec, in array order. quality is passed to the bitmap
   * encoder, and compression selects the gzipped form.
   */
  public ScreenInfoProto$WebElementPropertiesList toProto(
    int quality, float density, int contentWidth, int contentHeight, long timeStamp, String url,
    ByteStreamCache byteStreamCache, ResourceLoader resourceLoader, boolean compression) {
    lock.lock();
    try {
      if (this.elements == null) {
        return null;
      }
      // Runs before the loop so the notOccluded flags read below already reflect overlaps with
      // later elements.
      hideOverlappedText();
      ScreenInfoProto$WebElementProperties.Builder elementBuilder;

      final int elementCount = elements.length;
      ScreenInfoProto$WebElementPropertiesList.Builder propertiesListBuilder = ScreenInfoProto$WebElementPropertiesList.newBuilder()
        .setDensity(density)
        .setTimestamp(timeStamp)
        .setUrl(url)
        .setContentWidth(contentWidth)
        .setContentHeight(contentHeight);


      ByteArrayOutputStream imageData = null;

      for (final ElementSpec e : this.elements) {
        if (e == null) {
          continue;
        }

        elementBuilder = ScreenInfoProto$WebElementProperties.newBuilder().
          setTagName(e.tagName).
          setType(e.type).
          setParentIndex(e.parentIndex).
          setParentId(e.depth).
          setNodeId(e.nodeId).

          setLeft(e.left).
          setTop(e.top).
          setRight(e.right).
          setBottom(e.bottom).setVisible(e.notOccluded);

        // Inline svg counts only when the tag is svg and markup was captured; such elements need
        // no src and skip the resource loader.
        boolean isSvg = e.tagName.toLowerCase().equals("svg") && !e.svgString.isEmpty();
        if ((e.src == null || e.src.isEmpty()) && !isSvg) {
          // element does not have src ==> don't load the image
        } else {
          if (e.src != null && !e.src.isEmpty()) {
            elementBuilder.setSrc(e.src);
          }

          imageData = byteStreamCache.get(e.src);
          // An empty src reaches this point only for inline svg, which uses svgString instead of
          // loaded bytes.
          if (!e.src.isEmpty()) {
            imageData = byteStreamCache.get(e.src);
          } else {
            imageData = null;
          }
          if (imageData == null && !isSvg) {
            imageData = resourceLoader.load(e.src);
          }
          if (imageData == null && !isSvg) {
            // on error loading resource ==> do nothing
          } else if (e.src.toLowerCase().endsWith(".svg") || isSvg) {
            // A src ending in .svg is sent as text decoded from the loaded bytes with the platform
            // default charset, not as a binary payload.
            elementBuilder.setSvgString(isSvg ? e.svgString : new String(imageData.toByteArray()));
          } else {
            // The box is the rounded element rect, at least 1 px per side; left 10.4 and right
            // 110.6 give round(100.2) = 100.
            int targetWidth = Math.max(1, Math.round(e.right - e.left));
            int targetHeight = Math.max(1, Math.round(e.bottom - e.top));

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read into options (width, height, MIME type); no pixels are
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(
              imageData.toByteArray(), 0, imageData.size(),
              options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            String imageType = options.outMimeType;

            // Downscaling happens only for image MIME types and only when the image is
            // larger than the box on some side. Otherwise the original bytes are sent unchanged.
            if (imageType != null && imageType.startsWith("image/") && (imageWidth > targetWidth || imageHeight > targetHeight)) {
              // For a 100x50 box and a 300x200 image this passes 50 as the smaller bound and 100
              // as the larger.
              Bitmap bitmap = ThumbnailRequest.decodeBitmap(imageData.toByteArray(), Math.min(targetWidth, targetHeight),
                Math.max(targetWidth, targetHeight), true, null);

              // The stream is emptied in place and refilled with the re-encoded bitmap; if
              // decoding returned null, the payload sent below is empty.
              imageData.reset();

              if (bitmap != null) {
                AppUtils.compressBitmap(bitmap, quality, imageData);
              }

              elementBuilder.setSrcPayload(ByteString.copyFrom(imageData.toByteArray()));

            } else {
              elementBuilder.setSrcPayload(ByteString.copyFrom(imageData.toByteArray()));
            }
          }
        }

        // Empty strings or colors not in rgb/rgba form come out as 0.
        elementBuilder.setColor(parseColor(e.color)).setBackgroundColor(parseColor(e.backgroundColor));

        // Only solid borders in rgb or rgba form match; any other border leaves width and color
        // unset.
        final Pair<Float, Integer> border = parseBorder(e.border);
        if (border != null) {
          elementBuilder.setBorderWidth(border.first).
            setBorderColor(border.second);
        }

        final ScreenInfoProto$WebElementProperties.ListStyleType listStyleType;
        switch (e.listStyleType) {
          case "disc":
            listStyleType = ScreenInfoProto$WebElementProperties.ListStyleType.LIST_STYLE_DISC;
            break;
          case "square":
            listStyleType = ScreenInfoProto$WebElementProperties.ListStyleType.LIST_STYLE_SQUARE;
            break;
          case "decimal":
            listStyleType = ScreenInfoProto$WebElementProperties.ListStyleType.LIST_STYLE_DECIMAL;
            break;
          default:
            listStyleType = null;
        }
        if (listStyleType != null) {
          elementBuilder.setListStyleType(listStyleType);
        }

        elementBuilder.setVisible(e.visible);

        if (e.text != null && !e.text.isEmpty()) {
          // 16 is kept when the size is not a number once "px" is removed, e.g. "1.2em"; "14px"
          // gives 14.
          float fontSize = 16f;

          try {
            fontSize = Float.parseFloat(e.fontSize.replaceAll("px", ""));
          } catch (Exception ex) {

          }
          elementBuilder.setFontSize(fontSize);

          // Keywords such as "normal" fail to parse and stay 0, so bold comes either from a "bold"
          // prefix (which also covers "bolder") or from a numeric weight of 700 or more.
          float fontWeight = 0f;
          try {
            fontWeight = Float.parseFloat(e.fontWeight);
          } catch (Exception ex) {

          }
          if (e.fontWeight.startsWith("bold") || fontWeight >= 700f) {
            elementBuilder.setFontWeight(ScreenInfoProto$WebElementProperties.FontWeight.FONT_WEIGHT_BOLD);
          }
          elementBuilder.setTextDecoration(e.textDecoration);

          if (e.fontStyle.equals("italic")) {
            elementBuilder.setFontStyle(ScreenInfoProto$WebElementProperties.FontStyle.FONT_STYLE_ITALIC);
          }

          // The values differ, so at most one branch matches; any other value leaves the transform
          // unset.
          if (e.textTransform != null) {
            if (e.textTransform.equals("uppercase")) {
              elementBuilder.setTextTransform(ScreenInfoProto$WebElementProperties.TextTransform.TEXT_TRANSFORM_UPPERCASE);
            }

            if (e.textTransform.equals("lowercase")) {
              elementBuilder.setTextTransform(ScreenInfoProto$WebElementProperties.TextTransform.TEXT_TRANSFORM_LOWERCASE);
            }

            if (e.textTransform.equals("capitalize")) {
              elementBuilder.setTextTransform(ScreenInfoProto$WebElementProperties.TextTransform.TEXT_TRANSFORM_CAPITALIZE);
            }
          }

          // Compared in upper case only; any other value leaves the elevation unset.
          if (e.verticalAlign.equals("SUP")) {
            elementBuilder.setTextElevation(ScreenInfoProto$WebElementProperties.TextElevation.TEXT_ELEVATION_SUPERSCRIPT);
          } else if (e.verticalAlign.equals("SUB")) {
            elementBuilder.setTextElevation(ScreenInfoProto$WebElementProperties.TextElevation.TEXT_ELEVATION_SUBSCRIPT);
          }

          if (!e.textAlign.isEmpty()) {
            ScreenInfoProto$WebElementProperties.TextAlign textAlign;
            switch (e.textAlign) {
              case "left":
                textAlign = ScreenInfoProto$WebElementProperties.TextAlign.TEXT_ALIGN_LEFT;
                break;
              case "right":
                textAlign = ScreenInfoProto$WebElementProperties.TextAlign.TEXT_ALIGN_RIGHT;
                break;
              case "center":
                textAlign = ScreenInfoProto$WebElementProperties.TextAlign.TEXT_ALIGN_CENTER;
                break;
              default:
                textAlign = null;
                break;
            }
            if (textAlign != null) {
              elementBuilder.setTextAlign(textAlign);
            }
          }

          elementBuilder.setText(e.text);
        }

        propertiesListBuilder.addElement(elementBuilder);
      }

      // The full list, elements included, is serialized and gzipped into the compressed field,
      // while density, url, size and timestamp stay readable outside it. If gzip throws, the
      // exception is swallowed and the uncompressed list is returned.
      if (compression) {
        final byte[] serializedBytes;
        ByteArrayOutputStream gzipedOutput;
        try {
          final long serTime = SystemClock.elapsedRealtime();

          serializedBytes = propertiesListBuilder.build().toByteArray();
          gzipedOutput = new ByteArrayOutputStream(serializedBytes.length);
          // Closing the gzip stream through try-with-resources writes the trailer, so the size
          // read after this block covers a complete archive.
          try (GZIPOutputStream gzip = new GZIPOutputStream(gzipedOutput);) {
            gzip.write(serializedBytes);
          }
          final int gzippedSize = gzipedOutput.size();
          final ByteString compressedBytes = ByteString.copyFrom(gzipedOutput.toByteArray());
          propertiesListBuilder.setCompressed(compressedBytes);

          // the uncompressed elements are sent only inside the compressed payload
          propertiesListBuilder.clearElement();
          final long totalTime = SystemClock.elapsedRealtime() - serTime;
        } catch (Exception e) {
        }

        propertiesListBuilder.build().getSerializedSize();
      }
      final ScreenInfoProto$WebElementPropertiesList resultProto = propertiesListBuilder.build();
      return resultProto;
    } catch (Exception e) {
      CrashLogger.logException(e, TAG, "convertToProto url = '" + url + "'", null);
    } finally {
      lock.unlock();
    }
    return null;
  }

  @JavascriptInterface
  public void onJavaScriptFinishedSuccessfully() {
  }

  /**
   * Fills elements with one ElementSpec per JSON array string, putting item i in slot i. A null
   * argument leaves the previous elements in place. A malformed item logs an error and sets
   * elements to null, which discards the items already parsed.
   */
  @JavascriptInterface
  public void onElements(String[] items) {
    if (items == null) {
      return;
    }
    lock.lock();
    try {
      this.elements = new ElementSpec[items.length];
      final ArraySet<String> names = new ArraySet<>(0);
      for (int i = 0, l = items.length; i < l; i++) {
        final String item = items[i];

        try {
          final JSONArray properties = new JSONArray(item);
          final ElementSpec e = new ElementSpec();
          e.tagName = properties.getString(0);
          e.depth = properties.getInt(1);
          e.nodeId = properties.getInt(2);
          names.add(e.tagName);
          // This is only the starting type; later steps set 0 for text items and then 1 for a
          // visible border style.
          switch (e.tagName) {
            case "IMG":
              e.type = 1;
              break;
            case "TD":
              e.type = 3;
              break;
            default:
              e.type = 2;
              break;
          }
          // Reset to true for each new batch; only hideOverlappedText clears it.
          e.notOccluded = true; // assume every element is not occluded
          e.parentIndex = properties.getInt(3);

          e.left = (float) properties.getDouble(4);
          e.top = (float) properties.getDouble(5);
          e.right = (float) properties.getDouble(6);
          e.bottom = (float) properties.getDouble(7);

          e.src = properties.getString(8);
          e.backgroundColor = properties.getString(9);

          e.borderStyle = properties.getString(10);

          e.color = properties.getString(11);
          e.border = properties.getString(12);
          e.listStyleType = properties.getString(13);
          e.visible = properties.getInt(14) != 0;
          e.svgString = properties.getString(15);
          // Longer items carry text and font fields from index 16 on and become type 0.
          if (properties.length() >= 21) {
            e.type = 0;
            e.text = properties.getString(16);
            e.fontSize = properties.getString(17);
            e.fontWeight = properties.getString(18);
            e.textDecoration = properties.getString(19);
            e.fontStyle = properties.getString(20);
            e.textTransform = properties.getString(21);
            e.verticalAlign = properties.getString(22);
            e.textAlign = properties.getString(23);
          }
          // A border style that is neither empty nor "none" makes the element type 1, even when it
          // carries text.
          if (e.borderStyle != null && !e.borderStyle.isEmpty() && !e.borderStyle.equals("none")) {
            e.type = 1;
          }
          this.elements[i] = e;
        } catch (Exception e) {
          CrashLogger.logException(e, TAG, "Exception when parsing json", null); // report exception
          this.elements = null;
          return;
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * STRONG is upper-cased whatever the transform. Capitalize changes only the first character of
   * the whole string, so "hello world" becomes "Hello world"; null, NONE or empty text return the
   * input unchanged.
   */
  public static String applyTextTransform(String text,
                                          ScreenInfoProto$WebElementProperties.TextTransform textTransform,
                                          String tagName) {
    if (tagName.equals("STRONG")) {
      return text.toUpperCase();
    }

    if (textTransform == null || textTransform == ScreenInfoProto$WebElementProperties.TextTransform.TEXT_TRANSFORM_NONE || text.isEmpty()) {
      return text;
    }

    switch (textTransform) {
      case TEXT_TRANSFORM_CAPITALIZE: {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
      }
      case TEXT_TRANSFORM_UPPERCASE: {
        return text.toUpperCase();
      }
      case TEXT_TRANSFORM_LOWERCASE: {
        return text.toLowerCase();
      }
    }
    return text;
  }

  /**
   * Matches the whole string, so "2px solid rgb(0, 128, 255)" gives width 2 and color 0xFF0080FF,
   * while other styles, fractional widths such as "1.5px" or extra text return null.
   */
  public final Pair<Float, Integer> parseBorder(String border) {
    {
      final Pattern pattern = Pattern.compile("^(\\d+)px solid rgb\\((\\d+), (\\d+), (\\d+)\\)$");
      final Matcher matcher = pattern.matcher(border);
      if (matcher.find()) {
        final float width = Float.parseFloat(matcher.group(1));
        int color = 0;
        //alpha is 1
        color |= 0xff000000;
        color |= Integer.parseInt(matcher.group(2)) << 16;
        color |= Integer.parseInt(matcher.group(3)) << 8;
        color |= Integer.parseInt(matcher.group(4));
        return new Pair<>(width, color);
      }
    }

    {
      // Alpha is scaled to 0..255 and capped at 255: 0.5 gives round(127.5) = 128, so "1px solid
      // rgba(0, 0, 0, 0.5)" yields 0x80000000.
      final Pattern pattern = Pattern.compile("^(\\d+)px solid rgba\\((\\d+), (\\d+), (\\d+), (\\d+(\\.\\d+)*)\\)$");
      final Matcher matcher = pattern.matcher(border);
      if (matcher.find()) {
        final float width = Float.parseFloat(matcher.group(1));
        int color = 0;
        final float alpha = Float.parseFloat(matcher.group(5));
        color |= Math.round(Math.min(255f, alpha * 255)) << 24;

        color |= Integer.parseInt(matcher.group(2)) << 16;
        color |= Integer.parseInt(matcher.group(3)) << 8;
        color |= Integer.parseInt(matcher.group(4));
        return new Pair<>(width, color);
      }
    }
    return null;
  }

  /**
   * Unlike parseBorder, the rgb pattern is not anchored and finds a color inside a longer string,
   * while the rgba pattern must end the string. Input that matches neither returns 0, the same
   * value as transparent black.
   */
  public final int parseColor(String input) {
    if (input.isEmpty()) {
      return 0;
    }

    {
      // Cannot match rgba input, because the parenthesis must come right after "rgb".
      final Pattern pattern = Pattern.compile("rgb\\((\\d+), (\\d+), (\\d+)\\)");
      final Matcher matcher = pattern.matcher(input);
      if (matcher.find()) {
        int color = 0;
        //alpha is 1
        color |= 0xff000000;
        color |= Integer.parseInt(matcher.group(1)) << 16;
        color |= Integer.parseInt(matcher.group(2)) << 8;
        color |= Integer.parseInt(matcher.group(3));
        return color;
      }
    }
    {
      final Pattern pattern = Pattern.compile("rgba\\((\\d+), (\\d+), (\\d+), (\\d+(\\.\\d+)*)\\)$");
      final Matcher matcher = pattern.matcher(input);
      if (matcher.find()) {
        int color = 0;
        final float alpha = Float.parseFloat(matcher.group(4));
        // Shifting 128 or more into the top byte makes the int negative, which is the normal
        // signed form of an ARGB value.
        color |= Math.round(Math.min(255f, alpha * 255)) << 24;
        color |= Integer.parseInt(matcher.group(1)) << 16;
        color |= Integer.parseInt(matcher.group(2)) << 8;
        color |= Integer.parseInt(matcher.group(3));
        return color;
      }
    }
    return 0;
  }

  /**
   * Called from page script with the viewport dimensions; it does not take lock.
   */
  @JavascriptInterface
  public void windowSize(float width, float height) {
    viewportSize.set(width, height);
  }

  /**
   * For each visible element, clears notOccluded on every earlier element whose rect intersects
   * it, skipping elements with the same parentIndex. Flags only go from true to false here.
   * elements must be non-null; toProto checks this under the lock before calling.
   */
  public final void hideOverlappedText() {
    final RectF placedRect = new RectF();
    final int l = elements.length;

    // mark earlier elements overlapped by a visible element as occluded
    for (int k = 0; k < l; k++) {
      final ElementSpec e = elements[k];
      if (e == null) {
        continue;
      }
      if (!e.visible) {
        continue;
      }
      placedRect.set(e.left, e.top, e.right, e.bottom);
      for (int j = 0; j < k; j++) {
        final ElementSpec oe = elements[j];
        if (oe == null) {
          continue;
        }
        if (!oe.notOccluded) {
          continue;
        }
        // Elements that share a parentIndex never hide each other.
        if (oe.parentIndex == e.parentIndex) {
          continue;
        }
        // RectF.intersects needs a strictly positive overlap, so rects that only share an edge,
        // such as right 100 against left 100, leave the flag set.
        if (placedRect.intersects(oe.left, oe.top, oe.right, oe.bottom)) {
          if (oe.text != null && !oe.text.isEmpty()) {
          }
          oe.notOccluded = false;
        }
      }
    }
  }
}
