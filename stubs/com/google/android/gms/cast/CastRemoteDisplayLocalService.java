package com.google.android.gms.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.IBinder;
import android.support.v7.media.MediaRouter;
import android.view.Display;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Cast's CastRemoteDisplayLocalService (not served): startService starts the
 * app's service; once it is created it connects to the cast device, which must still be on the
 * network (a route of the media router stand-in), else the session error callback gets the
 * reason. Connected, it runs in the foreground with the app's notification intent, makes the
 * device's 1280x720 display (a virtual display standing for the screen the real library streams)
 * and has the app present on it (onCreatePresentation), then calls the session-started callback
 * a(service). b() ends the running session: the app dismisses its presentation, the display goes.
 */
public abstract class CastRemoteDisplayLocalService extends Service {
	private static CastDevice device;
	private static NotificationSettings settings;
	private static Callbacks callbacks;
	private static CastRemoteDisplayLocalService running;
	private VirtualDisplay display;

	public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> service,
			String applicationId, CastDevice device, NotificationSettings settings, Callbacks callbacks) {
		CastRemoteDisplayLocalService.device = device;
		CastRemoteDisplayLocalService.settings = settings;
		CastRemoteDisplayLocalService.callbacks = callbacks;
		context.startService(new Intent(context, service));
	}

	public static void b() {
		CastRemoteDisplayLocalService session = running;
		running = null;
		if (session != null) {
			session.onDismissPresentation();
			session.display.release();
			session.stopForeground(true);
			session.stopSelf();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MediaRouter.getInstance(this);
		boolean found = false;
		for (MediaRouter.RouteInfo route : MediaRouter.a()) {
			found |= device != null && device.isSameDevice(CastDevice.a(route.u()));
		}
		if (!found) {
			stopSelf();
			callbacks.onRemoteDisplaySessionError(new Status("Cast device not found: " + (device == null ? null : device.name)));
			return;
		}
		startForeground(1, new Notification.Builder(this).setContentTitle("Casting to " + device.name)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentIntent(settings.intent).build());
		display = ((DisplayManager) getSystemService(DISPLAY_SERVICE)).createVirtualDisplay(device.name,
				1280, 720, 320, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
		running = this;
		onCreatePresentation(display.getDisplay());
		callbacks.a(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public abstract void onCreatePresentation(Display display);

	public abstract void onDismissPresentation();

	public interface Callbacks {
		/** The remote display session has started. */
		void a(CastRemoteDisplayLocalService service);

		void onRemoteDisplaySessionError(Status status);
	}

	public static final class NotificationSettings {
		final PendingIntent intent;

		NotificationSettings(PendingIntent intent) {
			this.intent = intent;
		}

		public static final class Builder {
			private PendingIntent intent;

			public Builder setNotificationPendingIntent(PendingIntent intent) {
				this.intent = intent;
				return this;
			}

			public NotificationSettings build() {
				return new NotificationSettings(intent);
			}
		}
	}
}
