/*
 * Connects a native Cocos2d-x game to the Kakao SDK and to Google Play in-app billing from one
 * activity. Login, logout, withdraw, user, friend, message, story and payment requests each run on
 * a new HandlerThread that prepares a looper, makes the SDK call and loops until the response
 * handler quits it. Most handlers report back through a native cb* method. A volatile flag per
 * request type drops repeat calls while one is pending; the callback clears it, and onResume
 * clears all of them. A purchase starts in purchaseItem and returns through onActivityResult to
 * notifyToServer; consumeItem takes the same purchase fields back and reports the consume outcome
 * through cbPurchaseItem. Launch URIs are parsed in onCreate and onNewIntent into native link
 * state.
 */
package com.brarilio.battlepangpangforkakao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.brarilio.inappbilling.util.IabHelper;
import com.brarilio.inappbilling.util.IabResult;
import com.brarilio.inappbilling.util.Inventory;
import com.brarilio.inappbilling.util.Purchase;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static block loads the native game library when the class is initialised, so the native
 * methods declared at the end can be bound.
 */
public class BattlePangPangForKakao extends Cocos2dxActivity {
	static {
		System.loadLibrary("game");
	}
	
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult asks mHelper about each result
	 * before anything else handles it.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * Set to this activity in onCreate; getActivity returns it as a plain Object and gives null
	 * before the first onCreate.
	 */
	private static BattlePangPangForKakao thisObject = null;
	public static Object getActivity() {
		return thisObject;
	}
	
	/**
	 * Static SDK instance built in initKakao; every Kakao call here reads it, so they depend on
	 * onCreate having run first.
	 */
	private static Kakao kakao = null;
	
	private String delimiterValue = "<//>";
	private String delimiterObject = "<-->";
	private String endOfArray = "<**>";
	private String TAG = "bubblepop";
	/**
	 * In-flight guards, one per request type. Each is set before its thread starts and cleared in
	 * that request's onComplete or onError, and onResume clears all of them at once. They are
	 * volatile because the worker threads write them and the calling thread reads them.
	 */
	private volatile boolean kakaoLoginTry = false;
	private volatile boolean kakaoLogoutTry = false;
	private volatile boolean kakaoWithdrawTry = false;
	private volatile boolean kakaoGetUserTry = false;
	private volatile boolean kakaoGetFriendListTry = false;
	private volatile boolean kakaoMessageTry = false;
	private volatile boolean kakaoGroupMessageTry = false;
	
	/**
	 * Created in onCreate, then disposed and set to null in onDestroy.
	 */
	IabHelper mHelper;

	/**
	 * Product IDs that consumePendingPurchase looks up in the inventory.
	 */
	static final String SKU_DIA_LIST[] = {
		"item_chargegamemoney_10"
		, "item_chargegamemoney_40"
		, "item_chargegamemoney_70"
		, "item_chargegamemoney_150"
		, "item_chargegamemoney_500"
		, "item_chargegamemoney_1000"
	};


	/**
	 * Outcome of launchPurchaseFlow. A failure goes to cbInvalidatePurchase. A success passes the
	 * SKU, order ID, raw JSON and signature to notifyToServer, and nothing is consumed at this
	 * point.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				cbInvalidatePurchase();
			} else {
				BattlePangPangForKakao.this.notifyToServer(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
			}
		}
	};
	
	/**
	 * Both outcomes go through cbPurchaseItem, with the purchase's SKU and a success flag.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			String skuID = purchase.getSku();
			if (result.isSuccess()) {
				BattlePangPangForKakao.this.cbPurchaseItem(skuID, true);
			} else {
				BattlePangPangForKakao.this.cbPurchaseItem(skuID, false);
			}
		}
	};
	
	/**
	 * On a failed query nothing is reported. Otherwise each listed SKU still present in the
	 * inventory goes to notifyToServer the same way a fresh purchase does, so the six SKUs give at
	 * most six notifications per query.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if(result.isFailure()) {
				return;
			}
			
			for (int i = 0; i < SKU_DIA_LIST.length; ++i) {
				if(inventory.hasPurchase(SKU_DIA_LIST[i])) {
					Purchase purchase = inventory.getPurchase(SKU_DIA_LIST[i]);
					
					BattlePangPangForKakao.this.notifyToServer(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
				}
			}
		}
	};


	/**
	 * True when the SDK holds tokens, such as the pair restored from native storage in initKakao.
	 */
	public boolean kakaoAuthenticated() {
		return kakao.hasTokens();
	}

	public void kakaoLogin() {
		// While kakaoLoginTry is set, a second call returns at once and produces no callback.
		if(kakaoLoginTry == false) {
			kakaoLoginTry = true;
			
			// run is overridden, so the thread prepares its own looper. The handler is built after
			// Looper.prepare, and Looper.loop blocks until onComplete or onError calls quit; run
			// then returns and the thread ends.
			HandlerThread handlerThreadLogin = new HandlerThread("HandlerThreadLogin") {
					
				@Override
				public void run() {
					
					Looper.prepare();
					
					KakaoResponseHandler kakaoResponseHandlerLogin = new KakaoResponseHandler(getApplicationContext()) {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
							// The flag is cleared before the native callback, so a retry issued
							// from inside cbKakaoLogin is not dropped; the other requests keep the
							// same order.
							kakaoLoginTry = false;
							cbKakaoLogin(true);
							Looper.myLooper().quit();
						}

						@Override
						public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoLoginTry = false;
							cbKakaoLogin(false);
							Looper.myLooper().quit();
						}
					};
					
					// A separate handler in onActivityResult passes results to
					// kakao.onActivityResult; it also calls cbKakaoLogin but leaves kakaoLoginTry
					// untouched.
					kakao.login(thisObject, kakaoResponseHandlerLogin);
					
					Looper.loop();
				}
			};
			handlerThreadLogin.start();
		}
	}
	
	
	public void kakaoGuestLogin() {
		// Only logged; no cbKakaoGuestLogin is sent.
		Log.d(TAG, "ANDROID HAS NO GUEST LOGIN");
	}
	
	public void kakaoLogout() {
		Log.d(TAG, "!! kakaoLogout !!");
		
		if(kakaoLogoutTry == false) {
			kakaoLogoutTry = true;
			
			HandlerThread handlerThreadLogout = new HandlerThread("HandlerThreadLogout") {
				@Override
				public void run() {
					Looper.prepare();
										
					KakaoResponseHandler kakaoResponseHandlerLogout = new KakaoResponseHandler(getApplicationContext()) {
						@Override
							public void onStart() {
								super.onStart();
							}

						@Override
						public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoLogoutTry = false;
							cbKakaoLogout(true);
							Looper.myLooper().quit();
						}
	
						@Override
						public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoLogoutTry = false;
							cbKakaoLogout(false);
							Looper.myLooper().quit();
						}
					};
					
					// Uses the same thread, looper and flag pattern as kakaoLogin, with the result
					// going to cbKakaoLogout.
					kakao.logout(kakaoResponseHandlerLogout);
									
					Looper.loop();
				}
			};
			handlerThreadLogout.start();
					
		}
	}
	
	public void kakaoWithdraw() {
		if(kakaoWithdrawTry == false) {
			kakaoWithdrawTry = true;
			
			HandlerThread handlerThreadWithdraw = new HandlerThread("HandlerThreadWithdraw") {
				@Override
				public void run() {
					Looper.prepare();
										
					KakaoResponseHandler kakaoResponseHandlerWithdraw = new KakaoResponseHandler(getApplicationContext()) {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoWithdrawTry = false;
							cbKakaoWithdraw(true);
							Looper.myLooper().quit();
						}

						@Override
						public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoWithdrawTry = false;
							cbKakaoWithdraw(false);
							Looper.myLooper().quit();
						}
					};
					
					// Uses the same pattern, with the result going to cbKakaoWithdraw.
					kakao.unregister(kakaoResponseHandlerWithdraw);
					
					Looper.loop();
				}
			};
			handlerThreadWithdraw.start();
		}
	}
	
	public void kakaoGetUser() {
		if(kakaoGetUserTry == false) {
			kakaoGetUserTry = true;
			
			HandlerThread handlerThreadGetUser = new HandlerThread("HandlerThreadGetUser") {
				@Override
				public void run() {
					Looper.prepare();
					
					KakaoResponseHandler kakaoResponseHandlerUserInfo = new KakaoResponseHandler(getApplicationContext()) {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoGetUserTry = false;
							
							try {
								// All six keys must be present, because getString and getBoolean
								// throw JSONException on a missing key, which turns the call into
								// cbKakaoUserInfo(false). message_blocked is passed as "1" or "0".
								setUserInfo(result.getString("user_id") 
											, result.getString("hashed_talk_user_id") 
											, result.getString("profile_image_url")
											, result.getBoolean("message_blocked") ? "1" : "0"
											, result.getString("nickname") 
											, result.getString("status"));
								cbKakaoUserInfo(true);
							} catch (JSONException e) {
								e.printStackTrace();
								cbKakaoUserInfo(false);
							}
							Looper.myLooper().quit();
			
						}
	
						@Override
						public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoGetUserTry = false;
							cbKakaoUserInfo(false);
							Looper.myLooper().quit();
						}
					};
					
					kakao.localUser(kakaoResponseHandlerUserInfo);
									
					Looper.loop();
				}
			};
			handlerThreadGetUser.start();
		}
	}
	
	public void kakaoGetFriendList() {
		if(kakaoGetFriendListTry == false) {
			kakaoGetFriendListTry = true;
			
			HandlerThread handlerThreadGetFriendList = new HandlerThread("HandlerThreadGetFriendList") {
				@Override
				public void run() {
					Looper.prepare();
					
					KakaoResponseHandler kakaoResponseHandlerFriendList = new KakaoResponseHandler(getApplicationContext()) {
						
						@Override
						public void onStart() {
							super.onStart();
						}
						
						@Override
						public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoGetFriendListTry = false;
							
							try {
								// Succeeds if either key exists. optJSONArray gives null for an
								// absent or non-array value, and that list then counts as zero.
								// For example, a response with two app_friends_info entries and no
								// friends_info makes two addAppFriend calls, no addFriend calls,
								// and then cbKakaoFriendList(true).
								if (result.has("app_friends_info") || result.has("friends_info")) {
									
									JSONArray appFriendArray = result.optJSONArray("app_friends_info");
									JSONArray friendArray = result.optJSONArray("friends_info");
									// Either list may be missing from the response
									int appFriendCount = appFriendArray != null ? appFriendArray.length() : 0;
									int friendCount = friendArray != null ? friendArray.length() : 0;
									
									for (int i = 0; i < appFriendCount; i++) {
										JSONObject friend = appFriendArray.optJSONObject(i);
										
										// Entries that are not objects are skipped. A missing
										// field in an entry throws and ends with
										// cbKakaoFriendList(false), but friends handled before it
										// have already been passed to native code.
										if (friend != null) {
											addAppFriend(friend.getString("user_id") 
													,friend.getString("hashed_talk_user_id") 
													,friend.getString("profile_image_url") 
													,friend.getBoolean("message_blocked") ? "1" : "0"
													,friend.getString("nickname") 
													,friend.getString("friend_nickname") );
										}
									}
									
									for (int i = 0; i < friendCount; i++) {
										JSONObject friend = friendArray.optJSONObject(i);
							
										if (friend != null) {
											// Unlike app friends, these entries also pass
											// supported_device as "1" or "0".
											addFriend(friend.getString("user_id") 
													,friend.getString("hashed_talk_user_id") 
													,friend.getString("profile_image_url") 
													,friend.getBoolean("message_blocked") ? "1" : "0"
													,friend.getString("nickname") 
													,friend.getString("friend_nickname")
													,friend.getBoolean("supported_device") ? "1" : "0");
										}
									}
									
									cbKakaoFriendList(true);
								} else {
									cbKakaoFriendList(false);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								cbKakaoFriendList(false);
							}
							Looper.myLooper().quit();
						}

						@Override
						public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoGetFriendListTry = false;
							cbKakaoFriendList(false);
							Looper.myLooper().quit();
						}
					};
					
					kakao.friends(kakaoResponseHandlerFriendList);
									
					Looper.loop();
				}
			};
			handlerThreadGetFriendList.start();
		}
	}

	public void sendMessage(final String sUserID, final String sText, final String sURL) {
		if(kakaoMessageTry == false) {
			kakaoMessageTry = true;
			
			// The parameters are stored on the thread object before start(), and the thread start
			// makes them visible to run on the new thread.
			ParameterHandlerThread handlerThreadSendMessage = new ParameterHandlerThread("HandlerThreadSendMessage") {
				@Override
				public void run() {
					// The same executeurl is attached twice, once tagged android and once ios, and
					// the list becomes the metaInfo argument of kakao.sendMessage.
					ArrayList<Map<String, String>> metaInfo = new ArrayList<Map<String, String>>();
					Map<String, String> metaInfoAndroid = new HashMap<String, String>();
					metaInfoAndroid.put("os", "android");
					metaInfoAndroid.put("executeurl", getURL());
					metaInfo.add(metaInfoAndroid);
					Map<String, String> metaInfoIos = new HashMap<String, String>();
					metaInfoIos.put("os", "ios");
					metaInfoIos.put("executeurl", getURL());
					metaInfo.add(metaInfoIos);
					
					Looper.prepare();
					
					KakaoResponseHandler kakaoResponseHandlerSendMessage = new KakaoResponseHandler(getApplicationContext()) {
						@Override
						public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoMessageTry = false;
							cbKakaoMessage(true);
							Looper.myLooper().quit();
						}
						
						@Override
						public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoMessageTry = false;
							cbKakaoMessage(false);
							Looper.myLooper().quit();
						}
					};
					
					// This call passes false with a user ID; sendGroupMessage passes true with a
					// room ID and otherwise makes the same SDK call.
					kakao.sendMessage(getApplicationContext(), kakaoResponseHandlerSendMessage, getUserID(), false, getText(), metaInfo);
							
					Looper.loop();
				}
			};
			handlerThreadSendMessage.setUserID(sUserID);
			handlerThreadSendMessage.setText(sText);
			handlerThreadSendMessage.setURL(sURL);
			handlerThreadSendMessage.start();
		}
	}
	
	public void sendGroupMessage(final String sRoomID, final String sText, final String sURL) {
		if(kakaoGroupMessageTry == false) {
			kakaoGroupMessageTry = true;
			
			ParameterHandlerThread handlerThreadSendGroupMessage = new ParameterHandlerThread("HandlerThreadSendGroupMessage") {
				@Override
				public void run() {
					ArrayList<Map<String, String>> metaInfo = new ArrayList<Map<String, String>>();
					Map<String, String> metaInfoAndroid = new HashMap<String, String>();
					metaInfoAndroid.put("os", "android");
					metaInfoAndroid.put("executeurl", getURL());
					metaInfo.add(metaInfoAndroid);
					Map<String, String> metaInfoIos = new HashMap<String, String>();
					metaInfoIos.put("os", "ios");
					metaInfoIos.put("executeurl", getURL());
					metaInfo.add(metaInfoIos);
			
					Looper.prepare();
					
					KakaoResponseHandler kakaoResponseHandlerSendGroupMessage = new KakaoResponseHandler(getApplicationContext()) {

						@Override
						public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoGroupMessageTry = false;
							cbKakaoGroupMessage(true);
							Looper.myLooper().quit();
						}
	
						@Override
						public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
							kakaoGroupMessageTry = false;
							// Only the group send logs the error body before calling back.
							Log.e(TAG, result.toString());
							cbKakaoGroupMessage(false);
							Looper.myLooper().quit();
						}
					};
					
					kakao.sendMessage(getApplicationContext(), kakaoResponseHandlerSendGroupMessage, getRoomID(), true, getText(), metaInfo);
							
					Looper.loop();
				}
			};
			handlerThreadSendGroupMessage.setRoomID(sRoomID);
			handlerThreadSendGroupMessage.setText(sText);
			handlerThreadSendGroupMessage.setURL(sURL);
			handlerThreadSendGroupMessage.start();
		}
	}
	
	public void storyPost(final String sFilename) {
		// No in-flight flag and no native callback; both outcomes are only logged at error level
		// through the SDK Logger.
		ParameterHandlerThread handlerThreadStoryPost = new ParameterHandlerThread("HandlerThreadStoryPost") {
			@Override
			public void run() {
				Looper.prepare();
				
				KakaoResponseHandler kakaoResponseHandlerStoryPost = new KakaoResponseHandler(getApplicationContext()) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
						Logger.getInstance().e("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
						Looper.myLooper().quit();
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
						Logger.getInstance().e("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
						Looper.myLooper().quit();
					}
				};
				
				kakao.storyPost(kakaoResponseHandlerStoryPost, getFilename(), getBitmap());
				
				Looper.loop();
			}
		};
		handlerThreadStoryPost.setFilename(sFilename);
		// The image is decoded on the calling thread before start. BitmapFactory.decodeFile
		// returns null when the file can't be read or decoded, and that null is then passed to
		// storyPost.
		handlerThreadStoryPost.setBitmap(BitmapFactory.decodeFile(sFilename));
		handlerThreadStoryPost.start();
	}
	
	public void sendPayment(float fPrice) {
		// Platform and currency are fixed, so only fPrice varies; as with storyPost, there is no
		// guard and the result is only logged.
		String sPlatform = "google";
		String sCurrency = "KRW";
		
		ParameterHandlerThread handlerThreadSendPayment = new ParameterHandlerThread("HandlerThreadSendPayment") {
			@Override
			public void run() {
				Looper.prepare();
				
				KakaoResponseHandler kakaoResponseHandlerSendPayment = new KakaoResponseHandler(getApplicationContext()) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
						Logger.getInstance().e("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
						Looper.myLooper().quit();
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
						Logger.getInstance().e("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
						Looper.myLooper().quit();
					}
				};
				
				kakao.sendPaymentInfo(kakaoResponseHandlerSendPayment, getPlatform(), getPrice(), getCurrency());
						
		        Looper.loop();
			}
		};
		handlerThreadSendPayment.setPlatform(sPlatform);
		handlerThreadSendPayment.setPrice(fPrice);
		handlerThreadSendPayment.setCurrency(sCurrency);
		handlerThreadSendPayment.start();
	}
	
	/**
	 * Restores the token pair saved by native code and keeps that storage current: the listener
	 * hands every new access and refresh pair to setKakaoToken.
	 */
	private void initKakao() {
		// Token listener
		Kakao.KakaoTokenListener kakaoTokenListener = new Kakao.KakaoTokenListener() {
			@Override
			public void onSetTokens(String accessToken, String refreshToken) {
				setKakaoToken(accessToken, refreshToken);
			}
		};
		
		// Initialize kakao sdk with the tokens stored on the native side
		String kakaoAccessToken = getKakaoAccessToken();
		String kakaoRefreshToken = getKakaoRefreshToken();
		// Both tokens are dropped if either one is empty, so the SDK starts with no tokens rather
		// than half a pair. For example, an empty access token with a non-empty refresh token
		// leaves both null.
		if(kakaoAccessToken.length() == 0 || kakaoRefreshToken.length() == 0) {
			kakaoAccessToken = null;
			kakaoRefreshToken = null;
		}
		// Exceptions from creating or configuring the SDK are only printed; if the constructor
		// throws, kakao keeps its previous value.
		try {
			kakao = new Kakao(this, C.CLIENT_ID, C.CLIENT_SECRET, C.CLIENT_REDIRECT_URI);
			kakao.setLogLevel(Kakao.LogLevel.Release);
			
			kakao.setTokenListener(kakaoTokenListener);
			kakao.setTokens(kakaoAccessToken, kakaoRefreshToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void openUrlWindow(String url) {
		
		// Hands the URL to whatever app handles ACTION_VIEW; any exception thrown while doing so
		// is ignored.
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	startActivity(browserIntent);
		} catch (Exception e) {
			
		}
		
	}

	public void returnToKakao(String clientToken) {
		Log.d(TAG, "kakaolink://sendurl?clientToken=" + clientToken);
        // The client token is URL-encoded inside the kakaolink URI, but the log line shows it
        // unencoded.
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("kakaolink://sendurl?clientToken=" + Uri.encode(clientToken)));
        startActivity(intent);
	}

	/**
	 * Estimates the on-screen keyboard height in the game's 800 by 1200 design units. It takes the
	 * part of the root view that is not covered by the visible display frame, subtracts any
	 * letterbox margin and scales the result.
	 */
	public float getVisibleArea() {
		
		Rect r = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		int screenHeight = getWindow().getDecorView().getRootView().getHeight();
		int screenWidth = getWindow().getDecorView().getRootView().getWidth();
		
		int heightDifference = screenHeight - (r.bottom - r.top);
		float fScaleFactor = 1;
		float fBottomMargin = 0;
		float fResolutionVertical = 1200f;
		float screenRatio = (float) screenHeight / screenWidth;
		
		// Screens with a height/width ratio above 1.5 are scaled by width and get equal bands
		// above and below the 1200-unit area. For 1080x1920: scale 800/1080 ≈ 0.741, area
		// 1200/0.741 = 1620 px, margin (1920 − 1620)/2 = 150.
		if (screenRatio > 1.5f) {
			fScaleFactor = 800f / screenWidth;	//si de 800 par 1200 resolution
			fBottomMargin = (screenHeight - fResolutionVertical / fScaleFactor) / 2;
		}
		else if (screenRatio < 1.5f) {
			// At a ratio of 1.5 or below the screen is scaled by height with no margin; for
			// example 1200x1600 gives 0.75. The branch for exactly 1.5 computes the same value.
			fScaleFactor = fResolutionVertical / screenHeight;
		}
		else {
			fScaleFactor = fResolutionVertical / screenHeight;
		}

		// Continuing the 1080x1920 case with a 1120 px visible frame: heightDifference is 800, and
		// (800 − 150) × 0.741 ≈ 481.5.
		float fKeyboardHeightFinal = (heightDifference - fBottomMargin) * fScaleFactor;
		
		// Written as !(x > 0) so that NaN, zero and negative values all become 0. For example, a
		// heightDifference of 0 on the tall screen gives −150 × 0.741, which is clamped to 0.
		if (!(fKeyboardHeightFinal > 0)) {
			fKeyboardHeightFinal = 0;
		}

		return fKeyboardHeightFinal;
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that mHelper does not handle go to super and then to the Kakao SDK, whose
        // handler reports through cbKakaoLogin.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            
            KakaoResponseHandler kakaoResponseHandlerLogin = new KakaoResponseHandler(getApplicationContext()) {
    			@Override
    			public void onStart() {
    				super.onStart();
    			}

    			@Override
    			public void onComplete(int httpStatus, int kakaoStatus,	JSONObject result) {
    				cbKakaoLogin(true);
    			}

    			@Override
    			public void onError(int httpStatus, int kakaoStatus,	JSONObject result) {
    				cbKakaoLogin(false);
    			}
    		};
    		
            kakao.onActivityResult(requestCode, resultCode, data, this, kakaoResponseHandlerLogin);
        }
        
    }
	
	public void purchaseItem(String sItemID) {
		// Starts the billing UI; the result arrives through onActivityResult at
		// mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(this, sItemID, RC_REQUEST, mPurchaseFinishedListener);
	}
	
	public void consumePendingPurchase() {
		// queryInventoryAsync is called from a thread that has prepared its own looper; an
		// exception thrown by the call itself is only logged.
		AsyncHandlerThread asyncHandlerThread = new AsyncHandlerThread("AsyncHandlerThread") {
			@Override
			public void run() {
				Looper.prepare();
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (Exception e) {
					Log.e(TAG, "ERROR IN queryInventoryAsync");
				}
				
				Looper.loop();
			}
		};
		asyncHandlerThread.start();
	}
	
	public void consumeItem(String sItemID, String sOrderID, String sJsonPurchaseInfo, String sSignature) {
		try {
			// Rebuilds a Purchase from the raw JSON and signature that were given to
			// notifyToServer. If the JSON can't be parsed, no thread starts and cbPurchaseItem is
			// never called.
			Purchase purchase = new Purchase(sJsonPurchaseInfo, sSignature);
			
			AsyncHandlerThread asyncHandlerThread = new AsyncHandlerThread("AsyncHandlerThread") {
				@Override
				public void run() {
					Looper.prepare();
					
					mHelper.consumeAsync(getPurchase(), mConsumeFinishedListener);
					
					Looper.loop();
				}
			};
			// Stored before start so run can read it through getPurchase.
			asyncHandlerThread.setPurchase(purchase);
			asyncHandlerThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/* Life cycle */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// thisObject and kakao are set up before the launch URI is passed to native code and
		// before billing setup starts.
		thisObject = this;
		
		initKakao();
		
		// Parse KaKao Link Url
		Intent intent = getIntent();
		if(intent != null) {
			Log.d(TAG, "onCreate parse try after intent");

			Uri uri = intent.getData();
			if(uri != null) {
				// Native code can turn parsing off. Otherwise each query value is passed on as it
				// is, or null when the key is absent. The link mode is chosen in a fixed order:
				// chatplus, then normal, then chatRoomId. For example, a URI with normal=1 and
				// chatRoomId=7 becomes a challenge link, and a URI with none of the three keys
				// gets mode none.
				if(!getPreventParseKakaoURL()) {				
					Log.d(TAG, "onCreate parse // " + uri.toString());
					
					Log.d(TAG, "uri : " + uri);
					String sInviterID = uri.getQueryParameter("inviter"); 	// inviter
					String sRoomID = uri.getQueryParameter("chatRoomId"); 	// roomID
					String sRoomTitle = uri.getQueryParameter("title"); 		// roomTitle
					String sServerIP = uri.getQueryParameter("serverIP"); 	// serverIP
					String sNormal = uri.getQueryParameter("normal"); 			// normalMode
					String sChatplus = uri.getQueryParameter("chatplus"); 	// chatplus
					String sClientToken = uri.getQueryParameter("clientToken"); 		// clientToken
					String sChattingPlusID = uri.getQueryParameter("chattingPlusID"); 	// chattingPlusID
					
					setInviter(sInviterID); 
					setRoomID(sRoomID);
					setRoomTitle(sRoomTitle);
					setServerIP(sServerIP);
					setClientToken(sClientToken); 
					setChattingPlusID(sChattingPlusID);
					setNormal(sNormal);
					
					Log.d(TAG, "clientToken: " + sClientToken);
					
					if(!TextUtils.isEmpty(sChatplus)) {
						setLinkModeChattingPlusLink();
					} else if(!TextUtils.isEmpty(sNormal)) {
						setLinkModeChallengeLink();
					} else if(!TextUtils.isEmpty(sRoomID)) {
						// 채팅+측에서 넘어온건접니다
						setLinkModeChattingPlusIcon();
					} else {
						setLinkModeNone();
					}
				} 
				else
				{
					Log.d(TAG, "prevented onCreate parse");
				}
			}
		}
		
		
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt3C88Fg8kjgFjg7/u+oBX1Lmz4qgDexlpEwe7/EFKh//xyjYYFct7g4d3B1Gyko2TSRgJEMTwq05KcuvINjvNiGJx3fbxkB0776QqLYo5GIzYR5kiNqu/QYfffe5dPSkK4scDcWssFfzGJgpffa2A/3ffWQuvW7pz510YThhu//yR0u0+BQ0lKzt3jyzdCB4W5jqJBP0C+GLTy30ruzARGj0DpkUtrMnRkhbGfwYyZl4rqQYe0IjGeJQjaeMSJIZS7Jvi4VTtoNrRVDsS9bQXwbh1+KbS1PBosbGsFAYN6+V1fi1A4ARIZzXTI0t8f4dhJbJoi841rXeSKG7omosqQIDAQAB";
		
		// The helper is built with the app's public key and set up asynchronously; a setup failure
		// is only logged.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		mHelper.enableDebugLogging(true);
		
		Log.d(TAG, "Start Iab setup.");
		mHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.e(TAG, "**** Bubblepop Error: Problem setting up in-app billing:" + result);
							return;
						}
						// Hooray, IAB is fully set up.
					}
				});
		
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		super.onDestroy();
		
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        	
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		
		super.onPause();
		
		// The screen stays on only while the activity is resumed: the flag is cleared here and
		// added again in onResume.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		
		super.onResume();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Clears every in-flight guard, so requests can be issued again after a resume even if an
		// earlier callback never arrived. A request still pending from before can then run
		// alongside a new one of the same type.
		kakaoLoginTry = false;
		kakaoLogoutTry = false;
		kakaoWithdrawTry = false;
		kakaoGetUserTry = false;
		kakaoGetFriendListTry = false;
		kakaoMessageTry = false;
		kakaoGroupMessageTry = false;
		
		
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Log.d(TAG, "onNewIntent");
		
		// Uses the same parsing and link-mode order as onCreate, for a URI delivered to the
		// running activity; unlike onCreate, it logs when the intent or URI is missing.
		if(intent != null) {
			Log.d(TAG, "onNewIntent parse try after intent");
			Uri uri = intent.getData();
			if(uri != null) {
				if(!getPreventParseKakaoURL()) {
					Log.d(TAG, "onNewIntent parse // " + uri.toString());

					String sInviterID = uri.getQueryParameter("inviter"); 	// inviter
					String sRoomID = uri.getQueryParameter("chatRoomId"); 	// roomID
					String sRoomTitle = uri.getQueryParameter("title"); 		// roomTitle
					String sServerIP = uri.getQueryParameter("serverIP"); 	// serverIP
					String sNormal = uri.getQueryParameter("normal"); 			// normalMode
					String sChatplus = uri.getQueryParameter("chatplus"); 	// chatplus
					String sClientToken = uri.getQueryParameter("clientToken"); 		// clientToken
					String sChattingPlusID = uri.getQueryParameter("chattingPlusID"); 	// chattingPlusID
					
					setInviter(sInviterID); 
					setRoomID(sRoomID);
					setRoomTitle(sRoomTitle);
					setServerIP(sServerIP);
					setClientToken(sClientToken); 
					setChattingPlusID(sChattingPlusID);
					setNormal(sNormal);
					
					Log.d(TAG, "clientToken: " + sClientToken);
					
					if(!TextUtils.isEmpty(sChatplus)) {
						setLinkModeChattingPlusLink();
					} else if(!TextUtils.isEmpty(sNormal)) {
						setLinkModeChallengeLink();
					} else if(!TextUtils.isEmpty(sRoomID)) {
						// 채팅+측에서 넘어온건접니다
						setLinkModeChattingPlusIcon();
					} else {
						setLinkModeNone();
					}
				} 
				else
				{
					Log.d(TAG, "prevented onNewIntent parse");
				}
			}
			else
			{
				Log.d(TAG, "URI is NULL");
			}
		}
		else
		{
			Log.d(TAG, "Intent is NULL");
		}
	}
	
	/* Class */
	public class ParameterHandlerThread extends HandlerThread {
		/**
		 * Fields are set on the creating thread before start() and read in run. Each caller fills
		 * only the fields it uses, and the rest keep their empty defaults of "", 0 and null.
		 */
		private String m_sUserID = "";
		private String m_sRoomID = "";
		private String m_sText = "";
		private String m_sURL = "";
		private String m_sFilename = "";
		
		private String m_sPlatform = "";
		private float m_fPrice = 0;
		private String m_sCurrency = "";
		
		private Bitmap m_bitmap = null;
		
		public ParameterHandlerThread(String name) {
			super(name);
		}

		public void setUserID(String sUserID) {
			this.m_sUserID = sUserID;
		}
		
		public void setRoomID(String sRoomID) {
			this.m_sRoomID = sRoomID;
		}
		
		public void setText(String sText) {
			this.m_sText = sText;
		}
		
		public void setURL(String sURL) {
			this.m_sURL = sURL;
		}
		
		public void setFilename(String sFilename) {
			this.m_sFilename = sFilename;
		}
		
		public void setPlatform(String sPlatform) {
			this.m_sPlatform = sPlatform;
		}
		
		public void setPrice(float fPrice) {
			this.m_fPrice = fPrice;
		}

		public void setCurrency(String sCurrency) {
			this.m_sCurrency = sCurrency;
		}
		
		public void setBitmap(Bitmap bitmap) {
			this.m_bitmap = bitmap;
		}
		
		public String getUserID() {
			return m_sUserID;
		}
		
		public String getRoomID() {
			return m_sRoomID;
		}
		
		public String getText() {
			return m_sText;
		}
		
		public String getURL() {
			return m_sURL;
		}
		
		public String getFilename() {
			return m_sFilename;
		}
		
		public String getPlatform() {
			return m_sPlatform;
		}
		
		public float getPrice() {
			return m_fPrice;
		}

		public String getCurrency() {
			return m_sCurrency;
		}
		
		public Bitmap getBitmap() {
			return m_bitmap;
		}
	}
	
	/**
	 * Carries one Purchase into consumeItem's thread; it is null until setPurchase is called.
	 */
	public class AsyncHandlerThread extends HandlerThread {
		private Purchase m_purchase;
		
		public void setPurchase(Purchase purchase) {
			this.m_purchase = purchase;
		}
		
		public Purchase getPurchase() {
			return m_purchase;
		}
		
		public AsyncHandlerThread(String name) {
			super(name);
		}
	}
	
	
	/* Native callback */
	private native boolean getPreventParseKakaoURL();
	/**
	 * Implemented in native code. The set* and add* methods pass parsed data over, the get*
	 * methods read state held on the native side, and the cb* methods report request outcomes.
	 */
	private native void setNormal(String normal);
	private native void setInviter(String inviter);
	private native void setRoomID(String roomId);
	private native void setRoomTitle(String roomTitle);
	private native void setServerIP(String serverIp);
	private native void setClientToken(String clientToken);
	private native void setChattingPlusID(String chattingPlusID);
	private native void setUserInfo(String userId, String hashedTalkUserId, String profileImageUrl, String messageBlocked, String nickname, String status);
	private native void addFriend(String userId, String hashedTalkUserId, String profileImageUrl, String messageBlocked, String nickname, String friendNickname, String supportedDevice);
	private native void addAppFriend(String userId, String hashedTalkUserId, String profileImageUrl, String messageBlocked, String nickname, String friendNickname);
	private native void setKakaoToken(String accessToken, String refreshToken);
	private native String getKakaoAccessToken();
	private native String getKakaoRefreshToken();
	private native void cbKakaoLogin(boolean bSuccess);
	private native void cbKakaoGuestLogin(boolean bSuccess);
	private native void cbKakaoLogout(boolean bSuccess);
	private native void cbKakaoWithdraw(boolean bSuccess);
	private native void cbKakaoUserInfo(boolean bSuccess);
	private native void cbKakaoFriendList(boolean bSuccess);
	private native void cbKakaoMessage(boolean bSuccess);
	private native void cbKakaoGroupMessage(boolean bSuccess);
	private native void setLinkModeNone();
	private native void setLinkModeChallengeLink();
	private native void setLinkModeChattingPlusLink();
	private native void setLinkModeChattingPlusIcon();
	private native void notifyToServer(final String sku, final String orderId, final String sJsonPurchaseInfo, final String sSignature);
	private native void cbPurchaseItem(String sku, boolean success);
	private native void cbInvalidatePurchase();
	

}
