/*
 * Returns the analytics ID for a context, running the core SDK check on that context before the
 * lookup.
 */
package com.ralronia.aegis.player;

import android.content.Context;

import com.ralronia.aegis.core.sdk.SdkChecker;
import com.ralronia.aegis.core.e.AnalyticsIdHelper;

public final class Util {

    @SuppressWarnings({"unused"})
    public static String getAnalyticsID(Context context) {
        SdkChecker consumerHelper = SdkChecker.injectCoreSdkConsumerDependencies(context);
        consumerHelper.check();

        return AnalyticsIdHelper.getAnalyticsId(context);
    }
}
