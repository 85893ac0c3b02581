/*
 * Declares an empty package-private final class with no members.
 */
package com.app.rtt.viewer;

final class BackportHelper {
}
