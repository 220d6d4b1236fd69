/*
 * Feeds a ListView with one row per Notification, keeping its own copy of the list so rows change
 * only when setData runs. getView reuses row views through ViewHolder, fills in the texts and
 * loads the sender photo with Picasso. It also binds a click listener that copies the
 * notification's fields into the message screen's extras.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.app.NotificationMessageActivity;
import com.calveno.app.R;
import com.calveno.app.model.Notification;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Notification rows for NotificationActivity: sender photo and name, subject and the sent time
 * (already a "time ago" text). A tap opens the full message in NotificationMessageActivity.
 */
public class NotificationAdapter extends BaseAdapter {
    private Context context;
    /**
     * Always a private copy, replaced as a whole rather than edited, so getCount and getView see
     * one consistent list between setData calls.
     */
    private ArrayList<Notification> notifications;

    public NotificationAdapter(Context context, ArrayList<Notification> notifications) {
        this.context = context;
        // Copied here as well, so items the caller adds later stay hidden until setData is called.
        this.notifications = new ArrayList<>(notifications);
    }

    /**
     * Copies the list: the activity appends each page to the list it passed from a background
     * thread, and the rows change only here, on the main thread.
     */
    public void setData(ArrayList<Notification> notifications) {
        this.notifications = new ArrayList<>(notifications);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row looks up its views once and stores them as the tag; recycled rows reuse them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.notification_list_item, parent, false);
            holder = new ViewHolder();
            holder.profile_photo = (ImageView) convertView.findViewById(R.id.profile_photo);
            holder.from_name = (TextView) convertView.findViewById(R.id.from_name);
            holder.subject = (TextView) convertView.findViewById(R.id.subject);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Notification notification = notifications.get(position);
        holder.from_name.setText(notification.getFromName());
        holder.subject.setText(notification.getSubject());
        holder.time.setText(notification.getSentOn());
        // Null or empty photo URLs go straight to the avatar; for a real URL the avatar also shows
        // while loading and when the load fails.
        if (notification.getFromProfilePhoto() != null && !notification.getFromProfilePhoto().equals("")) {
            Picasso.with(context).load(notification.getFromProfilePhoto()).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(holder.profile_photo);
        } else {
            // Loading even the local avatar through Picasso replaces any pending request for this
            // recycled ImageView, so a photo from the row it last showed cannot land here later.
            Picasso.with(context).load(R.drawable.avatar).into(holder.profile_photo);
        }

        // A fresh listener on each bind replaces the one from the row's previous use and captures
        // this position's notification.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "no notifications yet" row the activity adds has notifier id 0 and no
                // message, so it does not open.
                if (notification.getNotifierId() == 0) return;
                Intent intent = new Intent(context, NotificationMessageActivity.class);
                intent.putExtra("subject", notification.getSubject());
                intent.putExtra("sent_on", notification.getSentOn());
                intent.putExtra("from_name", notification.getFromName());
                intent.putExtra("from_email", notification.getFromEmail());
                intent.putExtra("from_profile_photo", notification.getFromProfilePhoto());
                intent.putExtra("message", notification.getMessage());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView profile_photo;
        TextView from_name;
        TextView subject;
        TextView time;
    }
}
