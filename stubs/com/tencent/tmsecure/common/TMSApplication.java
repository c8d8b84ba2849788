package com.tencent.tmsecure.common;

import android.content.Context;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the security SDK's start-up. It keeps the context for the managers and the
 * settings, then checks the licence file beside the given class. No licence ships and this
 * stand-in holds no key to verify one, so init always fails.
 */
public class TMSApplication {
	private static final String LICENCE_FILE = "licence.conf";
	private static Class<?> licenceClass = TMSApplication.class;
	private static Context applicationContext = null;
	private static Map<String, String> settings = new HashMap<String, String>();

	public static void setLicenceFilePathClass(Class<?> clazz) {
		licenceClass = clazz;
	}

	public static void init(Context context, Object reserved, ITMSApplicaionConfig config) {
		applicationContext = context.getApplicationContext();
		settings = config.config(settings);
		URL licence = licenceClass.getResource(LICENCE_FILE);
		throw new IllegalStateException(licence == null ? "no " + LICENCE_FILE + " beside "
				+ licenceClass.getName() : "licence can't be verified: " + licence);
	}

	static Context getApplicationContext() {
		return applicationContext;
	}
}
