package com.tencent.tmsecure.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the security SDK's settings hook: given the SDK's default settings, returns those
 * to use.
 */
public interface ITMSApplicaionConfig {
	HashMap<String, String> config(Map<String, String> srcMap);
}
