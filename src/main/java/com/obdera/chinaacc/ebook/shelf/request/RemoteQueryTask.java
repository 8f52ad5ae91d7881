/*
 * Runs a file upload through BackgroundTask. processInBackground passes the given path to
 * buildSignedUrl, which builds a signed endpoint address and form parameters and calls
 * RequestSigner.upload. onPostResult passes its data to deliverResult, and onNoResult passes null.
 * deliverResult pulls "result" out of the JSON reply and calls onSuccess with it, or onFailure
 * when that value is empty.
 */
package com.obdera.chinaacc.ebook.shelf.request;

import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.util.RequestSigner;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that uploads the file at the given path with signed parameters (RequestSigner),
 * then reads the "result" field (the image URL) from the server's reply.
 */
public class RemoteQueryTask extends BackgroundTask<String> {

    /**
     * Public and may be null, in which case deliverResult does nothing.
     */
    public ResultCallback callback;

    public RemoteQueryTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public String processInBackground(String param) {
        return buildSignedUrl(param);
    }

    @Override
    public void onPostResult(String data) {
        deliverResult(data);
    }

    @Override
    public void onNoResult() {
        // 上传失败
        deliverResult(null);
    }

    public void deliverResult(String data) {
        // Null, empty or unparseable data, or a reply without "result", all yield "" and count as
        // failure.
        String result = extractResult(data);
        if (callback != null && !TextUtils.isEmpty(result))
            callback.onSuccess(result);
        else if (callback != null) callback.onFailure();

    }

    /**
     * 构建带签名的请求接口地址
     * @return 签名后的地址
     */
    public String buildSignedUrl(String filePath) {
        // Returns whatever RequestSigner.upload gives back for the file. That return value, not a
        // url, is what deliverResult later parses as JSON.
        String url = buildApiUrl();
        Map<String, String> params = buildSecureParams();
        return RequestSigner.upload(url, params, filePath);
    }

    /**
     * 构建接口的基础地址
     * @return 接口地址
     */
    public String buildApiUrl() {
        // 当前时间
        String timeBefore = DateUtil.formatDate(new Date());
        // 构建 pkey
        String personKey = AppConfig.getInstance().getProperties().getProperty("personal_key");
        // Spaces in the time are sent as %20, while pkey hashes the unescaped text. For example,
        // "a b" is sent as "a%20b" but hashed as "a b".
        String time = timeBefore.replace(" ", "%20");
        // pkey hashes the time followed by the personal_key from the app properties.
        String pkey = HashUtil.hash(timeBefore + personKey);
        // 获取查询路径
        String queryPath = ApiConstants.UPLOAD_AVATAR_PATH;
        String memberApi = AppConfig.getInstance().getProperties().getProperty("memberapi");
        return memberApi + queryPath + "?pkey=" + pkey + "&time=" + time;
    }

    private Map<String,String> buildSecureParams() {
        Map<String,String> params = new HashMap<>();
        // 请求来源
        String origin = "FAQ";
        // 当前时间
        String timeBefore = DateUtil.formatDate(new Date());

        params.put("origin", origin);
        params.put("time", timeBefore);
        // 验证码加密
        String securecode = HashUtil.hash("SECURE_KEY_PLACEHOLDER" + origin + timeBefore, 16);
        params.put("securecode", securecode);
        // Any long value, including a negative one, is sent as decimal text.
        params.put("random", String.valueOf(new Random().nextLong()));
        return params;
    }

    private String extractResult(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject j = new JSONObject(data);
                if (j.has("result")) {
                    result = j.getString("result");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public interface ResultCallback {
        void onSuccess(String result);

        void onFailure();
    }
}
