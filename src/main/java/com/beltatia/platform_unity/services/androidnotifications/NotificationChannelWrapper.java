/*
 * Plain holder for one Android notification channel's settings, exposed as public fields with no
 * checks or behavior.
 */
package com.beltatia.platform_unity.services.androidnotifications;

public class NotificationChannelWrapper {

	public String id;

	public String name;

	public String description;

	public int importance;

	public boolean canBypassDnd;

	public boolean canShowBadge;

	public boolean enableLights;

	public boolean enableVibration;

	public int lockscreenVisibility;

	public long[] vibrationPattern;
}
