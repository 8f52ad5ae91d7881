package com.obdera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader's paths: a book's catalog, one chapter's content, the first-open ad page and the sync
 * of notes, bookmarks and question marks. Every book of the shop is the sample book in data/read/sample.
 * Free chapters (the first freeCount sections) go to anyone as they are; the others only to a user who
 * owns the book, encrypted with the book's key (data/shelf/keys.tsv, first and last four characters),
 * as the app's read.crypto.ContentCipher does (AES of MD5(key), Base64).
 * Run as a program it writes data/book/&lt;sampleid&gt;: the sample with its chapters encrypted with the
 * app's local key, the copy the download zip (ShelfEndpoints) carries.
 */
public class ReadEndpoints {

    private static final Pattern SECTION = Pattern.compile("<section\\b[^>]*\\bhref=\"([^\"]*)\"");

    public static void register(StubServer s) {
        Map<String, Map<String, JSONObject>> actions = new ConcurrentHashMap<>();
        s.state.put("read.actions", actions);
        // ReadActivity / CatalogActivity2 / BookDetailsActivity: CatalogRequest
        s.on("/newApi/bookshop/getEbookDirectory.shtm", req -> {
            if (!ShopEndpoints.books.containsKey(req.p("ebookid", ""))) {
                return StubServer.Res.json("{\"code\":\"0\",\"msg\":\"no such book\"}");
            }
            return StubServer.Res.xml(StubServer.data("read/sample/catalog.xml"));
        });
        // HtmlLoadThread: one chapter
        s.on("/newApi/bookshop/getFileContext.shtm", req -> {
            String id = req.p("ebookid", "");
            String href = req.p("fileName", "");
            String catalog = StubServer.data("read/sample/catalog.xml");
            File file = new File(StubServer.DATA, "read/sample/" + href);
            if (!ShopEndpoints.books.containsKey(id) || href.contains("..") || !file.isFile()) {
                return StubServer.Res.json("{\"code\":\"0\",\"msg\":\"no such chapter\"}");
            }
            String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONObject res = new JSONObject().put("code", "1");
            if (isFree(catalog, href)) {
                res.put("encrypted", "0").put("content", html);
            } else if (ShopEndpoints.bought(req.p("uid")).contains(id) && bookKey(id) != null) {
                res.put("encrypted", "1").put("content", encrypt(html, bookKey(id)));
            } else {
                res = new JSONObject().put("code", "2").put("msg", "非试读章节，请购买");
            }
            return StubServer.Res.json(res.toString());
        });
        // ReadActivity: the first-open ad (adType "2")
        s.on("/ebook/ad.html", req -> StubServer.Res.text("text/html",
                "<html><body><h1>医学电子书</h1><p>购买全书，解锁全部章节和答疑。</p></body></html>"));
        // SyncActionService: the user's records of a book, merged by oid; state 2 deletes, and a synced
        // record (state 1) the server no longer holds was deleted on another device: it stays deleted
        s.on("/newApi/bookshop/syncReadAction.shtm", req -> {
            String uid = req.p("uid", "");
            if (uid.isEmpty()) {
                return StubServer.Res.json("{\"code\":\"0\",\"msg\":\"not logged in\"}");
            }
            Map<String, JSONObject> book = actions.computeIfAbsent(uid + "|" + req.p("ebookid", ""),
                    k -> new LinkedHashMap<>());
            synchronized (book) {
                JSONArray sent = new JSONArray(req.p("actions", "[]"));
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject a = sent.getJSONObject(i);
                    if (a.optInt("state") == 2) {
                        book.remove(a.getString("oid"));
                    } else if (a.optInt("state") == 0 || book.containsKey(a.getString("oid"))) {
                        a.put("state", 1);
                        book.put(a.getString("oid"), a);
                    }
                }
                return StubServer.Res.json(new JSONObject().put("code", "1")
                        .put("actions", new JSONArray(book.values())).toString());
            }
        });
    }

    /** The first freeCount sections of the catalog are free. */
    static boolean isFree(String catalog, String href) {
        Matcher m = Pattern.compile("freeCount=\"(\\d*)\"").matcher(catalog);
        int free = m.find() && !m.group(1).isEmpty() ? Integer.parseInt(m.group(1)) : 0;
        List<String> sections = new ArrayList<>();
        for (Matcher s = SECTION.matcher(catalog); s.find(); ) {
            sections.add(s.group(1));
        }
        int i = sections.indexOf(href);
        return i >= 0 && i < free;
    }

    /** The book's key as the app uses it: first four and last four characters of the stored key. */
    static String bookKey(String id) throws Exception {
        for (String line : StubServer.data("shelf/keys.tsv").split("\n")) {
            String[] f = line.trim().split("\t");
            if (f.length == 2 && f[0].equals(id)) {
                return f[1].substring(0, 4) + f[1].substring(f[1].length() - 4);
            }
        }
        return null;
    }

    static String encrypt(String text, String key) throws Exception {
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes data/book/&lt;sampleid&gt;: the sample, chapters encrypted with the app's local key. */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(
                new FileInputStream(new File(StubServer.DATA, "read/read.properties")), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        File src = new File(StubServer.DATA, "read/sample");
        File dst = new File(StubServer.DATA, "book/" + p.getProperty("sampleid"));
        copy(src, dst, p.getProperty("appkey"));
        System.out.println("wrote " + dst);
    }

    private static void copy(File src, File dst, String appKey) throws Exception {
        dst.mkdirs();
        for (File f : src.listFiles()) {
            File out = new File(dst, f.getName());
            if (f.isDirectory()) {
                copy(f, out, appKey);
            } else if (f.getName().endsWith(".html")) {
                Files.write(out.toPath(), encrypt(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8),
                        appKey).getBytes(StandardCharsets.UTF_8));
            } else {
                Files.copy(f.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
