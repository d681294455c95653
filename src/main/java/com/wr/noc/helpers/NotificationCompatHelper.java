/*
 * Builds and posts one notification. The public constructors fill in the defaults (ticker, id,
 * icon, url) and createNotification does all the work. Touching the notification opens a view
 * intent for the url if there is one, otherwise it brings up ServerListActivity. The same id is
 * used for the notification and for its PendingIntent, so a second post with an equal id replaces
 * the first.
 */
package com.wr.noc.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.wr.noc.R;
import com.wr.noc.ServerListActivity;

/**
 * Posts one notification. Touching it opens its url when it has one, else the server list.
 */
public class NotificationCompatHelper {

	private final Context mContext;
	private final String mTitle;
	private final String mMessage;
	private final String mTicker;
	private final String mUrl;
	/**
	 * Used as the notification id and as the PendingIntent request code.
	 */
	private final int mId;
	private final int mIcon;

	public NotificationCompatHelper(Context context, String title, String message, String url) {
		// The id comes from title plus message, so posting the same pair again replaces the
		// earlier notification. E.g. "A" and "B" give "AB".hashCode() = 65*31+66 = 2081. The title
		// also serves as the ticker.
		this(context, title, message, title, (title + message).hashCode(), R.drawable.ic_launcher, url);
	}

	public NotificationCompatHelper(Context context, String title, String message) {
		// No url, so touching it opens the server list.
		this(context, title, message, null);
	}

	public NotificationCompatHelper(Context context, String title, String message, String ticker, int id, int icon) {
		// The caller picks the id and the icon; there is no url.
		this(context, title, message, ticker, id, icon, null);
	}

	private NotificationCompatHelper(Context context, String title, String message, String ticker, int id, int icon, String url) {
		mContext = context;
		mTitle = title;
		mMessage = message;
		mTicker = ticker;
		mId = id;
		mIcon = icon;
		mUrl = url;
	}

	public void createNotification() {
		Intent intent;
		if (mUrl != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
		} else {
			intent = new Intent(mContext, ServerListActivity.class);
			// CLEAR_TOP drops the activities above an existing ServerListActivity, and SINGLE_TOP
			// reuses that instance instead of starting a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// FLAG_UPDATE_CURRENT updates a matching PendingIntent in place instead of keeping its old
		// contents.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(mIcon)
				.setContentTitle(mTitle)
				.setContentText(mMessage)
				.setTicker(mTicker)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under an id that is already showing replaces that notification.
		notificationManager.notify(mId, builder.getNotification());
	}
}
