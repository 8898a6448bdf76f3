// Stand-in for the platform: switching a context to the platform's super user and back.
package com.matrixone.apps.domain.util;

import com.lanvebex.platform.standin.PlatformData;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;

public class ContextUtil {
	private static final Map<Context, Deque<String[]>> _pushed = Collections.synchronizedMap(new WeakHashMap<>());

	/** Switches the context to the super user of the settings, keeping the user and role it had. */
	public static void pushContext(Context context) throws FrameworkException {
		if (context == null)
			throw new FrameworkException("No context to push");
		_pushed.computeIfAbsent(context, c -> new ArrayDeque<>()).push(new String[] { context.getUser(), context.getRole() });
		context.setUser(PlatformData.get().settings().getString("superUser"));
		context.setRole("");
	}

	/** Gives the context back the user and role it had before the last push. */
	public static void popContext(Context context) throws FrameworkException {
		Deque<String[]> stack = context == null ? null : _pushed.get(context);
		if (stack == null || stack.isEmpty())
			throw new FrameworkException("No context was pushed");
		String[] previous = stack.pop();
		context.setUser(previous[0]);
		context.setRole(previous[1]);
	}
}
