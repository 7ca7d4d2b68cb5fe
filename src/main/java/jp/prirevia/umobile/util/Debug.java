/*
 * Shows a debug message as a system notification, using the app launcher icon.
 */
package jp.prirevia.umobile.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import jp.prirevia.umobile.R;

public class Debug {
	//通知経由でデバッグ用メッセージを表示
	public static void debugNotify(Context context,String title,String text){
		Notification notification = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setContentText(text)			
		.build();
		NotificationManager notificationManager = 
		(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 999 means each call replaces the previous debug notification instead of
		// adding another one.
		notificationManager.notify(999, notification);
	}
}
