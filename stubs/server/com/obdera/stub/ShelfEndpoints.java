package com.obdera.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shelf paths (com.obdera.chinaacc.ebook.shelf): the user's ordered and recommended books of a major,
 * book keys, errata and their acknowledgement, avatar upload, the recommended apps, and the book
 * zips (with Range → 206). The download addresses themselves come from ShopEndpoints, which also
 * keeps the books each user owns ("shop.bought"); data/shelf/orders.tsv adds the owned books and
 * their expiry at start. A book zip holds the sample book under data/book/ as "<bookId>/...".
 * A book with a file data/shelf/record/<bookId>.mp4 is a "video" book: its address list adds that
 * recording file (videoURL), served here with Range too. pushErrata sends a book's errata push.
 */
public class ShelfEndpoints {

    /** Expiry per "uid_productID" (yyyy-MM-dd); a test may move one near. */
    public static final Map<String, String> closeDates = new ConcurrentHashMap<>();
    static final Map<String, String> keys = new LinkedHashMap<>();
    static final List<String[]> errata = new ArrayList<>();
    static final List<String[]> apps = new ArrayList<>();
    /** Acknowledged errata: uid-less, product id → corrigendum time sent by the app. */
    public static final Map<String, String> acked = new ConcurrentHashMap<>();
    /** Uploaded avatars: image path → bytes; and uid → avatar url set through updateHeadImg. */
    public static final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    public static final Map<String, String> userAvatars = new ConcurrentHashMap<>();
    /** The parts sent for Range requests (book zips), as their Content-Range "bytes a-b/size", in order. */
    public static final List<String> zipRanges = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Server state "shelf.zipBytesPerSecond" (Integer), set by a test: a slow line. A part of a zip is
     * sent when the file up to its last byte would have gone through at that rate; held parts go at
     * once when the setting is removed.
     */
    public static final String ZIP_RATE = "shelf.zipBytesPerSecond";
    private static StubServer server;

    public static void register(StubServer s) throws IOException {
        server = s;
        for (String[] f : rows("shelf/orders.tsv")) {
            ShopEndpoints.bought(f[0]).add(f[1]);
            closeDates.put(f[0] + "_" + f[1], f[2]);
        }
        for (String[] f : rows("shelf/keys.tsv")) keys.put(f[0], f[1]);
        errata.addAll(rows("shelf/errata.tsv"));
        apps.addAll(rows("shelf/apps.tsv"));

        // UserOrderBookFetcher: the user's books ("userOrderList", with closeDate) and the books of
        // the asked majors the user does not own ("recommendList")
        s.on("/newApi/bookshop/getUserOrderBook.shtm", req -> {
            String uid = req.p("uid", "");
            Set<String> owned = ShopEndpoints.bought(uid);
            List<String> classes = Arrays.asList(req.p("classIDs", "").split(","));
            StringBuilder orders = new StringBuilder(), recommend = new StringBuilder();
            for (String[] b : ShopEndpoints.books.values()) {
                if (owned.contains(b[0])) {
                    String close = closeDates.getOrDefault(uid + "_" + b[0], oneYearLater());
                    String json = ShopEndpoints.bookJson(b, true);
                    orders.append(orders.length() == 0 ? "" : ",")
                            .append(json, 0, json.length() - 1).append(",\"closeDate\":\"").append(close).append("\"}");
                } else if (classes.contains(b[1])) {
                    recommend.append(recommend.length() == 0 ? "" : ",").append(ShopEndpoints.bookJson(b, false));
                }
            }
            return StubServer.Res.json("{\"code\":\"1\",\"recommendList\":[" + recommend + "],\"userOrderList\":["
                    + orders + "]}");
        });
        // BookshelfActivity.requestBookKey: the key of a book the user owns
        s.on("/newApi/bookshop/getEbookKey.shtm", req -> {
            String id = req.p("ebookid", "");
            if (!keys.containsKey(id) || !ShopEndpoints.bought(req.p("uid")).contains(id)) {
                return StubServer.Res.json("{\"code\":\"0\",\"key\":\"\"}");
            }
            return StubServer.Res.json("{\"code\":\"1\",\"key\":\"" + keys.get(id) + "\"}");
        });
        // CorrigendumSync: the errata of a book newer than corrigendumTime
        s.on("/newApi/bookshop/getCorrigendum.shtm", req -> {
            String id = req.p("productID", ""), since = req.p("corrigendumTime", "");
            StringBuilder sb = new StringBuilder();
            for (String[] e : errata) {
                if (!e[0].equals(id) || e[1].compareTo(since.length() >= 10 ? since.substring(0, 10) : since) <= 0) continue;
                sb.append(sb.length() == 0 ? "" : ",").append("{\"productID\":\"").append(e[0])
                        .append("\",\"pieceID\":\"").append(e[2]).append("\",\"pieceName\":").append(q(e[3]))
                        .append(",\"chapterID\":\"").append(e[4]).append("\",\"chapterName\":").append(q(e[5]))
                        .append(",\"sectionID\":\"").append(e[6]).append("\",\"sectionName\":").append(q(e[7]))
                        .append(",\"contextBefore\":").append(q(e[8])).append(",\"contextAfter\":").append(q(e[9]))
                        .append(",\"hrmlUrl\":\"http://download.med66.example/corrigendum/").append(e[0]).append('/')
                        .append(e[10]).append(".html\"}");
                server.on("/corrigendum/" + e[0] + "/" + e[10] + ".html", page -> errataPage(e));
            }
            return StubServer.Res.json("{\"code\":\"1\",\"currentDate\":\"" + today() + "\",\"corrigendumList\":[" + sb + "]}");
        });
        // CorrigendumAckSync: the books whose errata the app has applied
        s.on("/newApi/bookshop/saveCorrigendumTime.shtm", req -> {
            StringBuilder sb = new StringBuilder();
            Matcher m = Pattern.compile("\"productID\"\\s*:\\s*\"?([^\",}]*)\"?\\s*,\\s*\"corrigendumTime\"\\s*:\\s*\"([^\"]*)\"")
                    .matcher(req.p("corrigendMessage", ""));
            while (m.find()) {
                acked.put(m.group(1), m.group(2));
                sb.append(sb.length() == 0 ? "" : ",").append("{\"productID\":\"").append(m.group(1)).append("\"}");
            }
            return StubServer.Res.json("{\"code\":\"1\",\"productList\":[" + sb + "]}");
        });
        // RemoteQueryTask (RequestSigner): a multipart image upload → the image's address
        s.on("/newApi/member/uploadHeadImg.shtm", req -> {
            byte[] image = filePart(req);
            if (image == null || image.length == 0) return StubServer.Res.json("{\"result\":\"\"}");
            String path = "/head/" + (avatars.size() + 1) + ".jpg";
            avatars.put(path, image);
            server.on(path, get -> {
                StubServer.Res r = new StubServer.Res();
                r.type = "image/jpeg";
                r.body = avatars.get(path);
                return r;
            });
            return StubServer.Res.json("{\"result\":\"http://img.med66.example" + path + "\"}");
        });
        // BookShelfLeftFragment: the uploaded image becomes the user's avatar
        s.on("/newApi/member/updateHeadImg.shtm", req -> {
            String url = req.p("imgurl", "");
            String path = url.replaceFirst("^https?://[^/]+", "");
            if (!avatars.containsKey(path)) return StubServer.Res.json("{\"code\":\"0\"}");
            userAvatars.put(req.p("uid", ""), url);
            return StubServer.Res.json("{\"code\":\"1\"}");
        });
        // SettingMoreAppActivity (MoreAppRequest): the recommended apps in their order
        s.on("/analysisApi/getReccommendList.shtm", req -> {
            StringBuilder sb = new StringBuilder();
            for (String[] a : apps) {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"recomid\":\"").append(a[0])
                        .append("\",\"appPackageName\":\"").append(a[1]).append("\",\"appName\":").append(q(a[2]))
                        .append(",\"appNameRecommend\":").append(q(a[3])).append(",\"downloadlink\":\"").append(a[4])
                        .append("\",\"appUrl\":\"").append(a[5]).append("\",\"orderShow\":").append(a[6]).append('}');
            }
            return StubServer.Res.json("{\"code\":\"1\",\"preTime\":\"" + today() + "\",\"reccommendList\":[" + sb + "]}");
        });
        // BookDownloadService (DownloadTask): the book zips at the addresses ShopEndpoints gives
        for (String id : ShopEndpoints.books.keySet()) {
            s.on("/ebook/" + id + ".zip", req -> ranged(req, bookZip(id)));
        }
        // BookDownloadService: the recording file of a video book, data/shelf/record/<bookId>.mp4
        File[] records = new File(StubServer.DATA, "shelf/record").listFiles();
        for (File f : records == null ? new File[0] : records) {
            s.on("/record/" + f.getName(), req -> ranged(req, Files.readAllBytes(f.toPath())));
        }
    }

    /**
     * JPush: the server pushes a book's errata to the devices tagged "book<id>" (the app tags its user's
     * books), as a custom message whose extras name the book ("productID"); false when none got it.
     */
    public static boolean pushErrata(String id) {
        for (String[] e : errata) {
            if (e[0].equals(id)) {
                return cn.jpush.android.api.JPushInterface.deliver("book" + id, "errata_" + id + "_" + e[1], "勘误通知",
                        "《" + ShopEndpoints.books.get(id)[2] + "》有新的勘误", "{\"productID\":\"" + id + "\"}");
            }
        }
        return false;
    }

    /** The address of a book's recording file (a "video" book), or null when the book has none. */
    static String recordUrl(String id) {
        return new File(StubServer.DATA, "shelf/record/" + id + ".mp4").isFile()
                ? "http://download.med66.example/record/" + id + ".mp4" : null;
    }

    /** The whole body, or with "Range: bytes=a-b" the asked bytes as 206. */
    static StubServer.Res ranged(StubServer.Req req, byte[] data) {
        StubServer.Res r = new StubServer.Res();
        r.type = "application/zip";
        List<String> range = req.headers.get("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.get(0));
        if (m != null && m.matches()) {
            int from = m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            r.status = 206;
            r.body = Arrays.copyOfRange(data, from, to + 1);
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            Object rate;
            for (long t0 = System.currentTimeMillis(); (rate = server.state.get(ZIP_RATE)) != null
                    && System.currentTimeMillis() - t0 < (to + 1) * 1000L / (Integer) rate; ) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            zipRanges.add(r.headers.get("Content-Range"));
        } else {
            r.body = data;
        }
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

    /** The zip of a book: the folder data/book/<id>, or else the first sample book there, as "<id>/...". */
    static byte[] bookZip(String id) throws IOException {
        File root = new File(StubServer.DATA, "book");
        File dir = new File(root, id);
        if (!dir.isDirectory()) {
            File[] samples = root.listFiles(File::isDirectory);
            if (samples != null && samples.length > 0) {
                Arrays.sort(samples);
                dir = samples[0];
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (dir.isDirectory()) {
                addTree(zip, dir, id);
            } else {
                // no sample book yet: one page named after the book
                zip.putNextEntry(new ZipEntry(id + "/htm/ch01.html"));
                zip.write(("<html><body><p>" + ShopEndpoints.books.get(id)[2] + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + "/" + f.getName();
            if (f.isDirectory()) {
                addTree(zip, f, name);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    /**
     * The corrected page of an erratum: the sample book's page with the text before correction
     * replaced, encrypted with the book's key as the app's read.crypto.ContentCipher does (the app
     * decrypts it with the key's first and last four characters); plain when that class is not on
     * the class path.
     */
    static StubServer.Res errataPage(String[] e) throws IOException {
        String html = StubServer.data("read/sample/htm/" + e[10] + ".html").replace(e[8], e[9]);
        String key = keys.get(e[0]);
        String body = html;
        try {
            String k = key.substring(0, 4) + key.substring(key.length() - 4);
            body = (String) Class.forName("com.obdera.chinaacc.ebook.read.crypto.ContentCipher")
                    .getMethod("encrypt", String.class, String.class).invoke(null, html, k);
        } catch (ReflectiveOperationException ignored) {
        }
        return StubServer.Res.text("text/html", body);
    }

    /** The bytes of the file part of a multipart body. */
    static byte[] filePart(StubServer.Req req) {
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        int name = body.indexOf("name=\"file\"");
        if (name < 0) return null;
        int start = body.indexOf("\r\n\r\n", name) + 4;
        int end = body.indexOf("\r\n--", start);
        return end < start ? null : Arrays.copyOfRange(req.body, start, end);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String oneYearLater() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365L * 86400000L));
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.data(file).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }
}
