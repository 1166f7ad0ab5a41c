package cz.garrania.customer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification channels of the customer app.
 *
 * The channel is chosen when the notification is posted.
 */
final class CustomerChannels {

  /** The arrival of the ride itself */
  private static final String RIDE = "ride";

  /** A new message in the chat */
  private static final String CHAT = "chat";

  private CustomerChannels() {}


  /**
   * Creates the channels.
   * Creating is an update, repeated creation costs nothing.
   *
   * @param context Whatever comes to hand - an activity or the application itself.
   */
  static void ensure(Context context) {
    // Channels exist only from API 26; below that, notifications carry no channel and there is
    // nothing to create.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;

    // The id must stay fixed, because a changed id makes a new channel beside the old one. A
    // repeated call changes only the name and the description, not the importance.
    final NotificationChannel ride = new NotificationChannel(
      RIDE,
      context.getString(R.string.channel_ride),
      NotificationManager.IMPORTANCE_HIGH);
    ride.setDescription(context.getString(R.string.channel_ride_about));
    manager.createNotificationChannel(ride);

    final NotificationChannel chat = new NotificationChannel(
      CHAT,
      context.getString(R.string.channel_chat),
      NotificationManager.IMPORTANCE_HIGH);
    chat.setDescription(context.getString(R.string.channel_chat_about));
    manager.createNotificationChannel(chat);
  }
}
