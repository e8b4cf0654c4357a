/*
 * Starts the app's launcher activity under Robolectric the way a home screen would, saves a
 * picture of its window and prints its visible texts. The launch intent comes from the package
 * manager, so the activity that runs is whichever one the manifest marks as launcher. Its class is
 * loaded by name and driven through setup, focus and looper idling. The decor view is drawn into a
 * bitmap written as a PNG, then printTexts walks the window's views, and those of the latest
 * dialog if it is still showing.
 */
package fr.dravitor.findafriend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, run by "mvn -Pstart test": starts the launcher activity that the manifest
 * names, as a launcher would, draws its window to target/screens/main.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch)
				.setup();
		// Runs the messages posted during setup, so posted view work and any dialog exist before
		// the picture is taken.
		shadowOf(Looper.getMainLooper()).idle();
		// Android gives the shown window the focus; Robolectric's setup() does not.
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = controller.get();

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/screens/main.png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName() + ", picture in " + file);
		System.out.println("Window texts:");
		printTexts(window);
		// Only the most recent dialog is printed, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog texts:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Depth-first walk in child order: a view that is not VISIBLE hides its whole subtree, and an
	 * empty TextView prints nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
