/*
 * For each frame, the vertex shader first maps the quad's 0..1 texture coordinates into the crop
 * rect (uCrop offset xy, size zw) and then through the SurfaceTexture's transform. Cropping is
 * therefore in frame terms, before any rotation or flip the transform applies. The caller latches
 * a new image into the SurfaceTexture, then calls drawFrame on the same thread and context as
 * setup. setup stores the program and the attribute and uniform handles that drawFrame uses every
 * time.
 */
package app.overlay;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the current image of an external-OES SurfaceTexture onto a full-screen quad of the
 * current GL context. setup() must run with that context current; it creates the texture that the
 * SurfaceTexture is built on (textureId).
 */
public class GlFrameRenderer {
    public static final String TAG = GlFrameRenderer.class.getSimpleName();

    public static final int FLOAT_SIZE_BYTES = 4;
    public static final int VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    public static final int VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Offsets count floats, not bytes, because they are used as FloatBuffer positions; the stride
     * is in bytes, 5 floats of 4 bytes.
     */
    public static final int VERTICES_DATA_UV_OFFSET = 3;
    /** X, Y, Z, U, V of a triangle strip covering the viewport. */
    public static final float[] VERTICES = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    public static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "uniform vec4 uCrop;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vec4 coord = vec4(uCrop.xy + aTextureCoord.xy * uCrop.zw, 0.0, 1.0);\n" +
            "    vTextureCoord = (uSTMatrix * coord).xy;\n" +
            "}\n";

    public static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Direct and in native byte order, as glVertexAttribPointer needs for a client-side array.
     */
    public final FloatBuffer vertices;
    public final float[] mvpMatrix = new float[16];
    public final float[] stMatrix = new float[16];

    public int program;
    public int textureId = -1;
    public int mvpMatrixHandle;
    public int stMatrixHandle;
    public int cropHandle;
    public int positionHandle;
    public int textureHandle;

    public GlFrameRenderer() {
        vertices = ByteBuffer.allocateDirect(VERTICES.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds after the put so GL reads from the first vertex.
        vertices.put(VERTICES).position(0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /**
     * Draws the latched image. invert flips it vertically, for pixels read back with
     * glReadPixels, which start at the bottom row. With inputRect and the source frame size, only
     * that rect of the frame is drawn, stretched over the whole output.
     */
    public void drawFrame(SurfaceTexture st, boolean invert, Rect inputRect, int sourceWidth, int sourceHeight) {
        // Refetched on each call, so the flip below applies to a fresh matrix and never
        // accumulates across frames.
        st.getTransformMatrix(stMatrix);
        if (invert) {
            // In the column-major matrix, index 5 scales t and index 13 offsets it. Negating the
            // first and taking 1 minus the second turns every result t into 1 - t: the identity
            // becomes scale -1, offset 1, and a matrix that already flips (-1, 1) becomes the
            // identity.
            stMatrix[5] = -stMatrix[5];
            stMatrix[13] = 1.0f - stMatrix[13];
        }

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Both attributes read the same interleaved buffer: positions from float 0 and texture
        // coordinates from float 3, each 20 bytes apart.
        vertices.position(VERTICES_DATA_POS_OFFSET);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);

        vertices.position(VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(textureHandle);

        // Texture coordinates start at the bottom left, so the rect's bottom gives the y offset.
        if (inputRect != null && sourceWidth > 0 && sourceHeight > 0) {
            // Example: a rect with left 100, bottom 1200 and size 500 x 1000 in a 1000 x 2000
            // frame gives offset (0.1, 0.4) and size (0.5, 0.5). Without a rect, or with a zero
            // frame size, the whole frame is drawn.
            GLES20.glUniform4f(cropHandle,
                    (float) inputRect.left / sourceWidth,
                    1.0f - (float) inputRect.bottom / sourceHeight,
                    (float) inputRect.width() / sourceWidth,
                    (float) inputRect.height() / sourceHeight);
        } else {
            GLES20.glUniform4f(cropHandle, 0.0f, 0.0f, 1.0f, 1.0f);
        }

        // The model-view-projection matrix stays identity, so the quad in -1..1 fills the viewport
        // exactly.
        Matrix.setIdentityM(mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding leaves no external texture bound for other GL code on this context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Builds the program and the external texture; throws RuntimeException on a GL failure.
     */
    public void setup() {
        // createProgram returns 0 for a failed compile or link, with no log.
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }
        // GL returns -1 for a name the program lacks; these names match the shader sources above.
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        textureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        cropHandle = GLES20.glGetUniformLocation(program, "uCrop");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // External textures accept only CLAMP_TO_EDGE wrapping; minification takes the nearest
        // texel and magnification interpolates.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Returns the shader id, or 0 after deleting the shader when compilation fails; the info log
     * is not read.
     */
    public static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Returns the linked program id, or 0 when either shader fails to compile or the link fails; a
     * program that fails to link is deleted.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, pixelShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }
}
