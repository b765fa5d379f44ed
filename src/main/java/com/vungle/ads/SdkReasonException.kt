/*
 * Builds an exception from an SDK error reason and a message, passing null as the base exception's
 * third argument.
 */
package com.vungle.ads

import com.vungle.ads.internal.protos.Sdk.SDKError

class SdkReasonException(
    reason: SDKError.Reason,
    msg: String,
) : SdkBaseException(reason, msg, null)
