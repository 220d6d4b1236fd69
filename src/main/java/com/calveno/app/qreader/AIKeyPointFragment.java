/*
 * Shows a document's key sentences as a list of cards under a "Highlight All" button. The button
 * dismisses the AI dialog and passes the whole sentence array to the reader fragment held by
 * DocumentReaderActivity for highlighting. createInstance keeps direct references but copies only
 * the sentences into the arguments, so a recreated page takes the dialog from its parent fragment.
 */
package com.calveno.app.qreader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;

import org.json.JSONArray;

public class AIKeyPointFragment extends Fragment {
    JSONArray sentences;
    /**
     * Window of the enclosing AI dialog, which the button dismisses.
     */
    Dialog dialog;
    CommonFunctions cf;
    /**
     * sentences must be non-null, since its text is stored in the arguments.
     */
    public static AIKeyPointFragment createInstance(JSONArray sentences, Dialog dialog){
        AIKeyPointFragment aiKeyPointFragment=new AIKeyPointFragment();
        aiKeyPointFragment.sentences=sentences;
        aiKeyPointFragment.dialog=dialog;
        Bundle args = new Bundle();
        args.putString("sentences", sentences.toString());
        aiKeyPointFragment.setArguments(args);
        return aiKeyPointFragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        cf=new CommonFunctions(getContext());
        // A page that the system recreates has only its arguments: the sentences come from them,
        // and the dialog is that of the dialog fragment that holds the page.
        if (sentences == null) {
            try {
                sentences = new JSONArray(getArguments().getString("sentences"));
            } catch (Exception e) {}
            // The parent is the AI dialog because its pages are added through its child fragment
            // manager.
            dialog = ((DialogFragment) getParentFragment()).getDialog();
        }
        LinearLayout ll=new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        Button highlightAll=new Button(getContext());
        highlightAll.setText("Highlight All");
        highlightAll.setBackgroundColor(cf.getColor(R.color.myAccentColor));
        highlightAll.setTextColor(cf.getColor(R.color.white));
        highlightAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then looks up the reader fragment from the activity at click
                // time, so the reader currently shown receives the highlight request.
                dialog.dismiss();
                ((DocumentReaderFragment)((DocumentReaderActivity)getActivity()).fragment).HighlightSentences(sentences);
            }
        });
        ll.addView(highlightAll);
        ll.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
        RecyclerView recyclerView=new RecyclerView(getContext());
        // The adapter and the button share the same array, so the button highlights exactly the
        // sentences listed.
        recyclerView.setAdapter(new KeyPointAdapter(sentences));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ll.addView(recyclerView);
        return ll;
    }
    /**
     * Binds one card per array entry, showing the text of the entry at the same position.
     */
    private class KeyPointAdapter extends RecyclerView.Adapter<KeyPointAdapter.MyViewHolder>{
        private JSONArray sentences;
        public class MyViewHolder extends RecyclerView.ViewHolder{
            public TextView textView;
            public MyViewHolder(View itemView){
                super(itemView);
                // The text view inside listitem_card that holds the sentence.
                textView = (TextView) itemView.findViewById(R.id.card_list_item_text);
            }
        }
        public KeyPointAdapter(JSONArray sentences) {
            this.sentences = sentences;
        }
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_card, parent, false);
            return new MyViewHolder(mView);
        }
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            try{
                // A failure to read an entry is caught, so the other rows still bind.
                holder.textView.setText(sentences.getString(position));
            }catch (Exception e){}

        }

        @Override
        public int getItemCount() {
            // The row count is the array length, so five sentences give five cards.
            return sentences.length();
        }
    }
}
