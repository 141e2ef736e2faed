/*
 * Lets Robolectric tests run the app's services and activities as the system would. start reads
 * the manifest, creates each service and registers its binder; launch opens launcher activities;
 * pump delivers queued starts to the shared service instances; await repeats pump while background
 * threads work; stop destroys everything. start must run first and stop once at the end.
 */
package com.syvovia.jeonsomi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import localweb.LocalWebHost;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The part of Android that Robolectric leaves to the test: creates the manifest's services when they are
 * bound or started and delivers each start to them, as the system would, and tells the media player how
 * long each data source plays (the device's decoder); ManagedDialogs keeps an activity's dialogs as Android
 * does (robolectric.properties names it). Used by the tests and by StartScreen.
 */
public final class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class name, created lazily by service and destroyed in stop;
	 * every start and bind reaches the same instance.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	LocalWebHost web;
	/**
	 * Pre-incremented by pump, so the first delivered start gets id 1.
	 */
	int startId;
	/**
	 * Class names whose onBind returned a binder; filled by start, read by pump.
	 */
	final Set<String> bound = new HashSet<>();
	final List<ActivityController<?>> activities = new ArrayList<>();

	/** Starts the local web stand-in and readies the services the manifest declares. */
	AndroidHost start() throws Exception {
		web = LocalWebHost.start(8541);
		// Every data source reports 60000 ms of audio and 100 ms of preparation, so advancing the
		// clock a minute plays a track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// Each service is bound under the intents that name it: its class alone, or with an action of its filters.
		NodeList declared = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service");
		for (int i = 0; i < declared.getLength(); i++) {
			Element declaration = (Element) declared.item(i);
			// The package name is prefixed to the declared name, so each android:name must begin
			// with a dot for Class.forName in service to find the class.
			ComponentName name = new ComponentName(app, app.getPackageName() + declaration.getAttribute("android:name"));
			// Creates the service now and asks for its binder once; that one binder is registered
			// for every intent below.
			IBinder binder = service(name.getClassName()).onBind(new Intent().setComponent(name));
			// A service returning null from onBind stays out of bound, so pump treats all its
			// intents as starts.
			if (binder != null) {
				bound.add(name.getClassName());
				NodeList actions = declaration.getElementsByTagName("action");
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
				for (int j = 0; j < actions.getLength(); j++) {
					Intent intent = new Intent(((Element) actions.item(j)).getAttribute("android:name")).setComponent(name);
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
				}
			}
		}
		return this;
	}

	void stop() {
		for (ActivityController<?> controller : activities) {
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		web.stop();
		// The app's process ends with the test, and the cache maps it kept in memory go with it.
		try {
			Field maps = AudioCacheService.class.getDeclaredField("cacheMap");
			maps.setAccessible(true);
			// A null target works only because cacheMap is static; a renamed field makes this
			// throw IllegalStateException.
			maps.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	Service service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				// create runs onCreate once; later calls with the same name return this instance.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller.get();
	}

	/** Launches the manifest's launcher activity of that name. */
	<T extends Activity> T launch(Class<T> screen) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				ActivityController<T> controller = Robolectric.buildActivity(screen,
						new Intent(main).setClassName(app, info.activityInfo.name)).setup();
				activities.add(controller);
				pump();
				return controller.get();
			}
		}
		throw new IllegalStateException(screen.getName() + " is not a launcher activity");
	}

	/** Runs the main looper and hands each started service its intent, until nothing is left to do. */
	void pump() {
		Intent intent;
		do {
			// Idling first runs posted work, which may start more services; after each delivered
			// start the loop idles again, so a start made by onStartCommand is handled in the same
			// call.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService removes what it returns, so each start is delivered once and
			// the loop ends when the list is empty.
			intent = shadowOf(app).getNextStartedService();
			// Robolectric lists each bind among the starts; the app binds without an action, so an intent
			// without one is a start only for a service that binds to nothing.
			if (intent != null && (intent.getAction() != null || !bound.contains(intent.getComponent().getClassName()))) {
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			}
		} while (intent != null);
	}

	/** Pumps until the condition holds, as background threads finish their work; false after ten seconds. */
	boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Each round sleeps at least 20 ms of real time and advances the looper by 20 ms, so
			// one await moves the main looper's clock by at most 10 seconds.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return false;
	}

	/** Managed dialogs as Android keeps them: prepared at each show, saved and restored with the activity. */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject Activity activity;

		@Implementation
		protected void showDialog(int id) {
			// Each override forwards to Activity's own implementation through Real, skipping
			// ShadowActivity's version.
			reflector(Real.class, activity).showDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Real.class, activity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, activity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Real {
		@Direct void showDialog(int id);

		@Direct boolean showDialog(int id, Bundle args);

		@Direct void dismissDialog(int id);

		@Direct void removeDialog(int id);
	}
}
