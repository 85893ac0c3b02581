/*
 * Subclasses AndroidX FileProvider without adding or overriding anything.
 */
package com.lorvito.updater;

import androidx.core.content.FileProvider;

public class LgtUpdaterFileProvider extends FileProvider
{
}
