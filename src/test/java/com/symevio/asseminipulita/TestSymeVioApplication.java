package com.symevio.asseminipulita;

import com.facebook.Session;
import com.urbanairship.UAirship;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The app as the tests start it. Robolectric starts it anew for every test in one JVM, so what a
 * new process would not hold is reset first: Parse's plugins (Parse.initialize throws when they
 * are set) and the static fields of the app and its stand-ins.
 */
public class TestSymeVioApplication extends SymeVioApplication {
	
	@Override
	public void onCreate() {
		try {
			Method parseReset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
			parseReset.setAccessible(true);
			parseReset.invoke(null);
			for (Class<?> type : new Class<?>[] { SymeVioApplication.class, Session.class, UAirship.class }) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
