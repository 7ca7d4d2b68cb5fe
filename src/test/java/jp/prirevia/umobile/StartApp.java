/*
 * Runs one Robolectric test as a program: main hands the launch method to JUnitCore, prints any
 * failure traces, and exits with 0 on success and 1 otherwise. launch waits for the API server
 * port and starts MainActivity. It then polls until the loading container is gone, walks the decor
 * view (and any showing dialog) for visible text, and renders the decor into a bitmap.
 */
package jp.prirevia.umobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches the app from its manifest under Robolectric (the
 * application, then MainActivity), prints the texts the first screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(StartApp.class, "launch"));
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		TestSupport.waitForServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View decor = activity.getWindow().getDecorView();
		// Both checks are needed: before the container is inflated, findViewById returns null.
		TestSupport.waitUntil(() -> activity.findViewById(R.id.loadingContainer) != null
				&& activity.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);

		System.out.println("== " + activity.getSupportActionBar().getTitle());
		printTexts(decor);
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("== dialog");
			printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}

		// The decor size comes from the layout done by setup(). The class's native graphics mode
		// makes draw produce real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/first-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png);
	}

	static void printTexts(View view) {
		// isShown also checks ancestors, so a hidden container prunes its whole subtree. Any
		// TextView subclass with text, buttons included, is printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println("  " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
