// Stand-in for the Android 3D Model Viewer library's ObjModel: reads a Wavefront OBJ file and
// counts its vertices ("v" lines) and triangles ("f" lines, a face of k corners making k - 2).
// A file without vertices, or with a face naming no vertex, throws IOException.
package com.dmitrybrant.modelviewer.obj;

import com.dmitrybrant.modelviewer.Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ObjModel extends Model {

    public ObjModel(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("v")) {
                if (parts.length < 4) {
                    throw new IOException("Bad OBJ vertex: " + line);
                }
                vertexCount++;
            } else if (parts[0].equals("f")) {
                if (parts.length < 4) {
                    throw new IOException("Bad OBJ face: " + line);
                }
                triangleCount += parts.length - 3;
            }
        }
        if (vertexCount == 0) {
            throw new IOException("Not an OBJ model");
        }
    }
}
