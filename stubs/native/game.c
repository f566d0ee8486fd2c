/* Stand-in for the native library "game", the game's C++ side that cocos2d-x runs: not the game.
 * One function for each native method of BattlePangPangForKakao. It keeps the Kakao token pair,
 * never prevents a link's parsing, and appends each call as one line, its name and then its
 * arguments, to the file that the environment variable GAME_LOG names. Nothing goes to stdout. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_brarilio_battlepangpangforkakao_BattlePangPangForKakao_##name
#define CALL0(name) FN(void, name)(JNIEnv *env, jobject self) { logCall(env, #name, ""); }
#define CALL_S(name) FN(void, name)(JNIEnv *env, jobject self, jstring a) { logCall(env, #name, "s", a); }
#define CALL_B(name) FN(void, name)(JNIEnv *env, jobject self, jboolean a) { logCall(env, #name, "b", a); }

static char accessToken[1024], refreshToken[1024];

/* types: one letter an argument, 's' a jstring (NULL logged as null), 'b' a jboolean */
static void logCall(JNIEnv *env, const char *name, const char *types, ...) {
	const char *path = getenv("GAME_LOG");
	FILE *log = path ? fopen(path, "a") : NULL;
	if (!log) return;
	va_list args;
	va_start(args, types);
	fputs(name, log);
	for (; *types; types++) {
		if (*types == 'b') {
			fputs(va_arg(args, int) ? " true" : " false", log);
			continue;
		}
		jstring s = va_arg(args, jstring);
		const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
		fprintf(log, " %s", chars ? chars : "null");
		if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
	}
	va_end(args);
	fputc('\n', log);
	fclose(log);
}

static void keep(JNIEnv *env, char *to, jstring s) {
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(to, sizeof accessToken, "%s", chars ? chars : "");
	if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
}

FN(jboolean, getPreventParseKakaoURL)(JNIEnv *env, jobject self) {
	logCall(env, "getPreventParseKakaoURL", "");
	return JNI_FALSE;
}

FN(void, setKakaoToken)(JNIEnv *env, jobject self, jstring access, jstring refresh) {
	logCall(env, "setKakaoToken", "ss", access, refresh);
	keep(env, accessToken, access);
	keep(env, refreshToken, refresh);
}

FN(jstring, getKakaoAccessToken)(JNIEnv *env, jobject self) {
	logCall(env, "getKakaoAccessToken", "");
	return (*env)->NewStringUTF(env, accessToken);
}

FN(jstring, getKakaoRefreshToken)(JNIEnv *env, jobject self) {
	logCall(env, "getKakaoRefreshToken", "");
	return (*env)->NewStringUTF(env, refreshToken);
}

CALL_S(setNormal) CALL_S(setInviter) CALL_S(setRoomID) CALL_S(setRoomTitle)
CALL_S(setServerIP) CALL_S(setClientToken) CALL_S(setChattingPlusID)

FN(void, setUserInfo)(JNIEnv *env, jobject self, jstring userId, jstring hashedTalkUserId, jstring profileImageUrl,
		jstring messageBlocked, jstring nickname, jstring status) {
	logCall(env, "setUserInfo", "ssssss", userId, hashedTalkUserId, profileImageUrl, messageBlocked, nickname, status);
}

FN(void, addFriend)(JNIEnv *env, jobject self, jstring userId, jstring hashedTalkUserId, jstring profileImageUrl,
		jstring messageBlocked, jstring nickname, jstring friendNickname, jstring supportedDevice) {
	logCall(env, "addFriend", "sssssss", userId, hashedTalkUserId, profileImageUrl, messageBlocked, nickname,
			friendNickname, supportedDevice);
}

FN(void, addAppFriend)(JNIEnv *env, jobject self, jstring userId, jstring hashedTalkUserId, jstring profileImageUrl,
		jstring messageBlocked, jstring nickname, jstring friendNickname) {
	logCall(env, "addAppFriend", "ssssss", userId, hashedTalkUserId, profileImageUrl, messageBlocked, nickname,
			friendNickname);
}

CALL_B(cbKakaoLogin) CALL_B(cbKakaoGuestLogin) CALL_B(cbKakaoLogout) CALL_B(cbKakaoWithdraw)
CALL_B(cbKakaoUserInfo) CALL_B(cbKakaoFriendList) CALL_B(cbKakaoMessage) CALL_B(cbKakaoGroupMessage)

CALL0(setLinkModeNone) CALL0(setLinkModeChallengeLink) CALL0(setLinkModeChattingPlusLink)
CALL0(setLinkModeChattingPlusIcon) CALL0(cbInvalidatePurchase)

FN(void, notifyToServer)(JNIEnv *env, jobject self, jstring sku, jstring orderId, jstring json, jstring signature) {
	logCall(env, "notifyToServer", "ssss", sku, orderId, json, signature);
}

FN(void, cbPurchaseItem)(JNIEnv *env, jobject self, jstring sku, jboolean success) {
	logCall(env, "cbPurchaseItem", "sb", sku, success);
}
