package com.brarilio.battlepangpangforkakao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/* Starts the activity as the program does and reads what the native stand-in got (GAME_LOG). */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	static final Path GAME_LOG = Paths.get(System.getenv("GAME_LOG"));

	ActivityController<BattlePangPangForKakao> controller;
	BattlePangPangForKakao activity;
	private long mark;

	@Before
	public void markGameLog() throws Exception {
		mark = Files.exists(GAME_LOG) ? Files.size(GAME_LOG) : 0;
	}

	/* The native side keeps its tokens across tests: sign out after each. */
	@After
	public void signOut() throws Exception {
		if (activity != null && activity.kakaoAuthenticated()) {
			activity.kakaoLogout();
			await("cbKakaoLogout true");
		}
	}

	void launch(Intent intent) {
		controller = Robolectric.buildActivity(BattlePangPangForKakao.class, intent).setup();
		activity = controller.get();
	}

	/* The native calls since the last await, up to the given one, which must come within five seconds. */
	List<String> await(String call) throws Exception {
		poll(call, () -> calls().contains(call));
		List<String> calls = calls();
		mark = Files.size(GAME_LOG);
		return calls;
	}

	List<String> calls() throws Exception {
		byte[] log = Files.exists(GAME_LOG) ? Files.readAllBytes(GAME_LOG) : new byte[0];
		String since = new String(log, (int) mark, log.length - (int) mark, StandardCharsets.UTF_8);
		return since.isEmpty() ? Arrays.asList() : Arrays.asList(since.split("\n"));
	}

	void awaitKakaoLog(String text) throws Exception {
		poll(text, () -> ShadowLog.getLogsForTag("Kakao").stream().anyMatch(item -> item.msg.contains(text)));
	}

	private void poll(String what, Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			assertTrue("no " + what + " in " + calls(), System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/* A request's thread ends once it has answered. */
	void awaitThreadsEnd(String name) throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name)) {
				thread.join(5000);
				assertFalse(name + " still runs", thread.isAlive());
			}
		}
	}

	/* Sign-in through KakaoTalk's screen: the activity pauses while it shows, its result comes back, it resumes. */
	void signIn(int resultCode) throws Exception {
		activity.kakaoLogin();
		IntentForResult[] screen = new IntentForResult[1];
		poll("KakaoTalk's screen", () -> (screen[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		controller.pause();
		shadowOf(activity).receiveResult(screen[0].intent, resultCode, null);
		controller.resume();
	}

	void signIn() throws Exception {
		signIn(Activity.RESULT_OK);
		await("cbKakaoLogin true");
	}
}
