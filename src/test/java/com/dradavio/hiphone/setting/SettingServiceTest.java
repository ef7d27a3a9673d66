/*
 * Tests SettingService. It asks the host's fake server for the latest version, shows it, and
 * enables the update button only when that version differs from app_version. The update tap sends
 * an ACTION_VIEW intent when an activity can take it. When the server does not reply, a
 * ver_cannot_get dialog appears and the button stays disabled. The agreement row opens a notice
 * dialog.
 */
package com.dradavio.hiphone.setting;

import static com.dradavio.hiphone.setting.SettingMyaccTest.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Settings > Service [09]
@RunWith(RobolectricTestRunner.class)
public class SettingServiceTest {
	@Rule
	public Host host = new Host();
	Context app = RuntimeEnvironment.getApplication();

	String latest() {
		return ((TextView) host.front().findViewById(R.id.tv_lastver)).getText().toString();
	}

	boolean updateEnabled() {
		return host.front().findViewById(R.id.btn_update).isEnabled();
	}

	@Test
	public void newerVersionEnablesTheUpdateAndTheAgreementIsNoticed() {
		host.start(Main.class);
		host.click(R.id.tab_setting);
		host.click(R.id.lo_service);
		// The fake server reports 1.1 by default, newer than the app, so the update is enabled.
		assertTrue(host.waitFor(() -> latest().equals("1.1")));
		assertTrue(updateEnabled());
		// with no app store to take the link, the tap does nothing
		shadowOf((Application) app).checkActivities(true);
		host.click(R.id.btn_update);
		assertTrue(host.front() instanceof SettingService);
		shadowOf((Application) app).checkActivities(false);
		host.click(R.id.btn_update);
		assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());

		host.click(R.id.ll_agreement);
		assertTrue(dialogSays("준비중 입니다."));
	}

	@Test
	public void sameVersionOrNoReplyLeavesTheUpdateDisabled() {
		// The server reports the app's own version, so it is shown and the update stays disabled.
		host.server.setLatestVersion(app.getString(R.string.app_version));
		host.start(SettingService.class);
		assertTrue(host.waitFor(() -> latest().equals(app.getString(R.string.app_version))));
		assertFalse(updateEnabled());

		host.click(R.id.btn_back);
		// The server is stopped before the screen is opened again, so the version request gets no
		// reply.
		host.server.stop();
		host.start(SettingService.class);
		assertTrue(host.waitFor(() -> dialogSays(app.getString(R.string.ver_cannot_get))));
		assertFalse(updateEnabled());
	}
}
