package com.symevio.asseminipulita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.parse.ParseInstallation;
import com.symevio.asseminipulita.SymeVioApplication.ABResult;
import com.symevio.asseminipulita.server.AppServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs that talk to the server, with its stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private SymeVioApplication app;
	private Activity activity;
	private AppServer server;
	
	@Before
	public void setUp() throws Exception {
		app = (SymeVioApplication) RuntimeEnvironment.getApplication();
		activity = Robolectric.setupActivity(Activity.class);
		server = new AppServer(app.getString(R.string.baseurl));
		SymeVioApplication.setJsonApp(app, new JSONObject(server.apps.get("1")));
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	private List<Map<String, String>> posted(final String path) throws Exception {
		Result.await(new Callable<Boolean>() {
			public Boolean call() {
				return server.posts.containsKey(path);
			}
		});
		return server.posts.get(path);
	}
	
	private <T extends View> T shown(int id) throws Exception {
		return Result.shown(activity, id);
	}
	
	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
	
	@Test
	public void deviceRegistersWithItsParseId() throws Exception {
		SymeVioApplication.setParseInfo(app, "parse-app", "parse-key");
		app.onCreate();
		app.init(activity, new Result());
		
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), posted("register").get(0).get("parse"));
		Result.await(new Callable<Boolean>() {
			public Boolean call() {
				return !SymeVioApplication.getSymeVioId(app).isEmpty();
			}
		});
	}
	
	@Test
	public void promoPopupShowsTheMessage() throws Exception {
		Result result = new Result();
		app.promoPopup(activity, result);
		
		View popup = shown(R.id.promopopupContainer);
		WebView content = popup.findViewById(R.id.content);
		assertEquals(server.promos.get("1"), shadowOf(content).getLastLoadDataWithBaseURL().data);
		assertEquals(null, result.value);
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertEquals(ABResult.SUCCESS, result.value);
		
		server.promos.remove("1");
		result = new Result();
		app.promoPopup(activity, result);
		assertEquals(ABResult.SUCCESS, result.await());
	}
	
	@Test
	public void mailingListTakesOnlyAValidEmail() throws Exception {
		Result result = new Result();
		app.mailingList(activity, result);
		assertEquals("Get the collection days by email?", ((TextView) shown(R.id.message)).getText().toString());
		
		for (String email : new String[] { "", "ana@" }) {
			type(R.id.email, email);
			activity.findViewById(R.id.yes).performClick();
			assertEquals("Please insert a valid email.", ((TextView) shown(R.id.mbMessage)).getText().toString());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		}
		
		type(R.id.email, "ana@example.com");
		activity.findViewById(R.id.yes).performClick();
		assertEquals("ana@example.com", posted("mailinglist").get(0).get("email"));
		assertEquals("Thank you for signing up.", ((TextView) shown(R.id.mbMessage)).getText().toString());
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(ABResult.SUCCESS, result.value);
		assertTrue(app.getMailingListRegistered());
	}
	
	@Test
	public void mailingListDeclinedOrOff() throws Exception {
		Result result = new Result();
		app.mailingList(activity, result);
		shown(R.id.no).performClick();
		assertEquals(ABResult.SUCCESS, result.value);
		assertTrue(app.getMailingListRegistered());
		
		app.setMailingListRegistered(false);
		SymeVioApplication.setJsonApp(app, new JSONObject("{\"mailinglist\": {\"enable\": false}}"));
		result = new Result();
		app.mailingList(activity, result);
		assertEquals(ABResult.SUCCESS, result.value);
	}
	
	@Test
	public void loginKeepsTheProfile() throws Exception {
		Result result = new Result();
		app.checkAuthApp(activity, null, SymeVioApplication.getJsonApp(app), result, true);
		assertEquals(View.GONE, shown(R.id.login).findViewById(R.id.no).getVisibility());
		
		type(R.id.email, "ana@example.com");
		type(R.id.password, "wrong");
		activity.findViewById(R.id.yes).performClick();
		assertEquals("Wrong email or password.", ((TextView) shown(R.id.mbMessage)).getText().toString());
		
		type(R.id.password, "secret");
		activity.findViewById(R.id.yes).performClick();
		assertEquals(ABResult.SUCCESS, result.await());
		assertEquals("Ana", new JSONObject(app.getUserProfile(app)).getString("name"));
		assertTrue(app.getTimeoutAuthentication(app) > 0);
		assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
	}
	
	@Test
	public void logoutForgetsTheUser() throws Exception {
		app.setUserProfile(app, "{\"name\": \"Ana\"}");
		app.setButtonLogout(app, true, true);
		app.setFacebookPreferences(true);
		Session session = Session.openActiveSession(activity, true, null);
		
		Result result = new Result();
		app.logout(activity, result);
		result.await();
		
		assertEquals(1, posted("logout").size());
		assertFalse(app.enabledUserProfile(app));
		assertFalse(app.getButtonLogoutEnabled(app));
		assertTrue(session.isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}
	
	@Test
	public void facebookLoginRegistersTheToken() throws Exception {
		Result result = new Result();
		app.checkAuthApp(activity, null, SymeVioApplication.getJsonApp(app), result, true);
		shown(R.id.facebook).performClick();
		
		assertEquals(ABResult.SUCCESS, result.value);
		assertTrue(app.getFacebookAuthenticate());
		String token = Session.getActiveSession().getAccessToken();
		assertEquals(token, posted("facebook").get(0).get("token"));
		Result.await(new Callable<Boolean>() {
			public Boolean call() {
				return app.enabledUserProfile(app);
			}
		});
		assertTrue(app.getUserProfile(app).contains(token));
	}
	
	@Test
	public void facebookLoginNeedsTheNetwork() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "1234567890", null, new Result());
		
		assertEquals("Check your internet connection", ((TextView) shown(R.id.mbMessage)).getText().toString());
		assertFalse(app.facebookSessionStarted);
	}
	
	@Test
	public void imagesComeFromTheServer() throws Exception {
		String url = app.getServer() + "images/logo.png";
		Result loaded = new Result();
		SymeVioApplication.getImageLoader(activity).get(url, loaded);
		assertEquals(16, ((Bitmap) loaded.await()).getWidth());
		
		Result requested = new Result();
		SymeVioApplication.addImageRequest(activity, new ImageRequest(url, requested, 0, 0, Bitmap.Config.ARGB_8888, requested));
		assertEquals(16, ((Bitmap) requested.await()).getWidth());
	}
}
