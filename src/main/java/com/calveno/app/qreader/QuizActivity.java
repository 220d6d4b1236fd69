package com.calveno.app.qreader;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.DocumentQuiz;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes one attempt of a .qquiz file (extra FILE_LOCATION), started from the reader's quiz card.
 * The file is the reader's quiz JSON, {"quiz":{quiz_id, quiz_name, ...}}, plus
 * "questions":[{"question_id", "question" (HTML), "options":[...]}]; a question without options
 * takes a typed answer. The answers are kept in a DocumentQuiz attempt row as json_data
 * {"answers":{"<question_id>":"<chosen option or typed text>"}}. The newest unsubmitted attempt
 * of the quiz is resumed, otherwise a new one is made. Rows are marked changed (local revision
 * ahead of remote), so DocumentQuizSync sends them; grading and reports stay on the server.
 */
public class QuizActivity extends AppCompatActivity {

    CommonFunctions cf;
    CalvenoFunction qf;
    Context context;
    private Toolbar mToolbar;
    String FILE_LOCATION;
    DocumentQuiz attempt;
    boolean submitted = false;

    // One entry per question, in file order: its id and the view holding the answer (RadioGroup
    // or EditText).
    List<String> questionIds = new ArrayList<>();
    List<View> answerViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = QuizActivity.this;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);

        setContentView(R.layout.activity_quiz);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        FILE_LOCATION = getIntent().getStringExtra("FILE_LOCATION");

        long quiz_id;
        JSONArray questions;
        try {
            JSONObject quiz_file = new JSONObject(cf.ReadFile(FILE_LOCATION));
            JSONObject quiz = quiz_file.getJSONObject("quiz");
            quiz_id = quiz.getLong("quiz_id");
            ab.setTitle(quiz.getString("quiz_name"));
            questions = quiz_file.getJSONArray("questions");
        } catch (Exception e) {
            cf.showMessage("Invalid Quiz", 2);
            finish();
            return;
        }

        // Resume the newest unsubmitted attempt, or start a new one: attempt id 0 until the
        // server assigns one, local revision 1 against remote 0 so it counts as changed.
        JSONObject answers = new JSONObject();
        List<DocumentQuiz> resumelist = qf.ListDocumentQuizByQuizId(quiz_id, 0);
        if (resumelist.size() > 0) {
            attempt = resumelist.get(0);
            try {
                answers = new JSONObject(attempt.getJsonData()).getJSONObject("answers");
            } catch (Exception e) {
                // no saved answers yet
            }
        } else {
            long now = System.currentTimeMillis();
            attempt = new DocumentQuiz(0, qf.getUserId(), quiz_id, AnswersJson(), false, false, 0, 1, now, now);
            attempt.save();
        }

        LinearLayout question_container = findViewById(R.id.quiz_question_container);
        for (int i = 0; i < questions.length(); i++) {
            try {
                JSONObject question = questions.getJSONObject(i);
                String question_id = question.getString("question_id");
                String saved = answers.optString(question_id, "");

                TextView question_text = new TextView(context);
                question_text.setText(cf.setHTML((i + 1) + ". " + question.getString("question")));
                question_text.setTextColor(getResources().getColor(R.color.myTextPrimaryColor));
                question_text.setPadding(0, cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(6));
                question_container.addView(question_text);

                JSONArray options = question.optJSONArray("options");
                View answer_view;
                if (options != null && options.length() > 0) {
                    RadioGroup group = new RadioGroup(context);
                    for (int j = 0; j < options.length(); j++) {
                        RadioButton option = new RadioButton(context);
                        option.setId(View.generateViewId());
                        option.setText(options.getString(j));
                        group.addView(option);
                        if (options.getString(j).equals(saved)) {
                            group.check(option.getId());
                        }
                    }
                    answer_view = group;
                } else {
                    EditText text = new EditText(context);
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    text.setHint("Your answer");
                    text.setText(saved);
                    answer_view = text;
                }
                question_container.addView(answer_view);
                questionIds.add(question_id);
                answerViews.add(answer_view);
            } catch (Exception e) {
                // a malformed question is left out
            }
        }

        Button quiz_submit = findViewById(R.id.quiz_submit);
        quiz_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubmitDialog();
            }
        });
    }

    /**
     * Reads the current answers from the views: the chosen option's text or the typed text.
     * Unanswered questions are left out.
     */
    private String AnswersJson() {
        JSONObject answers = new JSONObject();
        try {
            for (int i = 0; i < answerViews.size(); i++) {
                View answer_view = answerViews.get(i);
                String answer = "";
                if (answer_view instanceof RadioGroup) {
                    RadioGroup group = (RadioGroup) answer_view;
                    if (group.getCheckedRadioButtonId() != -1) {
                        answer = ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
                    }
                } else {
                    answer = ((EditText) answer_view).getText().toString();
                }
                if (!answer.equals("")) {
                    answers.put(questionIds.get(i), answer);
                }
            }
            return new JSONObject().put("answers", answers).toString();
        } catch (Exception e) {
            return "{\"answers\":{}}";
        }
    }

    private void SubmitDialog() {
        new AlertDialog.Builder(context)
                .setTitle("Submit Attempt")
                .setMessage("Once submitted, the answers cannot be changed.")
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitted = true;
                        attempt.setJsonData(AnswersJson());
                        attempt.setSubmitted(true);
                        // Sends the attempt now when online; otherwise the next sync does.
                        qf.UpdateAttempt(attempt);
                        cf.showMessage("Attempt submitted", 2);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Answers are kept whenever the screen is left, so the attempt can be resumed.
        if (attempt != null && !submitted) {
            String json = AnswersJson();
            if (!json.equals(attempt.getJsonData())) {
                attempt.setJsonData(json);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
