package com.symevio.asseminipulita;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.symevio.asseminipulita.server.AppServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, run by the README's start command and left out of the tests: the server stand-in on
 * its port, SymeVioMain launched under Robolectric (the host), and what the screen shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test
	public void start() throws Exception {
		AppServer server = new AppServer(RuntimeEnvironment.getApplication().getString(R.string.baseurl));
		SymeVioMain main = Robolectric.setupActivity(SymeVioMain.class);
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		System.out.println("\n---- SymeVio shows ----");
		print(main.findViewById(android.R.id.content), "");
		server.stop();
	}
	
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + "[" + text.getText() + "]" + (text.length() == 0 ? " " + text.getHint() : ""));
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++) {
				System.out.println(indent + "- " + ((AdapterView<?>) view).getAdapter().getItem(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
