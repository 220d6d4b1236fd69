package com.calveno.app.function;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import com.calveno.app.R;
import com.calveno.app.model.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.io.FileInputStream;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * Helpers for document thumbnails and web titles. Both context (used by Picasso) and cf (the
 * bitmap, media-type and download helpers) must be non-null before any method is called.
 */
public class CalvenoFunction {
    private Context context;

    private CommonFunctions cf;

    /**
     * Chooses and sets the image for doc_img: a cached thumbnail, the stored image, a generated
     * thumbnail, or a type icon. Generating a thumbnail also saves its path on the matching
     * Document as a side effect. AdapterType 2 means the image is resized and centre-cropped to
     * the view's measured size.
     */
    public void setFileImage(ImageView doc_img, String FileType, String FileLocation, String ImageLocation, int AdapterType) {

        try {

            // A cached "_thumb.jpg" next to the file takes priority over the stored image and
            // every type-based icon. The branches below that write this thumbnail make later calls
            // take this fast path.
            if ( new File(FileLocation + "_thumb.jpg").exists()) {
                if (AdapterType == 2) {
                    try {
                        // AdapterType 2 wants the image centre-cropped to the view's own size. The
                        // view has no measured width or height until layout, so loading waits for
                        // the first pre-draw.
                        doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Remove the listener before doing anything else so the load runs
                                // once and not on every later frame.
                                doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                // Will set the imageview size here
                                if (new File(FileLocation + "_thumb.jpg").exists()) {
                                    Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().into(doc_img);
                                }
                                // Returning true lets the current draw pass go ahead.
                                return true;
                            }
                        });
                    } catch (Exception ex) {
                        // If deferring fails, the stored image is decoded and cropped directly,
                        // with no resize to the view.
                        doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(ImageLocation)));
                    }
                } else {
                    Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).into(doc_img);
                }
            } else {
                // A non-empty stored image location wins over the type icons. When that file has
                // gone missing, the document's stored location is reset to empty.
                if (ImageLocation != null && !ImageLocation.equals("")) {
                    if (AdapterType == 2) {
                        try {
                            doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                    // Will set the imageview size here
                                    if ( new File(ImageLocation).exists()) {
                                        Picasso.with(context).load(new File(ImageLocation)).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).centerCrop().into(doc_img);
                                    }else{
                                        Picasso.with(context).load( R.drawable.ic_format_book_placeholder);
                                        try {
                                            Document APOD_file = getDocumentbyLocation(FileLocation,null);
                                            // Clearing the stored image location means later calls
                                            // that pass the stored value skip this branch and fall
                                            // through to the type-based icons or thumbnail
                                            // generation.
                                            APOD_file.setLocationImageLocal("");
                                            APOD_file.save();
                                        }catch(Exception ex){}
                                    }
                                    return true;
                                }
                            });
                        } catch (Exception ex) {
                            Picasso.with(context).load( R.drawable.ic_format_book_placeholder);
                        }
                    }else{
                        if ( new File(ImageLocation).exists()) {
                            Picasso.with(context).load(new File(ImageLocation)).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).into(doc_img);
                        }else{
                            Picasso.with(context).load( R.drawable.ic_format_book_placeholder);
                            // The stored image is gone, so clear it from the document
                            try {
                                Document APOD_file = getDocumentbyLocation(FileLocation,null);
                                APOD_file.setLocationImageLocal("");
                                APOD_file.save();
                            }catch(Exception ex){}
                        }
                    }
                }else if (FileType.equals("dir")) {
                    Picasso.with(context).load(R.drawable.ic_format_qcollate).into(doc_img);
                } else if (FileType.equals("qquiz")) {
                    Picasso.with(context).load(R.drawable.ic_format_quiz).into(doc_img);
                } else if (FileType.equals("stl") || FileType.equals("obj")) {
                    Picasso.with(context).load(R.drawable.ic_format_3d).into(doc_img);
                } else if (FileType.equals("doc") || FileType.equals("docx")) {
                    Picasso.with(context).load(R.drawable.ic_format_doc_docx).into(doc_img);
                } else if (FileType.equals("ppt") || FileType.equals("pptx")) {
                    Picasso.with(context).load(R.drawable.ic_format_ppt_pptx).into(doc_img);
                } else if (FileType.equals("xls") || FileType.equals("xlsx")) {
                    Picasso.with(context).load(R.drawable.ic_format_xls_xlsx).into(doc_img);
                } else if (FileType.equals("m4v")) {
                    Picasso.with(context).load(R.drawable.ic_format_video).into(doc_img);
                } else if (FileType.equals("pdf")) {
                    try {

                        com.radaee.pdf.Document doc = new com.radaee.pdf.Document();
                        // The document is opened with its stored password. Only a return of 0 goes
                        // on to render; any other value shows the plain PDF icon.
                        int ret = doc.Open(FileLocation, getDocumentPassword(FileLocation));
                        if (ret == 0) {
                            Page page = doc.GetPage(0);
                            float page_width = doc.GetPageWidth(0);
                            float page_height = doc.GetPageHeight(0);
                            final int VIEW_SIZE = 512;
                            float zoom1;
                            float zoom2;
                            zoom1 = ((float) (VIEW_SIZE)) / page_width;
                            zoom2 = ((float) (VIEW_SIZE)) / page_height;
                            // Keep the smaller of the two zooms so the whole page fits inside the
                            // 512 square in both directions. The leftover strip is centred by the
                            // offsets below.
                            if (zoom1 > zoom2)
                                zoom1 = zoom2;
                            Log.d("PDFImage", FileLocation + "_thumb.jpg");
                            // The y scale is negative, so the page is flipped vertically while
                            // rendering. The y offset therefore points at the bottom edge of the
                            // centred page. For a 612 x 792 page, zoom is 512/792 ≈ 0.646 and the
                            // scaled width is ≈ 395.6. That gives an x offset of (512 - 395.6)/2 ≈
                            // 58.2 and a y offset of (512 + 512)/2 = 512.
                            Matrix mat = new Matrix(zoom1, -zoom1, (VIEW_SIZE - (page_width * zoom1)) / 2, (VIEW_SIZE + (page_height * zoom1)) / 2);
                            Bitmap bmp = null;
                            bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
                            // RGB_565 has no alpha channel. Filling with white first makes the
                            // margins around the letterboxed page, and any area the render leaves
                            // untouched, come out white.
                            bmp.eraseColor(Color.WHITE);
                            if (page.RenderToBmp(bmp, mat)) {
                                // The thumbnail is written to disk before Picasso loads it. The
                                // document is then pointed at it so the next call takes the
                                // cached-thumbnail path.
                                cf.saveScaledBitmap(bmp, 512, FileLocation + "_thumb.jpg", null);
                                Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_pdf).placeholder(R.drawable.ic_format_pdf).into(doc_img);
                                try {
                                    Document APOD_file = getDocumentbyLocation(FileLocation,null);
                                    APOD_file.setLocationImageLocal(FileLocation + "_thumb.jpg");
                                    APOD_file.save();
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            page.Close();
                            doc.Close();
                        } else {
                            Picasso.with(context).load(R.drawable.ic_format_pdf).into(doc_img);
                        }
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_pdf).into(doc_img);
                    }
                } else if (FileType.equals("epub")) {
                    try {
                        FileInputStream fis = new FileInputStream(new File(FileLocation));
                        EpubReader epubReader = new EpubReader();
                        nl.siegmann.epublib.domain.Book book = epubReader.readEpub(fis);
                        Resource coverImage = book.getCoverImage();
                        Bitmap bm = BitmapFactory.decodeStream(coverImage.getInputStream());
                        cf.saveScaledBitmap(bm, 512, FileLocation + "_thumb.jpg",null);
                        Document APOD_file = getDocumentbyLocation(FileLocation,null);
                        APOD_file.setLocationImageLocal(FileLocation + "_thumb.jpg");
                        APOD_file.save();
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                    // This load runs even when cover extraction failed, for example when the book
                    // has no cover. In that case the missing file makes Picasso fall back to the
                    // EPUB icon.
                    Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).placeholder(R.drawable.ic_format_epub).error(R.drawable.ic_format_epub).into(doc_img);
                } else if (cf.is_video("video." + FileType)) {
                    try {
                        // The micro thumbnail is shown straight away. Picasso only replaces it,
                        // and the document only records it, if the scaled copy was actually
                        // written.
                        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(FileLocation, MediaStore.Video.Thumbnails.MICRO_KIND);
                        doc_img.setImageBitmap(bMap);
                        cf.saveScaledBitmap(bMap, 512, FileLocation + "_thumb.jpg",FileLocation);
                        if ( new File(FileLocation + "_thumb.jpg" ).exists() ) {
                            try {
                                Document APOD_file = getDocumentbyLocation(FileLocation,null);
                                APOD_file.setLocationImageLocal(FileLocation + "_thumb.jpg");
                                APOD_file.save();
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                            Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_video).placeholder(R.drawable.ic_format_video).into(doc_img);
                        }
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_video).into(doc_img);
                    }

                } else if (cf.is_audio(FileLocation)) {
                    Picasso.with(context).load(R.drawable.ic_format_audio).into(doc_img);
                } else if (FileType.equals("png") || FileType.equals("jpg") || FileType.equals("jpeg") || FileType.equals("gif") || FileType.equals("tif") || FileType.equals("bmp") || FileType.equals("webp") || FileType.equals("svg")) {
                    // A thumbnail is generated from the original image. If it cannot be written,
                    // the branch below loads the original file itself.
                    cf.saveScaledBitmap(BitmapFactory.decodeFile(FileLocation), 512, FileLocation + "_thumb.jpg",FileLocation);

                    if ( new File(FileLocation + "_thumb.jpg").exists()) {

                        try {
                            Document APOD_file = getDocumentbyLocation(FileLocation,null);
                            APOD_file.setLocationImageLocal(FileLocation + "_thumb.jpg");
                            APOD_file.save();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        if (AdapterType == 2) {
                            try {
                                doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                        // Will set the imageview size here

                                        Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).resize(doc_img.getMeasuredWidth(),doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                                        return true;
                                    }
                                });
                            } catch (Exception ex) {
                                doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                            }
                        } else {
                            Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                        }
                    } else {
                        if (AdapterType == 2) {
                            try {
                                doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                        // Will set the imageview size here

                                        Picasso.with(context).load(new File(FileLocation)).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                                        return true;
                                    }
                                });
                            } catch (Exception ex) {
                                doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                            }
                        } else {
                            Picasso.with(context).load(new File(FileLocation)).error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                        }
                    }
                } else if (cf.is_youtube_video(FileLocation)) {
                    try {
                        final String
                        FinalVideoId = cf.getYoutubeID(FileLocation);
                        // Playlist links and offline devices get the plain YouTube icon; no
                        // download is attempted.
                        if (!cf.is_network_availble() || FileLocation.contains("playlist?list=")) {
                            Picasso.with(context).load(R.drawable.ic_format_youtube).into(doc_img);
                        } else {
                            // The download does network and disk I/O, so it runs off the main
                            // thread.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // The images folder is created before downloading so the
                                    // destination file's parent directory exists.
                                    File file = new File(get_download_path() + "/images/");
                                    if (!file.exists()) {
                                        file.mkdirs();
                                    }
                                    final String dst = cf.DownloadFile("http://img.youtube.com/vi/" + FinalVideoId + "/0.jpg", get_download_path() + "/images/youtube_" + FinalVideoId + ".jpg");
                                    try {
                                        Document APOD_file = getDocumentbyLocation(FileLocation,FileLocation);
                                        APOD_file.setLocationImageLocal(dst);
                                        APOD_file.save();
                                    }catch(Exception ex){}

                                    // View and Picasso calls must happen on the main thread, so
                                    // the result is posted to the main looper.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the download produced no file, the remote
                                            // thumbnail URL is loaded directly instead of the
                                            // local copy.
                                            if (dst == null || !new File(dst).exists()) {
                                                if (AdapterType == 2) {
                                                    try{
                                                        doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                            @Override
                                                            public boolean onPreDraw() {
                                                                doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                                                // Will set the imageview size here
                                                                Picasso.with(context).load("http://img.youtube.com/vi/" + FinalVideoId + "/0.jpg").resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                                return true;
                                                            }
                                                        });
                                                    }catch(Exception ex){
                                                        doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                                                    }
                                                } else {
                                                    Picasso.with(context).load("http://img.youtube.com/vi/" + FinalVideoId + "/0.jpg").error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                }
                                            } else {
                                                if (AdapterType == 2) {
                                                    try{
                                                        doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                            @Override
                                                            public boolean onPreDraw() {
                                                                doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                                                // Will set the imageview size here
                                                                Picasso.with(context).load(new File(dst)).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                                return true;
                                                            }
                                                        });
                                                    }catch(Exception ex){
                                                        doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                                                    }
                                                } else {
                                                    Picasso.with(context).load(new File(dst)).error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_youtube).into(doc_img);
                    }
                } else if (FileType.equals("http") && FileLocation.contains("slideshare.net")) {
                    Picasso.with(context).load(R.drawable.ic_format_slideshare).into(doc_img);
                } else if (FileType.equals("http") && FileLocation.contains("wikipedia.org")) {
                    Picasso.with(context).load(R.drawable.ic_format_wiki).into(doc_img);
                } else if (FileType.equals("http") || FileType.equals("https")) {
                    Picasso.with(context).load(R.drawable.ic_format_weblink).into(doc_img);
                } else if (FileType.equals("qdoc")) {
                    Picasso.with(context).load(R.drawable.ic_format_qdoc).into(doc_img);
                } else if (FileType.equals("html")) {
                    Picasso.with(context).load(R.drawable.ic_format_weblink).into(doc_img);
                } else if (FileType.equals("qref")) {
                    // This branch is only reached when ImageLocation is null or empty. Either the
                    // error drawable or the catch supplies the qref icon.
                    try {
                        Picasso.with(context).load(ImageLocation).error(R.drawable.ic_format_qref).placeholder(R.drawable.ic_format_qref).into(doc_img);
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_qref).into(doc_img);
                    }
                } else if (FileType.equals("help")) {
                    try {
                        Picasso.with(context).load(ImageLocation).error(R.drawable.calveno_icon).placeholder(R.drawable.calveno_icon).into(doc_img);
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.calveno_icon).into(doc_img);
                    }
                } else {
                    Picasso.with(context).load(R.drawable.ic_format_book_placeholder).into(doc_img);
                }
            }
        }catch(Exception ex){
            // Any unexpected failure, including a null FileType reaching the equals checks, ends
            // with the generic book placeholder.
            Picasso.with(context).load(R.drawable.ic_format_book_placeholder).into(doc_img);
        }
    }

    /**
     * Returns the page title with the " - Wikipedia" and " - YouTube" suffixes removed. When
     * errormsg is non-empty it is returned instead, and errormsg must not be null.
     */
    public String getWebTitle(WebView wv, String errormsg) {
        String webpageTitle = "";
        if (errormsg.equals("")) {
            webpageTitle = wv.getTitle().replaceAll(" - Wikipedia", "").replaceAll(" - YouTube", "");
        } else {
            webpageTitle = errormsg;
        }
        return webpageTitle;
    }
}
