/*
 * Turns an array of key-phrase objects into a scrolling wrap of bordered text chips, one per
 * readable "term". Tapping a chip opens a popup menu whose Find, Recommendation and Google items
 * call into the reader fragment with that phrase and then dismiss the enclosing dialog.
 * createInstance keeps direct references to the phrases, the dialog and the reader fragment, but
 * copies only the phrases into the arguments. A recreated page therefore rebuilds the dialog from
 * its parent fragment and the reader from the activity.
 */
package com.calveno.app.qreader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calveno.app.R;
import com.calveno.app.customviews.FlowLayout;
import com.calveno.app.function.CommonFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIKeyPhrasesFragment extends Fragment {
    JSONArray keyphrases;
    /**
     * Reader fragment that the menu actions act on. When null, it is resolved from the activity on
     * first use.
     */
    private Fragment RootFragment;
    private CommonFunctions cf;
    private Context context;
    private DialogFragment dialogFragment;

    /**
     * keyphrases must be non-null, since its text is stored in the arguments; AIDialog calls this
     * inside a try.
     */
    public static AIKeyPhrasesFragment createInstance(JSONArray keyphrases, DialogFragment dialog,Fragment fragment){
        AIKeyPhrasesFragment aiKeyPhrasesFragment =new AIKeyPhrasesFragment();
        aiKeyPhrasesFragment.keyphrases=keyphrases;
        aiKeyPhrasesFragment.RootFragment=fragment;
        aiKeyPhrasesFragment.dialogFragment=dialog;
        Bundle args = new Bundle();
        args.putString("keyphrases", keyphrases.toString());
        aiKeyPhrasesFragment.setArguments(args);
        return aiKeyPhrasesFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context =getContext();
        cf = new CommonFunctions(context);
        // A page that the system recreates has only its arguments: the phrases come from them, the
        // dialog is the one that holds the page, and the reader is the one the activity shows.
        if (keyphrases == null) {
            try {
                keyphrases = new JSONArray(getArguments().getString("keyphrases"));
            } catch (Exception e) {}
            // This works because AIDialog adds its pages through getChildFragmentManager, which
            // makes the dialog the parent.
            dialogFragment = (DialogFragment) getParentFragment();
        }
       ArrayList<String> keywordlist=new ArrayList<>();
       for(int i=0;i<keyphrases.length();i++){
           try {
               // Entries that are not objects or lack "term" are skipped and order is kept:
               // [{"term":"cell"}, "x", {"term":"atom"}] gives ["cell", "atom"].
               keywordlist.add(((JSONObject) keyphrases.get(i)).getString("term"));
           }catch (Exception e){
           }
       }

        ScrollView sv=new ScrollView(this.getContext());
        LinearLayout ll = new LinearLayout(this.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView  TV= new TextView(this.getContext());
        FlowLayout flowLayout = new FlowLayout(context);
        ll.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));

        for (int i = 0; i < keywordlist.size(); i++) {
            final TextView TV1 = new TextView(context);
            // Final copy so the click and menu listeners below use this chip's own phrase.
            final String keyword=keywordlist.get(i);
            TV1.setText(keywordlist.get(i));
            TV1.setBackgroundResource(R.drawable.border_light);
            TV1.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
            flowLayout.addView(TV1, new FlowLayout.LayoutParams(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6)));
            TV1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is anchored to the tapped chip, so it opens beside it.
                    PopupMenu popupMenu = new PopupMenu(context, TV1);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu_keywords, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Looked up at click time, so a page built without a reader reference
                            // still reaches the reader the activity currently shows.
                            if (RootFragment == null) RootFragment = ((DocumentReaderActivity) getActivity()).fragment;
                            // Items are matched by their visible title. A title in
                            // popup_menu_keywords that differs from these strings does nothing
                            // here, yet the click is still reported as handled. Find stores the
                            // phrase as the search word, starts the PDF search, shows the search
                            // bar and moves to the first match.
                            if(menuItem.getTitle().equals("Find")){
                                ((DocumentReaderFragment)RootFragment).word_search = keyword;
                                ((DocumentReaderFragment)RootFragment).PV.PDFFindStart(keyword, false, true);
                                ((DocumentReaderFragment)RootFragment).search_word_view.setVisibility(View.VISIBLE);
                                ((DocumentReaderFragment)RootFragment).onFindNextPDF();
                                // The dialog is dismissed only after the reader is updated, so it
                                // closes onto the found text.
                                dialogFragment.dismiss();
                            }else if(menuItem.getTitle().equals("Recommendation")){
                                ((DocumentReaderFragment)RootFragment).GetRecommendationDialog(keyword);
                                dialogFragment.dismiss();
                            }else if(menuItem.getTitle().equals("Google")){
                                ((DocumentReaderFragment)RootFragment).PinUrl(keyword,"");
                                // PinUrl gets the phrase and an empty second argument.
                                dialogFragment.dismiss();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();

                }
            });
        }
        // The flow layout sits in a vertical LinearLayout inside a ScrollView, so a long list of
        // chips can scroll.
        ll.addView(flowLayout);
        sv.addView(ll);
        return sv;
    }
}
