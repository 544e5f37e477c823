/*
 * Holds the texts of one notification and turns them into a NotificationCompat builder that uses
 * the nf_layout RemoteViews for its body. time is not set by the constructor, so callers assign it
 * before build or the date view gets null. Tapping the notification starts the app's launch
 * activity.
 */
package com.solnelor.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

public class NotificationData {
    public String title;
    public String content;
    public String time;

    public NotificationData(String title, String content){
        this.title = title;
        this.content = content;
    }

    public NotificationCompat.Builder build(Context context, int id){
        Log.d("Android_nf","build notification data");
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.nf_layout);

        contentView.setTextViewText(R.id.title,title);
        contentView.setTextViewText(R.id.content,content);
        contentView.setTextViewText(R.id.date,time);

        // The channel id is the notification id as text; for example, id 7 gives channel "7".
        NotificationCompat.Builder nfBuilder =
                new NotificationCompat.Builder(context, String.valueOf(id))
                        .setSmallIcon( R.drawable.small_icon )
                        .setAutoCancel(true)
                        .setContent(contentView);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // Request code 0 and no flags give every notification the same PendingIntent for the app's
        // launch intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        nfBuilder.setContentIntent(pendingIntent);

        Log.d("Android_nf","Notification builder completed");
        return nfBuilder;
    }
}
