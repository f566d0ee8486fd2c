package com.brarilio.battlepangpangforkakao;

/* The app's Kakao registration. Placeholder values: put the registered app's own here,
 * and its link scheme ("kakao" + CLIENT_ID) in AndroidManifest.xml. */
public class C {
	public static final String CLIENT_ID = "00000000";
	public static final String CLIENT_SECRET = "placeholder-client-secret";
	public static final String CLIENT_REDIRECT_URI = "kakao" + CLIENT_ID + "://exec";
}
