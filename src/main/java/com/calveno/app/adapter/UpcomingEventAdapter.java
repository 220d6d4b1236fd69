/*
 * Shows one card per JSON event in the list, filling in the course name, time and attendance topic
 * from the object. The same month and day strings are used on every card. When the event's "url"
 * passes cf.is_weblink, the doodle icon is shown, and tapping the card calls cf.WebViewActivity
 * with the attendance topic and that url.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingEventAdapter extends RecyclerView.Adapter<UpcomingEventAdapter.ViewHolder> {

    Context context;
    List<JSONObject> mList;
    CommonFunctions cf;
    /**
     * Shared by every card, so the whole list shows one date.
     */
    String mon,day;

    public UpcomingEventAdapter(Context context, List<JSONObject> mList, String mon, String day) {
        this.context = context;
        this.mList = mList;
        cf = new CommonFunctions(context);
        this.mon = mon;
        this.day = day;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView doodle;
        /**
         * Inside onBindViewHolder, holder.day is this TextView, while a bare day there is the
         * adapter's String field.
         */
        TextView subjectName, startTime, staffName, endTime, month, day;
        CardView eventCard;

        public ViewHolder(View itemView) {
            super(itemView);
            day = (TextView) itemView.findViewById(R.id.date);
            month = (TextView) itemView.findViewById(R.id.month);
            subjectName = (TextView) itemView.findViewById(R.id.subject_name);
            staffName = (TextView) itemView.findViewById(R.id.staff_name);
            startTime = (TextView) itemView.findViewById(R.id.start_time);
            endTime = (TextView) itemView.findViewById(R.id.end_time);
            doodle = (ImageView) itemView.findViewById(R.id.doodle);
            eventCard = (CardView) itemView.findViewById(R.id.event_card);
        }
    }

    @Override
    public UpcomingEventAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.card_upcoming_events, parent, false);
        return new UpcomingEventAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(UpcomingEventAdapter.ViewHolder holder, final int pos) {
        // A missing key throws JSONException, which skips the remaining fields of this card.
        // They are cleared first, so a recycled card shows nothing of the previous event.
        holder.subjectName.setText("");
        holder.startTime.setText("");
        holder.staffName.setText("");
        // Hidden and unclickable by default; only a URL that passes the web-link check below turns
        // them back on.
        holder.doodle.setVisibility(View.GONE);
        holder.eventCard.setOnClickListener(null);
        try {
            holder.subjectName.setText(mList.get(pos).getString("course_name"));
            holder.startTime.setText(mList.get(pos).getString("time"));
            holder.staffName.setText(mList.get(pos).getString("attendance_topic"));
            // Reached only when the three previous keys exist; otherwise the date views keep what
            // they showed before, which is the same day and mon on every card.
            holder.day.setText(day);
            holder.month.setText(mon);
            final String url = mList.get(pos).getString("url");
            // The "url" key is read before this check, so an event without it throws first and its
            // card stays unclickable.
            if (cf.is_weblink(url)) {
                holder.doodle.setVisibility(View.VISIBLE);
                holder.eventCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Reads the object at the pos captured at bind time, and any exception
                            // during the tap is caught and ignored.
                            cf.WebViewActivity(mList.get(pos).getString("attendance_topic"),mList.get(pos).getString("url"));
                            Log.d("url_upcomingevent",""+ mList.get(pos).getString("url"));
                        } catch (Exception e) {

                        }
                    }
                });
            }
        } catch (JSONException e) {
            // Only this card's remaining fields are skipped; binding of other cards goes on
            // normally.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
