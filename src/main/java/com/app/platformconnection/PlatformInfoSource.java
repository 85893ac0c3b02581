/*
 * Looks up a platform's configuration by identifier, wrapped in an ApiResult.
 */
package com.app.platformconnection;

import com.lib.api.ApiResult;

public interface PlatformInfoSource {
    ApiResult<PlatformConfig> fetch(String platformId);
}
