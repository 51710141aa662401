/*
 * Sends and receives in-app events through LocalBroadcastManager, with one action string per event
 * type. Each sender builds an Intent for its action, adds extras and broadcasts it. Each register
 * method creates a BroadcastReceiver filtered on the same action, which either unpacks the extras
 * for its handler or hands over the whole Intent, and returns that receiver. The caller keeps the
 * receiver and later passes it to unregisterReceiver. Extra key names must match exactly between
 * each sender and its receiver, or the handler gets defaults or null.
 */
package de.belmevan.pulsschlag.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.User;

/**
 * Utils to send/receive broadcasts via Intent's.
 */

public class BroadcastUtils {

	/**
	 * Action strings: a broadcast reaches only receivers registered with an IntentFilter for the
	 * same string, so each sender and its register method must use the same constant.
	 */
	public static final String UPDATE_DOCUMENT_AND_REFRESH_VIEW = "updateDocumentAndRefreshView";
	public static final String UPDATE_DOCUMENT_VIEW = "updateDocumentView";
	public static final String DISPLAY_LOCATION_FEED = "displayLocationFeed";
	public static final String DISPLAY_DOCUMENT = "displayDocument";
	public static final String DISPLAY_USER_PROFILE = "displayUserProfile";
	public static final String HANDLE_NOTIFICATION = "handle_notification";
	public static final String BADGE_UPDATE = "badgeUpdate";
	public static final String LOCATION_UPDATE = "locationUpdate";
	public static final String UPLOAD_UPDATE = "upload-update";

	/**
	 * Extra names are public because the badge and location handlers get the raw Intent and must
	 * read these keys themselves.
	 */
	public static final String LOCATION_KEY = "location";
	public static final String BADGE_KEY = "badge";

	public interface Callback {
		public void callback(Intent intent);
	}

	// sending and registerForUpdatingSnapshot

	public static BroadcastReceiver registerForUpdatingSnapshot(Context context,
			final UpdateSnapshotHandler handler) {

		BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "document" extra written by updateSnapshot is read back as a Serializable
				// and cast; if the extra is missing the handler receives null.
				Document document = (Document) intent
						.getSerializableExtra("document");
				handler.run(document);
			}
		};
		// The receiver stays registered until it is passed to unregisterReceiver, which is why it
		// is returned to the caller.
		LocalBroadcastManager.getInstance(context).registerReceiver(br,
				new IntentFilter(UPDATE_DOCUMENT_AND_REFRESH_VIEW));
		return br;
	}

	public static void updateSnapshot(Context context, Document document) {
		Intent intent = new Intent(UPDATE_DOCUMENT_AND_REFRESH_VIEW);
		intent.putExtra("document", document);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// sending and registering for updateDocumentView

	public static BroadcastReceiver registerForUpdatingDocumentView(
			Context context, final DocumentImageHandler handler) {

		BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getLongExtra falls back to 0 when "documentIdentifier" is absent, so the handler
				// sees 0 rather than null; the value is boxed into a Long for the handler.
				Long documentIdentifier = intent.getLongExtra(
						"documentIdentifier", 0);
				Image image = (Image) intent.getSerializableExtra("image");
				handler.run(documentIdentifier, image);
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(br,
				new IntentFilter(UPDATE_DOCUMENT_VIEW));
		return br;
	}

	public static void addUploadedImageToDocument(Context context,
			Document document, Image image) {
		Intent intent = new Intent(UPDATE_DOCUMENT_VIEW);
		// The receiver reads this key with getLongExtra, so the id must arrive as a long value
		// under exactly this name.
		intent.putExtra("documentIdentifier", document.getId());
		intent.putExtra("image", image);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// sending and registering for DisplayingLocationFeed

	public static BroadcastReceiver registerForDisplayingLocationFeed(
			Context context, final DisplayLocationFeedHandler handler) {

		BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// This event carries no extras; its arrival is the whole message.
				handler.run();
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(br,
				new IntentFilter(DISPLAY_LOCATION_FEED));
		return br;
	}

	public static void displayLocationFeed(Context context) {
		Intent intent = new Intent(DISPLAY_LOCATION_FEED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// sending and registering for displayDocument

	public static void displayDocument(Context context, Document document) {
		Intent intent = new Intent(DISPLAY_DOCUMENT);
		// The receiver forwards the raw Intent, so the handler must read the Document itself from
		// the "document" extra.
		intent.putExtra("document", document);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForDisplayingDocument(
			Context context, final DisplayDocumentHandler handler) {

		BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(br,
				new IntentFilter(DISPLAY_DOCUMENT));
		return br;
	}

	// sending and registering for DisplayingUserProfile

	public static void displayProfileForUser(Context context, User user) {
		Intent intent = new Intent(DISPLAY_USER_PROFILE);
		// The User is not put into the Intent: CacheUtils stores it in the shared Cache and the
		// Bundle holds only the lookup key, e.g. a User with id 42 is cached under "User42". The
		// handler must fetch it with CacheUtils.getObjectFromCache.
		intent.putExtras(CacheUtils.addObjectToCache(user.getId().longValue(), user));
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForDisplayingUserProfile(
			Context context, final DisplayUserProfileHandler handler) {

		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter(DISPLAY_USER_PROFILE));
		return receiver;
	}

	// sending and registering for handleNotification

	public static void handleNotification(Context context, Bundle extras) {
		Intent intent = new Intent(HANDLE_NOTIFICATION);
		// All entries of the given Bundle are copied into the Intent as extras, and the handler
		// receives that Intent unchanged.
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForHandlingNotifications(
			Context context, final HandleNotificationHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter(HANDLE_NOTIFICATION));
		return receiver;
	}

	// sending and registering for BadgeUpdate

	public static void badgeUpdate(Context context, int badgeCount) {
		Intent intent = new Intent(BADGE_UPDATE);
		// The count is stored as an int under BADGE_KEY; a handler should read it with
		// getIntExtra.
		intent.putExtra(BADGE_KEY, badgeCount);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForBadgeUpdate(Context context,
			final UpdateBadgeHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter(BADGE_UPDATE));
		return receiver;
	}

	// sending and registering for LocationUpdate

	public static void locationUpdate(Context context, Location location) {
		Intent intent = new Intent(LOCATION_UPDATE);
		// The Location is stored as a Parcelable under LOCATION_KEY for the handler to unpack.
		intent.putExtra(LOCATION_KEY, location);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForLocationUpdate(Context context,
			final LocationUpdateHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter(LOCATION_UPDATE));
		return receiver;
	}

	public static void unregisterReceiver(Context context,
			BroadcastReceiver receiver) {
		// A null receiver is ignored, so callers can unregister during teardown even when
		// registration never happened.
		if (receiver == null) {
			return;
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static BroadcastReceiver registerForUploadUpdate(Context context,
			final UploadUpdateHandler handler) {
		BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing "state" extra becomes 0 and a missing "portalUrl" becomes null before
				// the handler is called.
				int state = intent.getIntExtra("state", 0);
				String portalUrl = intent.getStringExtra("portalUrl");
				handler.run(state, portalUrl);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(br,
				new IntentFilter(UPLOAD_UPDATE));
		return br;
	}

	public static void uploadUpdate(Context context, int state,
			String portalUrl) {
		Intent intent = new Intent(UPLOAD_UPDATE);
		// Both extras are always written, so the receiver's defaults apply only to broadcasts sent
		// by some other path.
		intent.putExtra("state", state);
		intent.putExtra("portalUrl", portalUrl);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// interfaces for handling received events
	public static interface DisplayLocationFeedHandler {
		public void run();
	}

	public static interface UpdateSnapshotHandler {
		public void run(Document document);
	}

	public static interface DocumentImageHandler {
		public void run(Long documentIdentifier, Image image);
	}

	/**
	 * Handlers that take an Intent get no unpacking and must use the same extra keys as the
	 * matching sender.
	 */
	public static interface DisplayDocumentHandler {
		public void run(Intent intent);
	}

	public static interface DisplayUserProfileHandler {
		public void run(Intent intent);
	}

	public static interface HandleNotificationHandler {
		public void run(Intent intent);
	}

	public static interface UpdateBadgeHandler {
		public void run(Intent intent);
	}

	public static interface LocationUpdateHandler {
		public void run(Intent intent);
	}

	public static interface UploadUpdateHandler {
		public void run(int state, String portalUrl);
	}
}
