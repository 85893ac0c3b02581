package com.lorvito.updater;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The "what's new" dialog: a version and the list of its changes.
 */
public class ChangesDlg
{
	/**
	 * The layout must hold the TextViews changes_version and changes_text. color_theme takes the
	 * values of {@link Constants#THEME_WHITE} and {@link Constants#THEME_BLACK}; the layout carries
	 * the colours.
	 */
	public static void create_changes_dlg(Activity activity, Context context, int layout_id, int color_theme, String version, String changes)
	{
		if(activity == null || activity.isFinishing()) return;

		View view = LayoutInflater.from(context).inflate(layout_id, null, false);
		((TextView) view.findViewById(R.id.changes_version)).setText(context.getString(R.string.version_cap) + " " + version);
		((TextView) view.findViewById(R.id.changes_text)).setText(changes == null ? "" : changes);

		new MaterialAlertDialogBuilder(activity)
			.setView(view)
			.setPositiveButton(R.string.close, null)
			.show();
	}
}
