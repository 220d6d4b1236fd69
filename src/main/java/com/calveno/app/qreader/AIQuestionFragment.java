/*
 * Runs a small multiple-choice quiz, one question at a time. Its JSON array holds objects with
 * "question_text" and an "options" array of objects with "option_text" and "is_correct".
 * LoadQuestion shows the question at an index, sets the arrow visibility and rebuilds the option
 * views, and the prev and next arrows call it again with openedQuestion minus or plus one. Tapping
 * an option colours it green if it is marked correct and red otherwise. The questions are also
 * copied into the arguments, so a recreated page rebuilds them from there.
 */
package com.calveno.app.qreader;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIQuestionFragment extends Fragment {
JSONArray questions;
TextView question_text;
ImageView prev_question,next_question;
/**
 * Index of the shown question. Only LoadQuestion writes it, and the arrow listeners read it.
 */
int openedQuestion=0;
LinearLayout option_layout;
CommonFunctions cf;
    public static AIQuestionFragment createInstance(JSONArray questions){
        AIQuestionFragment aiQuestionFragment =new AIQuestionFragment();
        aiQuestionFragment.questions=questions;
        Bundle args = new Bundle();
        args.putString("questions", questions.toString());
        aiQuestionFragment.setArguments(args);
        return aiQuestionFragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        cf=new CommonFunctions(getContext());
        // A page that the system recreates has only its arguments, so the questions come from them.
        if (questions == null) {
            try {
                questions = new JSONArray(getArguments().getString("questions"));
            } catch (Exception e) {}
        }
        View v=inflater.inflate(R.layout.ai_question_fragment,container,false);
        question_text=v.findViewById(R.id.question_text);
        prev_question=v.findViewById(R.id.prev_question);
        next_question=v.findViewById(R.id.next_question);
        option_layout=v.findViewById(R.id.option_layout);
        // An empty array shows a message and hides both arrows and the options.
        if(questions.length()>0){
            prev_question.setVisibility(View.VISIBLE);
            next_question.setVisibility(View.VISIBLE);
            option_layout.setVisibility(View.VISIBLE);
            // Both arrows are made visible first, and LoadQuestion then hides whichever does not
            // apply to index 0.
            LoadQuestion(0);
        }else {
            question_text.setText("No Question Available");
            prev_question.setVisibility(View.GONE);
            next_question.setVisibility(View.GONE);
            option_layout.setVisibility(View.GONE);
        }
        return v;
    }

    private void LoadQuestion(int i) {
        // Indexes past the end are ignored. Lower indexes never arrive, because prev is hidden on
        // the first question.
        if(i<questions.length()) {
            openedQuestion = i;

            // With a single question, index 0 is also the last one. This branch wins and hides
            // next as well, since there is no further question.
            if (openedQuestion == 0) {
                prev_question.setVisibility(View.GONE);
                next_question.setVisibility(questions.length() > 1 ? View.VISIBLE : View.GONE);
            } else if (openedQuestion == questions.length() - 1) {
                prev_question.setVisibility(View.VISIBLE);
                next_question.setVisibility(View.GONE);
            } else {
                next_question.setVisibility(View.VISIBLE);
                prev_question.setVisibility(View.VISIBLE);
            }
            // The listeners are set again on every load but read openedQuestion at click time.
            // From index 1 of 3, next loads 2 and prev loads 0.
            next_question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoadQuestion(openedQuestion + 1);
                }
            });
            prev_question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoadQuestion(openedQuestion - 1);
                }
            });
            try {
                final JSONObject question = (JSONObject) questions.get(openedQuestion);
                Log.d("Question", question.toString());
                question_text.setText(question.getString("question_text"));
                final JSONArray optionArray = question.getJSONArray("options");
                // Clears the previous question's options so they do not pile up.
                option_layout.removeAllViews();
                for(int j=0;j<optionArray.length();j++) {
                    final JSONObject optionJSON=(JSONObject)optionArray.get(j);
                    final TextView option = new TextView(getContext());
                    option.setText(optionJSON.getString("option_text"));
                    // getDimension gives pixels, and dividing by density turns that back into the
                    // dp value, which is then used as sp: 36 px at density 2 gives 18.
                    option.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getDimension(R.dimen.TitleSize)
                            / getResources().getDisplayMetrics().density);
                    option.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
                    option.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    option_layout.addView(option);
                    option.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // A missing or non-boolean is_correct throws and ends in red, the
                                // same as false. Colours stay until another question is loaded,
                                // and several options can be coloured.
                                if (optionJSON.getBoolean("is_correct")) {
                                    option.setBackgroundColor(cf.getColor(R.color.green_300));
                                } else {
                                    option.setBackgroundColor(cf.getColor(R.color.red_300));
                                }
                            } catch (Exception e) {
                                option.setBackgroundColor(cf.getColor(R.color.red_300));
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any read failure stops filling this question and is only logged; options built
                // so far stay in place.
                e.printStackTrace();
            }
        }
    }


}
