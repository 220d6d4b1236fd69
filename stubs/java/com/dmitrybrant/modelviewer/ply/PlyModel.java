// Stand-in for the Android 3D Model Viewer library's PlyModel: reads the header of a PLY file
// ("ply", "element vertex N", "element face N", "end_header") and takes the vertex and face counts
// from it. A file without that header throws IOException.
package com.dmitrybrant.modelviewer.ply;

import com.dmitrybrant.modelviewer.Model;

import java.io.IOException;
import java.io.InputStream;

public class PlyModel extends Model {

    public PlyModel(InputStream inputStream) throws IOException {
        if (!"ply".equals(readLine(inputStream))) {
            throw new IOException("Not a PLY model");
        }
        String line;
        while ((line = readLine(inputStream)) != null) {
            String[] parts = line.split("\\s+");
            if (parts[0].equals("end_header")) {
                if (vertexCount == 0) {
                    throw new IOException("PLY model without vertices");
                }
                return;
            }
            if (parts[0].equals("element") && parts.length >= 3) {
                try {
                    if (parts[1].equals("vertex")) {
                        vertexCount = Integer.parseInt(parts[2]);
                    } else if (parts[1].equals("face")) {
                        triangleCount = Integer.parseInt(parts[2]);
                    }
                } catch (NumberFormatException e) {
                    throw new IOException("Bad PLY element: " + line);
                }
            }
        }
        throw new IOException("PLY header not ended");
    }

    // Reads one header line byte by byte, so the binary body after the header is not consumed.
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
            if (sb.length() > 1024) {
                throw new IOException("PLY header line too long");
            }
        }
        if (c == -1 && sb.length() == 0) {
            return null;
        }
        return sb.toString().trim();
    }
}
