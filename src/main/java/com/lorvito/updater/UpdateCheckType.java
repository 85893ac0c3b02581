/*
 * The two check kinds; the worker saves results differently for AUTO and MANUAL.
 */
package com.lorvito.updater;

public enum UpdateCheckType
{
	AUTO,
	MANUAL
}
