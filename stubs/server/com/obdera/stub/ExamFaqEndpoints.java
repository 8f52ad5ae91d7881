package com.obdera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Exam practice and the questions users ask about books (data in stubs/data/exam/*.tsv and
 * stubs/data/faq/faqs.tsv): a user's exam books with chapters, sections and question counts, the
 * questions of a chapter or section, exercise records (wrong answers become the question's error
 * history), deleting favourites/mistakes, the user's question list, asking (listed afterwards with its
 * ids), marking answers read, the count of unread answers per book, and removing a book from the shelf.
 */
public class ExamFaqEndpoints {

    /** Exercise records as received: user id, questionList JSON. */
    public static final List<String[]> records = new CopyOnWriteArrayList<>();
    /** Wrong answers per "uid|questionID": {answer, time}. */
    public static final Map<String, List<String[]>> errors = new ConcurrentHashMap<>();
    /** Question ids a user deleted from favourites/mistakes, per "uid|ebookID". */
    public static final Map<String, Set<String>> deleted = new ConcurrentHashMap<>();
    /** Questions asked through the app, in the column order of faq/faqs.tsv. */
    public static final List<String[]> asked = new CopyOnWriteArrayList<>();
    /** faqIDs whose answers were read. */
    public static final Set<String> read = ConcurrentHashMap.newKeySet();
    static final AtomicInteger nextId = new AtomicInteger(71000);
    /** Books removed from the user's shelf (DeleteBookRequester), per sid. */
    public static final Map<String, Set<String>> deletedBooks = new ConcurrentHashMap<>();

    public static void register(StubServer s) {
        s.on("/newApi/bookshop/getEbookQues.shtm", ExamFaqEndpoints::examBooks);
        s.on("/newApi/bookshop/getEbookQuesByChapter.shtm", ExamFaqEndpoints::questions);
        s.on("/mobile/bookshop/saveEBookQuesExercises.shtm", ExamFaqEndpoints::saveExercises);
        s.on("/newApi/bookshop/getQuesErrorRecord.shtm", ExamFaqEndpoints::errorRecord);
        s.on("/newApi/bookshop/delUserQues.shtm", ExamFaqEndpoints::deleteQuestions);
        s.on("/newApi/bookshop/faq/getQueListByUid.shtm", ExamFaqEndpoints::faqList);
        s.on("/newApi/bookshop/faq/saveEbookFaq.shtm", ExamFaqEndpoints::saveFaq);
        s.on("/newApi/bookshop/faq/updateReadStaus.shtm", ExamFaqEndpoints::markRead);
        s.on("/newApi/bookshop/faq/getFaqCnt.shtm", ExamFaqEndpoints::faqCount);
        s.on("/newApi/bookshop/delUserBook.shtm", ExamFaqEndpoints::deleteBook);
    }

    /**
     * The shop's books the user owns (bought, ordered on the shelf, taken with a card) that have
     * questions; the exam data is keyed on the shop's book ids.
     */
    static StubServer.Res examBooks(StubServer.Req req) throws Exception {
        String uid = req.p("uid", "");
        if (uid.isEmpty()) return json(new JSONObject().put("code", "0").put("msg", "请先登录"));
        JSONArray books = new JSONArray();
        for (String[] b : ShopEndpoints.books.values()) {
            if (!ShopEndpoints.bought(uid).contains(b[0])) continue;
            if (req.p("ebookID") != null && !req.p("ebookID").equals(b[0])) continue;
            JSONArray chapters = new JSONArray();
            int bookCount = 0;
            JSONObject chapter = null;
            for (String[] sec : rows("exam/sections")) {
                if (!sec[0].equals(b[0])) continue;
                if (chapter == null || !chapter.getString("chapterID").equals(sec[1])) {
                    chapter = new JSONObject().put("chapterID", sec[1]).put("chapterName", sec[2]).put("quesCnt", 0)
                            .put("sectionList", new JSONArray());
                    chapters.put(chapter);
                }
                int n = 0;
                for (String[] q : rows("exam/questions")) if (q[3].equals(sec[3])) n++;
                chapter.getJSONArray("sectionList").put(new JSONObject().put("sectionID", sec[3])
                        .put("sectionName", sec[4]).put("quesCnt", n));
                chapter.put("quesCnt", chapter.getInt("quesCnt") + n);
                bookCount += n;
            }
            if (bookCount == 0) continue;
            books.put(new JSONObject().put("ebookID", b[0]).put("ebookName", b[2]).put("ebookIcon", b[6])
                    .put("quesCnt", bookCount).put("chapterList", chapters));
        }
        return json(new JSONObject().put("code", "1").put("ebookList", books));
    }

    static StubServer.Res questions(StubServer.Req req) throws Exception {
        String book = req.p("ebookID", ""), chapter = req.p("chapterID", ""), section = req.p("sectionID", "");
        JSONArray list = new JSONArray();
        for (String[] q : rows("exam/questions")) {
            if (!q[1].equals(book) || !(section.isEmpty() ? q[2].equals(chapter) : q[3].equals(section))) continue;
            JSONArray options = new JSONArray();
            String[] opts = q[12].split("\\|");
            for (int i = 0; i < opts.length; i++) {
                String[] o = opts[i].split(":", 2);
                options.put(new JSONObject().put("quesValue", o[0]).put("quesOption", o[1]).put("sequence", String.valueOf(i + 1)));
            }
            list.put(new JSONObject().put("questionID", q[0]).put("ebookID", q[1]).put("chapterID", q[2])
                    .put("sectionID", q[3]).put("quesTypeID", q[4]).put("quesViewType", q[5]).put("questionType", q[6])
                    .put("quesTypeIndex", q[7]).put("score", q[8]).put("content", q[9]).put("answer", q[10])
                    .put("analysis", q[11]).put("sequence", String.valueOf(list.length() + 1)).put("optionList", options));
        }
        return json(new JSONObject().put("code", list.length() > 0 ? "1" : "0").put("questionList", list));
    }

    static StubServer.Res saveExercises(StubServer.Req req) throws Exception {
        String uid = req.p("userID", "");
        if (uid.isEmpty() || req.p("questionList") == null) return json(new JSONObject().put("code", "0").put("msg", "参数错误"));
        JSONArray papers = new JSONObject(req.p("questionList")).getJSONArray("paperScores");
        for (int i = 0; i < papers.length(); i++) {
            JSONObject paper = papers.getJSONObject(i);
            JSONArray answers = paper.getJSONArray("answers");
            for (int j = 0; j < answers.length(); j++) {
                JSONObject a = answers.getJSONObject(j);
                String[] q = find(rows("exam/questions"), 0, a.getString("questionID"));
                if (q != null && !q[10].equals(a.getString("userAnswer"))) {
                    errors.computeIfAbsent(uid + "|" + q[0], k -> new CopyOnWriteArrayList<>())
                            .add(new String[] { a.getString("userAnswer"), paper.optString("createTime", now()) });
                }
            }
        }
        records.add(new String[] { uid, req.p("questionList") });
        return json(new JSONObject().put("code", "1"));
    }

    static StubServer.Res errorRecord(StubServer.Req req) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] e : errors.getOrDefault(req.p("userID", "") + "|" + req.p("questionID", ""), new ArrayList<>())) {
            list.put(new JSONObject().put("userAnswer", e[0]).put("time", e[1]));
        }
        return json(new JSONObject().put("code", "1").put("msg", "").put("errorList", list));
    }

    static StubServer.Res deleteQuestions(StubServer.Req req) throws Exception {
        String uid = req.p("uid", ""), ids = req.p("questionID", "");
        if (uid.isEmpty() || ids.isEmpty()) return json(new JSONObject().put("code", "0").put("msg", "参数错误"));
        Set<String> set = deleted.computeIfAbsent(uid + "|" + req.p("ebookID", ""), k -> ConcurrentHashMap.newKeySet());
        for (String id : ids.split(",")) set.add(id);
        return json(new JSONObject().put("code", "1"));
    }

    /** A book the shop knows leaves the shelf of the signed-in user (sid); others are refused. */
    static StubServer.Res deleteBook(StubServer.Req req) throws Exception {
        String sid = req.p("sid", ""), book = req.p("bookID", "");
        if (sid.isEmpty() || req.p("pkey", "").isEmpty() || !ShopEndpoints.books.containsKey(book)) {
            return json(new JSONObject().put("code", "0").put("msg", "参数错误"));
        }
        deletedBooks.computeIfAbsent(sid, k -> ConcurrentHashMap.newKeySet()).add(book);
        return json(new JSONObject().put("code", "1"));
    }

    /** The user's questions: those in faq/faqs.tsv and those asked since the server started. */
    static List<String[]> faqs(String uid) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String[] f : rows("faq/faqs")) if (f[0].equals(uid)) list.add(f);
        for (String[] f : asked) if (f[0].equals(uid)) list.add(f);
        return list;
    }

    static StubServer.Res faqList(StubServer.Req req) throws Exception {
        String uid = req.p("uid", "");
        if (uid.isEmpty()) return json(new JSONObject().put("code", "0").put("msg", "请先登录"));
        JSONArray list = new JSONArray();
        for (String[] f : faqs(uid)) {
            list.put(new JSONObject().put("faqID", f[1]).put("topicID", f[2]).put("productID", f[3])
                    .put("productName", f[4]).put("title", f[4]).put("chapterID", f[5]).put("chapterName", f[6])
                    .put("sectionID", f[7]).put("selectionName", f[8]).put("faqFlag", f[9]).put("content", f[10])
                    .put("pointContext", f[11]).put("questionID", f[12]).put("startPtag", f[13])
                    .put("startPosition", f[14]).put("endPtag", f[15]).put("endPosition", f[16]).put("isAnswer", f[17])
                    .put("answer1", f[18]).put("answerer", f[19]).put("createTime", f[20]).put("answerTime", f[21])
                    .put("isTopic", "1").put("isRead", read.contains(f[1]) ? "1" : "0"));
        }
        return json(new JSONObject().put("code", "1").put("faqList", list));
    }

    static StubServer.Res saveFaq(StubServer.Req req) throws Exception {
        String uid = req.p("uid", ""), content = req.p("content", "");
        if (uid.isEmpty() || content.isEmpty()) return json(new JSONObject().put("code", "0").put("msg", "提问内容不能为空"));
        String faqId = String.valueOf(nextId.incrementAndGet()), topicId = req.p("topicID", String.valueOf(nextId.incrementAndGet()));
        String time = now();
        asked.add(new String[] { uid, faqId, topicId, req.p("productID", ""), req.p("productName", ""),
                req.p("chapterID", ""), req.p("chapterName", ""), req.p("selectionID", ""), req.p("selectionName", ""),
                req.p("faqFlag", ""), content, req.p("pointContext", ""), req.p("questionID", ""), req.p("startPtag", ""),
                req.p("startPosition", ""), req.p("endPtag", ""), req.p("endPosition", ""), "0", "", "", time, "" });
        return json(new JSONObject().put("code", "1").put("faqID", faqId).put("topicID", topicId).put("createTime", time));
    }

    static StubServer.Res markRead(StubServer.Req req) throws Exception {
        String ids = req.p("faqIDs", "");
        if (ids.isEmpty()) return json(new JSONObject().put("code", "0"));
        for (String id : ids.split(",")) read.add(id);
        return json(new JSONObject().put("code", "1"));
    }

    static StubServer.Res faqCount(StubServer.Req req) throws Exception {
        String uid = req.p("uid", "");
        if (uid.isEmpty()) return json(new JSONObject().put("code", "0"));
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (String[] f : faqs(uid)) {
            int unread = "1".equals(f[17]) && !read.contains(f[1]) ? 1 : 0;
            counts.merge(f[3], unread, Integer::sum);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            list.put(new JSONObject().put("productID", e.getKey()).put("faqCnt", String.valueOf(e.getValue())));
        }
        return json(new JSONObject().put("code", "1").put("faqCntList", list));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Rows of stubs/data/NAME.tsv, without comment lines; "-" stands for an empty field. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.data(name + ".tsv").split("\n")) {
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

    static StubServer.Res json(JSONObject o) {
        return StubServer.Res.json(o.toString());
    }
}
