/*
 * Receives WeChat's answer to a payment. The SDK parses the intent this screen was started with
 * and calls onResp. onResp maps the error code to a resultCode and message and hands them to the
 * static callback, which answers the page's pay call. The screen finishes after every response.
 */
package net.solravio.app.common.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import net.fruit.android.jsbridge.bridge.Callback;
import net.solravio.app.common.AppConfig;

/** WeChat starts this screen with its answer to a payment; the answer goes to the page's pay call. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Static, so only the latest pending pay call can be answered. When it is null, answers are
     * dropped.
     */
    public static Callback callback;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, AppConfig.WXAppID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when WeChat reuses the running screen.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses other than payment are ignored, apart from finishing the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && callback != null) {
            Map<String, Object> ret = new HashMap<>();
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                ret.put("resultCode", 0);
                ret.put("resultMessage", "支付成功");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // The codes are 0 for success, 5000 for a user cancel, and 9999 for any other
                // errCode.
                ret.put("resultCode", 5000);
                ret.put("resultMessage", "用户取消");
            } else {
                ret.put("resultCode", 9999);
                ret.put("resultMessage", "支付失败");
            }
            callback.onCallback(ret);
        }
        finish();
    }
}
