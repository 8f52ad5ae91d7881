package com.obdera.stub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Start-up paths: the list of majors, the agreement pages (data/app/agreement), and the books of a
 * user and of the chosen majors (recommended books on the first run, bought books on the shelf). The books are the shop's (data/shop/books.tsv)
 * and what a user owns is the shop's state (ShopEndpoints.bought).
 */
public class AppEndpoints {

    @SuppressWarnings("unchecked")
    public static void register(StubServer s) {
        // LeadMajorRequest: AppUrls.getBaseUrl() + ApiConstants.MAJOR_LIST
        s.on("/newApi/bookshop/getClassType.shtm", req -> StubServer.Res.xml(StubServer.data("app/majors.xml")));
        // RegisterActivity.reportSession: AppUrls.getBaseUrl() + ApiConstants.UPLOAD_SID_PATH (the sids are kept)
        s.state.put("app.sids", new java.util.concurrent.CopyOnWriteArrayList<String>());
        s.on("/newApi/member/loginDisposApi.shtm", req -> {
            ((java.util.List<String>) s.state.get("app.sids")).add(req.p("sid", ""));
            return StubServer.Res.text("text/plain", "1");
        });
        // WebActivity (login, settings, privacy consent): the property files' MED_SERVICE, MED_YS, MED_QX pages
        for (String page : new String[] { "service", "privacy", "permission" }) {
            s.on("/agreement/" + page + ".html", req -> StubServer.Res.text("text/html; charset=utf-8",
                    StubServer.data("app/agreement/" + page + ".html")));
        }
        // UserOrderBookFetcher: AppUrls.getApiHost() + ApiConstants.GET_USER_ORDER_BOOK
        s.on("/newApi/bookshop/getUserOrderBook.shtm", req -> {
            String uid = req.p("uid", "");
            Set<String> owned = uid.isEmpty() ? new HashSet<String>() : ShopEndpoints.bought(uid);
            Set<String> classIds = new HashSet<>(Arrays.asList(req.p("classIDs", "").split(",")));
            StringBuilder recommend = new StringBuilder();
            StringBuilder bought = new StringBuilder();
            for (String[] b : ShopEndpoints.books.values()) {
                if (owned.contains(b[0])) {
                    String json = ShopEndpoints.bookJson(b, true);
                    bought.append(bought.length() == 0 ? "" : ",")
                            .append(json, 0, json.length() - 1).append(",\"closeDate\":\"2099-12-31\"}");
                } else if (classIds.contains(b[1])) {
                    recommend.append(recommend.length() == 0 ? "" : ",").append(ShopEndpoints.bookJson(b, false));
                }
            }
            return StubServer.Res.json("{\"code\":\"1\",\"recommendList\":[" + recommend
                    + "],\"userOrderList\":[" + bought + "]}");
        });
    }
}
