/*
 * Calls TrafficMonitorService.scheduleMonitoring for every broadcast it receives, without looking
 * at the intent's action or extras.
 */
package jp.prirevia.umobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.prirevia.umobile.traffic.TrafficMonitorService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TrafficMonitorService.scheduleMonitoring(context);
	}
}
