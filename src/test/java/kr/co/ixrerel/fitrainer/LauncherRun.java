/*
 * Builds the launcher, opens the first activity it starts, prints that screen's texts by walking
 * its view tree, and draws its decor view into a bitmap saved as a PNG. NATIVE graphics mode and
 * the fixed 360x640 dp xhdpi qualifiers make the drawing produce real pixels at a fixed size.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: `mvn -B test -Dtest=LauncherRun` starts the server replacement and the app's
 * launcher, prints the texts of the first screen the launcher opens and saves a picture of it as
 * launcher.png in the build directory (target/, or -Dbuild.dir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherRun extends ServerTestBase {

	@Test
	public void run() throws Exception {
		System.out.println("Server replacement on " + baseUrl);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		Intent next = nextStarted(intro);
		// The started class is resolved by name, so whichever screen the launcher chooses is
		// opened with the same intent.
		Activity screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		System.out.println("IntroActivity opened " + screen.getClass().getSimpleName() + ", which shows:");
		View decor = screen.getWindow().getDecorView();
		printTexts(decor);

		// The bitmap matches the laid-out decor, which at xhdpi is about 720x1280 px for the
		// 360x640 dp screen.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The build.dir system property overrides the output directory, which defaults to target.
		File png = new File(System.getProperty("build.dir", "target"), "launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/** Visible texts in screen order; an empty field shows its hint, in brackets. */
	private static void printTexts(View v) {
		// A view that is invisible or gone is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Buttons and EditTexts extend TextView, so their labels and hints are printed too.
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0)
				System.out.println("  " + t.getText());
			else if (t.getHint() != null)
				System.out.println("  [" + t.getHint() + "]");
		}
		// Children are visited depth-first in child order, which gives the screen order that is
		// printed.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
