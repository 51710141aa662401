/*
 * Sends the app's requests to its REST backend and turns the responses into domain objects,
 * keeping login state, tokens and the current user in Preferences. One shared instance is created
 * lazily by shared(), which works only after initialize has stored the application context. Each
 * public call builds RequestParams, resolves its relative path against the configured base URL and
 * reports back asynchronously through a ResponseHandler. Every failure goes through handleFailure.
 * On a 403 whose body says the token expired, it signs in again or fetches a new upload token and
 * then repeats the original call through a RetryHandler. Every other failure goes straight to the
 * caller.
 */
package de.belmevan.pulsschlag.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.facebook.Session;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Notification;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.exception.ApiException;
import de.belmevan.pulsschlag.core.types.NotificationReadType;
import de.belmevan.pulsschlag.core.types.SortType;
import de.belmevan.pulsschlag.core.types.TokenType;
import de.belmevan.pulsschlag.util.JsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Subclasses the async client so that the inherited get, post and delete can be wrapped by private
 * overloads that take paths relative to the base URL; no public method here ever builds a full URL
 * itself.
 */
public class HttpClient extends AsyncHttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();
	/**
	 * 20 * 1000 = 20000 milliseconds, passed to setTimeout once in the constructor, so it applies
	 * to every request the shared instance sends.
	 */
	private static final int DEFAULT_TIMEOUT = 20 * 1000;
	private static final int DEFAULT_RETRY_COUNT = 1;

	/**
	 * Lazily created singleton; shared() is synchronized, so two threads calling it at the same
	 * moment cannot both construct an instance.
	 */
	private static HttpClient instance = null;

	/**
	 * Holds the application context rather than whatever context initialize received, so a static
	 * reference outlives no Activity; reauthenticateWithFacebook uses it to create or reopen a
	 * Facebook session.
	 */
	private static Context ctx = null;
	private static ConnectivityManager connectivityManager = null;

	/**
	 * Private so the only route in is shared(); the context check throws IllegalStateException if
	 * construction is ever attempted before initialize.
	 */
	private HttpClient() {
		if (ctx == null) {
			throw new IllegalStateException("Cant init Instance without Context -> Call initialize first");
		}

		setTimeout(DEFAULT_TIMEOUT);

		// Create a trust manager that does not validate certificate chains like the default
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
	}

	/**
	 * Must be called before the first shared() call. Calling it again swaps the stored context but
	 * leaves an already built instance untouched. A null argument throws at getApplicationContext.
	 */
	public static void initialize(Context ctx) {
		HttpClient.ctx = ctx.getApplicationContext();
	}

	/**
	 * Throws IllegalArgumentException until initialize has run, then always returns the same
	 * instance for the rest of the process.
	 */
	public static synchronized HttpClient shared() {
		if (ctx == null) {
			throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
		}

		if (instance == null) {
			instance = new HttpClient();
		}

		return instance;
	}

	/**
	 * Passes true so requests already running may be interrupted, not only those still queued;
	 * every handler that was waiting simply never fires.
	 */
	public void cancelAllRequests() {
		super.cancelAllRequests(true);
	}

	/**
	 * Signs in with email and password and reports success only after both the session token and
	 * the current user have been stored, so a caller's onSuccess can rely on Preferences.getMe
	 * being current. Failures here do not go through handleFailure, so a rejected login never
	 * triggers another reauthentication.
	 */
	public void login(final String email, final String password, final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();
		params.add("email", email);
		// The password bytes (platform default charset) are Base64-encoded for the request, while
		// the unencoded password is what Preferences stores below for later reauthentication.
		params.add("password", BaseEncoding.base64().encode(password.getBytes()));

		post("/rt-env/rs-auth.json", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				// A 200 response can still be a refused login: validateLogin needs an explicit
				// true "success" field, and a missing field counts as false.
				if (validateLogin(responseObject)) {
					String token = JsonUtils.getValue(responseObject, "token", null);
					// Email, raw password and token are saved before the user fetch, because the
					// /rt-me request that follows must already run under the new token.
					Preferences.general().loginWithEmailAndPassword(email, password, token);
					// Chains the user fetch; its failure, including a failed retry after token
					// expiry, is handed to this login's caller as the login's failure.
					getDetailsForLoggedInUser(new ResponseHandler<Void>() {

						@Override
						public void onSuccess(Void response) {
							responseHandler.onSuccess(null);
						}

						@Override
						public void onFailure(Throwable throwable) {
							responseHandler.onFailure(throwable);
						}
					});
				} else {
					responseHandler.onFailure(new ApiException("Login not successful"));
				}
			}

			// Receives transport errors and non-2xx responses with the body as text, and forwards
			// only the throwable to the caller.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
				responseHandler.onFailure(throwable);
			}
		});
	}

	/**
	 * Creates an account from the currently open Facebook session. It needs an active, opened
	 * Session and fails at once with API_FB_SESSION_NOT_OPEN otherwise, without sending anything.
	 * On success it follows the same token-then-user sequence as login.
	 */
	public void registerWithFacebook(Realm realm, String gender, final ResponseHandler<Void> responseHandler) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			RequestParams params = RequestParams.Builder();
			params.add("fbtoken", session.getAccessToken());
			params.add("gender", gender);
			// realm must be non-null with a non-null id, since getId() is dereferenced here and
			// not checked.
			params.add("realm", realm.getId().toString());

			post("/rt-env/rs-registerfb.json", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
					Log.v(TAG, "response received");
					if (validateLogin(responseObject)) {
						String token = JsonUtils.getValue(responseObject, "token", null);
						// Only the token is stored, together with the Facebook login mode that
						// handleFailure later checks to pick the reauthentication path.
						Preferences.general().loginWithFacebook(token);
						getDetailsForLoggedInUser(new ResponseHandler<Void>() {

							@Override
							public void onSuccess(Void response) {
								responseHandler.onSuccess(null);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
						});
					} else {
						// Server errors are passed on as ApiException; a missing error_code
						// becomes 0 and a missing error text becomes the empty string.
						int errorCode = JsonUtils.getValue(responseObject, "error_code", 0);
						String error = JsonUtils.getValue(responseObject, "error", "");
						responseHandler.onFailure(new ApiException(error, errorCode));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
					Log.v(TAG, "Failure, " + responseBody);
					responseHandler.onFailure(throwable);
				}
			});
		} else {
			responseHandler.onFailure(new ApiException("No Facebook Session open", Defaults.API_FB_SESSION_NOT_OPEN));
		}
	}

	/**
	 * Same flow as registerWithFacebook but sent as a GET with only the access token. It also
	 * serves as reauthenticateWithFacebook's sign-in step, which is why it reads the active
	 * session itself rather than taking one as an argument.
	 */
	public void loginWithFacebook(final ResponseHandler<Void> responseHandler) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			RequestParams params = RequestParams.Builder();
			params.add("fbtoken", session.getAccessToken());

			get("/rt-env/rs-authfb.json", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
					Log.v(TAG, "response received");
					if (validateLogin(responseObject)) {
						String token = JsonUtils.getValue(responseObject, "token", null);
						Preferences.general().loginWithFacebook(token);
						getDetailsForLoggedInUser(new ResponseHandler<Void>() {

							@Override
							public void onSuccess(Void response) {
								responseHandler.onSuccess(null);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
						});
					} else {
						int errorCode = JsonUtils.getValue(responseObject, "error_code", 0);
						String error = JsonUtils.getValue(responseObject, "error", "");
						responseHandler.onFailure(new ApiException(error, errorCode));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
					Log.v(TAG, "Failure, " + responseBody);
					responseHandler.onFailure(throwable);
				}
			});
		} else {
			responseHandler.onFailure(new ApiException("No Facebook Session open", Defaults.API_FB_SESSION_NOT_OPEN));
		}
	}

	/**
	 * Fetches the signed-in user and replaces the cached one via Preferences.setMe, then reports
	 * success with no payload. Login paths call it last, so the user cache always matches the
	 * token just stored.
	 */
	public void getDetailsForLoggedInUser(final ResponseHandler<Void> responseHandler) {
		get("/rt-me.json", RequestParams.Builder(), new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				// The whole response body is parsed into a new User object rather than merged into
				// the existing cached one.
				User loggedInUser = JsonUtils.parse(responseBody, User.class);
				Preferences.setMe(loggedInUser);
				responseHandler.onSuccess(null);
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, Throwable throwable) {
				// An expired session makes handleFailure sign in again and then call this method
				// afresh with the same handler; any other failure reaches the caller unchanged.
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getDetailsForLoggedInUser(responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Registers the push device token together with the five notification opt-ins currently held
	 * in Preferences. It is fire-and-forget with no caller callback, so it must be called again
	 * whenever one of those settings changes for the server to see it.
	 */
	public void registerDeviceToken() {
		RequestParams params = RequestParams.Builder();
		params.add("device_token", Preferences.general().getDeviceToken());
		params.add("device_type", "android");
		params.add("app_id", Definitions.api().getAppName());
		// Each opt-in flag is read at call time. A retry after token expiry rebuilds the params,
		// so it sends the settings as they are then, not as they were at the first attempt.
		params.add("notification_like_document", Preferences.general().isNotificationsForLikesOnPosts());
		params.add("notification_like_image", Preferences.general().isNotificationsForLikesOnImages());
		params.add("notification_comment", Preferences.general().isNotificationsForComments());
		params.add("notification_follow", Preferences.general().isNotificationsForFollower());
		params.add("notification_lottery", Preferences.general().isNotificationsForLottery());

		Log.v(TAG, "Register Device Token: " + params.toString());

		post("/rt-me/rs-device.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				Log.v(TAG, "Successfully registered Device");
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				Log.e(TAG, "Failure registering Device");
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.registerDeviceToken();
					}

					// Failures are dropped on purpose after handleFailure has had its chance to
					// refresh the session and retry.
					@Override public void onFailure(Throwable throwable) {
						// Ignore Failure if device registration fails
					}
				});
			}
		});
	}

	/**
	 * Unregisters the stored device token. responseHandler may be null; every callback below
	 * checks it before use, including the retry path.
	 */
	public void deleteDeviceToken(final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();
		params.add("device_token", Preferences.general().getDeviceToken());

		// The token travels in the query string, because the private delete folds the params into
		// the URL.
		delete("/rt-me/rs-device.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				Log.v(TAG, "Successfully deleted Device");

				if (responseHandler != null) {
					responseHandler.onSuccess(null);
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.deleteDeviceToken(responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						if (responseHandler != null) {
							responseHandler.onFailure(throwable);
						}
					}
				});
			}
		});
	}

	/**
	 * Loads one page of the signed-in user's feed: offset and limit go through the builder, and
	 * serialize() is always the final builder call in these paged requests.
	 */
	public void getFeed(final int offset, final int limit, final ResponseHandler<List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		Log.v(TAG, "Params for Feed are: " + params.toString());

		get("/rt-me/rs-feed.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				// The body is logged in full on every success, so large feeds produce large log
				// entries.
				Log.v("FEEED", "Success getting Feed");
				Log.v("FEEED", "responseBody: " + responseBody);
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				Log.v("FEEED", "Failure getting Feed");
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						Log.v("FEEED", "Retry getting Feed");
						// The retry reuses the captured offset and limit, so after
						// reauthentication exactly the same page is requested again.
						HttpClient.this.getFeed(offset, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						Log.v("FEEED", "Retry FAILURE getting Feed");
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Uses the same /rt-documents.json endpoint as getLocationFeed; only the filters differ, here
	 * a tag filter instead of realm and sorting.
	 */
	public void getFeedForTag(final int offset, final int limit, final Tag tag, final ResponseHandler<List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addTagFilter(tag)
				.serialize();

		get("/rt-documents.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getFeedForTag(offset, limit, tag, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * The user id is inserted into the path, so a user with id 42 yields
	 * "/rt-user/rs-documents/ri-42.json"; user and its id must be non-null.
	 */
	public void getFeedForUser(final int offset, final int limit, final User user, final ResponseHandler<List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		get("/rt-user/rs-documents/ri-" + user.getId() + ".json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getFeedForUser(offset, limit, user, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Same page request as getFeedForUser but under /rt-me, so the server resolves the user from
	 * the session token instead of a path id.
	 */
	public void getFeedForLoggedInUser(final int offset, final int limit, final ResponseHandler<List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		get("/rt-me/rs-documents.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getFeedForLoggedInUser(offset, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});

	}

	/**
	 * Pages the documents of one realm in the order chosen by sortType; all four builder steps run
	 * before serialize(), and the retry passes the same realm and sort on.
	 */
	public void getLocationFeed(final int offset, final int limit, final Realm realm, final SortType sortType, final ResponseHandler<List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addRealmFilter(realm)
				.addSorting(sortType)
				.serialize();

		get("/rt-documents.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getLocationFeed(offset, limit, realm, sortType, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Lottery documents of a realm for the signed-in user, parsed into the same Document type as
	 * the ordinary feeds.
	 */
	public void getLotteryFeed(final int offset, final int limit, final Realm realm, final ResponseHandler<List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addRealmFilter(realm)
				.serialize();

		get("/rt-me/rs-lotteries.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getLotteryFeed(offset, limit, realm, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Refreshes document in place and, for snapshots, also loads the snapshot image's details and
	 * a preview of its first likes before reporting success. The returned handle covers only the
	 * first request, not the chained image requests or any retry.
	 */
	public RequestHandle getDetailsForDocument(final Document document, final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();

		RequestHandle handle = get("/rt-document/ri-" + document.getId() + ".json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				// Merges the response into the caller's existing Document object, so views holding
				// that object see the new fields without being handed a new instance.
				JsonUtils.updateObject(document, responseBody);
				// Only snapshot documents need the extra image requests; everything else reports
				// success right after the merge.
				if (document.isSnapshot()) {
					getDetailsForImage(document.getSnapshotImage(), new ResponseHandler<Void>() {

						@Override
						public void onSuccess(Void response) {
							// Asks for offset 0 and limit 4, so at most the first four liking
							// users feed the snapshot's like preview.
							getLikesForImage(document.getSnapshotImage(), 0, 4, new ResponseHandler<List<User>>() {

								@Override
								public void onSuccess(List<User> response) {
									// The preview is set before updateSnapshot runs, so the
									// snapshot is rebuilt from image data that already includes
									// the likes.
									document.getSnapshotImage().setPreviewForLikes(response);
									document.updateSnapshot();
									responseHandler.onSuccess(null);
								}

								@Override
								public void onFailure(Throwable throwable) {
									responseHandler.onFailure(throwable);
								}
							});
						}

						@Override
						public void onFailure(Throwable throwable) {
							responseHandler.onFailure(throwable);
						}
					});
				} else {
					responseHandler.onSuccess(null);
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getDetailsForDocument(document, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
		// A retry after reauthentication starts a new request whose handle is not returned, so
		// cancelling this handle cannot stop that retry.
		return handle;
	}

	/**
	 * Pages the images attached to a document, parsed as a list of Image from the document-scoped
	 * path.
	 */
	public void getImagesForDocument(final Document document, final int offset, final int limit, final ResponseHandler<List<Image>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		final String url = "/rt-document/rs-images/ri-" + document.getId() + ".json";
		get(url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Image.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getImagesForDocument(document, offset, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Merges the image's server state into the given object. responseHandler may be null; it is
	 * checked on both success and final failure.
	 */
	public void getDetailsForImage(final Image image, final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();

		get("/rt-image/ri-" + image.getId() + ".json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				JsonUtils.updateObject(image, responseBody);
				if (responseHandler != null) {
					responseHandler.onSuccess(null);
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getDetailsForImage(image, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						if (responseHandler != null) {
							responseHandler.onFailure(throwable);
						}
					}
				});
			}
		});
	}

	/**
	 * Merges the server copy of user into the caller's object in place, then reports success
	 * without a payload.
	 */
	public void getDetailsForUser(final User user, final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();
		get("/rt-user/ri-" + user.getId() + ".json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				JsonUtils.updateObject(user, responseBody);
				responseHandler.onSuccess(null);
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getDetailsForUser(user, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

    /**
     * Pages the users who follow user, under rs-follower.
     */
    public void getFollowerForUser(final User user, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
        RequestParams params = RequestParams.Builder()
                .addOffsetAndLimitFilter(offset, limit)
                .serialize();

        get("/rt-user/rs-follower/ri-" + user.getId() + ".json", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
                handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

                    @Override
                    public void onRetry() {
                        HttpClient.this.getFollowerForUser(user, offset, limit, responseHandler);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        responseHandler.onFailure(throwable);
                    }
                });
            }
        });
    }

	/**
	 * Pages the users that user follows, under rs-followed, the reverse direction of
	 * getFollowerForUser.
	 */
	public void getFollowsForUser(final User user, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		get("/rt-user/rs-followed/ri-" + user.getId() + ".json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getFollowsForUser(user, offset, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Search by name; the handle is returned so a caller can cancel an outdated search when the
	 * query text changes, though a retry started after reauthentication is not covered by it.
	 */
	public RequestHandle getTagsByQuery(final String name, final ResponseHandler<List<Tag>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addQueryFilter(name)
				.serialize();

		RequestHandle handle = get("/rt-tags.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Tag.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getTagsByQuery(name, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
		return handle;
	}

	/**
	 * Resolves the single realm for a coordinate by taking the first entry of the realm list at
	 * that location.
	 */
	public void getRealmForLocation(final double lat, final double lng, final ResponseHandler<Realm> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addLocationFilter(lat, lng)
				.serialize();

		get("/rt-realms.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				List<Realm> realms = JsonUtils.parseAsList(responseBody, Realm.class);
				// No realm at the location is reported as success with null, not as a failure, so
				// callers must check for null.
				if (!realms.isEmpty()) {
					responseHandler.onSuccess(realms.get(0));
				} else {
					responseHandler.onSuccess(null);
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getRealmForLocation(lat, lng, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Same endpoint as getRealmForLocation but paged, returning every matching realm rather than
	 * just the first.
	 */
	public void getRealmsForLocation(final double lat, final double lng, final int offset, final int limit, final ResponseHandler<List<Realm>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addLocationFilter(lat, lng)
				.serialize();

		get("/rt-realms.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Realm.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getRealmsForLocation(lat, lng, offset, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Text search over realms; like getTagsByQuery it returns the handle of the first request
	 * only.
	 */
	public RequestHandle getRealmsByQuery(final String query, final ResponseHandler<List<Realm>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addQueryFilter(query)
				.serialize();

		RequestHandle handle = get("/rt-realms.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Realm.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getRealmsByQuery(query, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
		return handle;
	}

	/**
	 * Offset is fixed at 0, so only the nearest first limit POIs within distance of the point can
	 * be fetched; there is no paging past them.
	 */
	public void getPoisForLocation(final double lat, final double lng, final double distance, final int limit, final ResponseHandler<List<Poi>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(0, limit)
				.addDistanceFilter(distance)
				.addLocationFilter(lat, lng)
				.serialize();

		get("/rt-pois.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Poi.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getPoisForLocation(lat, lng, distance, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Loads the full category list in one request with no paging parameters.
	 */
	public void getCategories(final ResponseHandler<List<Category>> responseHandler) {
		RequestParams params = RequestParams.Builder();
		get("/rt-categories.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Category.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getCategories(responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Always from offset 0; type filters by read state, so repeated calls return the newest limit
	 * matching notifications.
	 */
	public void getNotifications(final int limit, final NotificationReadType type, final ResponseHandler<List<Notification>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(0, limit)
				.addNotificationReadTypeFilter(type)
				.serialize();

		get("/rt-me/rs-notifications.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Notification.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getNotifications(limit, type, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Uses the JSON handler because the answer is a single object rather than a list.
	 */
	public void getUnreadNotificationCount(final ResponseHandler<Integer> responseHandler) {
		RequestParams params = RequestParams.Builder();
		get("/rt-me/rs-unreadnotificationcount.json", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				// A missing "count" field yields 0, so the caller cannot tell an absent field from
				// no unread notifications.
				responseHandler.onSuccess(JsonUtils.getValue(responseObject, "count", 0));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getUnreadNotificationCount(responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Pages the users who liked a document.
	 */
	public void getLikesForDocument(final Document document, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		final String url = "/rt-document/rs-likes/ri-" + document.getId() + ".json";
		get(url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getLikesForDocument(document, offset, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Pages the users who liked an image; getDetailsForDocument uses it with offset 0 and limit 4
	 * for the snapshot preview.
	 */
	public void getLikesForImage(final Image image, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		final String url = "/rt-image/rs-likes/ri-" + image.getId() + ".json";
		get(url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getLikesForImage(image, offset, limit, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Posts a lottery entry for document with the caller's form fields added as params. The same
	 * map is passed again on retry, so changes the caller makes to it in the meantime reach the
	 * repeated request.
	 */
	public void postForLottery(final Document document, final Map<String, String> params, final ResponseHandler<Void> responseHandler) {
		String url = "/rt-document/rs-participation/ri-" + document.getId() + ".json";
		post(url, RequestParams.Builder().addParamMap(params), new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				responseHandler.onSuccess(null);
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseString, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.postForLottery(document, params, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}

	/**
	 * Fire-and-forget; the caller gets no result, and a final failure is dropped.
	 */
	public void likeImage(final Image image) {
		setLikeForImage(image, true);
	}

	public void unlikeImage(final Image image) {
		setLikeForImage(image, false);
	}

	/**
	 * One URL serves both directions: POST sets the like and DELETE removes it. Callers are never
	 * told the outcome, so any local like state they show is not corrected when the request
	 * finally fails.
	 */
	private void setLikeForImage(final Image image, final boolean like) {
		String url = "/rt-image/rs-like/ri-" + image.getId() + ".json";
		RequestParams params = RequestParams.Builder();

		AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Do nothing
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						// The retry passes the same like flag, so a request repeated after
						// reauthentication keeps the direction of the original one.
						HttpClient.this.setLikeForImage(image, like);
					}

					@Override public void onFailure(Throwable throwable) {
						// Do nothing
					}
				});
			}
		};
		// The handler is built before the method is chosen, so both branches share identical
		// failure handling.
		if (like) {
			post(url, params, handler);
		} else {
			delete(url, params, handler);
		}
	}

	public void likeDocument(final Document document) {
		setLikeForDocument(document, true);
	}

	public void unlikeDocument(final Document document) {
		setLikeForDocument(document, false);
	}

	/**
	 * Same POST/DELETE scheme as setLikeForImage, applied to a document's like path.
	 */
	private void setLikeForDocument(final Document document, final boolean like) {
		String url = "/rt-document/rs-like/ri-" + document.getId() + ".json";
		RequestParams params = RequestParams.Builder();

		AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Do nothing
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.setLikeForDocument(document, like);
					}

					@Override public void onFailure(Throwable throwable) {
						// Do nothing
					}
				});
			}
		};
		if (like) {
			post(url, params, handler);
		} else {
			delete(url, params, handler);
		}
	}

	/**
	 * Fire-and-forget like followUser's counterpart unfollowUser; no result reaches the caller.
	 */
	public void followUser(final User user) {
		setFollowStatusForUser(user, true);
	}

	public void unfollowUser(final User user) {
		setFollowStatusForUser(user, false);
	}

	/**
	 * The follow relation lives under /rt-me with the target user's id, so the server takes the
	 * follower from the session; POST follows and DELETE unfollows.
	 */
	private void setFollowStatusForUser(final User user, final boolean followStatus) {
		String url = "/rt-me/rs-follow/ri-" + user.getId() + ".json";
		RequestParams params = RequestParams.Builder();

		AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Do nothing
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.setFollowStatusForUser(user, followStatus);
					}

					@Override public void onFailure(Throwable throwable) {
						// Do nothing
					}
				});
			}
		};
		if (followStatus) {
			post(url, params, handler);
		} else {
			delete(url, params, handler);
		}
	}

	/**
	 * Sends only the comment text; the server's answer is ignored, so the caller learns neither
	 * the stored comment nor a final failure.
	 */
	public void postCommentForDocument(final Document document, final Comment comment) {
		RequestParams params = RequestParams.Builder();
		params.add("text", comment.getComment());

		String url = "/rt-document/rs-comment/ri-" + document.getId() + ".json";
		post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Do nothing
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.postCommentForDocument(document, comment);
					}

					@Override public void onFailure(Throwable throwable) {
						// Do nothing
					}
				});
			}
		});
	}

	/**
	 * Image counterpart of postCommentForDocument with the same fire-and-forget behaviour.
	 */
	public void postCommentForImage(final Image image, final Comment comment) {
		RequestParams params = RequestParams.Builder();
		params.add("text", comment.getComment());

		String url = "/rt-image/rs-comment/ri-" + image.getId() + ".json";
		post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Do nothing
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.postCommentForImage(image, comment);
					}

					@Override public void onFailure(Throwable throwable) {
						// Do nothing
					}
				});
			}
		});
	}

	/**
	 * Fetches a fresh upload token and stores it in Preferences, replacing the previous one; a
	 * missing "token" field stores the empty string. The session-token path of handleFailure
	 * handles expiry here, because the default overload is used.
	 */
	public RequestHandle getUploadToken(final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();

		RequestHandle handle = get("/rt-env/rs-uploadtoken.json", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				Preferences.general().setUploadToken(JsonUtils.getValue(responseObject, "token", ""));
				responseHandler.onSuccess(null);
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.getUploadToken(responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
		return handle;
	}

	public RequestHandle uploadImage(final File image, final ResponseHandler<Integer> responseHandler) {
		return uploadImage(image, null, null, responseHandler);
	}

	/**
	 * Always fetches a new upload token first and builds the upload only inside that callback,
	 * after the new token has been stored. The returned handle belongs to the token request, so
	 * once the upload itself has started, cancelling it has no effect on that upload.
	 */
	public RequestHandle uploadImage(final File image, final String title, final String copyright, final ResponseHandler<Integer> responseHandler) {
		RequestHandle handle = getUploadToken(new ResponseHandler<Void>() {

			@Override
			public void onSuccess(Void response) {
				RequestParams params = RequestParams.Builder()
						.addUploadToken();

				if (!Strings.isNullOrEmpty(title)) {
					params.add("title", title);
				}

				if (!Strings.isNullOrEmpty(copyright)) {
					params.add("copyright", copyright);
				}

				// If the file does not exist or cannot be opened, the request is still posted,
				// just without an "upload" part; the server's answer decides the outcome.
				if (image.exists()) {
					try {
						// The part is always labelled "image/jpg" whatever the file actually
						// contains.
						params.put("upload", image, "image/jpg");
					} catch (FileNotFoundException e) {
						Log.e(TAG, "Cant add File to Params -> File Not Found", e);
					}
				}

				post("/rt-image.json", params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
						Log.v(TAG, "Finally uploaded Image");
						// The new image id from "id" is reported, falling back to 1 if the field
						// is missing.
						responseHandler.onSuccess(JsonUtils.getValue(responseObject, "id", 1));
					}

					@Override
					public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
						// Uses UPLOAD as token type, so an expired-token 403 here fetches a new
						// upload token rather than signing in again. The retry then calls
						// uploadImage, which fetches yet another token before posting.
						handleFailure(throwable, statusCode, responseBody, TokenType.UPLOAD, new RetryHandler() {

							@Override public void onRetry() {
								HttpClient.this.uploadImage(image, title, copyright, responseHandler);
							}

							@Override public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
						});
					}
				});
			}

			@Override
			public void onFailure(Throwable throwable) {
				responseHandler.onFailure(throwable);
			}
		});
		return handle;
	}

	/**
	 * Creates a document and reports its portal URL. category must be non-null, while tags, poi
	 * and imageIds are optional and simply left out when null. The retry rebuilds every param from
	 * the same arguments.
	 */
	public RequestHandle postDocument(final String title, final String text, final Category category,
										final List<Tag> tags, final Poi poi, final List<Long> imageIds, final ResponseHandler<String> responseHandler) {
		// skipNulls makes null entries vanish rather than fail: tag names "a", null, "b" join to
		// "a;b", and image ids 3, null, 7 to "3;7".
		Joiner joiner = Joiner.on(";").skipNulls();
		RequestParams params = RequestParams.Builder();
		params.add("title", title);
		params.add("text", text);
		params.add("category", category.getId().toString());
		if (tags != null) {
			// Only tag names are sent, so tags are matched or created by name on the server; ids
			// on the Tag objects are ignored.
			List<String> tagNames = new ArrayList<>(tags.size());
			for (Tag tag : tags) {
				tagNames.add(tag.getName());
			}

			params.add("tags", joiner.join(tagNames));
		}

		if (poi != null) {
			params.add("poi", poi.getId().toString());
		}

		if (imageIds != null) {
			params.add("images", joiner.join(imageIds));
		}

		RequestHandle handle = post("/rt-document.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				Integer value = JsonUtils.getValue(responseObject, "id", 1);
				// The caller receives only the portal URL, or the empty string if the response
				// lacks "portal_url".
				String portalUrl = JsonUtils.getValue(responseObject, "portal_url", "");
				responseHandler.onSuccess(portalUrl);
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override public void onRetry() {
						HttpClient.this.postDocument(title, text, category, tags, poi, imageIds, responseHandler);
					}

					@Override public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
		return handle;
	}

	/**
	 * Resolves the relative path against the base URL; every GET in this class passes through
	 * here.
	 */
	private RequestHandle get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return super.get(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Same URL resolution for POST; params travel in the body as the library encodes them.
	 */
	private RequestHandle post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return super.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * The DELETE call used here takes no params, so they are appended as a query string:
	 * "/rt-me/rs-device.json" becomes base URL + "/rt-me/rs-device.json?" + params.toString().
	 */
	private RequestHandle delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return super.delete(getAbsoluteUrl(url + "?" + params.toString()), responseHandler);
	}

	/**
	 * Default failure path for requests authorised by the session token.
	 */
	private void handleFailure(final Throwable throwable, final int statusCode, final String responseBody, final RetryHandler retryHandler) {
		handleFailure(throwable, statusCode, responseBody, TokenType.SESSION, retryHandler);
	}

	/**
	 * Central failure policy. Only a 403 whose body is exactly "token expired" or "authentication
	 * required" leads to a token refresh followed by retryHandler.onRetry. Every other outcome,
	 * including other 403 bodies, goes to retryHandler.onFailure with the original throwable. A
	 * retry is a complete new call, so its own failure comes back through this method.
	 */
	private void handleFailure(final Throwable throwable, final int statusCode, final String responseBody, final TokenType tokenType, final RetryHandler retryHandler) {
		if (statusCode == 403) {
			// The body must match one of the two strings exactly, with no extra whitespace or JSON
			// wrapping; anything else counts as an ordinary failure.
			if ("token expired".equals(responseBody) || "authentication required".equals(responseBody)) {
				Log.d(TAG, "Token is expired on " + new Date());

				// The token type selects what is refreshed: SESSION signs in again with the stored
				// login mode, UPLOAD only asks for a new upload token.
				switch (tokenType) {
				case SESSION:
					// Facebook users cannot be signed in with a stored password, so the login mode
					// saved at sign-in decides the path.
					if (Preferences.general().isLoggedInWithFacebook()) {
						reauthenticateWithFacebook(retryHandler);
					} else {
						reauthenticate(retryHandler);
					}
					break;
				case UPLOAD:
					getNewUploadToken(retryHandler);
					break;
				}
			} else {
				// A 403 for any other reason is final; no reauthentication is attempted.
				retryHandler.onFailure(throwable);
			}
		} else {
			Log.d(TAG, "Failure on Request:");
			Log.d(TAG, "StatusCode: " + statusCode);
			// throwable.getMessage() is read here, so this branch expects a non-null throwable.
			Log.d(TAG, "Response:" + throwable.getMessage(), throwable);

			retryHandler.onFailure(throwable);
		}
	}

	/**
	 * Replaces the upload token and then repeats the failed upload through the retry handler; if
	 * the token request itself fails, that failure ends the upload.
	 */
	private void getNewUploadToken(final RetryHandler retryHandler) {
		getUploadToken(new ResponseHandler<Void>() {

			@Override
			public void onSuccess(Void response) {
				retryHandler.onRetry();
			}

			@Override
			public void onFailure(Throwable throwable) {
				retryHandler.onFailure(throwable);
			}
		});
	}

	/**
	 * Signs in again with the credentials saved by login, then repeats the failed request. login's
	 * own failure does not pass through handleFailure, so a refused login ends the chain and does
	 * not start another reauthentication.
	 */
	private void reauthenticate(final RetryHandler retryHandler) {
		// A missing email or password becomes the empty string, so the request is still sent and
		// the server's refusal reaches the caller as "Login not successful".
		String email = Strings.nullToEmpty(Preferences.general().getEmail());
		String password = Strings.nullToEmpty(Preferences.general().getPassword());
		login(email, password, new ResponseHandler<Void>() {

			@Override
			public void onSuccess(Void response) {
				Log.e(TAG, "Call retryHandler success");
				retryHandler.onRetry();
			}

			@Override
			public void onFailure(Throwable throwable) {
				retryHandler.onFailure(throwable);
			}
		});
	}

	/**
	 * Tries to get an opened Facebook session from the active one or from the cache, then repeats
	 * the failed request after loginWithFacebook succeeds. Without an opened session it fails with
	 * a "Facebook Session Expired" ApiException and sends no request.
	 */
	private void reauthenticateWithFacebook(final RetryHandler retryHandler) {
		Session session = Session.getActiveSession();
		if (session == null) {
			Log.e(TAG, "Facebook Session is null");
			// A new Session built from the stored application context is not opened yet, so the
			// next step always runs in this case.
			session = new Session(ctx);
		}

		if (session != null && !session.isOpened()) {
			Log.e(TAG, "Session is not open");
			// Reopening from the cache may give null, which the checks that follow handle as an
			// expired session.
			session = Session.openActiveSessionFromCache(ctx);
		}

		if (session != null && session.isOpened()) {
			// loginWithFacebook reads Session.getActiveSession() itself rather than the local
			// session found here.
			loginWithFacebook(new ResponseHandler<Void>() {

				@Override
				public void onSuccess(Void response) {
					retryHandler.onRetry();
				}

				@Override
				public void onFailure(Throwable throwable) {
					retryHandler.onFailure(throwable);
				}
			});
		} else {
			Log.e(TAG, "Cannot reauthenticate with Facebook because Session is expired");
			retryHandler.onFailure(new ApiException("Facebook Session Expired"));
		}
	}

	/**
	 * Plain concatenation: the base URL from Definitions is prefixed to a path that always starts
	 * with "/", so no separator is added here.
	 */
	private String getAbsoluteUrl(String url) {
		return Definitions.api().getBaseUrl() + url;
	}

	/**
	 * Reads the "success" flag of a login response; a missing or non-true value yields false, so
	 * only an explicit true counts as a successful login.
	 */
	private boolean validateLogin(JSONObject jsonObject) {
		return JsonUtils.getValue(jsonObject, "success", false);
	}
}
