// Stand-in for the Android 3D Model Viewer library's ModelSurfaceView: a GLSurfaceView for a
// Model. There is no 3D renderer behind it; the surface is only cleared to a grey background.
package com.dmitrybrant.modelviewer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ModelSurfaceView extends GLSurfaceView {

    private final Model model;

    public ModelSurfaceView(Context context, Model model) {
        super(context);
        this.model = model;
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1f);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
