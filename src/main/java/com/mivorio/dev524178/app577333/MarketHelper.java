/*
 * Stateless static helpers. The store is chosen from Build.MANUFACTURER, and links open as
 * ACTION_VIEW intents flagged NEW_TASK, which lets a non-activity Context start them.
 */
package com.mivorio.dev524178.app577333;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Finds out which app store the device has and opens links in it for Market92315.
 */
public class MarketHelper {

	public static boolean isAmazonStore()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * "details?id=PKG" becomes "android?p=PKG"; a sublink that names no app gives "".
	 */
	public static String getAmazonId(String subLink)
	{
		// The length check makes a bare "details?id=" give "" as well, as does any other sublink
		// such as "developer?id=X".
		if (subLink.startsWith("details?id=") && subLink.length() > "details?id=".length())
			return "android?p=" + subLink.substring("details?id=".length());
		return "";
	}

	/**
	 * Devices that ship their own store in place of Google Play: Huawei's AppGallery.
	 */
	public static boolean isSecondaryMarket()
	{
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The AppGallery link for subLink when an activity takes it, else null.
	 */
	public static String resolveMarketId(Context context, String subLink)
	{
		String id = "appmarket://" + subLink;
		// resolveActivity returns null when no installed activity handles the link, so a null
		// result tells the caller that nothing can open it.
		if (view(id).resolveActivity(context.getPackageManager()) != null)
			return id;
		return null;
	}

	public static void openLink(Context context, String uri, String fallbackUri)
	{
		try
		{
			context.startActivity(view(uri));
		}
		catch (ActivityNotFoundException e)
		{
			// Only ActivityNotFoundException leads to the fallback. If the fallback also has no
			// handler, that exception propagates to the caller.
			context.startActivity(view(fallbackUri));
		}
	}

	private static Intent view(String uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
