// Stand-in for the Android 3D Model Viewer library's Model: a parsed 3D model (title and the
// vertex and triangle counts its reader found). No GL data is built.
package com.dmitrybrant.modelviewer;

public abstract class Model {

    protected String title;
    protected int vertexCount;
    protected int triangleCount;

    public void setTitle(String title) {
        this.title = title;
    }
}
