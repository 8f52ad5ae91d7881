package com.obdera.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The framework's statistics paths (manage.mobile.vendor.example/analysisApi/..., analysis.example) and
 * the login watchdog's check and warning page. (getReccommendList.shtm, which RecommendParser would read, is served by
 * ShelfEndpoints for MoreAppRequest.) Each upload is verified by its pkey and recorded in the server state
 * (see {@link #received}); answers are JSON with "code" as the callers read it.
 */
public class StatsEndpoints {

    private static final String SALT = "YOUR_SALT";
    private static final String PKEY_SALT = "YOUR_PKEY_SALT";

    public static void register(StubServer s) {
        // FeedbackSubmitter (GET): content, email, deviceid, appkey, version
        s.on("/analysisApi/uploadFeedback.shtm", req -> {
            if (!signed(req, req.p("time", "") + SALT)) return denied();
            if (req.p("content", "").trim().isEmpty()) return code("0", "反馈内容为空");
            record(s, "uploadFeedback", req);
            return code("1", "提交成功");
        });
        // PhoneInfoUploader (POST form): appkey, content = JSON of the phone and its app runs
        s.on("/analysisApi/batchUploadBaseInfo.shtm", req -> {
            if (!signed(req, req.p("time", "") + SALT)) return denied();
            if (!req.p("content", "").startsWith("{")) return code("0", "内容格式错误");
            record(s, "batchUploadBaseInfo", req);
            return code("1", "提交成功");
        });
        // SignChecker (POST form): sign, appkey; code 1 = official package, 0 = download the official one
        s.on("/analysisApi/checkSign.shtm", req -> {
            if (!signed(req, req.p("appkey", "") + req.p("sign", "") + req.p("time", "") + SALT)) return denied();
            record(s, "checkSign", req);
            if (lines("stats/signs.txt").contains(req.p("sign", ""))) return code("1", "验签通过");
            return StubServer.Res.json("{\"code\":\"0\",\"msg\":\"非官方客户端\",\"downloadpath\":\""
                    + "http://manage.mobile.vendor.example/download/" + req.p("appkey", "app") + ".apk\"}");
        });
        // TokenUploader (GET): userid, token; the last token of each user is kept
        s.on("/analysisApi/uploadToken.shtm", req -> {
            if (!signed(req, req.p("time", "") + SALT)) return denied();
            if (req.p("userid", "").isEmpty()) return code("0", "用户为空");
            record(s, "uploadToken", req);
            map(s, "stats.tokens").put(req.p("userid"), req.p("token", ""));
            return code("1", "提交成功");
        });
        // MemberLevelUploader (GET): deviceid, memberLevel
        s.on("/analysisApi/updateAppMemberLevel.shtm", req -> {
            if (!signed(req, req.p("appkey", "") + req.p("memberLevel", "") + req.p("deviceid", "")
                    + req.p("time", "") + SALT)) return denied();
            record(s, "updateAppMemberLevel", req);
            map(s, "stats.memberLevels").put(req.p("deviceid", ""), req.p("memberLevel", ""));
            return code("1", "提交成功");
        });
        // UseTimeUploader (GET): deviceid, totaltime (seconds), added up per device
        s.on("/analysisApi/uploadUseTime.shtm", req -> {
            if (!signed(req, req.p("time", "") + SALT)) return denied();
            long secs;
            try {
                secs = Long.parseLong(req.p("totaltime", ""));
            } catch (NumberFormatException e) {
                return code("0", "时长格式错误");
            }
            record(s, "uploadUseTime", req);
            map(s, "stats.useTime").merge(req.p("deviceid", ""), String.valueOf(secs),
                    (a, b) -> String.valueOf(Long.parseLong(a) + Long.parseLong(b)));
            return code("1", "提交成功");
        });
        // UserRegisterUploader (POST form): uid, memberid, channelID, appKey
        s.on("/analysisApi/user/insertUser.shtm", req -> {
            if (!signed(req, req.p("uid", "") + req.p("channelID", "") + req.p("appKey", "") + req.p("time", "")
                    + PKEY_SALT)) return denied();
            record(s, "insertUser", req);
            return code("1", "提交成功");
        });
        // SessionTimer (GET): uid, mid, sid; code 0 once the member server (FrameEndpoints) no longer has this
        // device among the account's logged-in devices, e.g. a login elsewhere chose it (changeMid.php);
        // code 2 (with the username) while the account has a warning its warning page has not shown yet
        s.on("/mobilewap/wap/moniexam/login/checkLogin.shtm", req -> {
            if (!signed(req, req.p("uid", "") + req.p("mid", "") + req.p("time", "") + PKEY_SALT)) return denied();
            record(s, "checkLogin", req);
            @SuppressWarnings("unchecked")
            Map<String, FrameEndpoints.User> users = (Map<String, FrameEndpoints.User>) s.state.get("frame.users");
            for (FrameEndpoints.User u : users.values()) {
                if (u.uid.equals(req.p("uid")) && u.devices.containsKey(req.p("mid", ""))) {
                    return u.warning == null ? code("1", "登录有效") : StubServer.Res.json(
                            "{\"code\":\"2\",\"msg\":\"账号警告\",\"username\":\"" + u.name + "\"}");
                }
            }
            return code("0", "您的账号已在其他设备登录，您已被迫下线");
        });
        // UserWarningWebActivity (WebView, GET): uid, userName, version, time, pkey; the account's warning as a
        // page whose button calls the app's exam.close(); once shown, the warning is done
        s.on("/mobilewap/wap/moniexam/login/logWarning.shtm", req -> {
            if (!signed(req, req.p("uid", "") + "1" + req.p("version", "") + req.p("time", "") + PKEY_SALT)) return denied();
            @SuppressWarnings("unchecked")
            Map<String, FrameEndpoints.User> users = (Map<String, FrameEndpoints.User>) s.state.get("frame.users");
            String text = "您的账号没有警告";
            for (FrameEndpoints.User u : users.values()) {
                if (u.uid.equals(req.p("uid")) && u.warning != null) {
                    text = u.warning;
                    u.warning = null;
                }
            }
            return StubServer.Res.text("text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>账号警告</title>"
                    + "</head><body><p>" + req.p("userName", "") + "：" + text
                    + "</p><button onclick=\"exam.close()\">我知道了</button></body></html>");
        });
    }

    /** The parameters of each upload received on a path, by its short name (e.g. "uploadToken"). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> received(StubServer s, String name) {
        return (List<Map<String, String>>) s.state.computeIfAbsent("stats." + name,
                k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
    }

    private static void record(StubServer s, String name, StubServer.Req req) {
        received(s, name).add(new LinkedHashMap<>(req.params));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(StubServer s, String key) {
        return (Map<String, String>) s.state.computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>());
    }

    private static List<String> lines(String name) throws Exception {
        List<String> out = new ArrayList<>();
        for (String line : StubServer.data(name).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.trim());
        }
        return out;
    }

    private static boolean signed(StubServer.Req req, String plain) throws Exception {
        return md5(plain).equals(req.p("pkey"));
    }

    private static StubServer.Res code(String code, String msg) {
        return StubServer.Res.json("{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}");
    }

    private static StubServer.Res denied() {
        return code("-1", "校验失败");
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
