/*
 * Gives the signed-in user's id, account and full name, as ContextUtil returns them.
 */
package com.lc.ibps.api.base.model;

/**
 * 当前登录用户
 */
public interface User {

	String getUserId();

	String getAccount();

	String getFullname();
}
