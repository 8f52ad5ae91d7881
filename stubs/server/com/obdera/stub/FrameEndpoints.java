package com.obdera.stub;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Framework paths (com.obdera.frame / com.obdera.download): the member server (login, registration,
 * name check, change of device), the download-host lookups and a ranged file download.
 * Accounts start from data/frame/users.txt; users registered here are kept in the server's state and
 * can log in. Settings (device limit, download hosts, sample size, newest version) come from
 * data/frame/server.properties.
 */
public class FrameEndpoints {

    /** An account of the member server. */
    public static class User {
        public String name, password, realName, mobile, uid;
        /** The member server's warning to the account (users.txt's 6th column), until its warning page is shown. */
        public volatile String warning;
        /** Devices the account is logged in on: mid → device name, oldest first. */
        public final Map<String, String> devices = new LinkedHashMap<>();
    }

    /** The Range headers the download path received, in order (tests look at them). */
    public static final List<String> ranges = new CopyOnWriteArrayList<>();

    /** The log texts LogUploadRequest sent, in order. */
    public static final List<String> logs = new CopyOnWriteArrayList<>();

    private static Properties props;

    public static void register(StubServer s) throws IOException {
        props = new Properties();
        props.load(new StringReader(StubServer.data("frame/server.properties")));
        Map<String, User> users = new ConcurrentHashMap<>();
        for (String line : StubServer.data("frame/users.txt").split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            User u = new User();
            u.name = f[0];
            u.password = f[1];
            u.realName = f[2];
            u.mobile = f[3];
            u.uid = f[4];
            u.warning = f.length > 5 ? f[5] : null;
            users.put(u.name, u);
        }
        s.state.put("frame.users", users);

        // LoginRequest: POST courseapi + USER_LOGIN, the form in the body, JSON
        s.on("/newApi/member/login.shtm", req -> login(users, req));
        // RegisterRequest: POST courseapi + USER_REGISTER, XML
        s.on("/newApi/member/register.shtm", req -> register(users, req));
        // CheckUserExistRequest: GET http://portal.example/api/index.php?cmd=ucChkExist, XML
        s.on("/api/index.php", req -> {
            boolean taken = "ucChkExist".equals(req.p("cmd")) && users.containsKey(req.p("username", "").trim());
            return StubServer.Res.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><code>" + (taken ? "-2" : "1")
                    + "</code><msg>" + (taken ? "用户名已存在" : "用户名可以使用") + "</msg><count>" + (taken ? 1 : 0)
                    + "</count><domainlist>" + (taken ? props.getProperty("domain", "@med66.example") : "")
                    + "</domainlist></root>");
        });
        // ChangeMidRequest: POST http://portal.example/interface/changeMid.php: the chosen device is logged out
        s.on("/interface/changeMid.php", req -> {
            User u = byUid(users, req.p("ssouid"));
            boolean done = u != null && u.devices.remove(req.p("mid", "")) != null;
            return StubServer.Res.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><code>" + (done ? "1" : "-1")
                    + "</code><msg>" + (done ? "设备已下线" : "没有该设备") + "</msg></root>");
        });
        // BaseFileDownloader.fetchServerIp: download hosts to use when the file's own host fails
        s.on("/analysisApi/getDownIp.shtm", req -> StubServer.Res.json(
                "{\"code\":1,\"ip\":\"" + props.getProperty("downIp") + "\"}"));
        s.on("/analysisApi/getServerIP.shtm", req -> StubServer.Res.json(
                "{\"code\":1,\"serverIp\":\"" + props.getProperty("serverIp") + "\"}"));
        // a file for the multi-thread downloader; hosts named dead.* are down
        s.on("/down/sample.zip", req -> req.host != null && req.host.startsWith("dead.")
                ? status(503) : ranged(req, sampleBytes()));
        // the same file from a server that ignores Range and always answers 200 with the whole file
        s.on("/down/sample-norange.zip", req -> {
            ranges.add("ignored");
            StubServer.Res r = new StubServer.Res();
            r.type = "application/octet-stream";
            r.body = sampleBytes();
            return r;
        });
        // LogUploadRequest: a log text is stored
        s.on("/analysisApi/log/insertLog.shtm", req -> {
            logs.add(req.p("content", ""));
            return StubServer.Res.json("{\"code\":\"1\",\"msg\":\"上传成功\"}");
        });
        // OfflineUseTimeRequest: analysisapi + OFFLINE_USE_TIME, the offline time allowed
        s.on("/analysisApi/uploadOfflineUseTime.shtm", req -> StubServer.Res.json("{\"code\":\"1\",\"result\":\""
                + props.getProperty("offlineUseTime") + "\",\"msg\":\"\"}"));
        // UpdateChecker: the newest version
        s.on("/analysisApi/getUpdateInfo.shtm", req -> StubServer.Res.json("{\"code\":\"1\",\"versionCode\":"
                + props.getProperty("versionCode") + ",\"versionName\":\"" + props.getProperty("versionName")
                + "\",\"downloadUrl\":\"" + props.getProperty("downloadUrl") + "\",\"info\":\""
                + props.getProperty("info") + "\"}"));
    }

    private static StubServer.Res login(Map<String, User> users, StubServer.Req req) {
        if (!"POST".equals(req.method)) return status(405);
        User u = users.get(req.p("username", ""));
        if (u == null) return StubServer.Res.json("{\"code\":\"-5\",\"msg\":\"用户不存在\"}");
        if (!u.password.equals(req.p("passwd"))) return StubServer.Res.json("{\"code\":\"-1\",\"msg\":\"密码错误\"}");
        String mid = req.p("mid", "");
        if (mid.isEmpty()) return StubServer.Res.json("{\"code\":\"-18\",\"msg\":\"设备信息错误\"}");
        synchronized (u) {
            if (!u.devices.containsKey(mid) && u.devices.size() >= Integer.parseInt(props.getProperty("deviceLimit"))) {
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, String> d : u.devices.entrySet()) {
                    if (list.length() > 0) list.append(',');
                    list.append("{\"mname\":\"").append(d.getValue()).append("\",\"mid\":\"").append(d.getKey()).append("\"}");
                }
                return StubServer.Res.json("{\"code\":\"-12\",\"msg\":\"登录设备已达上限\",\"ssouid\":\"" + u.uid
                        + "\",\"username\":\"" + u.name + "\",\"mlist\":[" + list + "]}");
            }
            u.devices.put(mid, req.p("mname", "android"));
        }
        return StubServer.Res.json("{\"code\":\"0\",\"ssouid\":\"" + u.uid + "\",\"sid\":\"" + UUID.randomUUID().toString().replace("-", "")
                + "\",\"username\":\"" + u.name + "\",\"fullname\":\"" + u.realName + "\",\"iconUrl\":\""
                + ShelfEndpoints.userAvatars.getOrDefault(u.uid, "") + "\",\"mobilePhone\":\""
                + u.mobile + "\",\"email\":\"\",\"schoolID\":\"\",\"notify\":\"\"}");
    }

    private static StubServer.Res register(Map<String, User> users, StubServer.Req req) {
        String name = req.p("username", "").trim();
        String code;
        User u = null;
        if (name.isEmpty() || req.p("passwd", "").isEmpty()) {
            code = "-1";
        } else {
            synchronized (users) {
                if (users.containsKey(name)) {
                    code = "-2";
                } else {
                    u = new User();
                    u.name = name;
                    u.password = req.p("passwd");
                    u.realName = req.p("realname", "");
                    u.mobile = req.p("mobile", "");
                    u.uid = String.valueOf(1000001 + users.size());
                    users.put(name, u);
                    code = "0";
                }
            }
        }
        return StubServer.Res.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><code>" + code + "</code><ssouid>"
                + (u == null ? "" : u.uid) + "</ssouid><sid>" + (u == null ? "" : UUID.randomUUID().toString().replace("-", ""))
                + "</sid></root>");
    }

    private static User byUid(Map<String, User> users, String uid) {
        for (User u : users.values()) if (u.uid.equals(uid)) return u;
        return null;
    }

    private static StubServer.Res status(int code) {
        StubServer.Res r = StubServer.Res.text("text/plain", "unavailable");
        r.status = code;
        return r;
    }

    /** The sample download: data/frame/sample.txt repeated to sampleSize bytes. */
    public static byte[] sampleBytes() throws IOException {
        if (props == null) StubServer.start();
        byte[] unit = StubServer.data("frame/sample.txt").getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[Integer.parseInt(props.getProperty("sampleSize"))];
        for (int i = 0; i < out.length; i++) out[i] = unit[i % unit.length];
        return out;
    }

    /**
     * Answers a GET for a file: without Range the whole file (200); with "Range: bytes=a-b" the bytes
     * asked for (206, end clamped to the file), or 416 when the start is past the end. Other areas may
     * serve their files through this too.
     */
    public static StubServer.Res ranged(StubServer.Req req, byte[] file) {
        StubServer.Res r = new StubServer.Res();
        r.type = "application/octet-stream";
        r.headers.put("Accept-Ranges", "bytes");
        List<String> h = req.headers == null ? null : req.headers.get("Range");
        String range = h == null || h.isEmpty() ? null : h.get(0);
        ranges.add(String.valueOf(range));
        if (range == null || !range.startsWith("bytes=")) {
            r.body = file;
            return r;
        }
        String[] se = range.substring(6).split("-", -1);
        long start = se[0].isEmpty() ? file.length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
        long end = se[0].isEmpty() || se[1].isEmpty() ? file.length - 1 : Math.min(Long.parseLong(se[1]), file.length - 1);
        if (start >= file.length || start > end) {
            r.status = 416;
            r.headers.put("Content-Range", "bytes */" + file.length);
            return r;
        }
        r.status = 206;
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        r.body = Arrays.copyOfRange(file, (int) start, (int) end + 1);
        return r;
    }

    /** The Range headers received since the last call, then forgets them. */
    public static List<String> takeRanges() {
        List<String> l = new ArrayList<>(ranges);
        ranges.clear();
        return l;
    }
}
