/*
 * Immutable record of login, password, platform and endpoint taken when an account request starts,
 * compared later against current values so outdated responses can be discarded.
 */
package com.app.lgtlogin;

final class AccountRequestSnapshot {
	private final String login;
	private final String password;
	private final String platform;
	private final String endpoint;

	AccountRequestSnapshot(String login, String password, String platform, String endpoint) {
		this.login = login;
		this.password = password;
		this.platform = platform;
		this.endpoint = endpoint;
	}

	boolean isCurrent(String currentLogin, String currentPassword, String currentPlatform, String currentEndpoint) {
		return login.equals(currentLogin) && password.equals(currentPassword)
				&& platform.equals(currentPlatform) && endpoint.equals(currentEndpoint);
	}

	/**
	 * Returns false for an empty current login or password, so such requests are never cached.
	 */
	boolean usesStoredCredentials(String currentLogin, String currentPassword) {
		return !currentLogin.isEmpty() && !currentPassword.isEmpty()
				&& login.equals(currentLogin) && password.equals(currentPassword);
	}
}
