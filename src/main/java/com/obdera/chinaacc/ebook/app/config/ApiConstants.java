/*
 * Holds only server endpoint paths as static final String literals, grouped by feature. Each path
 * begins with a slash so it can follow a base address directly, and none carries a query string.
 * Because the compiler inlines such constants into the classes that use them, changing a value
 * requires rebuilding those classes as well.
 */
package com.obdera.chinaacc.ebook.app.config;

/**
 * 
 * 接口路径，拼在AppUrls给出的地址之后
 */
public class ApiConstants {

	/** 获取专业信息 **/
	public static final String MAJOR_LIST = "/newApi/bookshop/getClassType.shtm";
	/** 注册成功后上传sid **/
	public static final String UPLOAD_SID_PATH = "/newApi/member/loginDisposApi.shtm";
	/** 用户已购及推荐图书 **/
	public static final String GET_USER_ORDER_BOOK = "/newApi/bookshop/getUserOrderBook.shtm";
	/** 图书下载地址 **/
	public static final String DOWNLOAD_PATH_URL = "/newApi/bookshop/getdownEbookURL.shtm";
	/** 图书的key **/
	public static final String BOOK_KEY_URL = "/newApi/bookshop/getEbookKey.shtm";
	/** 书城图书列表 **/
	public static final String BOOK_LIST = "/newApi/bookshop/getBookInfoById.shtm";
	/** 图书目录 **/
	public static final String BOOK_CATALOG = "/newApi/bookshop/getEbookDirectory.shtm";
	/**
	 * An alias that always holds the same path as BOOK_CATALOG, so the two names can be used
	 * interchangeably.
	 */
	public static final String CATALOG_PATH = BOOK_CATALOG;
	// 阅读：单个章节内容
	public static final String BOOK_CONTENT = "/newApi/bookshop/getFileContext.shtm";
	// 阅读：笔记、书签、提问标记同步
	public static final String SYNC_READ_ACTION = "/newApi/bookshop/syncReadAction.shtm";
	/** 勘误 **/
	public static final String CORRIGENDUM_PATH = "/newApi/bookshop/getCorrigendum.shtm";
	/** 勘误确认 **/
	public static final String CORRIGENDUM_ACK_PATH = "/newApi/bookshop/saveCorrigendumTime.shtm";
	/** 删除书架图书 **/
	public static final String DELETE_BOOK_PATH = "/newApi/bookshop/delUserBook.shtm";
	/** 头像上传地址 **/
	public static final String UPLOAD_AVATAR_PATH = "/newApi/member/uploadHeadImg.shtm";
	/** 修改头像 **/
	public static final String UPDATE_AVATAR_PATH = "/newApi/member/updateHeadImg.shtm";
	/** 更多应用（拼在配置analysisapi之后） **/
	public static final String MORE_APP_PATH = "/getReccommendList.shtm";

	/** 订单 **/
	public static final String GET_ORDER = "/newApi/bookshop/getOrderDetail.shtm";
	/**
	 * The order-group paths follow. SUBMIT_ORDER and EXTERNAL_ORDER sit directly under
	 * /newApi/bookshop/.
	 */
	public static final String SUBMIT_ORDER = "/newApi/bookshop/rechargeSign.shtm";
	public static final String EXTERNAL_ORDER = "/newApi/bookshop/externalOrder.shtm";
	/**
	 * VALIDATE_ORDER sits one directory deeper, under /newApi/bookshop/unionpay/, unlike the other
	 * order paths.
	 */
	public static final String VALIDATE_ORDER = "/newApi/bookshop/unionpay/findPayNotify.shtm";
	/** 图书卡验证及可选图书 **/
	public static final String CARD_CHECK = "/newApi/bookshop/checkBookCard.shtm";
	/**
	 * Used together with CARD_CHECK in the book-card group.
	 */
	public static final String CARD_BOOKS = "/newApi/bookshop/getCardBooks.shtm";

	/** 做题 **/
	public static final String SUBMIT_EXAM = "/mobile/bookshop/saveEBookQuesExercises.shtm";
	/**
	 * Unlike SUBMIT_EXAM above, which lives under /mobile/, this path and the remaining exercise
	 * paths live under /newApi/. A change to the base prefix has to treat SUBMIT_EXAM separately.
	 */
	public static final String QUESTION_ERROR_RECORD = "/newApi/bookshop/getQuesErrorRecord.shtm";
	public static final String DELETE_MY_QUESTIONS = "/newApi/bookshop/delUserQues.shtm";
	public static final String EXAM_BOOKS = "/newApi/bookshop/getEbookQues.shtm";
	public static final String EXAM_QUESTIONS = "/newApi/bookshop/getEbookQuesByChapter.shtm";

	/** 答疑 **/
	public static final String FAQ_SUBMIT = "/newApi/bookshop/faq/saveEbookFaq.shtm";
	/**
	 * The FAQ paths share the /newApi/bookshop/faq/ directory with FAQ_SUBMIT.
	 */
	public static final String FAQ_ANSWER_COUNT_PATH = "/newApi/bookshop/faq/getFaqCnt.shtm";
	public static final String MARK_FAQ_PATH = "/newApi/bookshop/faq/updateReadStaus.shtm";
	public static final String FAQ_LIST_PATH = "/newApi/bookshop/faq/getQueListByUid.shtm";

	/** 扫一扫 **/
	public static final String SCAN_RESULT = "/newApi/scan/getScanResult.shtm";
	/**
	 * All scan-group paths share the /newApi/scan/ directory.
	 */
	public static final String SCAN_COURSE = "/newApi/scan/getCourseList.shtm";
	public static final String SCAN_VIDEO_URL = "/newApi/scan/getVideoUrl.shtm";
	public static final String SCAN_RECOMM_BOOKS = "/newApi/scan/getRecommBooks.shtm";
	public static final String SCAN_FAQ_UPLOAD = "/newApi/scan/saveFaq.shtm";
	public static final String SEARCH_POINT = "/newApi/scan/searchPoint.shtm";
	public static final String POINT_ANALYSIS = "/newApi/scan/getPointAnalysis.shtm";
	public static final String QUESTION_ANALYSIS = "/newApi/scan/getQuestionAnalysis.shtm";
	public static final String CHECK_SUPPORT_ASK = "/newApi/scan/checkSupportAsk.shtm";
	public static final String QUESTION_FAQ_LIST = "/newApi/scan/getQuestionFaqList.shtm";
	public static final String POINT_FAQ_LIST = "/newApi/scan/getPointFaqList.shtm";
}
