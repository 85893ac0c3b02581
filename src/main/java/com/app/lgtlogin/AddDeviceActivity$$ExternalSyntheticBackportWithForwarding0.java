/*
 * Declares an empty final class with no fields or methods.
 */
package com.app.lgtlogin;

public final class AddDeviceActivity$$ExternalSyntheticBackportWithForwarding0 {}
