// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision): Frame, an image (bitmap or
// NV16/NV21/YV12 buffer) with its metadata, and its Builder.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;
    private Bitmap bitmap;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The buffer given to setImageData, or the luminance (one byte per pixel) of the bitmap. */
    public ByteBuffer getGrayscaleImageData() {
        if (bitmap == null) return imageData;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) (int) (Color.red(p) * 0.299f + Color.green(p) * 0.587f + Color.blue(p) * 0.114f);
        }
        return ByteBuffer.wrap(gray);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder() {
        }

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null) throw new IllegalArgumentException("Null image data supplied.");
            if (data.capacity() < width * height) throw new IllegalArgumentException("Invalid image data size.");
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            frame.imageData = data;
            frame.bitmap = null;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setBitmap(Bitmap image) {
            frame.bitmap = image;
            frame.imageData = null;
            frame.metadata.width = image.getWidth();
            frame.metadata.height = image.getHeight();
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.imageData == null && frame.bitmap == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }

    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;
        private int rotation;
        private int format = -1;

        public Metadata() {
        }

        public Metadata(Metadata metadata) {
            width = metadata.width;
            height = metadata.height;
            id = metadata.id;
            timestampMillis = metadata.timestampMillis;
            rotation = metadata.rotation;
            format = metadata.format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public int getRotation() {
            return rotation;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getFormat() {
            return format;
        }
    }
}
