package com.example.ottweb.webapi;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理网页可调用的api，按名字分发页面的调用
 */
public class WebApiManager {
    private static final String TAG = "WebApiManager";
    private final Map<String, BaseApi> mApis = new HashMap<String, BaseApi>();
    private final Activity mActivity;
    private WebView mInWebView;
    private EditText mEditText;

    public WebApiManager(Activity activity, WebView webView) {
        mActivity = activity;
        mInWebView = webView;
        addApi(new VideoApi(activity));
        addApi(new InputApi());
    }

    /** 同名的api会被替换 */
    public void addApi(BaseApi api) {
        mApis.put(api.getName(), api);
    }

    public BaseApi getApiByName(String name) {
        return mApis.get(name);
    }

    /** 回应页面的WebView */
    public void setInWebView(WebView webView) {
        mInWebView = webView;
    }

    /** 页面的输入框：文字每次改变都发回页面的 onInput(text) */
    public void setEditText(EditText editText) {
        mEditText = editText;
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mInWebView.loadUrl("javascript:onInput(" + JSONObject.quote(s.toString()) + ")");
            }
        });
    }

    /** 调用api的方法，参数为字符串 */
    public void optMether(String apiName, String method, String param) {
        BaseApi api = mApis.get(apiName);
        if (api == null) {
            Log.e(TAG, "no api " + apiName);
            return;
        }
        try {
            api.getClass().getMethod(method, String.class).invoke(api, param);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "no method " + apiName + "/" + method);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "cannot call " + apiName + "/" + method, e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "failed " + apiName + "/" + method, e.getCause());
        }
    }

    /** 输入api：js/input/show/<当前文字> 显示输入框 */
    public class InputApi extends BaseApi {

        InputApi() {
            super("input");
        }

        public void show(String text) {
            if (mEditText == null) {
                return;
            }
            mEditText.setText(text);
            mEditText.setSelection(mEditText.length());
            mEditText.setVisibility(View.VISIBLE);
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
