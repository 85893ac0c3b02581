/*
 * Chooses which version endpoint UpdateChecker queries; TEST requests the test path.
 */
package com.lorvito.updater;

public enum UpdateEnvironment
{
	PRODUCTION,
	TEST
}
