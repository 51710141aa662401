package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;

import de.belmevan.pulsschlag.R;

import java.util.List;

public class FacebookUtils {
	private static final String TAG = FacebookUtils.class.getSimpleName();

	/**
	 * Handles an exception, that occured while performing a facebook task
	 * 
	 * @param exception
	 *            The exception
	 * @param ctx
	 *            Current context
	 */
	public static void handleException(Exception exception, Context ctx) {
		// A cancelled login is only logged; the user sees no toast.
		if (exception instanceof FacebookOperationCanceledException) {
			Log.v(TAG, "User cancelled Login");
		} else {
			Toast.makeText(ctx, R.string.toast_an_error_occured,
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Facebook Exception: " + exception.getMessage(),
					exception);
		}
	}

	/**
	 * @return true when user is logged in
	 */
	private static boolean isLoggedIn() {
		Session session = Session.getActiveSession();
		return session != null && isSessionStateValid(session.getState());
	}

	/**
	 * CREATED_TOKEN_LOADED counts as logged in even though the session is not open yet.
	 * refreshCreatedToken opens such sessions before their token is used.
	 */
	private static boolean isSessionStateValid(SessionState state) {
		switch (state) {
		case CREATED_TOKEN_LOADED:
		case OPENED:
		case OPENED_TOKEN_UPDATED:
			return true;
		default:
			return false;
		}
	}

	/**
	 * If session is in state CREATED_TOKEN_LOADED, it is opened again with
	 * the given permission
	 * 
	 * @param activity
	 *            Activity, should be the current one
	 * @param callback
	 *            Called with the access token once the session is opened, or
	 *            with the error otherwise
	 */
	private static void refreshCreatedToken(final Activity activity,
			final Callback callback, FacebookPermissions permission) {
		// Expects an active session. In any state other than CREATED_TOKEN_LOADED nothing is
		// opened and the callback is never called.
		SessionState state = Session.getActiveSession().getState();
		if (state.equals(SessionState.CREATED_TOKEN_LOADED)) {
			switch (permission) {
			case READ:
				// "email" is the same read permission that executeFacebookAction checks for.
				Session.getActiveSession().openForRead(
						new OpenRequest(activity)
								.setPermissions("email")
								.setCallback(new StatusCallback() {
									@Override
									public void call(Session session,
											SessionState state, Exception exception) {
										// If session is open, get token and
										// Execute action
										if (session.isOpened())
											callback.onSuccess(session
													.getAccessToken());
										else
											callback.onFailure(exception);
									}
								}));
				break;

			case PUBLISH:
				Session.getActiveSession().openForPublish(
						new OpenRequest(activity)
								.setPermissions("publish_actions",
										"publish_stream")
								.setCallback(new StatusCallback() {
									@Override
									public void call(Session session,
											SessionState state, Exception exception) {
										// If session is open, get token and
										// execute action
										if (session.isOpened())
											callback.onSuccess(session
													.getAccessToken());
										else
											callback.onFailure(exception);
									}
								}));
				break;
			}
		}
	}

	/**
	 * Will perform login to facebook
	 * 
	 * @param activity
	 *            The parent activity
	 * @param handler
	 *            The FacebookHandler to handle exceptions and start
	 *            facebookAction when logged in / session created.
	 */
	public static void login(final Activity activity,
			final FacebookHandler handler) {
		FacebookUtils.executeFacebookAction(activity, new Callback() {
			@Override
			public void onSuccess(String accessToken) {
				handler.onAction(accessToken);
			}

			@Override
			public void onFailure(Throwable exception) {
				// Will call status callback anyway
				Session.openActiveSession(activity, true,
						new StatusCallback() {
							@Override
							public void call(Session session,
									SessionState state, Exception exception) {
								// empty callback
							}
						});
			}
		}, FacebookPermissions.READ);
	}

	/**
	 * Will perform logout on facebook, i.e. will close session
	 */
	public static void logout() {
		Session session = Session.getActiveSession();
		// Expects an active session to exist.
		session.closeAndClearTokenInformation();
	}

	/**
	 * This only makes sure the publish permissions are granted; both outcomes are ignored.
	 */
	public static void like(final Activity activity, final String url) {
		FacebookUtils.executeFacebookAction(activity, new Callback() {
			@Override
			public void onSuccess(String accessToken) {
				// nothing
			}

			@Override
			public void onFailure(Throwable exception) {
				// nothing
			}
		}, FacebookPermissions.PUBLISH);
	}

	public static void getAccessToken(final Activity activity,
			final FacebookHandler handler) {
		// check if logged in
		if (isLoggedIn()) {
			if (Session.getActiveSession().getState()
					.equals(SessionState.CREATED_TOKEN_LOADED)) {
				refreshCreatedToken(activity, new Callback() {
					@Override
					public void onSuccess(String accessToken) {
						handler.onAction(accessToken);
					}

					@Override
					public void onFailure(Throwable exception) {
						// The original exception is dropped, and the handler always gets code 0.
						handler.onFailure(new FacebookException(
								"Cant get AccessToken", 0));
					}
				}, FacebookPermissions.READ);
			} else {
				handler.onAction(Session.getActiveSession().getAccessToken());
			}
		} else {
			// not logged in
			handler.onFailure(new FacebookException("not logged in", 0));
		}
	}

	/**
	 * Executes a facebook action
	 * 
	 * @param activity
	 *            Current/Parent Activity
	 * @param callback
	 *            Will be called when action finished
	 */
	public static void executeFacebookAction(final Activity activity,
			final Callback callback, final FacebookPermissions permission) {
		// check if logged in
		if (isLoggedIn()) {
			// refresh token first, if loaded from cache
			if (Session.getActiveSession().getState()
					.equals(SessionState.CREATED_TOKEN_LOADED)) {
				// Once the session is open it is no longer CREATED_TOKEN_LOADED, so the retry goes
				// on to the permission check.
				refreshCreatedToken(activity, new Callback() {
					@Override
					public void onSuccess(String accessToken) {
						FacebookUtils.executeFacebookAction(activity, callback,
								permission);
					}

					@Override
					public void onFailure(Throwable exception) {
						callback.onFailure(exception);
					}
				}, permission);
				return;
			}
			List<String> p = Session.getActiveSession().getPermissions();
			// permission for action granted?
			switch (permission) {
			case READ:
				// When the permission is missing, a request is issued and the callback is not
				// called here.
				if (!p.contains("email")) {
					Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(
							activity, "email")
							.setDefaultAudience(SessionDefaultAudience.EVERYONE);
					Session.getActiveSession().requestNewReadPermissions(req);
				} else {
					callback.onSuccess(Session.getActiveSession()
							.getAccessToken());
				}
				break;

			case PUBLISH:
				// Both publish permissions are required; if either one is missing, both are
				// requested.
				if (!p.contains("publish_actions")
						|| !p.contains("publish_stream")) {
					Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(
							activity, "publish_stream", "publish_actions");
					Session.getActiveSession().requestNewPublishPermissions(req);
				} else {
					callback.onSuccess(Session.getActiveSession()
							.getAccessToken());
				}
				break;
			}
		} else {
			// not logged in
			callback.onFailure(null);
		}
	}

	/**
	 * Selects which permission set refreshCreatedToken opens with and executeFacebookAction
	 * checks.
	 */
	private static enum FacebookPermissions {
		READ, PUBLISH;
	}

	public static class FacebookException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Every FacebookException created in this class uses code 0.
		 */
		private int mCode;

		public FacebookException(String message, int code) {
			super(message);
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}
	}

	public static interface FacebookHandler {
		/**
		 *            Callback to get AccessToken
		 */
		public void onAction(String accessToken);

		/**
		 * Called on any error
		 * 
		 * @param exception
		 *            FacebookException with code of error.
		 */
		public void onFailure(FacebookException exception);
	}

	public static interface Callback {
		/**
		 * Callback when action is performed
		 * 
		 * @param accesToken
		 *            the AccessToken of the active session
		 */
		public void onSuccess(String accesToken);

		/**
		 * Callback when perform of action unsuccessful
		 * 
		 * @param exception
		 *            The exception
		 */
		public void onFailure(Throwable exception);
	}
}
