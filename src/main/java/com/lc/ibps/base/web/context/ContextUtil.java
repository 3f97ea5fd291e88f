/*
 * Resolves the current request's user. It works only on a thread bound to a request, because
 * currentRequestAttributes throws when no request is bound.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import org.springframework.web.context.request.RequestContextHolder;

/**
 * 当前用户：缓存在"ibps.context"中，键为当前会话的id
 */
public class ContextUtil {

	public static User getCurrentUser() {
		String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
		// The cast assumes that whatever was cached under this session id implements User.
		return (User) J2CacheUtil.getChannel().get("ibps.context", sessionId).getValue();
	}
}
