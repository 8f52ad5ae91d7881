/*
 * Records analytics events by id. Each public method passes a fixed event id, identical to its
 * name after onEvent, to the private onEvent, which writes it to the debug log under TAG. Every
 * method accepts a Context but none uses it, so callers may pass any context.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;

import com.obdera.frame.log.LogHelper;

/**
 * 统计事件（友盟事件id）。Umeng is not available here, so each event is only logged.
 */
public class StatisticsUtil {

	private static final String TAG = "StatisticsUtil";

	/**
	 * Every event passes through this method, so changing how events are recorded only means
	 * changing this one method.
	 */
	private static void onEvent(Context context, String eventId) {
		LogHelper.debug(TAG, "event " + eventId);
	}

	/**
	 * The event id is the string literal passed here, so renaming a method does not change the id
	 * that is logged.
	 */
	public static void onEventDL_FH(Context context) {
		onEvent(context, "DL_FH");
	}

	public static void onEventDL_Success(Context context) {
		onEvent(context, "DL_Success");
	}

	public static void onEventDL_ZC(Context context) {
		onEvent(context, "DL_ZC");
	}

	public static void onEventSC_GWC(Context context) {
		onEvent(context, "SC_GWC");
	}

	public static void onEventSC_LIST(Context context) {
		onEvent(context, "SC_LIST");
	}

	public static void onEventSC_TSXQ(Context context) {
		onEvent(context, "SC_TSXQ");
	}

	public static void onEventSHUJIA_FBS_ID(Context context) {
		onEvent(context, "SHUJIA_FBS_ID");
	}

	public static void onEventSHUJIA_SD_ID(Context context) {
		onEvent(context, "SHUJIA_SD_ID");
	}

	public static void onEventYD_ASK(Context context) {
		onEvent(context, "YD_ASK");
	}

	public static void onEventYD_BJBJ(Context context) {
		onEvent(context, "YD_BJBJ");
	}

	public static void onEventYD_FH(Context context) {
		onEvent(context, "YD_FH");
	}

	public static void onEventYD_TW(Context context) {
		onEvent(context, "YD_TW");
	}

	public static void onEventYUEDU_GM_ID(Context context) {
		onEvent(context, "YUEDU_GM_ID");
	}

	public static void onEventZCCD_RMYY(Context context) {
		onEvent(context, "ZCCD_RMYY");
	}

	public static void onEventZCCD_TSK(Context context) {
		onEvent(context, "ZCCD_TSK");
	}

	public static void onEventZCCD_TW(Context context) {
		onEvent(context, "ZCCD_TW");
	}

	public static void onEventZCCD_WDXT(Context context) {
		onEvent(context, "ZCCD_WDXT");
	}

	public static void onEventZCCD_YGTS(Context context) {
		onEvent(context, "ZCCD_YGTS");
	}

	public static void onEventYD_ML_TM1(Context context) {
		onEvent(context, "YD_ML_TM1");
	}

	public static void onEventYD_LD_01(Context context) {
		onEvent(context, "YD_LD_01");
	}

	public static void onEventYD_SDWC_01(Context context) {
		onEvent(context, "YD_SDWC_01");
	}

	public static void onEventXZFD_DL(Context context) {
		onEvent(context, "XZFD_DL");
	}
}
