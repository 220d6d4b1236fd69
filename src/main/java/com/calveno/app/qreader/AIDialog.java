/*
 * Shows a document's AI results as a tabbed dialog with up to three pages: key sentences, quiz
 * questions and key phrases, each built from one array in a JSON object. The caller sets the JSON
 * with setData, which also copies it into the arguments, and may pass the reader fragment with
 * setFragment. onCreateView then fills a ViewPager with the pages and links the TabLayout to it.
 */
package com.calveno.app.qreader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calveno.app.R;
import com.calveno.app.adapter.AIDialogAdapter;

import org.json.JSONObject;

public class AIDialog extends DialogFragment{
    JSONObject ai_data;
    TabLayout tabLayout;
    ViewPager viewPager;
    Fragment fragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A dialog that the system recreates has only its arguments, so the data comes from them.
        if (ai_data == null) {
            try {
                // If setData was never called, the arguments are absent, the exception is caught
                // and ai_data stays null.
                ai_data = new JSONObject(getArguments().getString("ai_data"));
            } catch (Exception e) {}
        }
        View view =inflater.inflate(R.layout.dialog_ai,container,false);
        tabLayout = view.findViewById(R.id.aiTabLayout);
        viewPager = view.findViewById(R.id.aiViewPager);
        AIDialogAdapter aiDialogAdapter =new AIDialogAdapter(getChildFragmentManager());
        // Each page is added in its own try, so a missing or malformed array drops only its tab. A
        // null ai_data drops all three.
        try {
            aiDialogAdapter.addFragment("Key Points",AIKeyPointFragment.createInstance(ai_data.getJSONArray("important_sentences"),getDialog()));
        }catch (Exception e){}
        try {
            aiDialogAdapter.addFragment("Question",AIQuestionFragment.createInstance(ai_data.getJSONArray("questions")));
        }catch (Exception e){}
        try {
            // The key-phrase page also gets this dialog, so it can dismiss it, and the reader
            // fragment. The reader fragment is null after recreation because it is not kept in the
            // arguments.
            aiDialogAdapter.addFragment("KeyPhrases",AIKeyPhrasesFragment.createInstance(ai_data.getJSONArray("keyphrases"),this,fragment));
        }catch (Exception e){}
        viewPager.setAdapter(aiDialogAdapter);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
    public void setData(JSONObject ai_data) {
        this.ai_data=ai_data;
        Bundle args = new Bundle();
        args.putString("ai_data", ai_data.toString());
        setArguments(args);
    }

    public void setFragment(Fragment fragment) {
        this.fragment=fragment;
    }
}
