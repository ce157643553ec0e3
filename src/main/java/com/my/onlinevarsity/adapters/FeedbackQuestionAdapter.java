/*
 * Binds a list of FeedbackModel questions to rows, each with a label and an editable answer.
 * Typing is written straight into the model at that position. The caller's list therefore holds
 * the current answers itself and needs no separate collection step.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.model.FeedbackModel;

import java.util.List;

/**
 * One row per feedback question: the question and a field whose text is written back to the
 * question's answer as it is typed.
 */
public class FeedbackQuestionAdapter extends BaseAdapter {
    Context c;
    List<FeedbackModel> list;

    public FeedbackQuestionAdapter(Context c, List<FeedbackModel> list) {
        this.c = c;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row per call means each EditText gets exactly one watcher, bound to this
        // position's question.
        View row = LayoutInflater.from(c).inflate(R.layout.feedback_question_row, parent, false);
        FeedbackModel question = list.get(position);
        ((TextView) row.findViewById(R.id.tvQuestion)).setText(question.getQuestion());
        EditText answer = row.findViewById(R.id.etAnswer);
        // The stored answer is filled in before the watcher is attached, so filling it does not
        // call setAnswer.
        answer.setText(question.getAnswer());
        answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the model always has the field's full current text,
                // including an empty string when the field is cleared.
                question.setAnswer(s.toString());
            }
        });
        return row;
    }
}
