/*
 * Checks which store link Market92315.runIntent opens for each manufacturer by reading the data of
 * the activity intents that the shadow application records. ShadowBuild sets the manufacturer.
 * installed registers a handler so that, once activity checks are on, only that link can resolve.
 */
package com.mivorio.dev524178.app577333;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Market92315Test {
	final Application app = RuntimeEnvironment.getApplication();

	/** With checkActivities on, only links registered here open; others throw as on a device. */
	void installed(String link) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store.test";
		info.activityInfo.name = "store.test.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}

	String opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void opensGooglePlayWithAWebFallback() {
		new Market92315().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev524178.app577333", opened());
		shadowOf(app).checkActivities(true);
		installed("http://play.google.com/store/apps/details?id=com.mivorio.dev524178.app577333");
		new Market92315().runIntent(app);
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev524178.app577333", opened());
	}

	@Test
	public void opensAmazonOnAmazonDevices() {
		ShadowBuild.setManufacturer("Amazon");
		new Market92315().runIntent(app);
		assertEquals("amzn://apps/android?p=com.mivorio.dev524178.app577333", opened());
		assertEquals("", MarketHelper.getAmazonId("developer?id=Someone"));
	}

	@Test
	public void opensASecondaryMarketOnlyWhenItResolves() {
		ShadowBuild.setManufacturer("HUAWEI");
		new Market92315().runIntent(app);
		assertNull(opened());
		installed("appmarket://details?id=com.mivorio.dev524178.app577333");
		new Market92315().runIntent(app);
		assertEquals("appmarket://details?id=com.mivorio.dev524178.app577333", opened());
	}
}
