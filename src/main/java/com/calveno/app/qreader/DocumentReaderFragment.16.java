package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.nex3z.notificationbadge.NotificationBadge;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.DocumentAddon;
import java.util.List;

/**
 * Fragment that shows the document's addons as categories that expand into addon rows.
 */
public class DocumentReaderFragment extends Fragment {

    CommonFunctions cf;
    private Context context;
    Dialog dialog;
    CalvenoFunction qf;

    /**
     * Row holder for a single addon. It picks the icon and title from the addon type and wires up
     * the click and long-click actions.
     */
    public class DocumentAddonHolder extends ChildViewHolder {

        private TextView text;
        private ImageView image;
        private ImageView menu;
        private ImageView pin_image;
        private NotificationBadge pin_number;

        public DocumentAddonHolder(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
            menu = (ImageView) itemView.findViewById(R.id.menu);
            pin_image = (ImageView) itemView.findViewById(R.id.pin_image);
            pin_number = (NotificationBadge) itemView.findViewById(R.id.pin_number);

            // hide the popup menu
            ViewGroup.LayoutParams layout_params = menu.getLayoutParams();
            // A width of zero together with INVISIBLE keeps the menu from taking space. INVISIBLE
            // alone would still reserve its width in the layout.
            layout_params.width = 0;
            menu.setLayoutParams(layout_params);
            menu.setVisibility(View.INVISIBLE);
        }

        public void bind(final DocumentAddon documentAddon) {
            text.setText(documentAddon.getDescription());

            // For type 2 the destination document's title replaces the description, but only when
            // a destination is set; otherwise the description stays.
            if (documentAddon.getAddonType() == 2) {
                if (documentAddon.getDestinationDocument() != null) {
                    text.setText(documentAddon.getDestinationDocument().getTitle());
                }
            }

            // The pin image and badge are hidden on every bind, and nothing in this holder shows
            // them again.
            pin_image.setVisibility(View.INVISIBLE);
            pin_number.setVisibility(View.INVISIBLE);

            long time_diff = System.currentTimeMillis() - documentAddon.getCreatedTimeDevice();
            time_diff = time_diff / 1000;

            // Types other than 1 to 4 leave the image view as it already is.
            if (documentAddon.getAddonType() == 1) {
                image.setImageResource(R.drawable.ic_pin_note);
            } else if (documentAddon.getAddonType() == 2) {
                // Any exception in this block shows the help icon instead. That includes a type 2
                // addon with no destination document, since the destination getters are called on
                // it directly.
                try {
                    String destinationDocumentLocationLocal = documentAddon.getDestinationDocument().getLocationLocal();
                    String destinationDocumentExtension = documentAddon.getDestinationDocument().getExtension();
                    String destinationDocumentImageLocal = documentAddon.getDestinationDocument().getLocationImageLocal();

                    // The order of these checks decides the icon. Audio wins over a user
                    // directory, and the Wikipedia and SlideShare checks must stay ahead of the
                    // generic http/https branch, which would otherwise match them first.
                    if(cf.is_audio(destinationDocumentLocationLocal)) {
                        image.setImageResource(R.drawable.ic_pin_audio);
                    } else if(qf.is_user_directory(documentAddon.getDestinationDocument())) {
                        image.setImageResource(R.drawable.ic_pin_qcollate);
                    } else if(cf.get_file_ext(destinationDocumentLocationLocal).equals("qdoc")) {
                        image.setImageResource(R.drawable.ic_pin_qdoc);
                    } else if(cf.get_file_ext(destinationDocumentLocationLocal).equals("html")) {
                        image.setImageResource(R.drawable.ic_pin_weblink);
                    } else if((cf.get_file_ext(destinationDocumentLocationLocal).equals("http")
                            || cf.get_file_ext(destinationDocumentLocationLocal).equals("https")) && destinationDocumentLocationLocal.contains("wikipedia.org")) {
                        image.setImageResource(R.drawable.ic_pin_wiki);
                    } else if((cf.get_file_ext(destinationDocumentLocationLocal).equals("http")
                            || cf.get_file_ext(destinationDocumentLocationLocal).equals("https")) && destinationDocumentLocationLocal.contains("slideshare.net")) {
                        image.setImageResource(R.drawable.ic_pin_slideshare);
                    } else if((cf.get_file_ext(destinationDocumentLocationLocal).equals("http")
                            || cf.get_file_ext(destinationDocumentLocationLocal).equals("https")) && !cf.is_youtube_video(destinationDocumentLocationLocal)) {
                        image.setImageResource(R.drawable.ic_pin_weblink);
                    } else {
                        // reset image padding
                        image.setPadding(cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0));
                        qf.setFileImage(image, destinationDocumentExtension, destinationDocumentLocationLocal, destinationDocumentImageLocal, 1);
                    }
                } catch (Exception e) {
                    // show unknown help image
                    image.setImageResource(R.drawable.ic_helpers_show);
                }
            } else if (documentAddon.getAddonType() == 3) {
                image.setImageResource(R.drawable.ic_pin_highlight);
            } else if (documentAddon.getAddonType() == 4) {
                image.setImageResource(R.drawable.ic_pin_bookmark);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This relies on the fragment being attached and on the host activity's layout
                    // having drawer_layout.
                    DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                    drawer.closeDrawers();
                    OpenDocumentAddon(documentAddon);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                    drawer.closeDrawers();
                    // Only bookmarks (type 4) get the Bookmark dialog. Every other type opens
                    // directly on a long click, the same as on a plain click.
                    if (documentAddon.getAddonType() == 4) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.FloatingDialog).create();
                        alertDialog.setTitle("Bookmark");

                        TextView bookmark_name = new TextView(context);
                        Drawable bookmark_icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pin_bookmark, null);
                        // setCompoundDrawables draws the drawable with the bounds it already has,
                        // so they must be set first or the icon shows nothing. Each side is 32
                        // passed through cf.ConvertIntoPixel.
                        bookmark_icon.setBounds(0, 0, cf.ConvertIntoPixel(32), cf.ConvertIntoPixel(32));

                        bookmark_name.setPadding(cf.ConvertIntoPixel(24), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
                        bookmark_name.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));

                        bookmark_name.setCompoundDrawables(bookmark_icon, null, null, null);
                        bookmark_name.setCompoundDrawablePadding(cf.ConvertIntoPixel(6));
                        bookmark_name.setText(documentAddon.getDescription());
                        bookmark_name.setGravity(Gravity.CENTER_VERTICAL);

                        // set view
                        alertDialog.setView(bookmark_name);

                        // DELETE sits on the neutral button and EDIT on the negative one, so these
                        // three buttons map to dialog positions rather than to their meaning.
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "DELETE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                qf.deleteDocumentAddon(documentAddon);
                                // The list is refreshed after the delete so the removed bookmark
                                // disappears from the drawer.
                                UpdateFragment(true);
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OPEN", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Open Bookmark
                                OpenDocumentAddon(documentAddon);
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "EDIT", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FloatingDialog);
                                builder.setTitle("Edit Bookmark");

                                final EditText input = new EditText(context);
                                input.setHint("Name the Bookmark");
                                input.setText(documentAddon.getDescription());
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextInputHintColor));
                                builder.setView(input);

                                builder.setPositiveButton("Modify", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                                    // re-fetch document addon
                                    DocumentAddon bookmark = DocumentAddon.findById(DocumentAddon.class, documentAddon.getId());
                                    // The text is stored as typed, so it is not trimmed and may be
                                    // empty.
                                    bookmark.setDescription(input.getText().toString());
                                    // update document addons view
                                    UpdateFragment(true);
                                    // update document addon object
                                    qf.UpdateDocumentAddon(bookmark);
                                    dialog.dismiss();
                                }});

                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            }
                        });

                        alertDialog.show();
                    } else {
                        // Try to open Document Addon
                        OpenDocumentAddon(documentAddon);
                    }

                    // consume the long click so the normal click does not fire as well
                    return true;
                }
            });
        }
    }

    /**
     * Header holder for a category. Its arrow sits at 0 degrees when collapsed and at -90 degrees
     * when expanded.
     */
    public class DocumentAddonCategoryHolder extends ParentViewHolder {

        private static final float INITIAL_POSITION = 0.0f;
        private static final float ROTATED_POSITION = -90f;

        private TextView docAddonDescription;
        private final ImageView mCategoryColorImageView;
        private final ImageView mArrowExpandImageView;

        public DocumentAddonCategoryHolder(View itemView) {
            super(itemView);

            docAddonDescription = (TextView) itemView.findViewById(R.id.text);
            mCategoryColorImageView = (ImageView) itemView.findViewById(R.id.image);
            mArrowExpandImageView = (ImageView) itemView.findViewById(R.id.image_expander);
        }

        public void bind(DocumentAddonCategory category) {
            docAddonDescription.setText(category.getName());
            // getImage must be a drawable resource id, because it is passed straight to
            // setImageResource.
            mCategoryColorImageView.setImageResource(category.getImage());
        }

        @Override
        public void setExpanded(boolean expanded) {
            // The super call keeps the list library's own expansion state in step with the holder.
            super.setExpanded(expanded);
            if (expanded) {
                // setExpanded sets the rotation at once, so a rebound header shows the right arrow
                // without playing an animation.
                mArrowExpandImageView.setRotation(ROTATED_POSITION);
            } else {
                mArrowExpandImageView.setRotation(INITIAL_POSITION);
            }
        }

        @Override
        public void onExpansionToggled(boolean expanded) {
            super.onExpansionToggled(expanded);

            // A user toggle animates the arrow instead of jumping to the final angle.
            RotateAnimationOpenDropDown(mArrowExpandImageView, expanded);
        }
    }

    public class DocumentAddonCategory implements ParentListItem {

        private String mName;
        private List<DocumentAddon> documentAddons;
        private int image;

        public DocumentAddonCategory(String name, List<DocumentAddon> addonList, int image) {
            mName = name;
            documentAddons = addonList;
            this.image = image;
        }

        public String getName() {
            return mName;
        }

        public int getImage() {
            return image;
        }

        @Override
        public List<?> getChildItemList() {
            // The list given to the constructor is returned as is, so later changes to it show up
            // in this category.
            return documentAddons;
        }

        @Override
        public boolean isInitiallyExpanded() {
            // Every category starts collapsed.
            return false;
        }
    }
}
