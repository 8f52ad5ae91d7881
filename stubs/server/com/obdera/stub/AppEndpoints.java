package com.obdera.stub;

/** Start-up and account paths: the list of majors. */
public class AppEndpoints {

    public static void register(StubServer s) {
        // LeadMajorRequest: AppUrls.getBaseUrl() + ApiConstants.MAJOR_LIST
        s.on("/newApi/bookshop/getClassType.shtm", req -> StubServer.Res.xml(StubServer.data("app/majors.xml")));
    }
}
