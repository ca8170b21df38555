/*
 * Launches the converter activity and prints its title, whether the drawer is open, every drawer
 * row, and each field's label with its hint. FullconvTest shares settle, calling it after each
 * launch and before reading drawer state.
 */
package alvino.fullconv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, standing in for Android, launches the activity as a launcher tap would
 * (create, start, resume, visible) and this prints what the screen then shows. Run it with
 * "mvn -q test -Dtest=Launch"; it is not named like a test, so "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		fullconv activity = Robolectric.buildActivity(fullconv.class).setup().get();
		settle(activity);
		System.out.println("Title: " + activity.getTitle());
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		ListView rows = (ListView) activity.findViewById(R.id.left_drawer);
		System.out.println("Drawer " + (drawer.isDrawerOpen(rows) ? "open" : "closed") + ":");
		for (int i = 0; i < rows.getCount(); i++)
			System.out.println("  " + rows.getItemAtPosition(i));
		int[][] fields = { { R.id.StonesLabel, R.id.StonesPoundsValue },
				{ R.id.PoundsLabel, R.id.PoundsOnlyValue }, { R.id.KilosLabel, R.id.KiloValue } };
		for (int[] field : fields)
			System.out.println(((TextView) activity.findViewById(field[0])).getText() + ": ["
					+ ((TextView) activity.findViewById(field[1])).getHint() + "]");
	}

	/** Drawer animations move only while the window is drawn and the clock runs. */
	static void settle(fullconv activity) {
		View decor = activity.getWindow().getDecorView();
		// One pixel larger, so the bitmap is never zero wide or high, which createBitmap rejects.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth() + 1, decor.getHeight() + 1,
				Bitmap.Config.ARGB_8888));
		// 30 frames of 20 ms move the main looper's clock 600 ms, drawing each time so the drawer
		// animation steps forward.
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
			decor.draw(canvas);
		}
		// Runs whatever the last frame queued, without moving the clock further.
		shadowOf(activity.getMainLooper()).idle();
	}
}
