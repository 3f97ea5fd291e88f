package com.lc.ibps.stub;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's sign-in service, which is not part of this component:
 * a request without a session gets a new one, signed in as a stand-in user whose id is the session's id,
 * cached in "ibps.context" under that id, as ContextUtil reads it.
 */
@Component
public class SignInFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		if (req.getSession(false) == null) {
			String id = req.getSession().getId();
			J2CacheUtil.getChannel().set("ibps.context", id, new StubUser(id, "admin", "管理员"));
		}
		chain.doFilter(request, response);
	}

	/**
	 * The stand-in user; its values are fields, as hutool's BeanUtil.isEmpty reads them.
	 */
	static class StubUser implements User, Serializable {

		private String userId;
		private String account;
		private String fullname;

		StubUser(String userId, String account, String fullname) {
			this.userId = userId;
			this.account = account;
			this.fullname = fullname;
		}

		public String getUserId() { return userId; }
		public String getAccount() { return account; }
		public String getFullname() { return fullname; }
	}
}
