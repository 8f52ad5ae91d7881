package com.obdera.stub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Knowledge points, course videos and scan questions (data in stubs/data/scan/*.tsv): point search,
 * point analysis, related books, courses, video address with a free quota per user, whether a board
 * takes questions, the essential questions of a point or question, question upload (listed afterwards),
 * scan result of a code page, question analysis, and the course videos (data/scan/course.mp4, a
 * one-second 16x16 H.264 MP4).
 */
public class ScanEndpoints {

    /** Free course videos a user may watch before buying. */
    static final int FREE_VIDEOS = 3;

    /** Remaining free videos per user id. */
    static final Map<String, Integer> freeLeft = new ConcurrentHashMap<>();
    /** Questions asked through the app: kind, id, faqID, topicID, boardID, content, answer, answerer, user, time. */
    static final List<String[]> asked = new CopyOnWriteArrayList<>();
    static final Map<String, AtomicInteger> scans = new ConcurrentHashMap<>();
    static final AtomicInteger nextId = new AtomicInteger(90000);

    public static void register(StubServer s) throws IOException {
        s.on("/newApi/scan/searchPoint.shtm", ScanEndpoints::searchPoint);
        s.on("/newApi/scan/getPointAnalysis.shtm", req -> {
            String[] p = find(rows("points"), 0, req.p("pointid"));
            return p == null ? json("{\"code\":0,\"msg\":\"知识点不存在\"}")
                    : json("{\"code\":1,\"pointDescribe\":" + q(p[9]) + "}");
        });
        s.on("/newApi/scan/getRecommBooks.shtm", ScanEndpoints::recommBooks);
        s.on("/newApi/scan/getCourseList.shtm", ScanEndpoints::courses);
        s.on("/newApi/scan/getVideoUrl.shtm", ScanEndpoints::videoUrl);
        s.on("/newApi/scan/checkSupportAsk.shtm", ScanEndpoints::checkSupportAsk);
        s.on("/newApi/scan/getPointFaqList.shtm", req -> faqList("point", req.p("pointID"), req));
        s.on("/newApi/scan/getQuestionFaqList.shtm", req -> faqList("question", req.p("questionID"), req));
        s.on("/newApi/scan/saveFaq.shtm", ScanEndpoints::saveFaq);
        s.on("/newApi/scan/getScanResult.shtm", ScanEndpoints::scanResult);
        s.on("/newApi/scan/getQuestionAnalysis.shtm", ScanEndpoints::questionAnalysis);
        // AvPlayerUi (through EncodeProxy): each course's video address serves the sample video
        for (String[] c : rows("courses")) {
            s.on(java.net.URI.create(c[9]).getPath(), req -> {
                StubServer.Res r = new StubServer.Res();
                r.type = "video/mp4";
                r.body = java.nio.file.Files.readAllBytes(new java.io.File(StubServer.DATA, "scan/course.mp4").toPath());
                return r;
            });
        }
    }

    static StubServer.Res searchPoint(StubServer.Req req) throws IOException {
        String name = req.p("pointName", "");
        int start = Integer.parseInt(req.p("rowNumStart", "1"));
        int end = Integer.parseInt(req.p("rowNumEnd", String.valueOf(start + 4)));
        List<String[]> hits = new ArrayList<>();
        for (String[] p : rows("points")) {
            if (p[4].contains(name)) hits.add(p);
        }
        List<String> points = new ArrayList<>(), teachers = new ArrayList<>();
        for (int i = start; i <= end && i <= hits.size(); i++) {
            String[] p = hits.get(i - 1);
            points.add(pointJson(p));
            teachers.add("{\"pointID\":" + p[0] + ",\"teacherList\":" + q(p[8]) + "}");
        }
        // code 2: nothing (more) found
        return json("{\"code\":" + (points.isEmpty() ? 2 : 1) + ",\"pointList\":[" + String.join(",", points)
                + "],\"pointTeachList\":[" + String.join(",", teachers) + "]}");
    }

    static String pointJson(String[] p) throws IOException {
        return "{\"pointName\":" + q(p[4]) + ",\"boardID\":" + p[1] + ",\"createTime\":\"2024-01-10 09:00:00\",\"courseID\":"
                + p[3] + ",\"faqCnt\":" + faqs("point", p[0]).size() + ",\"pointLevel\":" + p[6] + ",\"pointID\":" + p[0]
                + ",\"chapterID\":" + p[2] + ",\"ebookCnt\":" + all(rows("books"), 0, p[0]).size() + ",\"pointYear\":" + p[5]
                + ",\"courseName\":" + q(p[7]) + ",\"courseCnt\":" + all(rows("courses"), 0, p[0]).size() + "}";
    }

    static StubServer.Res recommBooks(StubServer.Req req) throws IOException {
        List<String[]> books = all(rows("books"), 0, req.p("pointID"));
        int start = Integer.parseInt(req.p("startIndex", "1")), end = Integer.parseInt(req.p("endIndex", "10"));
        List<String> items = new ArrayList<>();
        for (int i = start; i <= end && i <= books.size(); i++) {
            String[] b = books.get(i - 1);
            items.add("{\"productID\":" + q(b[1]) + ",\"classID\":" + q(b[2]) + ",\"productName\":" + q(b[3]) + ",\"price\":" + q(b[4])
                    + ",\"initPrice\":" + q(b[5]) + ",\"accountRat\":" + q(b[6]) + ",\"accountSal\":" + q(b[7]) + ",\"uidCnt\":"
                    + q(b[8]) + ",\"picPath\":" + q(b[9]) + "}");
        }
        if (items.isEmpty()) return json("{\"code\":\"0\",\"msg\":\"暂无相关图书\"}");
        return json("{\"code\":\"1\",\"productDetailList\":[" + String.join(",", items) + "]}");
    }

    static int freeLeft(String uid) {
        return freeLeft.computeIfAbsent(uid == null ? "" : uid, k -> FREE_VIDEOS);
    }

    static StubServer.Res courses(StubServer.Req req) throws IOException {
        String uid = req.p("uid", "");
        List<String> ids = Arrays.asList(req.p("pointidStr", "").split(","));
        List<String> items = new ArrayList<>();
        int row = 0;
        for (String[] c : rows("courses")) {
            if (!ids.contains(c[0])) continue;
            items.add("{\"cwareImg\":\"\",\"rownum\":" + (++row) + ",\"VideoID\":" + c[1] + ",\"innerCwareID\":" + c[2]
                    + ",\"TeacherList\":" + q(c[4]) + ",\"VideoLen\":" + c[5] + ",\"IsMobileClass\":1,\"VideoName\":" + q(c[3])
                    + ",\"CYearName\":" + q(c[6]) + ",\"pointID\":" + c[0] + ",\"cwareHomeName\":" + q(c[7])
                    + ",\"timeStart\":\"0\",\"paystas\":" + (bought(c, uid) ? 1 : 0) + "}");
        }
        return json("{\"code\":1,\"videocount\":" + freeLeft(uid) + ",\"cwarecount\":" + items.size()
                + ",\"skipurl\":\"\",\"cwareList\":[" + String.join(",", items) + "]}");
    }

    static boolean bought(String[] course, String uid) {
        return !uid.isEmpty() && Arrays.asList(course[8].split(",")).contains(uid);
    }

    /** code 2: bought, no quota used; code 1: a free view, the quota left in freeCount; -1: quota used up. */
    static StubServer.Res videoUrl(StubServer.Req req) throws IOException {
        String uid = req.p("userID", "");
        String[] c = null;
        for (String[] r : rows("courses")) {
            if (r[1].equals(req.p("videoID")) && r[2].equals(req.p("innerCwareID"))) c = r;
        }
        if (c == null) return json("{\"code\":0,\"msg\":\"视频不存在\"}");
        String video = "\"videoInfo\":{\"videourl\":" + q(c[9]) + "}";
        if (bought(c, uid)) return json("{\"code\":2," + video + "}");
        int left = freeLeft(uid);
        if (left <= 0) return json("{\"code\":-1,\"msg\":\"免费观看次数已用完，请购买课程\"}");
        freeLeft.put(uid, left - 1);
        return json("{\"code\":1,\"freeCount\":\"" + (left - 1) + "\"," + video + "}");
    }

    static StubServer.Res checkSupportAsk(StubServer.Req req) throws IOException {
        String board = req.p("boardID", "0");
        String extra = "";
        if ("0".equals(board) && req.p("pointID") != null) {
            String[] p = find(rows("points"), 0, req.p("pointID"));
            if (p != null) {
                board = p[1];
                extra = ",\"boardID\":\"" + board + "\"";
            }
        }
        String[] b = find(rows("boards"), 0, board);
        boolean open = b != null && "1".equals(b[1]);
        return json("{\"code\":\"" + (open ? 1 : 0) + "\",\"msg\":" + q(open ? "" : "该科目暂不支持提问") + extra + "}");
    }

    static List<String[]> faqs(String kind, String id) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String[] f : rows("faqs")) {
            if (f[0].equals(kind) && f[1].equals(id)) list.add(f);
        }
        for (String[] f : asked) {
            if (f[0].equals(kind) && f[1].equals(id)) list.add(f);
        }
        return list;
    }

    static StubServer.Res faqList(String kind, String id, StubServer.Req req) throws IOException {
        List<String[]> list = faqs(kind, id);
        int start = Integer.parseInt(req.p("startIndex", "1")), end = Integer.parseInt(req.p("endIndex", "10"));
        List<String> items = new ArrayList<>();
        for (int i = start; i <= end && i <= list.size(); i++) {
            String[] f = list.get(i - 1);
            items.add("{\"faqID\":" + q(f[2]) + ",\"content\":" + q(f[5]) + ",\"title\":" + q(f[5]) + ",\"categoryID\":\"1\",\"topicID\":"
                    + q(f[3]) + ",\"boardID\":" + q(f[4]) + ",\"answer\":" + q(f[6]) + ",\"answerTime\":" + q(f[9])
                    + ",\"answererName\":" + q(f[7]) + ",\"isAnswer\":\"" + (f[6].isEmpty() ? 0 : 1) + "\",\"userName\":" + q(f[8]) + "}");
        }
        return json("{\"code\":\"" + (items.isEmpty() ? 2 : 1) + "\",\"EssentialFaqList\":[" + String.join(",", items) + "]}");
    }

    static StubServer.Res saveFaq(StubServer.Req req) {
        String uid = req.p("uid", "");
        if (uid.isEmpty()) return json("{\"code\":\"0\",\"msg\":\"请先登录\"}");
        if (req.p("content", "").isEmpty()) return json("{\"code\":\"0\",\"msg\":\"问题内容不能为空\"}");
        String kind = "2".equals(req.p("qpFlag")) ? "point" : "question";
        String id = req.p("pointID", req.p("questionID", ""));
        String topic = req.p("topicID");
        if (topic != null) {
            // a question asked again joins its topic
            for (String[] f : asked) {
                if (f[3].equals(topic)) { kind = f[0]; id = f[1]; }
            }
        }
        String faqId = String.valueOf(nextId.incrementAndGet());
        if (topic == null) topic = String.valueOf(nextId.incrementAndGet());
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        asked.add(new String[] {kind, id, faqId, topic, req.p("boardID", ""), req.p("content"), "", "", req.p("userName", ""), ""});
        // the user's own question list (我的问答) lists it too, under the title the app sent
        ExamFaqEndpoints.asked.add(new String[] {uid, faqId, topic, "", req.p("title", ""), "", "", "", "", "", req.p("content"), "",
                "question".equals(kind) ? id : "", "", "", "", "", "0", "", "", time, ""});
        return json("{\"code\":\"1\",\"topicID\":" + q(topic) + ",\"faqID\":" + q(faqId) + ",\"createTime\":" + q(time) + "}");
    }

    static StubServer.Res scanResult(StubServer.Req req) throws IOException {
        String guid = req.p("guid", ""), page = req.p("pageid", "");
        String[] pg = null;
        for (String[] r : rows("pages")) {
            if (r[0].equals(guid) && r[1].equals(page)) pg = r;
        }
        if (pg == null) return json("{\"code\":0,\"msg\":\"未找到扫描内容\"}");
        int count = scans.computeIfAbsent(guid + "/" + page, k -> new AtomicInteger()).incrementAndGet();
        List<String> questions = new ArrayList<>(), points = new ArrayList<>();
        for (String qid : pg[4].split(",")) {
            String[] qu = find(rows("questions"), 0, qid);
            if (qu == null) continue;
            questions.add("{\"content\":" + q(qu[4]) + ",\"quesTypeID\":" + qu[2] + ",\"createTime\":\"2024-01-10 09:00:00\",\"quesviewtype\":"
                    + qu[2] + ",\"status\":1,\"questionID\":" + qu[0] + ",\"score\":" + qu[3] + ",\"answer\":" + q(qu[5])
                    + ",\"analysis\":" + q(qu[6]) + ",\"boardID\":" + qu[1] + "}");
        }
        for (String pid : pg[5].split(",")) {
            String[] p = find(rows("points"), 0, pid);
            if (p != null) points.add(pointJson(p));
        }
        return json("{\"code\":1,\"page\":" + page + ",\"pageCount\":" + pg[3] + ",\"scanningCount\":" + count + ",\"bookname\":"
                + q(pg[2]) + ",\"paperList\":[],\"questionList\":[" + String.join(",", questions) + "],\"pointList\":["
                + String.join(",", points) + "]}");
    }

    static StubServer.Res questionAnalysis(StubServer.Req req) throws IOException {
        String[] qu = find(rows("questions"), 0, req.p("questionid"));
        if (qu == null) return json("{\"code\":0,\"msg\":\"试题不存在\"}");
        List<String> related = new ArrayList<>();
        for (String pid : qu[11].split(",")) {
            String[] p = find(rows("points"), 0, pid);
            if (p == null) continue;
            related.add("{\"pointname\":" + q(p[4]) + ",\"pointid\":" + p[0] + ",\"pointYear\":" + p[5] + ",\"courseid\":" + p[3]
                    + ",\"analysis\":" + q(p[9]) + ",\"pointlevel\":" + p[6] + ",\"boardID\":\"" + p[1] + "\"}");
        }
        return json("{\"code\":1,\"Analysist\":" + q(qu[6]) + ",\"fallibilityOption\":" + q(qu[7]) + ",\"DoQuestionCount\":" + qu[8]
                + ",\"answer\":" + q(qu[5]) + ",\"Accuracy\":" + q(qu[9]) + (qu[10].isEmpty() ? "" : ",\"parentQuestion\":{\"content\":"
                + q(qu[10]) + "}") + (related.isEmpty() ? "" : ",\"ralatePoint\":[" + String.join(",", related) + "]") + "}");
    }

    /** Rows of stubs/data/scan/NAME.tsv, without the comment line; "-" stands for an empty field. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.data("scan/" + name + ".tsv").split("\n")) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) if ("-".equals(f[i])) f[i] = "";
            rows.add(f);
        }
        return rows;
    }

    static String[] find(List<String[]> rows, int col, String value) {
        for (String[] r : rows) if (r[col].equals(value)) return r;
        return null;
    }

    static List<String[]> all(List<String[]> rows, int col, String value) {
        List<String[]> list = new ArrayList<>();
        for (String[] r : rows) if (r[col].equals(value)) list.add(r);
        return list;
    }

    static StubServer.Res json(String s) {
        return StubServer.Res.json(s);
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
