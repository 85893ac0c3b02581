/*
 * Shared constants: the preference keys written by the worker and the dialog, the completion
 * broadcast action, work-name prefixes, theme values and the notification id that the dialog
 * cancels.
 */
package com.lorvito.updater;

import java.util.concurrent.TimeUnit;

public interface Constants
{
	//update
	String ACTION_UPDATE_CHECK_COMPLETED = "com.lorvito.updater.UPDATE_CHECK_COMPLETED";
	/**
	 * Used when the worker input has no interval, and also as the length of the dialog's prompt
	 * snooze.
	 */
	long DEFAULT_UPDATE_INTERVAL_DAYS = 5;

	int THEME_WHITE = 1;
	int THEME_BLACK = 0;

	String UPDATE_AUTO_WORK_ID_PREFIX = "update_auto_work_id_";
	String UPDATE_WORK_ID_PREFIX = "update_work_id_";
	String UPDATE_ONETIME_WORKER = "check_updates_onetime";
	String UPDATE_AVAILABLE = "update_available";
	String UPDATE_LAST_ERROR = "update_last_error";
	String UPDATE_PARAMS = "update_params";
	String UPDATE_TIMESTAMP = "update_timestamp";
	String UPDATE_RESULT_PENDING_DISPLAY = "update_result_pending_display";
	String UPDATE_ACCOUNT_ID = "update_account_id";
	String UPDATE_ACCOUNT_COUNTRY = "update_account_country";
	String IS_UPDATING = "is_updating";
	int NOTIFICATION_FOR_UPDATE = 100006;
	String UPDATE_PROMPT_SNOOZE_UNTIL = "update_prompt_snooze_until";
	long NEXT_UPDATE_TIME = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(DEFAULT_UPDATE_INTERVAL_DAYS);
}
