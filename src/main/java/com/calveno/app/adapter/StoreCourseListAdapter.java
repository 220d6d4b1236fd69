/*
 * Adapts a list of subject names to a RecyclerView of buttons. onBindViewHolder sets each button's
 * label and click listener; the click reads the subject again from the list and starts the course
 * detail screen.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.qstore.StoreCourseDetailActivity;

import java.util.ArrayList;

/**
 * One button per subject on the store home page, in the same button layout as the library row. A
 * tap opens StoreCourseDetailActivity with the subject and its position as the
 * "selected_subject" and "position" extras.
 */
public class StoreCourseListAdapter extends RecyclerView.Adapter<StoreCourseListAdapter.ViewHolder> {
    /**
     * Kept by reference; the adapter never changes it.
     */
    ArrayList<String> subjects;
    Context context;

    public StoreCourseListAdapter(ArrayList<String> subjects, Context context) {
        this.subjects = subjects;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.subject_button, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.btn.setText(subjects.get(position));
        // Set on every bind so a recycled button opens the subject it now shows, not the one it
        // was first bound to.
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, StoreCourseDetailActivity.class);
                // Read at click time with the position captured at bind, so the list must still
                // hold that index when the button is tapped.
                intent.putExtra("selected_subject", subjects.get(position));
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        Button btn;

        public ViewHolder(View v) {
            super(v);
            btn = (Button) v.findViewById(R.id.by_subject_btn);
        }
    }
}
