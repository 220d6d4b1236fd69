/*
 * Lists the add-ons attached to a document in the reader's right-hand panel, each with an icon and
 * one line of text. getItemViewType picks a separate layout for an add-on whose destination
 * document is a video or a YouTube link, and onCreateViewHolder inflates the layout that matches.
 * onBindViewHolder sets the text and chooses the icon by add-on type.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.DocumentAddon;

import java.util.List;

public class DocumentReaderNavRightAdpater extends RecyclerView.Adapter<DocumentReaderNavRightAdpater.DocAddonHolder> {
    List<DocumentAddon> document_addon;
    Context context;
    CalvenoFunction qf;
    CommonFunctions cf;

    public DocumentReaderNavRightAdpater(Context context, List<DocumentAddon> document_addon) {
        this.context = context;
        this.document_addon = document_addon;
        qf = new CalvenoFunction(context);
        cf = new CommonFunctions(context);
    }

    @Override
    public int getItemViewType(int position) {
        DocumentAddon addon = document_addon.get(position);
        // View type 1 means the destination document's local location is a video or a YouTube
        // video. An add-on without a destination, or with any other kind of file, is type 2.
        if(addon.getDestinationDocument() != null && ((cf.is_video(addon.getDestinationDocument().getLocationLocal()) || (cf.is_youtube_video(addon.getDestinationDocument().getLocationLocal()))))){
            return 1;
        }
        else{
            return 2;
        }
    }
    @Override
    public DocAddonHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        View layoutView;
        if(itemType == 1){
            // The view is inflated with no parent, so the layout parameters on the layout's root
            // view are not applied.
            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon_nav_special, null);
        }
        else {
            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon_nav, null);
        }
        DocAddonHolder rcv = new DocAddonHolder(layoutView);


        return  rcv;
    }

    @Override
    public void onBindViewHolder(DocAddonHolder holder, int position) {
        final DocumentAddon addon = document_addon.get(position);
        holder.text.setText(addon.getDescription());
        // A type 2 add-on points at another document, so that document's title replaces the
        // description.
        if(addon.getAddonType() == 2) {
            holder.text.setText(addon.getDestinationDocument().getTitle());
        }
        long secs = (System.currentTimeMillis() - addon.getCreatedTimeDevice()) / 1000;


        // Icon by add-on type: 1 is a note, 2 depends on the destination document, 3 is a
        // highlight and 4 is a bookmark.
        if(addon.getAddonType() == 1) {
            holder.image.setImageResource(R.drawable.ic_qnote);
        } else if (addon.getAddonType() == 2) {
            try{
                String original_location = addon.getDestinationDocument().getLocationLocal();
                String extension = addon.getDestinationDocument().getExtension();
                String image_location = addon.getDestinationDocument().getLocationImageLocal();

                // The checks run in order: audio, then a user directory, then an http or https
                // location that is not a YouTube video, and only then a file thumbnail. A YouTube
                // link therefore reaches setFileImage.
                if(cf.is_audio(original_location)){
                    holder.image.setImageResource(R.drawable.ic_pin_audio);
                }
                else if(qf.is_user_directory(addon.getDestinationDocument())){
                    holder.image.setImageResource(R.drawable.ic_pin_qcollate);
                }else if((cf.get_file_ext(original_location).equals("http") || cf.get_file_ext(original_location).equals("https")) && !cf.is_youtube_video(original_location)){
                    holder.image.setImageResource(R.drawable.ic_pin_weblink);
                }
                else{
                    // Padding is cleared only for the thumbnail case, just before setFileImage
                    // draws it with layout type 1.
                    holder.image.setPadding(cf.ConvertIntoPixel(0),cf.ConvertIntoPixel(0),cf.ConvertIntoPixel(0),cf.ConvertIntoPixel(0));
                    qf.setFileImage(holder.image,extension,original_location,image_location,1);
                }
            } catch (Exception e){
                // Any exception while reading the destination document falls back to a generic
                // icon.
                holder.image.setImageResource(R.drawable.ic_helpers_show);
            }
        }else if(addon.getAddonType() == 3) {
            holder.image.setImageResource(R.drawable.ic_pin_highlight);
        }else if(addon.getAddonType() == 4) {
            holder.image.setImageResource(R.drawable.ic_pin_bookmark);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return document_addon.size();
    }


    public static class DocAddonHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView text;

        public DocAddonHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

}
