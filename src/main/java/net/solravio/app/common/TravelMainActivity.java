/*
 * Runs the app's main web page inside a bridged web view and answers named requests from page
 * script with native features: push registration, QR scanning, image picking and saving, three
 * payment SDKs, key-value storage, map navigation, cache sizing and phone dialing. onCreate shows
 * the privacy dialog, starts push registration, registers every bridge handler and only then loads
 * the home URL, so all handlers exist before the page can call them. Results that arrive later
 * reach the page through stored Callback fields, answered from onActivityResult or from
 * payHandler. payHandler also moves work from background threads back to the main thread, using
 * message codes 1 (card payment result) and 2 (image save result).
 */
package net.solravio.app.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.SharedPreferencesCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.dtr.zxing.activity.CaptureActivity;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fruit.android.jsbridge.FRWebActivity;
import net.fruit.android.jsbridge.LOG;
import net.fruit.android.jsbridge.bridge.BridgeHandler;
import net.fruit.android.jsbridge.bridge.BridgeMessage;
import net.fruit.android.jsbridge.bridge.Callback;
import net.solravio.app.common.alipay.PayResult;
import net.solravio.app.common.image.ImageSaver;
import net.solravio.app.common.tourplat.R;
import net.solravio.app.common.wxapi.WXPayEntryActivity;
import net.oschina.app.AppSettings;
import net.oschina.app.BaseApp;
import net.oschina.app.config.ConfigStore;
import net.oschina.app.improve.dialog.DialogHelper;
import net.oschina.app.improve.main.update.DownloadService;
import net.oschina.app.improve.media.SelectImageActivity;
import net.oschina.app.improve.media.config.SelectOptions;
import net.oschina.app.util.CacheUtil;
import net.oschina.app.util.FileUtil;
import net.oschina.app.util.PackageUtil;
import net.oschina.app.util.StorageUtil;
import net.oschina.app.util.StringUtil;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also receives WeChat SDK events for intents handed over in onNewIntent, and serves as the
 * EasyPermissions callback target for the storage permission that downloadApk requests.
 */
public class TravelMainActivity extends FRWebActivity implements IWXAPIEventHandler, EasyPermissions.PermissionCallbacks {



    /**
     * Uptime in ms of the back press that last showed the exit tip. It starts at 0, so the first
     * press shows the tip whenever device uptime is at least 3000 ms.
     */
    private long lastBackPressTime;

    /**
     * Only logs; no data from this event is forwarded to the page.
     */
    @Override
    public void onReq(BaseReq req) {
        Log.i("WXPAY", "onReq");
    }

    /**
     * Only logs; the response is not passed on to any bridge callback from here.
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.i("WXPAY", "onResp");
    }

    /**
     * onBackPressed asks these in list order, and the first one that returns true ends back
     * handling before the exit logic runs.
     */
    public interface BackInterceptor {
        //如果消耗了back事件返回true
        boolean consumeBack();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
     * unregisterReceiver throws.
     */
    private BroadcastReceiver pushReceiver;
    private IWXAPI wxApi;
    private List<BackInterceptor> backInterceptors = new ArrayList<>();
    /**
     * Stays null until push registration succeeds, so registerPushAccount called before then
     * replies with a null token.
     */
    private String pushToken;
    private NotificationManager notificationManager = null;
    private Notification notification;
    /**
     * Post-incremented on every shown notification, so each gets its own id and none replaces an
     * earlier one still on screen.
     */
    private int notificationId = 1;
    /**
     * Decoded once in onCreate and reused for every push notification.
     */
    private Bitmap largeIcon = null;

    /**
     * Bridge callbacks kept until an asynchronous result arrives; each one is replaced by the next
     * request of the same kind, so only the latest caller is answered.
     */
    private Callback scanCallback;
    private Callback payCallback;
    private Callback saveImageCallback;
    private Callback chooseImageCallback;


    /**
     * Returns the stored consent flag: 1 after the user accepts, 0 after they exit, and 0 when
     * nothing has been saved yet.
     */
    private static int getReadPrivacy(Context context){
        return  AppSettings.getPreferences(context).getInt("read_privacy",0);
    }

    /**
     * Shows the consent dialog unless the flag is already 1. The text comes from the asset
     * privacy.txt, and a missing or empty asset skips the dialog completely.
     */
    private  void showPrivacyDialog(){
        if(getReadPrivacy(this)==1) return;
        String priv_txt = null;
        try {
            priv_txt = FileUtil.readAsset(this, "privacy.txt");
        } catch (IOException e) {
            Log.i(TAG,"privacy_err:"+e.getMessage());
        }

        // A failed read leaves priv_txt null, which is treated the same as empty text.
        if(StringUtil.isEmpty(priv_txt)) return;
        final  PrivacyDialog dialog = new PrivacyDialog(this);
        TextView txt = (TextView)dialog.findViewById(R.id.tv_privacy_tips);
        TextView btn_exit = (TextView)dialog.findViewById(R.id.btn_exit);
        TextView btn_enter = (TextView)dialog.findViewById(R.id.btn_enter);
        // The dialog is shown first; its text, links and window size are set afterwards on the
        // live window.
        dialog.show();

        SpannableString spannableString = new SpannableString(priv_txt);
        // Each loop finds every occurrence of one bracketed title and makes that range clickable.
        // pos jumps to the end of each match so the search continues past it; e.g. titles at 10
        // and 40 give spans starting at 10 and at 40.
        int pos=0 ;
        int len;
        while ((pos = priv_txt.indexOf("《用户协议》",pos))>-1){
            len=pos+"《用户协议》".length();

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view){
                    // Opens the URL stored in a string resource with whatever app handles
                    // ACTION_VIEW for it.
                    Uri documentUri = Uri.parse(getResources().getString(R.string.protocol));

                    Intent intent = new Intent(Intent.ACTION_VIEW, documentUri);
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.colorOrange));   //设置文件颜色
                }
            }, pos, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            pos=len;

        }
        // pos is reset so the second title is searched for from the start of the text.
        pos=0;
        while ((pos = priv_txt.indexOf("《隐私政策》",pos))>-1){
            len=pos+"《隐私政策》".length();

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view){
                    Uri documentUri = Uri.parse(getResources().getString(R.string.privacy));

                    Intent intent = new Intent(Intent.ACTION_VIEW, documentUri);
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.colorOrange));   //设置文件颜色
                }
            }, pos, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            pos=len;

        }
        // LinkMovementMethod is needed for the ClickableSpans to receive taps, and the transparent
        // highlight hides the tap background.
        txt.setHighlightColor(Color.TRANSPARENT);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setText(spannableString);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager m = getWindowManager();
        DisplayMetrics d = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(d);

        // Dialog takes 60% of screen height and 65% of width; on a 1080x1920 screen that is 702
        // wide by 1152 tall.
        lp.height = (int) (d.heightPixels * 0.6);
        lp.width =  (int) (d.widthPixels * 0.65);
        dialogWindow.setAttributes(lp);

        // Exit stores 0 and finishes, so the dialog appears again on the next launch.
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveReadPrivacy(TravelMainActivity.this,0);
                finish();
            }
        });
        // Accepting stores 1, which makes showPrivacyDialog return early from then on.
        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveReadPrivacy(TravelMainActivity.this,1);
            }
        });

    }

    /**
     * Fetches the full installed-package list and checks membership by name. Every call repeats
     * the full query, so navigateToMap's three checks query three times.
     */
    private boolean isPackageInstalled(Context context,String packageName) {

        final PackageManager packageManager = context.getPackageManager();

        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);

        List pName = new ArrayList();

        if(pinfo != null) {

            for(int i = 0; i < pinfo.size(); ++i) {

                pName.add(pinfo.get(i).packageName);

            }

        }
        return pName.contains(packageName);
    }

    /**
     * apply() writes asynchronously, so a read right after may still see the old flag in storage.
     */
    private static void saveReadPrivacy(Context context,int flag) {
        final SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit().putInt("read_privacy", flag);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The dialog does not block; the rest of setup runs whatever the user later chooses.
        showPrivacyDialog();
        Context context = getApplicationContext();
        // Debuggable builds turn on web contents debugging and push debug logging; release builds
        // turn both off.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // setWebContentsDebuggingEnabled exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }

        largeIcon = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        XGPushConfig.enableDebug(this, debuggable);
        // Registration completes asynchronously; the token is stored only when the success
        // callback fires.
        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "注册成功，设备token为：" + data);

                // Concatenation turns a null token into the text "null" rather than leaving the
                // field null.
                pushToken  = data+"";
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });

        // Created with the configured app id; startWeChatPay later registers the id the page
        // supplies.
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.WXAppID);


        Bundle b = getIntent().getExtras();
        // Launched with this extra set to true, the task moves to the background right away, but
        // setup still continues.
        if (b!=null && b.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // The handlers below all use appView, so they must be registered after init().
        init();

        // The web view stays hidden until the page calls showHomePage.
        appView.getView().setVisibility(View.GONE);

        //业务层注册一个推送账户
        appView.registerHandler("registerPushAccount", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                JSONObject json = JSON.parseObject(data);
                if(json.containsKey("account")){
                    String account = json.getString("account");
                    XGPushManager.bindAccount(getApplicationContext(), account);
                }
                if (callback != null) {
                    Map<String, Object> ret = new HashMap<>();
                    ret.put("token", pushToken);
                    callback.onCallback(ret);
                }
            }
        });

        // Reads a JSON object from the pushMsg extra. When it has the key ___show_in_topbar, it
        // posts a high-priority system notification built from title and content, using empty
        // strings for missing keys. In every case the whole map is forwarded to the page as the
        // event push:receiver.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pushMsgStr = intent.getStringExtra("pushMsg");
                Map map = JSON.parseObject(pushMsgStr, Map.class);
                if(map.containsKey("___show_in_topbar")) {
                    String title = "";
                    if(map.containsKey("title")){
                        title = map.get("title").toString();
                    }
                    String content = "";
                    if(map.containsKey("content")){
                        content = map.get("content").toString();
                    }
                    Notification.Builder builder = new Notification.Builder(getApplicationContext());
                    builder.setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(largeIcon)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setPriority( Notification.PRIORITY_HIGH)
                            .setVisibility(Notification.VISIBILITY_PRIVATE);

                    notification = builder.build();

                    notificationManager.notify(notificationId++, notification);

                }
                BridgeMessage message = new BridgeMessage();
                message.__msg_type = "event";
                message.__event_id = "push:receiver";
                message.__params = map;
                appView.dispatchMessage(message);

            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // Listens for ACTION_MAIN broadcasts, but only from senders holding this package's
        // PUSH_MESSAGE permission.
        registerReceiver(pushReceiver, filter, getPackageName() + ".permission.PUSH_MESSAGE", null);

        //扫描二维码
        appView.registerHandler("scanQRCode", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                scanCallback = callback;
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("__callback_id","qr");
                startActivityForResult(intent, 1);
            }
        });

        appView.registerHandler("getLocation", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("__callback_id","cb_getLocation");
            }
        });

        // showBG equal to 1 keeps the view hidden; any other value, or no showBG key, makes it
        // visible.
        appView.registerHandler("showHomePage", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                LOG.i("SYS","showHomePage");
                JSONObject json = JSON.parseObject(data);

                if(json.containsKey("showBG")){
                    if(json.getIntValue("showBG")==1)
                        appView.getView().setVisibility(View.GONE);
                    else
                        appView.getView().setVisibility(View.VISIBLE);
                }else
                    appView.getView().setVisibility(View.VISIBLE);
            }
        });

        // Replies at once with no data.
        appView.registerHandler("preVerifyJSAPI", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                callback.onCallback(null);
            }
        });

        //覆写原生返回键去js实现
        appView.registerHandler("overrideBackbutton", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                LOG.i("SYS","overrideBackbutton");
                appView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, true);
            }
        });


        //安装app
        appView.registerHandler("installAPP", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                LOG.i("SYS","installAPP");
                JSONObject json = JSON.parseObject(data);
                String url =(json.containsKey("url"))? json.getString("url"):null;
                if(!TextUtils.isEmpty(url)){
                    downloadApk(url);
                }
            }
        });

        // Replies with the installed version code of the app package.
        appView.registerHandler("appVersion", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                int version = PackageUtil.getVersionCode(BaseApp.getInstance().getPackageName());
                Map<String, Object> ret = new HashMap<>();
                ret.put("version", version);
                if (callback != null) {
                    callback.onCallback(ret);
                }
            }
        });

        //退出程序
        appView.registerHandler("exitApp", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                LOG.i("SYS","exitApp");
                finish();
            }
        });

        //返回home
        appView.registerHandler("goHome", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                LOG.i("SYS","goHome");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        });

        // count is clamped to 1..9 (0 becomes 1, 12 becomes 9). When sourceType is absent, both
        // album and camera are allowed. Cropping is set only when both maxWidth and maxHeight are
        // positive.
        appView.registerHandler("chooseImage", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                Log.i("chooseImage",data);
                chooseImageCallback = callback;
                JSONObject json = JSON.parseObject(data);
                int count=0,maxWidth=0,maxHeight=0;
                JSONArray sources = new JSONArray(2);

                if(json.containsKey("count")){
                    count = json.getIntValue("count");
                }
                if(json.containsKey("maxWidth")){
                    maxWidth = json.getIntValue("maxWidth");
                }
                if(json.containsKey("maxHeight")){
                    maxHeight = json.getIntValue("maxHeight");
                }
                if(json.containsKey("sourceType")){
                    sources = json.getJSONArray("sourceType");
                }else{
                    sources.add("album");
                    sources.add("camera");
                }

                if(count<1) count=1;
                if(count>9) count=9;

                SelectOptions.Builder options = new SelectOptions.Builder().setSelectCount(count);
                if(sources.contains("camera")){
                    options.setHasCam(true);
                }
                if(maxWidth>0&&maxHeight>0)
                    options.setCrop(maxWidth,maxHeight);

                //选择监听
                options.setCallback(new SelectOptions.Callback() {
                    @Override
                    public void doSelected(String[] images) {
                        //选择图片地址
                        String imgUrl = images[0];
                        // Only the first chosen image is returned, even when count is above 1, as
                        // a JPEG encoded in Base64.
                        Map<String, Object> ret = new HashMap<>();
                        ret.put("dataURL", encodeImageBase64(imgUrl));

                        if (chooseImageCallback != null) {
                            chooseImageCallback.onCallback(ret);
                        }
                    }
                });

                // Options go through a static setter before the activity starts. Request code 2
                // means onActivityResult does not answer scanCallback.
                SelectImageActivity.setOptions(options.build());
                Intent intent = new Intent(context, SelectImageActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        // The first non-empty field decides the method: orderInfo uses the Alipay SDK, wxAppId
        // uses the WeChat SDK, tn uses the UnionPay SDK. The WeChat route keeps its callback in a
        // static field of WXPayEntryActivity instead of payCallback. With none of these fields, no
        // reply is sent.
        appView.registerHandler("pay", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                Log.i("pay", data);
                JSONObject json = JSON.parseObject(data);
                if (json.containsKey("orderInfo") && json.getString("orderInfo").length() > 0) {
                    payCallback = callback;
                    String orderInfo = json.getString("orderInfo");
                    startAliPay(orderInfo);
                }else if (json.containsKey("wxAppId") && json.getString("wxAppId").length() > 0) {
                    WXPayEntryActivity.callback = callback;
                    startWeChatPay(json);
                }else if (json.containsKey("tn") && json.getString("tn").length() > 0) {
                    payCallback = callback;
                    startUnionPay(json.getString("tn"));
                }
            }
        });

        // Private store shared by putData and getData; it holds only string values.
        final SharedPreferences sharedPreferences = getSharedPreferences("h5store.j", MODE_PRIVATE);

        //存储一个字典到本地
        appView.registerHandler("putData", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {

                JSONObject json = JSON.parseObject(data);
                Map<String, Object> ret = new HashMap<>();

                SharedPreferences.Editor editor=sharedPreferences.edit();
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    if(entry.getValue()==null){
                        editor.remove(entry.getKey());
                    }else {
                        String value= entry.getValue().toString();
                        ret.put(entry.getKey(),value);
                        editor.putString(entry.getKey(), value);
                    }
                }
                //提交SharedPreferences内容
                editor.commit();

                if (callback != null) {
                    callback.onCallback(ret);
                }
            }
        });
        //获取本地数据
        appView.registerHandler("getData", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {

                JSONObject json = JSON.parseObject(data);
                Map<String, Object> ret = new HashMap<>();

                if(json.containsKey("keys")){
                    String keys=json.getString("keys");
                    String[] keyarr = keys.split("[,;]");
                    for(String key:keyarr){
                        ret.put(key,sharedPreferences.getString(key,""));
                    }
                }

                if (callback != null) {
                    callback.onCallback(ret);
                }
            }
        });

        //保存一张网络图片到本地相册
        appView.registerHandler("saveImageToGallery", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                JSONObject json = JSON.parseObject(data);
                saveImageCallback = callback;

                if(json.containsKey("url")){
                    final String url=json.getString("url");
                    new Thread() {
                        @Override
                        public void run() {
                            Map<String, Object> ret = new HashMap<>();
                            int result=0;
                            try {
                                //获取网络图片
                                Bitmap bitmap=   ImageSaver.downloadBitmap(url);
                                if(bitmap!=null){
                                    ImageSaver.saveToGallery(getApplicationContext(), bitmap);
                                    result=1;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ret.put("result",result);
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = ret;
                            payHandler.sendMessage(msg);

                        }
                    }.start();
                }
            }
        });

        //获取已安装的地图
        appView.registerHandler("getInstallMaps", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                List lists = new ArrayList<>();
                // 通过包名判断地图app是否已安装
                if(isPackageInstalled(TravelMainActivity.this,"com.baidu.BaiduMap")){
                    lists.add("baidu");
                }
                if(isPackageInstalled(TravelMainActivity.this,"com.autonavi.minimap")){
                    lists.add("amap");
                }
                Map<String, Object> ret = new HashMap<>();

                ret.put("maps",lists);
                if (callback != null) {
                    callback.onCallback(ret);
                }

            }
        });

        // Requests without a type key are ignored.
        appView.registerHandler("openMap", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                Log.i("openMap", data);
                JSONObject json = JSON.parseObject(data);

                if(json.containsKey("type")){
                    navigateToMap(json);
                }
            }
        });

        // Reports whether the GPS location provider is enabled, not whether a fix is available.
        appView.registerHandler("getNativeStatus", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean GPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                Map<String, Object> ret = new HashMap<>();

                ret.put("gps",GPS);

                if (callback != null) {
                    callback.onCallback(ret);
                }

            }
        });

        // Replies with the total size from calculateCacheSize; the unit is whatever
        // FileUtil.getDirSize returns.
        appView.registerHandler("calculateCacheSize", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                long cacheSize = calculateCacheSize();

                Map<String, Object> ret = new HashMap<>();

                ret.put("cacheSize",cacheSize);

                if (callback != null) {
                    callback.onCallback(ret);
                }

            }
        });

        // Clears caches without sending a reply.
        appView.registerHandler("clearAppCache", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                CacheUtil.clearAppCache(true);
            }
        });

        // Reads the number from phoneNumb; an empty or missing number is ignored.
        appView.registerHandler("call", new BridgeHandler() {
            @Override
            public void handler(String data, Callback callback) {
                JSONObject json = JSON.parseObject(data);
                String phone = json.getString("phoneNumb");
                if(!TextUtils.isEmpty(phone)){
                    dialPhone(phone);
                }
            }
        });


            // Loaded last, after every handler is registered.
            loadHomePage();

    }

    //加载首页
    private  void loadHomePage(){
        loadUrl(getResources().getString(R.string.homeUrl));
    }

    /**
     * Adds up the internal files and cache directories, plus the external cache directory when the
     * SDK check passes.
     */
    private long calculateCacheSize(){
        long size = 0;

        File filesDir = getFilesDir();
        File cacheDir = getCacheDir();

        size += FileUtil.getDirSize(filesDir);
        size += FileUtil.getDirSize(cacheDir);

        if (BaseApp.isSdkAtLeast(Build.VERSION_CODES.FROYO)) {
            size += FileUtil.getDirSize(StorageUtil.getExternalCacheDir(this));
        }

        return size;

    }

    /** 通过隐式意图调用系统拨号器 */
    private void dialPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        startActivity(intent);
    }

    /**
     * 微信支付
     */
    public void startWeChatPay(JSONObject json) {
        wxApi.registerApp(json.getString("wxAppId"));
        Log.i("WXPAY",json.toJSONString());
        PayReq req = new PayReq();
        req.appId			 = json.getString("wxAppId");
        req.partnerId        = json.getString("partnerId");//商家id
        req.prepayId	 	= json.getString("prepayId");
        req.nonceStr		 = json.getString("nonceStr");
        req.timeStamp		 = json.getString("timeStamp");
        req.packageValue	= json.getString("packageValue");
        req.sign			 = json.getString("sign");
        req.extData			 = "app data";
        Toast.makeText(this, "正常调起支付", Toast.LENGTH_SHORT).show();
        wxApi.sendReq(req);

    }

    /**
     * 银联支付
     */
    public void startUnionPay(String tn) {
        UPPayAssistEx.startPay(this, null, null, tn, "00");
    }

    /**
     * Runs on the main thread. Code 1 turns an Alipay result into resultCode 0 when its status is
     * exactly "9000" and 5000 for every other status. Code 2 passes a save-image result map to
     * saveImageCallback when one is set.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PayResult  payResult = new PayResult((Map<String, String>) msg.obj);
                payResult.getResult();

                String resultStatus = payResult.getResultStatus();
                int resultCode;
                String resultMessage;
                if (TextUtils.equals(resultStatus, "9000")) {
                    resultCode = 0;
                    resultMessage ="支付成功";
                } else {
                    resultCode = 5000;
                    resultMessage =  "未支付";

                }
                Map<String, Object> ret = new HashMap<>();
                ret.put("resultCode", resultCode);
                ret.put("resultMessage", resultMessage);
                payCallback.onCallback(ret);

            }
            else if(msg.what==2){
                if (saveImageCallback != null) {
                    Map<String, Object> ret = (Map<String, Object>) msg.obj;
                    saveImageCallback.onCallback(ret);
                }
            }
        }
    };

    /**
     * payV2 blocks until the payment flow ends, so it runs on a new thread. Its result map is
     * posted to payHandler with code 1.
     */
    public void startAliPay(final String orderInfo){

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(TravelMainActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }




    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * A denied storage permission shows a dialog that leads to app settings. Any other denied
     * permission clears the saved permission-granted flag.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        for (String failedPer : perms) {
            if (failedPer.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                DialogHelper.getConfirmDialog(this, "温馨提示","需要开启APP对您手机的存储权限才能下载安装，是否现在开启","去开启", "取消", false, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                    }
                },null).show();
            } else {
                AppSettings.setPermissionGranted(getApplicationContext(), false);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Kept so the no-argument downloadApk can resume the same download after permission is
     * granted.
     */
    private String apkUrl;

    /**
     * EasyPermissions calls this once request code 4 is granted, retrying with the saved apkUrl.
     */
    @AfterPermissionGranted(value = 4)
    public void downloadApk() {
        downloadApk(apkUrl);
    }

    /**
     * Starts DownloadService only when read-storage permission is held; otherwise it requests the
     * permission under code 4 and waits for the retry.
     */
    public void downloadApk(String url) {
        apkUrl = url;
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)){

            DownloadService.startService(this,url,TravelMainActivity.class);

        }else {
            EasyPermissions.requestPermissions(this, "", 4, Manifest.permission.READ_EXTERNAL_STORAGE);

        }

    }


    /**
     * With no known map app it shows a toast. With exactly one it launches that app directly. With
     * several it shows a chooser dialog. Only type "navi" launches anything; for other types the
     * single-app path returns early, and the chooser still opens but its clicks do nothing.
     */
    public void navigateToMap(final JSONObject params)
    {
        List lists = new ArrayList<>();
        // 通过包名判断地图app是否已安装
        if(isPackageInstalled(this,"com.baidu.BaiduMap")){
            lists.add("百度地图");
        }
        if(isPackageInstalled(this,"com.autonavi.minimap")){
            lists.add("高德地图");
        }
        if(isPackageInstalled(this,"com.tencent.map")){
            lists.add("腾讯地图");
        }

        if(lists.size()==0){
            Toast.makeText(this, "请安装第三方地图方可导航!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(lists.size()==1){
            if(!"navi".equals(params.getString("type")))
                return;

            // Coordinates are passed through unchanged as strings. The first and third URL formats
            // take latitude then longitude; the second takes longitude then latitude.
            String latitude =params.getString("latitude");
            String longitude=params.getString("longitude");
            String address=params.getString("address");
            String url="";
            if("百度地图".equals(lists.get(0))){
                url = String.format("baidumap://map/navi?location=%s,%s",latitude,longitude);
            }
            else if("高德地图".equals(lists.get(0))){
                url = String.format("androidamap://navi?sourceApplication=%s&poiname=%s&lon=%s&lat=%s&dev=0&style=2",
                        "示例出行", address, longitude, latitude);
            }else if("腾讯地图".equals(lists.get(0))){
                url = String.format("qqmap://map/routeplan?type=drive&fromcoord=&tocoord=%s,%s&coord_type=1&policy=0&refer=%s",latitude,longitude,"示例出行"); //腾讯地图
            }
            // An empty url means the label matched no known app, and a toast is shown instead.
            if(!TextUtils.isEmpty(url)){
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
            else
                Toast.makeText(this, "未安装第三方地图", Toast.LENGTH_SHORT).show();

            return;
        }

        // 当前情景是从数组创建对话框
        final String[] mapNames = (String[]) lists.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Holo_Light_Dialog);
        builder.setTitle("地图选择");

        builder.setItems(mapNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(!"navi".equals(params.getString("type")))
                            return;

                        String latitude =params.getString("latitude");
                        String longitude=params.getString("longitude");
                        String address=params.getString("address");
                        String url="";
                        if("百度地图".equals(mapNames[which])){
                            url = String.format("baidumap://map/navi?location=%s,%s",latitude,longitude);
                        }
                        else if("高德地图".equals(mapNames[which])){
                            url = String.format("androidamap://navi?sourceApplication=%s&poiname=%s&lon=%s&lat=%s&dev=0&style=2",
                                    "示例出行", address, longitude, latitude);
                        }else if("腾讯地图".equals(mapNames[which])){
                            url = String.format("qqmap://map/routeplan?type=drive&fromcoord=&tocoord=%s,%s&coord_type=1&policy=0&refer=%s",latitude,longitude, "示例出行"); //腾讯地图
                        }
                        Log.i("openMap",url);
                        if(!TextUtils.isEmpty(url)){
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        // A transparent window background is set so only the themed list is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();



    }


    /**
     * setIntent makes later getIntent calls return this intent. handleIntent routes WeChat replies
     * to onReq and onResp.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * onActivityStarted returns a click result only when the screen was opened from a push
     * notification; that result is shown in a toast.
     */
    @Override
    protected void onResume() {
        super.onResume();

        XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        Log.d("TPush", "onResumeXGPushClickedResult:" + click);
        if (click != null) {
            Toast.makeText(this, "通知被点击:" + click.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The receiver from onCreate is unregistered before the super call tears the activity down.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Pairs with onActivityStarted in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        XGPushManager.onActivityStoped(this);
    }

    /**
     * Interceptors come first. With double-click exit enabled (the default), a press shows the tip
     * unless the previous tip was under 3000 ms ago. Example: a press at 10000 shows the tip; a
     * press at 12000 finishes; a press at 14000 instead shows the tip again. With the setting off,
     * one press finishes.
     */
    @Override
    public  void onBackPressed() {
        for(BackInterceptor backInterceptor:backInterceptors){
            if(backInterceptor.consumeBack()) return;
        }
        boolean isDoubleClickExit = ConfigStore.getBoolean("KEY_DOUBLE_CLICK_EXIT", true);

        // 判断点击时间
        if (isDoubleClickExit) {
            long now = SystemClock.uptimeMillis();
            // 2次点击间隔大于3秒钟才提示再点击一次可退出
            if (now - lastBackPressTime >= 3000) {
                lastBackPressTime = now;
                Toast.makeText(this, R.string.tip_double_click_exit, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // 退出系统
        }
        finish();
    }

    /**
     * Touch coordinates from the latest down and move events, used only by onTouchEvent's
     * pull-to-refresh.
     */
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;

    private boolean isWebViewVisible(){
        return this.appView.getView().getVisibility()==View.VISIBLE;
    }
    /**
     * Active only when the page failed to load and the web view is hidden. On release, nearly
     * horizontal swipes (vertical drift under 50) are ignored, and downward swipes with horizontal
     * drift under 100 reload the home page. Example: down at (200,300), up at (230,500) gives dx
     * 30 and dy 200, which reloads. The event is always passed on to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(appView.isFail()&&!isWebViewVisible())
        {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    moveX = downX;
                    moveY = downY;
                    break;
                case MotionEvent.ACTION_UP:
                    // 只有向下滑动时才刷新页面
                    if (moveX - downX > 0
                            && Math.abs(moveY - downY) < 50) {
                    } else if (moveX - downX < 0
                            && Math.abs(moveY - downY) < 50) {
                    } else if (moveY - downY > 0
                            && Math.abs(moveX - downX) < 100) {
                        loadHomePage();
                        Toast.makeText(this, "正在刷新...", Toast.LENGTH_LONG)  .show();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveX = event.getX();
                    moveY = event.getY();
                    break;
                default:
                    break;
            }
        }

        return super.onTouchEvent(event);
    }


    /**
     * A pay_result extra takes priority, is answered through payCallback, and returns. Otherwise
     * the QRCODE extra is read, and null data or a missing code gives "ERROR". scanCallback is
     * answered only for request code 1, so a cancelled scan with null data replies resultStr
     * "ERROR".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String result="ERROR";
        Map<String, Object> ret;
        if (data != null) {
            if (data.getExtras() != null && data.getExtras().containsKey("pay_result")) {
                // 处理支付结果
                String payResult= data.getStringExtra("pay_result");
                int payResultCode;
                String resultMessage;
                // success maps to 0, cancel to 5000, and any other value to 9999.
                if ("success".equalsIgnoreCase(payResult)) {
                    // 结果result为"success"代表支付成功
                    payResultCode = 0;
                    resultMessage = "支付成功";

                } else if ("cancel".equalsIgnoreCase(payResult)) {
                    // 结果result为“cancel”代表用户取消支付
                    payResultCode = 5000;
                    resultMessage =  "用户取消";
                } else {
                    // 结果result不是返回"success"或"cancel"，代表支付失败
                    payResultCode = 9999;
                    resultMessage = "支付失败";
                }

                ret = new HashMap<>();
                ret.put("resultCode", payResultCode);
                ret.put("resultMessage", resultMessage);
                payCallback.onCallback(ret);
                return;
            }
            result = data.getStringExtra("QRCODE");

            if (result == null) {
                result = "ERROR";
            }
            data.getStringExtra("__callback_id");
        }

        ret = new HashMap<>();
        ret.put("resultStr", result);
        if (scanCallback != null && requestCode == 1) {
            scanCallback.onCallback(ret);
        }
    }


    /**
     * The first decode only fills the size fields in opts and returns no pixels. The second decode
     * loads the full image, since no sample size is set. It is compressed as JPEG at quality 40,
     * and Base64.DEFAULT adds line breaks to the output.
     */
    private String encodeImageBase64(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap btp = BitmapFactory.decodeFile(filePath, opts);

        opts.inJustDecodeBounds = false;
        btp = BitmapFactory.decodeFile(filePath, opts);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        btp.compress(Bitmap.CompressFormat.JPEG,40, bos);

        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

}
