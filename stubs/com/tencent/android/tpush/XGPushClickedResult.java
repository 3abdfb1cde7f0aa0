// Stand-in for the Tencent push SDK (com.tencent.android.tpush): the notification click that opened an activity.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
