package com.tencent.tmsecure.module.optimize;

/**
 * Stand-in for the security SDK's running-process record.
 */
public class RunningProcessEntity {
	public ProcessEntity mProcessEntity = new ProcessEntity();

	public static class ProcessEntity {
		public String mPackageName;
	}
}
