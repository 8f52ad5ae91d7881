package com.obdera.stub;

/**
 * Start-up paths: the list of majors and the agreement pages (data/app/agreement).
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
    }
}
