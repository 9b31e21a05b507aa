package com.valdelix.baselibrary.base;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.opengles.GLFrameRenderer;

/**
 * An activity showing the device's video stream under its layout. The stream runs from onCreate to
 * onDestroy; every frame goes to the renderer, and to onUpdateFrame while output is on.
 */
public class BaseFilterActivity extends BaseActivity {
    protected FrameLayout mLayout;
    protected View contentView;

    private final GLFrameRenderer renderer = new GLFrameRenderer();
    private volatile GLSurfaceView glView;
    private volatile boolean outputVideo;
    private boolean gotFrame; // stream thread only
    private ImageView mjImage;
    private ProgressBar mjProgress;

    private final FHSDK.Callback streamCallback = new FHSDK.Callback() {
        @Override
        public void onFrame(byte[] i420, int width, int height) {
            renderer.update(i420, width, height);
            GLSurfaceView view = glView;
            if (view != null) view.requestRender();
            if (outputVideo) onUpdateFrame(i420, width, height);
            if (!gotFrame) {
                gotFrame = true;
                // These streams report no code 5: the first frame hides the start-up views.
                if (PlayInfo.deviceType == PlayInfo.DeviceType.MJ_VGA || PlayInfo.deviceType == PlayInfo.DeviceType.VS_VGA) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mjImage.setVisibility(View.GONE);
                            mjProgress.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }

        @Override
        public void onCode(final int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onCbData(code, null, 0);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FHSDK.startStream(streamCallback);
    }

    @Override
    protected void onDestroy() {
        FHSDK.stopStream(streamCallback);
        super.onDestroy();
    }

    /** The video view first, then the inflated layout, both filling mLayout. */
    @Override
    public void setContentView(int layoutResID) {
        mLayout = new FrameLayout(this);
        GLSurfaceView view = new GLSurfaceView(this);
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = LayoutInflater.from(this).inflate(layoutResID, mLayout, false);
        mLayout.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(mLayout);
        glView = view;
    }

    /** Views hidden at the first frame of an MJ_VGA / VS_VGA stream. */
    protected void setMJHideView(ImageView imageView, ProgressBar progressBar) {
        mjImage = imageView;
        mjProgress = progressBar;
    }

    public void setOutputVideo(boolean output) {
        outputVideo = output;
    }

    /** Each frame (I420) while setOutputVideo(true) is in force; on the stream thread. */
    public void onUpdateFrame(byte[] data, int width, int height) {
    }

    /** The device's status codes, on the UI thread (5: first frame decoded). */
    public void onCbData(int code, byte[] data, int len) {
    }

    /** Asks the device to switch camera; PlayInfo.streamMode follows. */
    public void switchCamera() {
        FHSDK.switchCamera();
    }
}
