package com.tencent.tmsecure.common;

import com.tencent.tmsecure.module.optimize.OptimizeManager;

/**
 * Stand-in for the security SDK's manager factory: serves its one OptimizeManager, on the context
 * that TMSApplication.init kept.
 */
public class ManagerCreator {
	private static OptimizeManager optimizeManager = null;

	public static synchronized <T> T getManager(Class<T> managerClass) {
		if (optimizeManager == null) {
			optimizeManager = new OptimizeManager(TMSApplication.getApplicationContext());
		}
		return managerClass.cast(optimizeManager);
	}
}
