package com.symevio.asseminipulita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.symevio.asseminipulita.server.AppServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppServer server;
	
	@Before
	public void setUp() throws Exception {
		server = new AppServer(RuntimeEnvironment.getApplication().getString(R.string.baseurl));
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	@Test
	public void startRunsFromTheLoginToTheCategoriesAndLogsOut() throws Exception {
		final SymeVioMain main = Robolectric.setupActivity(SymeVioMain.class);
		Result.shown(main, R.id.facebook);
		((EditText) main.findViewById(R.id.email)).setText("ana@example.com");
		((EditText) main.findViewById(R.id.password)).setText("secret");
		main.findViewById(R.id.yes).performClick();
		
		Result.await(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) main.findViewById(R.id.message)).getText().toString().equals("Get the collection days by email?");
			}
		});
		main.findViewById(R.id.no).performClick();
		Result.shown(main, R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		
		final ListView categories = main.findViewById(R.id.categories);
		Result.await(new Callable<Boolean>() {
			public Boolean call() {
				return categories.getAdapter() != null;
			}
		});
		assertEquals(3, categories.getAdapter().getCount());
		assertEquals("Waste collection", categories.getAdapter().getItem(0));
		assertFalse(Utilities.getCacheJsonFile(main).isEmpty());
		
		RoboMenu menu = new RoboMenu();
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(SymeVioApplication.MENU_LOGOUT));
		Result.shown(main, R.id.login);
		assertEquals(1, server.posts.get("logout").size());
		main.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(SymeVioApplication.MENU_LOGOUT));
	}
	
	@Test
	public void startFromAPushShowsItsText() throws Exception {
		Intent push = new Intent().putExtra(SymeVioApplication.AB_NOTIFICATION_PUSH_INTENT, "Bins are out");
		SymeVioMain main = Robolectric.buildActivity(SymeVioMain.class, push).setup().get();
		
		assertEquals("Bins are out", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
	}
	
	@Test
	public void appWithoutCategoriesStops() throws Exception {
		server.apps.put("1", "{\"pageoption\": {\"auth\": {}}}");
		SymeVioMain main = Robolectric.setupActivity(SymeVioMain.class);
		
		assertEquals("The app could not be loaded.", ((TextView) Result.shown(main, R.id.mbMessage)).getText().toString());
		assertNull(main.findViewById(R.id.login));
	}
}
