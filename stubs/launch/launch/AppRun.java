// Runs the app under Robolectric (its host here) against the server stand-in: starts the stand-in,
// points Global.Host at it, waits for the app's replies, reads what a screen shows and draws it.
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsavio.car.utils.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

public class AppRun {
	private static StubServer server;
	/** Global's static fields as the app starts with them. */
	private static final Map<Field, Object> START = new HashMap<>();

	/**
	 * The stand-in, started once on a free loopback port, its data seeded anew; Global's fields are
	 * set back to their start values (a run starts the app anew) and Global.Host points at the stand-in.
	 */
	public static StubServer server() throws Exception {
		if (server == null) {
			server = new StubServer(0).start();
			for (Field f : Global.class.getFields()) {
				START.put(f, f.get(null));
			}
		}
		for (Map.Entry<Field, Object> e : START.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		server.reset();
		Global.Host = server.base();
		return server;
	}

	/**
	 * Runs the main looper until the screen's replies are in: past half a second, until the server
	 * has answered a request since the start (or two seconds have passed, for a screen that asks for
	 * nothing), then until it has been quiet a while; ten seconds at most.
	 */
	public static void settle() {
		long start = System.currentTimeMillis();
		int before = server == null ? 0 : server.answered();
		while (System.currentTimeMillis() < start + 10000) {
			step();
			long now = System.currentTimeMillis();
			if (now > start + 500 && (server == null
					|| (server.answered() > before || now > start + 2000) && server.quiet(300))) {
				step();
				return;
			}
			pause();
		}
	}

	/** Runs the main looper until the condition holds (at most ten seconds); returns whether it did. */
	public static boolean until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			pause();
		}
		return false;
	}

	/** Runs what is due on the main looper and lets its clock go on as a device's would (frames, delays). */
	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The texts of the visible TextViews (buttons too) under the view, in layout order; a folded-away (zero-height) part shows none. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE || (view.isLaidOut() && view.getHeight() == 0)) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file (real pixels under @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
