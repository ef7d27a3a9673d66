package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.db.VarCall;
import com.dradavio.hiphone.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: Main under Robolectric (the host of this app) with the host's part from Host, as a
 * user runs it. -Dsteps="a;b;..." are a user's actions, each followed by what the screen shows:
 *   view_id              tap the view           view_id=text   type into the view
 *   long:view_id         long press             yes / no       a button of the newest dialog
 *   menu:item_id         an options menu item   back           the back key
 *   wait:ms              let time pass          broadcast:action  send a broadcast
 *   incoming:number      a call comes in (the app's engine; the service's one when AppService runs)
 *   answer / hangup / reject   the far end of the current call
 *   open:setting.SettingBuyCredit   an intent from outside opens the app's screen (under com.dradavio.hiphone)
 *   row:list_id:n        tap row n of a list    row:list_id:n:view_id  tap a view in row n
 *   long:list_id:n       long press row n       pick:n         item n of the open menu
 *   (android.list names a ListActivity's list)
 * A spinner's view_id=n picks its item n.
 * A screenshot of each screen goes to target/screens/ where native graphics can draw one. The
 * camera (CameraStub) takes a picture when the app asks it to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStub.class)
public class Start {
	Host host = new Host();
	int shot = 0;

	@Test
	public void run() throws Exception {
		host.up();
		System.out.println("operator server: " + host.server.baseUrl() + "  FTP port: " + host.ftp.getServerControlPort());
		host.contacts.add("1", "홍길동", "010-1234-5678");
		host.contacts.add("1", "홍길동", "02-555-0100");
		host.contacts.add("2", "Alice", "010-9876-5432");
		host.start(Main.class);
		show("start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			if (step.trim().length() > 0) {
				act(step.trim());
				show(step.trim());
			}
		}
		host.down();
	}

	void act(String step) throws Exception {
		Activity a = host.front();
		MyApplication myapp = (MyApplication) RuntimeEnvironment.getApplication();
		long session = new VarCall().getSessionId(myapp);
		voip.engine.VoipEngine engine = AppService.sdk != null && !host.services.isEmpty() ? AppService.sdk : myapp.engine;
		if (step.equals("yes") || step.equals("no"))
			host.answerDialog(step.equals("yes"));
		else if (step.equals("back"))
			a.onBackPressed();
		else if (step.startsWith("wait:")) {
			long end = System.currentTimeMillis() + Long.parseLong(step.substring(5));
			host.waitFor(() -> System.currentTimeMillis() >= end);
			ShadowLooper.idleMainLooper(Long.parseLong(step.substring(5)), TimeUnit.MILLISECONDS);
		}
		else if (step.startsWith("broadcast:"))
			a.sendBroadcast(new Intent(step.substring(10)));
		else if (step.startsWith("incoming:"))
			engine.incomingCall(step.substring(9));
		else if (step.equals("answer"))
			engine.remoteAnswer(session);
		else if (step.equals("hangup"))
			engine.remoteHangUp(session);
		else if (step.equals("reject"))
			engine.remoteReject(session, 486);
		else if (step.startsWith("menu:"))
			shadowOf(a).clickMenuItem(id(step.substring(5)));
		else if (step.startsWith("long:") && step.split(":").length == 3)
			host.longClickRow(id(step.split(":")[1]), Integer.parseInt(step.split(":")[2]));
		else if (step.startsWith("long:"))
			a.findViewById(id(step.substring(5))).performLongClick();
		else if (step.startsWith("row:"))
			host.clickRow(id(step.split(":")[1]), Integer.parseInt(step.split(":")[2]), step.split(":").length > 3 ? id(step.split(":")[3]) : 0);
		else if (step.startsWith("pick:"))
			host.pick(Integer.parseInt(step.substring(5)));
		else if (step.startsWith("open:"))
			a.startActivity(new Intent().setClassName("com.dradavio.hiphone", "com.dradavio.hiphone." + step.substring(5)));
		else if (step.contains("=")) {
			View v = a.findViewById(id(step.substring(0, step.indexOf('='))));
			if (v instanceof AdapterView)
				((AdapterView<?>) v).setSelection(Integer.parseInt(step.substring(step.indexOf('=') + 1)));
			else
				((TextView) v).setText(step.substring(step.indexOf('=') + 1));
		}
		else
			a.findViewById(id(step)).performClick();
		host.settle();
	}

	int id(String name) {
		if (name.matches("[0-9]+"))
			return Integer.parseInt(name);
		if (name.startsWith("android."))
			return RuntimeEnvironment.getApplication().getResources().getIdentifier(name.substring(8), "id", "android");
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.dradavio.hiphone");
	}

	void show(String step) {
		Activity a = host.front();
		System.out.println("== " + step + " -> " + (a == null ? "(no screen)" : a.getClass().getSimpleName()));
		if (a == null)
			return;
		System.out.println("   " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			System.out.println("   dialog: " + String.join(" | ", Host.texts(d.getWindow().getDecorView())));
		if (ShadowToast.getLatestToast() != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		for (Intent i : host.external)
			System.out.println("   to another app: " + i);
		host.external.clear();
		screenshot(a.getWindow().getDecorView(), step);
	}

	void screenshot(View root, String step) {
		try {
			File dir = new File("target/screens");
			dir.mkdirs();
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			File f = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9_]", "_")));
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   screenshot: " + f);
		} catch (Exception | Error e) {
			System.out.println("   (no screenshot: " + e + ")");
		}
	}
}
