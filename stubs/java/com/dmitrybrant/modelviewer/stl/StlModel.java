// Stand-in for the Android 3D Model Viewer library's StlModel: reads an STL file, binary (80-byte
// header, triangle count, 50 bytes per triangle) or ASCII ("solid ... facet ... vertex ..."), and
// counts its triangles and vertices. Anything else throws IOException.
package com.dmitrybrant.modelviewer.stl;

import com.dmitrybrant.modelviewer.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StlModel extends Model {

    private static final Pattern VERTEX = Pattern.compile("\\bvertex\\s");

    public StlModel(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = inputStream.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        byte[] data = out.toByteArray();
        if (data.length >= 84) {
            long triangles = (data[80] & 0xffL) | (data[81] & 0xffL) << 8 | (data[82] & 0xffL) << 16 | (data[83] & 0xffL) << 24;
            if (triangles > 0 && data.length == 84 + 50 * triangles) {
                triangleCount = (int) triangles;
                vertexCount = 3 * triangleCount;
                return;
            }
        }
        String text = new String(data, Charset.forName("ISO-8859-1"));
        if (text.trim().startsWith("solid")) {
            Matcher m = VERTEX.matcher(text);
            int vertices = 0;
            while (m.find()) {
                vertices++;
            }
            if (vertices >= 3) {
                vertexCount = vertices;
                triangleCount = vertices / 3;
                return;
            }
        }
        throw new IOException("Not an STL model");
    }
}
