package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/* Stand-in for the Kakao SDK's response handler: a Handler on the calling thread's Looper,
 * to which Kakao posts onStart and then onComplete or onError. */
public abstract class KakaoResponseHandler extends Handler {
	public KakaoResponseHandler(Context context) {
		super(Looper.myLooper());
	}

	public void onStart() {
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
