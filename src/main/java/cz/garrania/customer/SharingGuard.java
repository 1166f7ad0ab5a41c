/*
 * Keeps the lifecycle of a time-limited location-sharing window. arm stores the stop URL, token
 * and keys as JSON in a ProtectedStore, and writes the phase, times and notification texts to a
 * private SharedPreferences file. It then posts an ongoing notification and books a wake-up alarm.
 * After that, reports, alarms, stop taps and app-lifecycle calls move the stored phase between
 * RUNNING, HALTED and STOPPING until the files are cleared, with SharingRules choosing each
 * decision and alarm time. Since all state is read back from disk, the broadcast receiver can act
 * without in-memory state; most transitions lock on the class, while the stop request runs outside
 * the lock.
 */
package cz.garrania.customer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guards the location sharing.
 *
 * The way to stop the sharing is stored protected; the clock, the running notification and the
 * schedule are kept on disk, so that the broadcast receiver can work with them on its own.
 */
final class SharingGuard {

	private static final String TAG = "SharingGuard";

	/**
	 * Fixed ids, so each later notify replaces and each cancel removes the same notification.
	 */
	private static final int RUNNING_NOTIFICATION = 28351;
	private static final int ENDED_NOTIFICATION = 28352;

	static final String ACTION_STOP = "cz.garrania.customer.sharing.STOP";
	static final String ACTION_SHOW_AGAIN = "cz.garrania.customer.sharing.SHOW";
	static final String ACTION_ALARM = "cz.garrania.customer.sharing.ALARM";

	/**
	 * Applied to both connect and read, so one stop attempt can wait roughly sixteen seconds in
	 * total before post returns 0.
	 */
	private static final int STOP_TIMEOUT_MS = 8_000;

	/**
	 * Notifications are posted on the background geolocation plugin's channel id; no channel is
	 * created here.
	 */
	private static final String PLUGIN_CHANNEL = "com.equimaps.capacitor_background_geolocation";

	/**
	 * CLOCK_FILE is the plain preferences file; SECRET_FILE and SECRET name the protected file and
	 * the single entry holding the JSON credentials.
	 */
	private static final String CLOCK_FILE = "st_sharing_guard";
	private static final String SECRET_FILE = "st_sharing";
	private static final String SECRET = "session";

	private SharingGuard() {
	}

	/**
	 * Immutable input to arm: the watcher id, the stop endpoint and credentials, the window end in
	 * epoch milliseconds, and the texts for both notifications. equals, hashCode and toString all
	 * cover every field.
	 */
	static final class Session {
		private final String watcherId;
		private final String stopUrl;
		private final String token;
		private final String sessionId;
		private final String senderKey;
		private final String storageKey;
		private final long endsAt;
		private final String locale;
		private final String title;
		private final String text;
		private final String stopLabel;
		private final String endedTitle;
		private final String endedText;

		Session(
			String watcherId,
			String stopUrl,
			String token,
			String sessionId,
			String senderKey,
			String storageKey,
			long endsAt,
			String locale,
			String title,
			String text,
			String stopLabel,
			String endedTitle,
			String endedText
		) {
			this.watcherId = watcherId;
			this.stopUrl = stopUrl;
			this.token = token;
			this.sessionId = sessionId;
			this.senderKey = senderKey;
			this.storageKey = storageKey;
			this.endsAt = endsAt;
			this.locale = locale;
			this.title = title;
			this.text = text;
			this.stopLabel = stopLabel;
			this.endedTitle = endedTitle;
			this.endedText = endedText;
		}

		public String endedText() {
			return endedText;
		}

		public String endedTitle() {
			return endedTitle;
		}

		public long endsAt() {
			return endsAt;
		}

		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof Session)) {
				return false;
			}
			Session session = (Session) other;
			return endsAt == session.endsAt
				&& Objects.equals(watcherId, session.watcherId)
				&& Objects.equals(stopUrl, session.stopUrl)
				&& Objects.equals(token, session.token)
				&& Objects.equals(sessionId, session.sessionId)
				&& Objects.equals(senderKey, session.senderKey)
				&& Objects.equals(storageKey, session.storageKey)
				&& Objects.equals(locale, session.locale)
				&& Objects.equals(title, session.title)
				&& Objects.equals(text, session.text)
				&& Objects.equals(stopLabel, session.stopLabel)
				&& Objects.equals(endedTitle, session.endedTitle)
				&& Objects.equals(endedText, session.endedText);
		}

		@Override
		public final int hashCode() {
			// endsAt is the long argument and the twelve strings follow in declaration order,
			// using the twelve-object overload.
			return RecordSupport.hash(
				endsAt,
				watcherId,
				stopUrl,
				token,
				sessionId,
				senderKey,
				storageKey,
				locale,
				title,
				text,
				stopLabel,
				endedTitle,
				endedText
			);
		}

		public String locale() {
			return locale;
		}

		public String senderKey() {
			return senderKey;
		}

		public String sessionId() {
			return sessionId;
		}

		public String stopLabel() {
			return stopLabel;
		}

		public String stopUrl() {
			return stopUrl;
		}

		public String storageKey() {
			return storageKey;
		}

		public String text() {
			return text;
		}

		public String title() {
			return title;
		}

		@Override
		public final String toString() {
			return RecordSupport.describe(
				new Object[] {
					watcherId, stopUrl, token, sessionId, senderKey, storageKey, endsAt, locale, title, text,
					stopLabel, endedTitle, endedText
				},
				Session.class,
				"watcherId;stopUrl;token;sessionId;senderKey;storageKey;endsAt;locale;title;text;stopLabel;endedTitle;endedText"
			);
		}

		public String token() {
			return token;
		}

		public String watcherId() {
			return watcherId;
		}
	}

	/**
	 * Value returned by snapshot: phase and ids from the clock file, plus token and keys read back
	 * from the protected entry. With nothing armed, phase is NONE, endsAt is 0 and the strings are
	 * null.
	 */
	static final class Snapshot {
		private final SharingRules.Phase phase;
		private final String watcherId;
		private final String sessionId;
		private final long endsAt;
		private final String locale;
		private final String token;
		private final String senderKey;
		private final String storageKey;

		Snapshot(
			SharingRules.Phase phase,
			String watcherId,
			String sessionId,
			long endsAt,
			String locale,
			String token,
			String senderKey,
			String storageKey
		) {
			this.phase = phase;
			this.watcherId = watcherId;
			this.sessionId = sessionId;
			this.endsAt = endsAt;
			this.locale = locale;
			this.token = token;
			this.senderKey = senderKey;
			this.storageKey = storageKey;
		}

		public long endsAt() {
			return endsAt;
		}

		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof Snapshot)) {
				return false;
			}
			Snapshot snapshot = (Snapshot) other;
			return endsAt == snapshot.endsAt
				&& Objects.equals(phase, snapshot.phase)
				&& Objects.equals(watcherId, snapshot.watcherId)
				&& Objects.equals(sessionId, snapshot.sessionId)
				&& Objects.equals(locale, snapshot.locale)
				&& Objects.equals(token, snapshot.token)
				&& Objects.equals(senderKey, snapshot.senderKey)
				&& Objects.equals(storageKey, snapshot.storageKey);
		}

		@Override
		public final int hashCode() {
			// Uses the seven-object overload, with endsAt as the long.
			return RecordSupport.hash(endsAt, phase, watcherId, sessionId, locale, token, senderKey, storageKey);
		}

		public String locale() {
			return locale;
		}

		public SharingRules.Phase phase() {
			return phase;
		}

		public String senderKey() {
			return senderKey;
		}

		public String sessionId() {
			return sessionId;
		}

		public String storageKey() {
			return storageKey;
		}

		@Override
		public final String toString() {
			return RecordSupport.describe(
				new Object[] {phase, watcherId, sessionId, endsAt, locale, token, senderKey, storageKey},
				Snapshot.class,
				"phase;watcherId;sessionId;endsAt;locale;token;senderKey;storageKey"
			);
		}

		public String token() {
			return token;
		}

		public String watcherId() {
			return watcherId;
		}
	}

	/**
	 * Stores the secret first, then the clock, then removes any ended notification, posts the
	 * running one and books the alarm.
	 */
	static synchronized void arm(Context context, Session session) throws GeneralSecurityException, JSONException {
		JSONObject secret = new JSONObject()
			.put("stopUrl", session.stopUrl())
			.put("token", session.token())
			.put("senderKey", session.senderKey())
			.put("storageKey", session.storageKey());
		// If this write or the JSON building throws, the method exits before the clock is touched,
		// so the previous phase stays as it was.
		new ProtectedStore(context, SECRET_FILE).write(SECRET, secret.toString());

		// commit blocks until written, so showRunning and scheduleAlarm read the new values back.
		// lastSuccess starts at now, so the silence measurement counts from arming.
		clock(context)
			.edit()
			.putString("phase", SharingRules.Phase.RUNNING.name())
			.putString("watcherId", session.watcherId())
			.putString("sessionId", session.sessionId())
			.putLong("endsAt", session.endsAt())
			.putLong("lastSuccess", System.currentTimeMillis())
			.putString("locale", session.locale())
			.putString("title", session.title())
			.putString("text", session.text())
			.putString("stopLabel", session.stopLabel())
			.putString("endedTitle", session.endedTitle())
			.putString("endedText", session.endedText())
			.commit();

		NotificationManagerCompat.from(context).cancel(ENDED_NOTIFICATION);
		showRunning(context);
		scheduleAlarm(context);
	}

	/** A successful report has just gone through, so the watchdog clock starts over. */
	static void reported(Context context) {
		SharedPreferences clock = clock(context);
		// Reports in any other phase are ignored, so they cannot move lastSuccess for a halted or
		// stopping window.
		if (phase(clock) == SharingRules.Phase.RUNNING) {
			clock.edit().putLong("lastSuccess", System.currentTimeMillis()).apply();
		}
	}

	/**
	 * Writes and reschedules only when the end actually changes, so repeated calls with the same
	 * value do nothing. With phase NONE nothing is written into a cleared file.
	 */
	static synchronized void endsAt(Context context, long endsAt) {
		SharedPreferences clock = clock(context);
		if (phase(clock) == SharingRules.Phase.NONE) {
			return;
		}

		if (clock.getLong("endsAt", 0) != endsAt) {
			clock.edit().putLong("endsAt", endsAt).commit();
			scheduleAlarm(context);
		}
	}

	/**
	 * Books a new alarm only when check decided to wait; HALT reschedules through halt and EXPIRE
	 * cancels through clear.
	 */
	static synchronized void alarm(Context context) {
		if (!check(context)) {
			scheduleAlarm(context);
		}
	}

	/**
	 * The heartbeat: measures whether a report has gone through lately and expires a window
	 * that is over. Returns false only while the decision is to wait.
	 */
	static synchronized boolean check(Context context) {
		SharedPreferences clock = clock(context);
		SharingRules.Phase phase = phase(clock);

		// A missing endsAt or lastSuccess reads as 0. The last argument tells SharingRules whether
		// a plugin instance is live.
		SharingRules.Decision decision = SharingRules.decide(
			phase,
			System.currentTimeMillis(),
			clock.getLong("endsAt", 0),
			clock.getLong("lastSuccess", 0),
			CustomerDevicePlugin.current() != null
		);

		switch (decision) {
			case WAIT:
				break;
			case HALT:
				halt(context);
				break;
			case EXPIRE:
				// Both values are read before clear wipes the files, so the announcement can still
				// name them.
				String storageKey = secretString(context, "storageKey");
				String sessionId = clock.getString("sessionId", null);

				removeWatcher(clock);
				clear(context);
				announce("expired", sessionId, storageKey);
				break;
		}
		return decision != SharingRules.Decision.WAIT;
	}

	/**
	 * Moves the window to STOPPING at most once under the lock. A repeated stop while already
	 * stopping skips straight to the server request, and NONE returns without any request. The
	 * protected secret is left in place because tellServer still needs the URL and credentials.
	 */
	static void stop(Context context) {
		synchronized (SharingGuard.class) {
			SharedPreferences clock = clock(context);
			SharingRules.Phase phase = phase(clock);
			if (phase == SharingRules.Phase.NONE) {
				return;
			}

			if (phase != SharingRules.Phase.STOPPING) {
				// Read before anything is removed, so removeSenderKey and the announcement both
				// get the key.
				String storageKey = secretString(context, "storageKey");

				removeWatcher(clock);
				clock.edit().putString("phase", SharingRules.Phase.STOPPING.name()).commit();

				NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
				notifications.cancel(RUNNING_NOTIFICATION);
				notifications.cancel(ENDED_NOTIFICATION);
				removeSenderKey(context, storageKey);
				scheduleAlarm(context);

				announce("stopped", clock.getString("sessionId", null), storageKey);
			}
		}
		// The request runs outside of the lock.
		tellServer(context);
	}

	/**
	 * Unlocked read; tellServer checks the phase again under the lock before it clears anything.
	 */
	static void retryStop(Context context) {
		if (phase(clock(context)) == SharingRules.Phase.STOPPING) {
			tellServer(context);
		}
	}

	/**
	 * Removes the watcher and wipes both files whatever the phase. keepSenderKey leaves the sender
	 * key entry in the shared store.
	 */
	static synchronized void end(Context context, boolean keepSenderKey) {
		removeWatcher(clock(context));
		clear(context, keepSenderKey);
	}

	/** Removes the watcher of a running window and leaves the window halted. */
	static synchronized void release(Context context) {
		SharedPreferences clock = clock(context);
		if (phase(clock) != SharingRules.Phase.RUNNING) {
			return;
		}

		// Unlike halt, this shows no ended notification and announces nothing; the alarm is
		// rebooked for the halted phase.
		removeWatcher(clock);
		clock.edit().putString("phase", SharingRules.Phase.HALTED.name()).commit();
		scheduleAlarm(context);
	}

	/** The app has been closed: a running window that is over is cleared, any other is halted. */
	static synchronized void appClosed(Context context) {
		SharedPreferences clock = clock(context);
		if (phase(clock) != SharingRules.Phase.RUNNING) {
			return;
		}

		// A missing endsAt reads as 0, so a running window with no stored end is cleared rather
		// than halted.
		if (System.currentTimeMillis() >= clock.getLong("endsAt", 0)) {
			removeWatcher(clock);
			clear(context);
		} else {
			halt(context);
		}
	}

	/**
	 * Reading the state also dismisses the ended notification. Each secretString call reads and
	 * parses the protected entry again, so this does three reads.
	 */
	static synchronized Snapshot snapshot(Context context) {
		SharedPreferences clock = clock(context);

		NotificationManagerCompat.from(context).cancel(ENDED_NOTIFICATION);

		return new Snapshot(
			phase(clock),
			clock.getString("watcherId", null),
			clock.getString("sessionId", null),
			clock.getLong("endsAt", 0),
			clock.getString("locale", null),
			secretString(context, "token"),
			secretString(context, "senderKey"),
			secretString(context, "storageKey")
		);
	}

	/**
	 * Shared by check's HALT branch and appClosed. The secret and clock values stay, so a later
	 * stop, snapshot or clear still finds the session id and keys.
	 */
	private static void halt(Context context) {
		SharedPreferences clock = clock(context);

		removeWatcher(clock);
		clock.edit().putString("phase", SharingRules.Phase.HALTED.name()).commit();
		scheduleAlarm(context);
		showEnded(context, clock);
		announce("silent", clock.getString("sessionId", null), secretString(context, "storageKey"));
	}

	private static void clear(Context context) {
		clear(context, false);
	}

	/**
	 * The storage key must be read before the secret entry is removed, since it cannot be found
	 * afterwards; null skips the sender key removal. Clearing the clock last leaves the phase
	 * reading as NONE.
	 */
	private static void clear(Context context, boolean keepSenderKey) {
		String storageKey = keepSenderKey ? null : secretString(context, "storageKey");

		cancelAlarm(context);

		NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
		notifications.cancel(RUNNING_NOTIFICATION);
		notifications.cancel(ENDED_NOTIFICATION);

		removeSenderKey(context, storageKey);
		new ProtectedStore(context, SECRET_FILE).remove(SECRET);
		clock(context).edit().clear().commit();
	}

	/**
	 * Skipped when no plugin instance is live; passes the stored watcher id, which is null if none
	 * was stored.
	 */
	private static void removeWatcher(SharedPreferences clock) {
		CustomerDevicePlugin plugin = CustomerDevicePlugin.current();
		if (plugin != null) {
			plugin.removeLocationWatcher(clock.getString("watcherId", null));
		}
	}

	/**
	 * Skipped when no plugin instance is live.
	 */
	private static void announce(String reason, String sessionId, String storageKey) {
		CustomerDevicePlugin plugin = CustomerDevicePlugin.current();
		if (plugin != null) {
			plugin.sharingEnded(reason, sessionId, storageKey);
		}
	}

	private static void removeSenderKey(Context context, String storageKey) {
		if (storageKey != null) {
			// Uses the store's default file, not the session secret file.
			new ProtectedStore(context).remove(storageKey);
		}
	}

	/**
	 * All inputs are read before the request. If the token, sender key or session id is missing,
	 * or SharingRules rejects the address for this build type, the window is cleared without
	 * contacting the server. Otherwise it clears only when stopAnswered accepts the status and the
	 * phase is still STOPPING, so a window re-armed during the request is kept.
	 */
	private static void tellServer(Context context) {
		String stopUrl = secretString(context, "stopUrl");
		String token = secretString(context, "token");
		String senderKey = secretString(context, "senderKey");
		String sessionId = clock(context).getString("sessionId", null);

		if (token == null || senderKey == null || sessionId == null || !SharingRules.addressAllowed(stopUrl, isDebug(context))) {
			synchronized (SharingGuard.class) {
				clear(context);
			}
			return;
		}

		int status = post(stopUrl, token, sessionId, senderKey);

		synchronized (SharingGuard.class) {
			if (SharingRules.stopAnswered(status) && phase(clock(context)) == SharingRules.Phase.STOPPING) {
				clear(context);
			}
		}
	}

	/**
	 * Sends the token in a header and the session id and sender key as a JSON body. Returns the
	 * HTTP status, or 0 when the connection, transfer or JSON building fails.
	 */
	private static int post(String stopUrl, String token, String sessionId, String senderKey) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(stopUrl).openConnection();
			connection.setConnectTimeout(STOP_TIMEOUT_MS);
			connection.setReadTimeout(STOP_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("X-Order-Token", token);

			byte[] body = new JSONObject()
				.put("sessionId", sessionId)
				.put("senderKey", senderKey)
				.toString()
				.getBytes(StandardCharsets.UTF_8);

			try (OutputStream stream = connection.getOutputStream()) {
				stream.write(body);
			}
			return connection.getResponseCode();
		} catch (IOException | JSONException exception) {
			// Only the exception class name is logged, not its message.
			Log.w(TAG, "The stop did not reach the server: " + exception.getClass().getSimpleName());
			return 0;
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static boolean isDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Unlocked; posts nothing unless the phase is RUNNING, so a show-again broadcast arriving
	 * after a stop or halt has no effect.
	 */
	static void showRunning(Context context) {
		SharedPreferences clock = clock(context);
		if (phase(clock) != SharingRules.Phase.RUNNING) {
			return;
		}

		// setOnlyAlertOnce keeps re-posting under the same id silent, and the stop label falls
		// back to a built-in default when none was stored.
		NotificationCompat.Builder notification = base(context, clock.getString("title", ""), clock.getString("text", ""))
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			// A dismissed notification is shown again.
			.setDeleteIntent(broadcast(context, ACTION_SHOW_AGAIN, 2))
			.addAction(0, clock.getString("stopLabel", "Zastavit"), broadcast(context, ACTION_STOP, 1));

		NotificationManagerCompat.from(context).notify(RUNNING_NOTIFICATION, notification.build());
	}

	private static void showEnded(Context context, SharedPreferences clock) {
		// Auto-cancel removes this notification when the user taps it.
		Notification notification = base(context, clock.getString("endedTitle", ""), clock.getString("endedText", ""))
			.setAutoCancel(true)
			.build();
		NotificationManagerCompat.from(context).notify(ENDED_NOTIFICATION, notification);
	}

	/**
	 * The tap reopens the app's launch activity, bringing an existing one to the front. If the
	 * package has no launch intent, the notification has no tap action.
	 */
	private static NotificationCompat.Builder base(Context context, String title, String text) {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, PLUGIN_CHANNEL)
			.setSmallIcon(R.drawable.ic_tracking)
			.setContentTitle(title)
			.setContentText(text)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
			.setCategory(NotificationCompat.CATEGORY_STATUS)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			notification.setContentIntent(PendingIntent.getActivity(
				context,
				0,
				launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			));
		}
		return notification;
	}

	/**
	 * Passing the same ACTION_ALARM PendingIntent replaces any earlier alarm, so at most one is
	 * pending. SharingRules.nextAlarm picks the time from the phase, now, endsAt and lastSuccess.
	 */
	private static void scheduleAlarm(Context context) {
		SharedPreferences clock = clock(context);
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		if (alarms == null) {
			return;
		}

		long at = SharingRules.nextAlarm(
			phase(clock),
			System.currentTimeMillis(),
			clock.getLong("endsAt", 0),
			clock.getLong("lastSuccess", 0)
		);

		// Inexact, and allowed to fire in idle mode too.
		alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, broadcast(context, ACTION_ALARM, 0));
	}

	private static void cancelAlarm(Context context) {
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		if (alarms != null) {
			// Cancelling works because the rebuilt PendingIntent matches the scheduled one by
			// action, component and request code.
			alarms.cancel(broadcast(context, ACTION_ALARM, 0));
		}
	}

	/**
	 * Explicit intents to SharingGuardReceiver. FLAG_UPDATE_CURRENT reuses an existing
	 * PendingIntent for the same action and request code.
	 */
	private static PendingIntent broadcast(Context context, String action, int requestCode) {
		return PendingIntent.getBroadcast(
			context,
			requestCode,
			new Intent(context, SharingGuardReceiver.class).setAction(action),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
	}

	private static SharedPreferences clock(Context context) {
		return context.getSharedPreferences(CLOCK_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * A missing key defaults to NONE, and an unrecognised stored name also maps to NONE, so a
	 * cleared or damaged file reads as not armed.
	 */
	private static SharingRules.Phase phase(SharedPreferences clock) {
		try {
			return SharingRules.Phase.valueOf(clock.getString("phase", SharingRules.Phase.NONE.name()));
		} catch (IllegalArgumentException exception) {
			return SharingRules.Phase.NONE;
		}
	}

	/**
	 * Decrypts and parses the whole entry on every call. A missing entry, a missing key, or a read
	 * or parse failure all return null, which callers treat as absent.
	 */
	private static String secretString(Context context, String key) {
		try {
			String raw = new ProtectedStore(context, SECRET_FILE).readAll().get(SECRET);
			if (raw == null) {
				return null;
			}
			return new JSONObject(raw).optString(key, null);
		} catch (GeneralSecurityException | JSONException exception) {
			Log.e(TAG, "The session cannot be read: " + exception.getClass().getSimpleName());
			return null;
		}
	}
}
