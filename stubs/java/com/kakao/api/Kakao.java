/*
 * Without tokens every request answers 401. An IllegalArgumentException from a request becomes
 * 400, and any other failure, such as an unreadable account file, becomes 500, with the text under
 * message. Sign-in stores two random UUIDs as tokens and tells the token listener, while logout
 * and unregister both just clear them. The constructor ignores the context and client secret.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/* Stand-in for the Kakao SDK, its servers and KakaoTalk's sign-in screen: not the SDK.
 * The signed-in account's data (user, app_friends_info, friends_info) is read from the JSON file
 * that the system property kakao.account names. Each call posts onStart and then onComplete
 * or onError to the caller's KakaoResponseHandler. */
public class Kakao {
	public enum LogLevel { Release }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	private interface Request {
		JSONObject answer(JSONObject account) throws Exception;
	}

	static final int LOGIN_REQUEST = 0x4b4c;

	private final String clientId;
	private final String redirectUri;
	private KakaoTokenListener tokenListener;
	private volatile String accessToken;
	private volatile String refreshToken;

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
		this.clientId = clientId;
		this.redirectUri = redirectUri;
	}

	public void setLogLevel(LogLevel level) {
		// the stand-in logs the same at every level
	}

	public void setTokenListener(KakaoTokenListener listener) {
		tokenListener = listener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public boolean hasTokens() {
		return accessToken != null && refreshToken != null;
	}

	/* Signed in, it completes at once; else it opens KakaoTalk's sign-in screen, whose result comes to onActivityResult. */
	public void login(Activity activity, KakaoResponseHandler handler) {
		if (hasTokens()) {
			answer(handler, 200, new JSONObject());
			return;
		}
		activity.startActivityForResult(new Intent("com.kakao.talk.LOGIN")
				.putExtra("client_id", clientId).putExtra("redirect_uri", redirectUri), LOGIN_REQUEST);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
		if (requestCode != LOGIN_REQUEST) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			answer(handler, 401, message("sign-in cancelled"));
			return;
		}
		changeTokens(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		answer(handler, 200, new JSONObject());
	}

	public void logout(KakaoResponseHandler handler) {
		request(handler, account -> {
			changeTokens(null, null);
			return new JSONObject();
		});
	}

	public void unregister(KakaoResponseHandler handler) {
		logout(handler);
	}

	public void localUser(KakaoResponseHandler handler) {
		request(handler, account -> account.getJSONObject("user"));
	}

	public void friends(KakaoResponseHandler handler) {
		request(handler, account -> {
			account.remove("user");
			return account;
		});
	}

	public void sendMessage(Context context, KakaoResponseHandler handler, String receiverId, boolean toChatRoom,
			String message, ArrayList<Map<String, String>> metaInfo) {
		request(handler, account -> {
			if (TextUtils.isEmpty(message)) {
				throw new IllegalArgumentException("empty message");
			}
			if (toChatRoom ? TextUtils.isEmpty(receiverId) : !canMessage(account, receiverId)) {
				throw new IllegalArgumentException("cannot send to " + receiverId);
			}
			return new JSONObject().put("receiver_id", receiverId).put("message", message)
					.put("metainfo", new JSONArray(metaInfo));
		});
	}

	public void sendPaymentInfo(KakaoResponseHandler handler, String platform, float price, String currency) {
		request(handler, account -> new JSONObject().put("platform", platform).put("price", price).put("currency", currency));
	}

	public void storyPost(KakaoResponseHandler handler, String filename, Bitmap bitmap) {
		request(handler, account -> {
			if (bitmap == null) {
				throw new IllegalArgumentException("no image in " + filename);
			}
			return new JSONObject().put("width", bitmap.getWidth()).put("height", bitmap.getHeight());
		});
	}

	private static boolean canMessage(JSONObject account, String userId) {
		for (String list : new String[] { "app_friends_info", "friends_info" }) {
			JSONArray friends = account.optJSONArray(list);
			for (int i = 0; friends != null && i < friends.length(); i++) {
				JSONObject friend = friends.optJSONObject(i);
				if (friend.optString("user_id").equals(userId)) {
					return !friend.optBoolean("message_blocked");
				}
			}
		}
		return false;
	}

	private void changeTokens(String accessToken, String refreshToken) {
		setTokens(accessToken, refreshToken);
		if (tokenListener != null) {
			tokenListener.onSetTokens(accessToken, refreshToken);
		}
	}

	/* Every call but login needs tokens; the account is read anew for each. */
	private void request(KakaoResponseHandler handler, Request request) {
		int httpStatus = 200;
		JSONObject result;
		if (!hasTokens()) {
			httpStatus = 401;
			result = message("not signed in");
		} else {
			try {
				String path = System.getProperty("kakao.account");
				result = request.answer(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
			} catch (IllegalArgumentException e) {
				httpStatus = 400;
				result = message(e.getMessage());
			} catch (Exception e) {
				httpStatus = 500;
				result = message(String.valueOf(e));
			}
		}
		answer(handler, httpStatus, result);
	}

	private static void answer(KakaoResponseHandler handler, int httpStatus, JSONObject result) {
		handler.post(() -> {
			handler.onStart();
			if (httpStatus == 200) {
				handler.onComplete(httpStatus, 0, result);
			} else {
				handler.onError(httpStatus, -1, result);
			}
		});
	}

	private static JSONObject message(String message) {
		return new JSONObject(Collections.singletonMap("message", message));
	}
}
