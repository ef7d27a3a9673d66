package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.hiphone.R;

import org.junit.rules.ExternalResource;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, for the start and the tests: the operator server
 * and an FTP server on free ports of this machine (the app is pointed at them through the system
 * properties hiphone.server and hiphone.ftp.*), the phone's Wi-Fi and contacts, the ringtone's media info,
 * and what Android's activity manager does: it launches the activities and services the app
 * starts, closes the activities that finish or that a CLEAR_TOP start clears, and hands a
 * result back to the activity that asked for it; and the window system's part: a SurfaceView has
 * its surface (created, changed) while it is shown on the screen in front, and loses it after.
 */
public class Host extends ExternalResource {
	public OperatorServer server;
	public FakeFtpServer ftp;
	public ContactsStub contacts;
	// the app's activities, the front one last
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	public final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	// intents for other apps (mail, contacts editor, ...)
	public final List<Intent> external = new ArrayList<Intent>();
	// the SurfaceViews that have their surface
	final Set<SurfaceView> surfaces = new HashSet<SurfaceView>();
	// activities started for a result (startActivityForResult), with their request code
	final Map<Activity, Integer> forResult = new HashMap<Activity, Integer>();

	public Host up() throws IOException {
		server = new OperatorServer(new File("stubs/host/operator-data.txt"));
		server.start(0);
		System.setProperty("hiphone.server", server.baseUrl());

		ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		ftp.setFileSystem(fs);
		ftp.addUserAccount(new UserAccount("hiphone", "hiphone", "/"));
		ftp.start();
		System.setProperty("hiphone.ftp.host", "localhost");
		System.setProperty("hiphone.ftp.port", "" + ftp.getServerControlPort());
		System.setProperty("hiphone.ftp.user", "hiphone");
		System.setProperty("hiphone.ftp.password", "hiphone");

		// the phone is on Wi-Fi
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);

		contacts = Robolectric.setupContentProvider(ContactsStub.class, "com.android.contacts");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dradavio.hiphone/" + R.raw.bell),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		return this;
	}

	// as a test's rule: up before each test, down after it
	@Override
	protected void before() throws IOException {
		up();
	}

	@Override
	protected void after() {
		down();
	}

	public void down() {
		for (int i = stack.size() - 1; i >= 0; i--)
			close(stack.get(i));
		stack.clear();
		server.stop();
		ftp.stop();
	}

	public <T extends Activity> T start(Class<T> screen) {
		stack.add(Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup());
		settle();
		return screen.cast(front());
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the main looper, then launches what the app started and closes what it finished, until
	 * nothing changes.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Activity settle() {
		Application app = RuntimeEnvironment.getApplication();
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			Intent next;
			while ((next = shadowOf(app).getNextStoppedService()) != null) {
				for (ServiceController<? extends Service> s : new ArrayList<ServiceController<? extends Service>>(services)) {
					if (s.get().getClass().getName().equals(next.getComponent().getClassName())) {
						s.destroy();
						services.remove(s);
					}
				}
				changed = true;
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				ServiceController<? extends Service> running = null;
				for (ServiceController<? extends Service> s : services)
					if (s.get().getClass().getName().equals(next.getComponent().getClassName()))
						running = s;
				if (running == null) {
					running = Robolectric.buildService((Class) load(next), next).create();
					services.add(running);
				}
				running.startCommand(0, 1);
				changed = true;
			}
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() == null) {
					external.add(next);
					continue;
				}
				// CLEAR_TOP: the screen's instance and the ones above it close; it starts anew
				for (int i = 0; (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < stack.size(); i++) {
					if (stack.get(i).get().getClass().getName().equals(next.getComponent().getClassName())) {
						while (stack.size() > i)
							close(stack.remove(stack.size() - 1));
					}
				}
				if (!stack.isEmpty())
					stack.get(stack.size() - 1).pause();
				stack.add(Robolectric.buildActivity((Class) load(next), next).setup());
				int requestCode = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(
						Shadow.extract(ShadowInstrumentation.getInstrumentation()), "getTargetAndRequestCodeForIntent",
						ReflectionHelpers.ClassParameter.from(Intent.class, next)), "requestCode");
				if (requestCode >= 0)
					forResult.put(front(), requestCode);
				changed = true;
			}
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack)) {
				if (c.get().isFinishing()) {
					boolean top = c == stack.get(stack.size() - 1);
					close(c);
					stack.remove(c);
					Integer requestCode = forResult.remove(c.get());
					// the result goes back to the activity that asked for it, before it resumes
					if (top && !stack.isEmpty() && requestCode != null)
						shadowOf(front()).callOnActivityResult(requestCode, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					if (top && !stack.isEmpty())
						stack.get(stack.size() - 1).resume();
					changed = true;
				}
			}
			surfaces();
			if (!changed)
				break;
		}
		return front();
	}

	// gives the shown SurfaceViews of the screen in front their surface and takes it from the others
	void surfaces() {
		Set<SurfaceView> shown = new HashSet<SurfaceView>();
		if (front() != null)
			shownSurfaces(front().getWindow().getDecorView(), shown);
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces)) {
			if (!shown.contains(v)) {
				surfaces.remove(v);
				SurfaceHolder h = v.getHolder();
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks()))
					cb.surfaceDestroyed(h);
			}
		}
		for (SurfaceView v : shown) {
			if (surfaces.add(v)) {
				SurfaceHolder h = v.getHolder();
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks()))
					cb.surfaceCreated(h);
				shadowOf(v).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, v.getWidth(), v.getHeight());
			}
		}
	}

	static void shownSurfaces(View v, Set<SurfaceView> out) {
		if (!v.isShown())
			return;
		if (v instanceof SurfaceView)
			out.add((SurfaceView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				shownSurfaces(((ViewGroup) v).getChildAt(i), out);
		}
	}

	// settles until cond holds, for up to 10 s: the app's worker threads and timers run on their own
	public boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	static Class<?> load(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void close(ActivityController<? extends Activity> c) {
		try {
			c.pause().stop().destroy();
		} catch (IllegalStateException e) {
			c.destroy();
		}
	}

	public void click(int id) {
		front().findViewById(id).performClick();
		settle();
	}

	public void type(int id, String text) {
		((TextView) front().findViewById(id)).setText(text);
	}

	// row n of a list on the screen in front
	public View row(int listId, int n) {
		ListView list = (ListView) front().findViewById(listId);
		return list.getChildAt(n - list.getFirstVisiblePosition());
	}

	// taps row n of a list, or the view viewId in that row
	public void clickRow(int listId, int n, int viewId) {
		ListView list = (ListView) front().findViewById(listId);
		if (viewId == 0)
			list.performItemClick(row(listId, n), n, list.getItemIdAtPosition(n));
		else
			row(listId, n).findViewById(viewId).performClick();
		settle();
	}

	// a long press on row n of a list, which opens its context menu
	public void longClickRow(int listId, int n) {
		row(listId, n).performLongClick();
		settle();
	}

	// item n of the newest menu dialog (a context menu)
	public void pick(int n) {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		items.performItemClick(items.getChildAt(n), n, items.getItemIdAtPosition(n));
		settle();
	}

	// the positive (true) or negative button of the newest dialog
	public void answerDialog(boolean positive) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
	}

	// the texts on the screen in front, one per shown TextView
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (!v.isShown())
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}
