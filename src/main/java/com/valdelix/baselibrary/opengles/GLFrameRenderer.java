/*
 * Draws the newest I420 video frame on a GLSurfaceView. update stores a frame reference from any
 * thread. On the GL thread, onDrawFrame takes that frame under the same lock, uploads its Y, U and
 * V planes as three luminance textures, and draws a full-screen strip whose shader converts to
 * RGB. onSurfaceCreated must run first to build the program and textures. onSurfaceChanged stores
 * the surface size in static fields that set the viewport. The static vrMode flag, reset by each
 * new renderer, draws the picture twice, side by side.
 */
package com.valdelix.baselibrary.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest I420 frame: three luminance textures (Y, U, V) turned into RGB by the fragment
 * shader. In VR mode the picture is drawn twice, side by side.
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {
    /**
     * Static: the surface size last reported to any renderer, used for the viewports.
     */
    public static int mScreenWidth, mScreenHeight;
    /**
     * volatile: toggled from the UI thread by FunctionHelper and read on the GL thread every
     * frame.
     */
    public static volatile boolean vrMode;

    private static final String VERTEX_SHADER =
            "attribute vec4 aPos;\n"
                    + "attribute vec2 aTex;\n"
                    + "varying vec2 vTex;\n"
                    + "void main() { gl_Position = aPos; vTex = aTex; }\n";
    /**
     * Subtracting 0.5 centres the chroma samples; the weights are the full-range BT.601 YUV-to-RGB
     * coefficients.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTex;\n"
                    + "uniform sampler2D texY, texU, texV;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(texY, vTex).r;\n"
                    + "  float u = texture2D(texU, vTex).r - 0.5;\n"
                    + "  float v = texture2D(texV, vTex).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
                    + "}\n";
    // x, y, s, t of a full-screen strip; image row 0 at the top.
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    /**
     * A direct buffer in native order, which glVertexAttribPointer needs for client-side arrays;
     * each vertex takes 4 floats.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private final int[] textures = new int[3];
    private int program;
    /**
     * Guarded by this. The array is kept by reference, so a caller that later writes into it
     * changes what is drawn.
     */
    private byte[] frame;
    private int frameWidth, frameHeight;

    /** A new screen's renderer starts with VR off, as its 3D button does. */
    public GLFrameRenderer() {
        // Static, so building a renderer turns VR off for every renderer.
        vrMode = false;
    }

    /** The frame to draw next (any thread). */
    public synchronized void update(byte[] i420, int width, int height) {
        // All three fields are set under one lock, so a draw never pairs one frame with another
        // frame's size.
        frame = i420;
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Textures 0, 1 and 2 hold Y, U and V and match texture units 0 to 2 in upload.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Alignment 1, because plane widths such as w/2 can give rows that are not 4-byte aligned,
        // and the default of 4 would misread them.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glClearColor(0, 0, 0, 1);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        byte[] f;
        int w, h;
        // Copies the fields under the lock and releases it before uploading, so update is not
        // blocked during GL work.
        synchronized (this) {
            f = frame;
            w = frameWidth;
            h = frameHeight;
        }
        // The viewport is reset on each draw, because a VR draw leaves it on the right half.
        GLES20.glViewport(0, 0, mScreenWidth, mScreenHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Until the first frame arrives, the screen is only cleared to black.
        if (f == null) return;
        GLES20.glUseProgram(program);
        upload(0, "texY", f, 0, w, h);
        // I420 holds w*h Y bytes, then U, then V, each (w/2)*(h/2). For 640x480, U starts at
        // 307200 and V at 384000, which is w*h*5/4.
        upload(1, "texU", f, w * h, w / 2, h / 2);
        upload(2, "texV", f, w * h * 5 / 4, w / 2, h / 2);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        quad.position(0);
        // Stride of 16 bytes, or 4 floats: x and y at float 0, s and t from float 2, set by the
        // buffer position.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        // In VR mode the left half is drawn here; the draw below then fills the right half.
        // Otherwise that single draw fills the screen.
        if (vrMode) {
            // Example: on a surface 1920 wide, each copy gets a 960-wide viewport with the whole
            // picture squeezed into it.
            int half = mScreenWidth / 2;
            GLES20.glViewport(0, 0, half, mScreenHeight);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glViewport(half, 0, half, mScreenHeight);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int unit, String sampler, byte[] f, int offset, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // Uploads the whole plane again on each draw. wrap limits the read to that plane's
        // width*height bytes, starting at its offset.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(f, offset, width * height));
        // Points the sampler at the unit the plane was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }
}
