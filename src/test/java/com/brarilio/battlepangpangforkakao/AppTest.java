/*
 * Checks the activity's entry points and platform hand-offs: a start from the launcher, Kakao
 * links, browser and KakaoTalk hand-offs, the visible-area value, resume and destroy, and guest
 * login. Each test launches its own activity. It then compares what happened with Robolectric's
 * shadows or with the native calls that GameTest reads from GAME_LOG. Each await consumes the log
 * up to the named call, so later assertions see only newer calls.
 */
package com.brarilio.battlepangpangforkakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;

public class AppTest extends GameTest {
	/**
	 * A test appends its query string to this link; the scheme is built from C.CLIENT_ID.
	 */
	static final String LINK = "kakao" + C.CLIENT_ID + "://exec?";

	/**
	 * Asserts that the package manager would deliver the intent to BattlePangPangForKakao, then
	 * returns the same intent so a call can wrap an argument inline. If no activity matches,
	 * resolveActivity gives null and the test fails with a NullPointerException.
	 */
	static Intent resolved(Intent intent) {
		Context context = RuntimeEnvironment.getApplication();
		String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(BattlePangPangForKakao.class.getName(), name);
		return intent;
	}

	/* The README's start: the launcher opens the app, then a Kakao link reaches it. */
	@Test
	public void startsFromTheLauncherThenFromAKakaoLink() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		launch(resolved(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
		// A plain launcher start leaves only the two token reads in the log, with no link calls
		// such as getPreventParseKakaoURL.
		assertEquals(Arrays.asList("getKakaoAccessToken", "getKakaoRefreshToken"), calls());
		assertSame(activity, BattlePangPangForKakao.getActivity());
		assertFalse(activity.kakaoAuthenticated());
		assertNotNull(activity.mHelper);

		// newIntent hands the link to the running activity. With normal=1 and no chatRoomId, the
		// test expects challenge mode, with setServerIP logged before that mode call.
		controller.newIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "inviter=1002&normal=1&serverIP=localhost"))));
		assertTrue(await("setLinkModeChallengeLink").contains("setServerIP localhost"));
	}

	@Test
	public void aKakaoLinkReachesTheNativeSideAndPicksItsMode() throws Exception {
		// Every parameter is given at once. The %20 in clientToken must reach the native side as a
		// space, and chatRoomId with chatplus=1 is expected to choose the chatting-plus link mode
		// after all setters.
		launch(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK
				+ "inviter=1002&chatRoomId=77&title=Room&serverIP=localhost&clientToken=t%201&chattingPlusID=9&normal=5&chatplus=1"))));
		assertEquals(Arrays.asList("getKakaoAccessToken", "getKakaoRefreshToken", "getPreventParseKakaoURL",
				"setInviter 1002", "setRoomID 77", "setRoomTitle Room", "setServerIP localhost", "setClientToken t 1",
				"setChattingPlusID 9", "setNormal 5", "setLinkModeChattingPlusLink"), await("setLinkModeChattingPlusLink"));

		// The same room id with normal=1 gives challenge mode instead, so normal=1 takes
		// precedence over chatRoomId here.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "normal=1&chatRoomId=77")));
		await("setLinkModeChallengeLink");
		// With only chatRoomId, every absent parameter is still passed on as null before the
		// chatting-plus icon mode is chosen.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "chatRoomId=77")));
		assertEquals(Arrays.asList("getPreventParseKakaoURL", "setInviter null", "setRoomID 77", "setRoomTitle null",
				"setServerIP null", "setClientToken null", "setChattingPlusID null", "setNormal null", "setLinkModeChattingPlusIcon"),
				await("setLinkModeChattingPlusIcon"));
		// An inviter alone chooses no mode.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "inviter=1002")));
		await("setLinkModeNone");
	}

	@Test
	public void opensUrlsInABrowserAndReturnsToKakao() {
		// A null intent lets Robolectric build a default one, so no link is handled.
		launch(null);
		activity.openUrlWindow("http://localhost/notice");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/notice", browser.getDataString());

		// The token is percent-encoded into the kakaolink URI: the space becomes %20 and the &
		// becomes %26, so it cannot split the query.
		activity.returnToKakao("a b&c");
		assertEquals("kakaolink://sendurl?clientToken=a%20b%26c", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void visibleAreaIsTheKeyboardHeightInDesignUnits() throws Exception {
		launch(null);
		// With the whole window visible the area is zero.
		assertEquals(0f, activity.getVisibleArea(), 0f);

		View root = activity.getWindow().getDecorView().getRootView();
		// Shrinking the display by 200 pixels and dispatching a resize stands for a keyboard. The
		// expected value maps those pixels onto 1200 design units over the root height, so a
		// 600-pixel root would give 200 × 1200 / 600 = 400.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() - 200); // a keyboard of 200 pixels
		((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callDispatchResized();
		assertEquals(200 * 1200f / root.getHeight(), activity.getVisibleArea(), 0.01f);
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp") // taller than 1.5:1: the design fits the width, 80 pixels above and below
	public void visibleAreaOnATallScreenLeavesOutTheMargins() throws Exception {
		launch(null);
		View root = activity.getWindow().getDecorView().getRootView();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(640 - 200); // a keyboard of 200 pixels
		((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callDispatchResized();
		// The 800 by 1200 design, fitted to 320 pixels of width, is 480 pixels tall. That leaves
		// (640 − 480) / 2 = 80 pixels below, which is not counted, so the expected value is (200 −
		// 80) × 800 / 320 = 300 units.
		assertEquals((200 - 80) * 800f / 320, activity.getVisibleArea(), 0.01f);
	}

	@Test
	public void resumeKeepsTheScreenOnAndClearsEveryPendingTry() throws Exception {
		launch(null);
		// Reflection sets every field whose name ends in Try, so each such field is covered
		// without being named. setBoolean would throw for a non-boolean field with that suffix.
		Field[] fields = BattlePangPangForKakao.class.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			if (field.getName().endsWith("Try")) {
				field.setBoolean(activity, true);
			}
		}
		// Pausing is expected to drop FLAG_KEEP_SCREEN_ON, and resuming to set it again.
		controller.pause();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		controller.resume();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		for (Field field : fields) {
			if (field.getName().endsWith("Try")) {
				assertFalse(field.getName(), field.getBoolean(activity));
			}
		}
		// Destroying the activity is expected to release mHelper.
		controller.destroy();
		assertNull(activity.mHelper);
	}

	@Test
	public void guestLoginOnlyLogsThatAndroidHasNone() throws Exception {
		launch(null);
		activity.kakaoGuestLogin();
		assertTrue(ShadowLog.getLogsForTag("bubblepop").stream().anyMatch(item -> item.msg.equals("ANDROID HAS NO GUEST LOGIN")));
		// Guest login adds no native call beyond the two token reads from launch.
		assertEquals(Arrays.asList("getKakaoAccessToken", "getKakaoRefreshToken"), calls());
	}
}
