package cz.garrania.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The notification button click, picking up the display after being removed, and the heartbeat. */
public class SharingGuardReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context outlives this call, which the stop thread needs.
		Context application = context.getApplicationContext();
		String action = intent.getAction();

		if (SharingGuard.ACTION_STOP.equals(action)) {
			// The stop goes over the network, so it runs on its own thread.
			PendingResult pending = goAsync();
			new Thread(
				() -> {
					try {
						SharingGuard.stop(application);
					} finally {
						pending.finish();
					}
				},
				"sharing-stop"
			).start();
		} else if (SharingGuard.ACTION_SHOW_AGAIN.equals(action)) {
			SharingGuard.showRunning(application);
		} else if (SharingGuard.ACTION_ALARM.equals(action)) {
			SharingGuard.alarm(application);
		}
	}
}
