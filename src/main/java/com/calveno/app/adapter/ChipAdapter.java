/*
 * Shows a list of subject strings as Material chips. Tapping a chip's close icon removes that
 * subject from the list and passes qf.getSubject's result to qf.deleteSubject, then redraws every
 * row. The list is the caller's own instance, so removals change it for the caller too.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.calveno.app.R;
import com.calveno.app.function.CalvenoFunction;

import java.util.ArrayList;

public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ViewHolder> {
    ArrayList<String> arrayList;
    Context context;
    CalvenoFunction qf;

    public ChipAdapter(Context context, ArrayList<String> arrayList){
        this.context=context;
        this.arrayList=arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chip_view,parent,false);
        // qf is created when the first holder is made, which comes before any bind, so it is set
        // by the time a close icon can be tapped.
        qf = new CalvenoFunction(context);
        ViewHolder viewHolder=new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int pos) {
        final String subject = arrayList.get(pos);
        holder.title.setText(arrayList.get(pos));
        holder.chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pos is captured at bind time; notifyDataSetChanged below rebinds every row, so
                // later taps use fresh positions.
                arrayList.remove(pos);
                qf.deleteSubject(qf.getSubject(subject));
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        Chip chip;
        TextView title;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Both fields look up the same view, since Chip extends TextView, so title and chip
            // are one object.
            title=(TextView)itemView.findViewById(R.id.chip_view_design);
            chip=(Chip)itemView.findViewById(R.id.chip_view_design);
        }
    }
}
