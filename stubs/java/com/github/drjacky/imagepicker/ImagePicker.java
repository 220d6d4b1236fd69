// Stand-in for com.github.drjacky.imagepicker.ImagePicker (ImagePicker library, a Kotlin class
// whose companion Java reaches as ImagePicker.Companion), written from the app's callers: starts the
// system image picker for a result and turns the picked image into a file in the cache folder.
package com.github.drjacky.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        /**
         * Settings of the last start(), applied when the result is turned into a file (the result
         * Intent comes from the system picker and carries none of them).
         */
        private Context context;
        private int maxSizeKb;
        private int maxWidth;
        private int maxHeight;

        private Companion() {
        }

        public Builder with(Activity activity) {
            return new Builder(this, activity, null);
        }

        public Builder with(Fragment fragment) {
            return new Builder(this, null, fragment);
        }

        public String getFilePath(Intent data) {
            File file = getFile(data);
            return file == null ? null : file.getAbsolutePath();
        }

        /**
         * Copies the picked image (the result Intent's data Uri) into the cache folder and returns
         * the copy, or null when nothing was picked or it cannot be read. An image larger than
         * maxResultSize, or a file above the compress size, is scaled down and saved again as JPEG
         * (PNG stays PNG).
         */
        public File getFile(Intent data) {
            if (data == null || data.getData() == null || context == null) {
                return null;
            }
            Uri uri = data.getData();
            try {
                String type = context.getContentResolver().getType(uri);
                String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (ext == null) {
                    String path = uri.getPath() == null ? "" : uri.getPath();
                    ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "jpg";
                }
                File dir = new File(context.getCacheDir(), "image_picker");
                dir.mkdirs();
                String name = "IMG_" + System.currentTimeMillis();
                File file = new File(dir, name + "." + ext);
                InputStream in = context.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                try {
                    return shrink(file, dir, name);
                } catch (Exception e) {
                    return file;
                }
            } catch (Exception e) {
                return null;
            }
        }

        private File shrink(File file, File dir, String name) throws Exception {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return file;
            }
            boolean tooLarge = (maxWidth > 0 && bounds.outWidth > maxWidth) || (maxHeight > 0 && bounds.outHeight > maxHeight);
            boolean tooHeavy = maxSizeKb > 0 && file.length() > maxSizeKb * 1024L;
            if (!tooLarge && !tooHeavy) {
                return file;
            }
            float scale = 1f;
            if (maxWidth > 0) {
                scale = Math.min(scale, (float) maxWidth / bounds.outWidth);
            }
            if (maxHeight > 0) {
                scale = Math.min(scale, (float) maxHeight / bounds.outHeight);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= bounds.outWidth * scale
                    && bounds.outHeight / (options.inSampleSize * 2) >= bounds.outHeight * scale) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                return file;
            }
            int width = Math.max(1, Math.round(bounds.outWidth * scale));
            int height = Math.max(1, Math.round(bounds.outHeight * scale));
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            boolean png = "image/png".equals(bounds.outMimeType);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int quality = 90;
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, bytes);
            while (!png && maxSizeKb > 0 && bytes.size() > maxSizeKb * 1024L && quality > 30) {
                quality -= 10;
                bytes.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            }
            File result = new File(dir, name + (png ? ".png" : ".jpg"));
            OutputStream out = new FileOutputStream(result);
            try {
                bytes.writeTo(out);
            } finally {
                out.close();
            }
            if (!result.equals(file)) {
                file.delete();
            }
            return result;
        }
    }

    public static class Builder {

        private final Companion companion;
        private final Activity activity;
        private final Fragment fragment;
        private int maxSizeKb;
        private int maxWidth;
        private int maxHeight;

        private Builder(Companion companion, Activity activity, Fragment fragment) {
            this.companion = companion;
            this.activity = activity;
            this.fragment = fragment;
        }

        /**
         * Largest file size of the result, in KB.
         */
        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            this.maxWidth = width;
            this.maxHeight = height;
            return this;
        }

        /**
         * Opens the system picker for one image; the result arrives in onActivityResult of the
         * activity or fragment given to with(), under requestCode.
         */
        public void start(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            companion.maxSizeKb = maxSizeKb;
            companion.maxWidth = maxWidth;
            companion.maxHeight = maxHeight;
            if (fragment != null) {
                companion.context = fragment.requireContext().getApplicationContext();
                fragment.startActivityForResult(intent, requestCode);
            } else {
                companion.context = activity.getApplicationContext();
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }
}
