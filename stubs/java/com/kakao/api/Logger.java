package com.kakao.api;

import android.util.Log;

/* Stand-in for the Kakao SDK's logger: writes to android.util.Log. */
public class Logger {
	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void e(String message) {
		Log.e("Kakao", message);
	}
}
