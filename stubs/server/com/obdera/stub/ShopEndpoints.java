package com.obdera.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shop paths (com.obdera.chinaacc.ebook.shopping): book lists by class with paging, cart
 * reconciliation, order details, order submission and payment checks, book cards. Books and cards
 * come from data/shop/books.tsv and data/shop/cards.tsv. The books a user owns (bought or taken with
 * a card) are kept in the server state under "shop.bought" (uid → set of book ids; see
 * {@link #bought}). Orders stay unpaid: there is no payment provider, only a test may mark an order
 * paid with {@link #markPaid}.
 */
public class ShopEndpoints {

    /** An order made by getOrderDetail. */
    public static class Order {
        public String id, sid, money;
        public List<String> bookIds;
        public boolean submitted, paid;
    }

    static final Map<String, String[]> books = new LinkedHashMap<>();
    static final Map<String, String[]> cards = new LinkedHashMap<>();
    /** Card number → uid of the user who used it. */
    static final Map<String, String> usedCards = new ConcurrentHashMap<>();
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    static final AtomicInteger orderNo = new AtomicInteger(20001);
    private static StubServer server;

    public static void register(StubServer s) throws IOException {
        server = s;
        for (String[] f : rows("shop/books.tsv")) books.put(f[0], f);
        for (String[] f : rows("shop/cards.tsv")) cards.put(f[0], f);
        s.state.put("shop.bought", new ConcurrentHashMap<String, Set<String>>());

        // ItemFragment: AppUrls.getHost() + BOOK_LIST; rows [rowNumStart, rowNumEnd) of the class
        s.on("/newApi/bookshop/getBookInfoById.shtm", req -> {
            List<String[]> list = new ArrayList<>();
            for (String[] b : books.values()) if (b[1].equals(req.p("classID"))) list.add(b);
            int start = Math.max(0, Integer.parseInt(req.p("rowNumStart", "0")));
            int end = Math.min(list.size(), Integer.parseInt(req.p("rowNumEnd", "12")));
            return bookList(list.subList(Math.min(start, end), end), req.p("uid"));
        });
        // HasSelectedActivity: cart ids → code 18 and the ids still on sale that the user does not own
        s.on("/newApi/bookshop/mergerOrderBook.shtm", req -> {
            StringBuilder ids = new StringBuilder();
            for (String id : req.p("bookIDs", "").split(",")) {
                if (books.containsKey(id) && !bought(req.p("uid")).contains(id)) {
                    ids.append(ids.length() == 0 ? "" : ",").append('"').append(id).append('"');
                }
            }
            return StubServer.Res.json("{\"code\":18,\"books\":[" + ids + "]}");
        });
        // OrderNetwork.request: GET_ORDER, an unpaid order for the books asked for
        s.on("/newApi/bookshop/getOrderDetail.shtm", req -> {
            double total = 0;
            List<String> ids = new ArrayList<>();
            for (String id : req.p("bookIDs", "").split(",")) {
                if (books.containsKey(id)) {
                    ids.add(id);
                    total += Double.parseDouble(books.get(id)[3]);
                }
            }
            if (ids.isEmpty()) return StubServer.Res.json("{\"code\":\"0\",\"msg\":\"订单中没有图书\"}");
            Order o = new Order();
            o.id = String.valueOf(orderNo.getAndIncrement());
            o.sid = req.p("sid");
            o.bookIds = ids;
            o.money = String.format(Locale.US, "%.1f", total);
            orders.put(o.id, o);
            return StubServer.Res.json("{\"code\":\"1\",\"orderid\":\"" + o.id + "\",\"countMoney\":\"" + o.money
                    + "\",\"payMoney\":\"" + o.money + "\",\"cardMoney\":\"0.0\",\"usercard\":\"0.0\"}");
        });
        // OrderNetwork.submitOrder: the order is recorded as submitted; it stays unpaid
        s.on("/newApi/bookshop/rechargeSign.shtm", req -> {
            Order o = orders.get(req.p("orderID", ""));
            if (o == null) return StubServer.Res.json("");
            o.submitted = true;
            return StubServer.Res.json("{\"code\":\"1\",\"orderID\":\"" + o.id + "\",\"paid\":" + o.paid + "}");
        });
        // OrderNetwork.submitExternalOrder / validateOrder: code 1 only for a paid order
        s.on("/newApi/bookshop/externalOrder.shtm", req -> paidAnswer(req.p("exterNalId", "")));
        s.on("/newApi/bookshop/unionpay/findPayNotify.shtm", req -> paidAnswer(req.p("orderID", "")));
        // EbookListRequest (OrderActivity after payment, BookshelfActivity): download addresses of the
        // asked books the user owns
        s.on("/newApi/bookshop/getdownEbookURL.shtm", req -> {
            StringBuilder sb = new StringBuilder();
            for (String id : req.p("ebookIDs", "").split(",")) {
                if (!books.containsKey(id) || !bought(req.p("uid")).contains(id)) continue;
                sb.append(sb.length() == 0 ? "" : ",").append("{\"ebookID\":\"").append(id).append("\",\"ebookName\":")
                        .append(q(books.get(id)[2])).append(",\"downloadURL\":\"http://download.med66.example/ebook/")
                        .append(id).append(".zip\",\"fileSize\":").append(ShelfEndpoints.bookZip(id).length)
                        .append(ShelfEndpoints.recordUrl(id) == null ? "" : ",\"videoURL\":\"" + ShelfEndpoints.recordUrl(id) + "\"").append('}');
            }
            return StubServer.Res.json("{\"code\":\"1\",\"ebookList\":[" + sb + "]}");
        });
        // BookCardValidateActivity: a valid unused card gives its books to the user
        s.on("/newApi/bookshop/checkBookCard.shtm", req -> {
            String[] c = cards.get(req.p("cardNum", ""));
            if (c == null || !c[1].equals(req.p("cardPwd", ""))) return fail("卡号或密码错误");
            String uid = req.p("uid", "");
            if (usedCards.containsKey(c[0])) return fail("该卡已经使用过");
            usedCards.put(c[0], uid);
            bought(uid).addAll(Arrays.asList(c[3].split(",")));
            return StubServer.Res.json("{\"code\":\"1\",\"cardMoney\":\"" + c[2] + "\",\"recharegeMoney\":\"0.0\"}");
        });
        // BookCardValidateActivity: the books a card offers
        s.on("/newApi/bookshop/getCardBooks.shtm", req -> {
            String[] c = cards.get(req.p("cardNum", ""));
            if (c == null) return fail("卡号不存在");
            List<String[]> list = new ArrayList<>();
            for (String id : c[3].split(",")) if (books.containsKey(id)) list.add(books.get(id));
            return bookList(list, req.p("uid"));
        });
    }

    /** The books the user owns (bought or taken with a card); the shelf's paths read the same set. */
    @SuppressWarnings("unchecked")
    public static Set<String> bought(String uid) {
        Map<String, Set<String>> all = (Map<String, Set<String>>) server.state.get("shop.bought");
        return all.computeIfAbsent(uid == null ? "" : uid, k -> ConcurrentHashMap.newKeySet());
    }

    /** Marks an order paid, as a payment provider would (tests only); its books go to the user. */
    public static void markPaid(String orderId, String uid) {
        Order o = orders.get(orderId);
        o.paid = true;
        bought(uid).addAll(o.bookIds);
    }

    /** A book's fields as the shop and shelf requests read them. */
    public static String bookJson(String[] b, boolean isBuy) {
        return "{\"productID\":\"" + b[0] + "\",\"classID\":\"" + b[1] + "\",\"productName\":" + q(b[2])
                + ",\"price\":\"" + b[3] + "\",\"initPrice\":\"" + b[4] + "\",\"listNum\":\"" + b[5]
                + "\",\"picPath\":" + q(b[6]) + ",\"content\":" + q(b[7]) + ",\"isBuy\":" + isBuy + "}";
    }

    private static StubServer.Res bookList(List<String[]> list, String uid) {
        StringBuilder sb = new StringBuilder();
        for (String[] b : list) {
            sb.append(sb.length() == 0 ? "" : ",").append(bookJson(b, bought(uid).contains(b[0])));
        }
        return StubServer.Res.json("{\"code\":\"1\",\"msg\":\"\",\"bookListInfo\":[" + sb + "]}");
    }

    private static StubServer.Res paidAnswer(String orderId) {
        Order o = orders.get(orderId);
        return StubServer.Res.json("{\"code\":\"" + (o != null && o.paid ? "1" : "0") + "\"}");
    }

    private static StubServer.Res fail(String msg) {
        return StubServer.Res.json("{\"code\":\"0\",\"msg\":" + q(msg) + "}");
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
