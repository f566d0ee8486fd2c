/*
 * Tests the activity's Kakao calls against the Kakao stub: sign-in state, login, logout and
 * withdrawal, user and friend data from the account file, messages, payment reports and story
 * posts. Tests that need an account sign in through GameTest.signIn, which passes KakaoTalk's
 * screen and its result. Outcomes are read from the native callbacks in GAME_LOG. For payment and
 * story posts they are read from the Kakao log line that reports the result.
 */
package com.brarilio.battlepangpangforkakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

public class KakaoTest extends GameTest {
	@Test
	public void authenticatedFollowsTheTokensThatTheNativeSideKeeps() throws Exception {
		launch(null);
		assertFalse(activity.kakaoAuthenticated());
		signIn();
		assertTrue(activity.kakaoAuthenticated());

		// A new activity is still authenticated after the old one is destroyed, because the tokens
		// stay on the native side and are read back at launch.
		controller.pause().stop().destroy();
		launch(null);
		assertTrue(activity.kakaoAuthenticated());
	}

	@Test
	public void loginThroughKakaoTalksScreen() throws Exception {
		launch(null);
		signIn(Activity.RESULT_CANCELED);
		// A cancelled screen yields only cbKakaoLogin false, with no token write.
		assertEquals(Arrays.asList("getKakaoAccessToken", "getKakaoRefreshToken", "cbKakaoLogin false"), await("cbKakaoLogin false"));

		signIn(Activity.RESULT_OK);
		List<String> calls = await("cbKakaoLogin true");
		assertEquals(2, calls.size());
		// The two new tokens are the stub's UUID strings, 36 characters of hex digits and dashes,
		// and they are written before the callback.
		assertTrue(calls.get(0).matches("setKakaoToken [-0-9a-f]{36} [-0-9a-f]{36}"));
		assertEquals("cbKakaoLogin true", calls.get(1));
	}

	@Test
	public void logoutAndWithdrawForgetTheTokens() throws Exception {
		launch(null);
		signIn();
		activity.kakaoLogout();
		// Logout writes null tokens before cbKakaoLogout true.
		assertEquals(Arrays.asList("setKakaoToken null null", "cbKakaoLogout true"), await("cbKakaoLogout true"));
		assertFalse(activity.kakaoAuthenticated());

		signIn();
		activity.kakaoWithdraw();
		assertEquals(Arrays.asList("setKakaoToken null null", "cbKakaoWithdraw true"), await("cbKakaoWithdraw true"));
		assertFalse(activity.kakaoAuthenticated());
		// The logout and withdraw request threads must end once they have answered.
		awaitThreadsEnd("HandlerThreadLogout");
		awaitThreadsEnd("HandlerThreadWithdraw");
	}

	@Test
	public void getUserNeedsSignIn() throws Exception {
		launch(null);
		activity.kakaoGetUser();
		await("cbKakaoUserInfo false");

		signIn();
		activity.kakaoGetUser();
		// The user fields come from the account file that the kakao.account property names.
		assertEquals(Arrays.asList("setUserInfo 1001 h1001 http://localhost/profile/1001.png 0 Player Playing",
				"cbKakaoUserInfo true"), await("cbKakaoUserInfo true"));
	}

	@Test
	public void friendListHandsOnEachFriendOfBothLists() throws Exception {
		launch(null);
		signIn();
		activity.kakaoGetFriendList();
		// Both friend lists are passed on: app friends through addAppFriend and the others through
		// addFriend, then a single callback.
		assertEquals(Arrays.asList("addAppFriend 1002 h1002 http://localhost/profile/1002.png 0 Rival Rivalry",
				"addFriend 1003 h1003 http://localhost/profile/1003.png 1 Quiet Quiet One 1",
				"cbKakaoFriendList true"), await("cbKakaoFriendList true"));
	}

	@Test
	public void messagesGoToFriendsThatTakeThemAndToRooms() throws Exception {
		launch(null);
		signIn();
		activity.sendMessage("1002", "Play with me", "http://localhost/invite");
		await("cbKakaoMessage true");
		// The stub answers 400 for a receiver it cannot message, which surfaces here as
		// cbKakaoMessage false.
		activity.sendMessage("1003", "Play with me", "http://localhost/invite");
		await("cbKakaoMessage false");
		// A group message only needs a non-empty room id.
		activity.sendGroupMessage("77", "Play with us", "http://localhost/invite");
		await("cbKakaoGroupMessage true");
	}

	@Test
	public void paymentIsReportedAndItsOutcomeLogged() throws Exception {
		launch(null);
		signIn();
		activity.sendPayment(1100f);
		// The awaited line shows the price serialized as 1100 in the stub's JSON result.
		awaitKakaoLog("httpStatus: 200, kakaoStatus: 0, result: {\"platform\":\"google\",\"price\":1100,\"currency\":\"KRW\"}");
		awaitThreadsEnd("HandlerThreadSendPayment");
	}

	@Test
	public void storyPostPostsTheImageFile() throws Exception {
		launch(null);
		signIn();
		File png = File.createTempFile("story", ".png");
		// A real 30 by 20 PNG is written, so the posted bitmap has a known size.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		activity.storyPost(png.getPath());
		awaitKakaoLog("httpStatus: 200, kakaoStatus: 0, result: {\"width\":30,\"height\":20}");

		// By default Robolectric decodes even unreadable data into a bitmap. Turning that off lets
		// the missing file give no bitmap, which the stub answers with 400.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity.storyPost(png.getPath() + ".missing");
		awaitKakaoLog("httpStatus: 400");
	}
}
