/*
 * Gathers server endpoint addresses as string constants. Most are relative paths starting with a
 * slash, so callers must prepend a host before requesting them. The paths are not uniform: most
 * sit under /newApi/ and end in .shtm, but login and register use /interface/ with .php, the exam
 * upload uses /mobile/, and the course key path under /statistics/ has no suffix, so each path
 * should be used whole rather than assembled from a shared prefix. The groups cover login and
 * registration, ebook content and keys, exam records, payment, download links and ebook FAQ.
 */
package com.obdera.med.ebook.app.config;

public class IConstants {

	/** 登陆接口 **/
	public static final String LOGIN_INTERFACE = "/interface/login.php";
	/** ***用户注册成功写入日志记录错误***** **/
	public static final String REGISTER_SUCCESS_INTERFACE = "/newApi/member/loginDisposApi.shtm";
	/** ***登陆注册用户数据库***** **/
	public static final String LOGIN_REGISTER = "/interface/register.php";
	/** ***从服务器获取目录树***** **/
	public static final String DIRECTORY_INTERFACE = "/newApi/bookshop/getEbookDirectory.shtm";
	/** ***从服务器上获取书籍摘要***** **/
	public static final String BOOKSHELF_INTERFACE = "/newApi/bookshop/getUserOrderBook.shtm";
	/** *****兑换卡兑换********** **/
	public static final String HASSELECTED_INTERFACE = "/newApi/bookshop/mergerOrderBook.shtm";
	/** ***获取兑换卡信息***** **/
	public static final String BOOKVERIFY_INTERFACE = "/newApi/bookshop/rechargeCard.shtm";
	/** ***兑换卡校验***** **/
	public static final String BOOKCARDVALIDATE = "/newApi/bookshop/checkCardReturn.shtm";
	/** ***获取卡列表***** **/
	public static final String BOOKCARDVALIDATE_LIST = "/newApi/bookshop/getEbookListByCard.shtm";
	/** ***获取书籍的文件内容***** **/
	public static final String FILE_CONTENT_INTERFACE = "/newApi/bookshop/getFileContext.shtm";
	/** ***获取图书的key***** **/
	public static final String BOOKKEY_INTERFACE = "/newApi/bookshop/getEbookKey.shtm";
	/** ***生成支付订单接口***** **/
	public static final String SINGN_INTERFACE = "/newApi/bookshop/rechargeSign.shtm";
	/** ***支付返回页面： 支付宝，微信，直接刷卡***** **/
	public static final String PAY_RETURN_API = "/newApi/netpay/taobaoReturn.shtm";
	/** ***获取所有书籍信息***** **/
	public static final String GET_BOOK_LIST_INTERFACE = "/newApi/bookshop/getBookInfoById.shtm";
	/** ***保存上传题***** **/
	public static final String EXAM_QUES_UPLOAD_INTERFACE = "/mobile/bookshop/saveEBookQuesExercises.shtm";
	/** ***获取历次做题记录***** **/
	public static final String EXAM_INTERFACE = "/newApi/bookshop/getEbookQues.shtm";
	/** ***获取章节做题记录***** **/
	public static final String EXAM_CHAPTER_INTERFACE = "/newApi/bookshop/getEbookQuesByChapter.shtm";
	/** ***设置课程key***** **/
	public static final String COURSE_SET_KEY_INTERFACE = "/statistics/setMobileKey";

	/******* 获取专业信息（新版本） *************/
	public static final String MAJOR_TOPIC_INTERFACE = "/newApi/bookshop/getClassType.shtm";

	/** ****图书快递(COD) start************** */
	public static final String ORDER_INTERFACE = "/newApi/bookshop/getOrderDetail.shtm";

	/** *****快递支付******* */
	public static final String OPEN_CASHPAY_INTERFACE = "/newApi/bookshop/cashPay.shtm";

	/** ***********更多中顶级应用********* */
	public static final String MOREAPP_INTERFACE = "http://manage.mobile.example/analysisApi/getReccommendList.shtm";

	/** *****应用下载******** */
	public final static String DOWNLOAD_med1 = "http://www.app1.example/android/med.apk";
	/**
	 * Unlike the relative paths, the recommended-apps entry and these three download entries are
	 * complete http URLs, so they must be requested as they stand; prepending a host to them would
	 * yield an invalid address.
	 */
	public final static String DOWNLOAD_med2 = "http://www.app2.example/android/safePeriod.apk";
	/**
	 * Every constant here is a static final String literal, which Java inlines into the classes
	 * that read it, so changing a value requires recompiling those callers as well as this class.
	 */
	public final static String DOWNLOAD_med3 = "http://www.app3.example/android/chinaacc.apk";

	/**** 易联支付添加银联的订单号******* */
	public final static String YINLIAN_INTERFACE = "/newApi/bookshop/unionpay/unionPay.shtm";
	/**** 易联服务器与后台订单状态请求接口******* */
	public final static String FINDPAYNOTIFY = "/newApi/bookshop/unionpay/findPayNotify.shtm";
	/**手机下载完整路径**/
	public final static String DOWNLOAD_PATH = "/newApi/bookshop/getdownEbookURL.shtm";

	/** 电子书faq相关--保存提问 **/
	public final static String FAQ_UPLOAD_INTERFACE = "/newApi/bookshop/faq/saveEbookFaq.shtm";
	/** 电子书faq相关--删除问题 **/
	public final static String FAQ_DELETE_INTERFACE = "/newApi/bookshop/faq/delFaq.shtm";
	/** 电子书faq相关--获取问题列表 **/
	public final static String FAQ_GET_LIST_INTERFACE = "/newApi/bookshop/faq/getQueListByUid.shtm";
	/** 电子书faq相关--统计答疑回复的条数 **/
	public final static String FAQ_GET_ANSWER_COUNT = "/newApi/bookshop/faq/getFaqCnt.shtm";
	/** 电子书faq相关--更新阅读状态 **/
	public final static String FAQ_UPDATE_READ_STATE = "/newApi/bookshop/faq/updateReadStaus.shtm";
}
