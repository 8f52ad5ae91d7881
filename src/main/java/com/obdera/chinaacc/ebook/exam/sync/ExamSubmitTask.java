/*
 * Uploads locally stored exam records on its own thread, sending consecutive slices of at most 20
 * records and sleeping one second after each. run computes the slices, and submitBatch wraps each
 * one in a signed POST whose questionList field is the JSON from buildAnswersJson. On a response
 * with code "1", the listener marks that slice submitted and deletes each record through
 * ExamRecordService. run does not wait for a response before moving on, so several slices can be
 * in flight at once. Errors and other codes are only logged.
 */
package com.obdera.chinaacc.ebook.exam.sync;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.exam.model.entity.ExamRecord;
import com.obdera.chinaacc.ebook.exam.model.entity.UserAnswerItem;
import com.obdera.chinaacc.ebook.exam.service.ExamRecordService;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按每批 20 条依次提交做题记录
 */

public class ExamSubmitTask extends Thread {
    private Context context;
    /**
     * Each slice is a subList view of this list, and the listeners keep those views until
     * responses arrive, so the list must not be structurally modified while uploads are pending.
     */
    private ArrayList<ExamRecord> records;
    private String userId;
    /**
     * Set at the start of run and read by submitBatch, which therefore works only when called from
     * run.
     */
    private String url;
    private ExamRecordService submitService;

    public ExamSubmitTask(Context context, ArrayList<ExamRecord> records) {
        this.records = records;
        this.context = context;
        userId = PageExtra.getAccountId();
        submitService = new ExamRecordService();
    }

    @Override
    public void run() {
        // The thread was created without a Runnable, so this call does nothing.
        super.run();
        url = AppUrls.getBaseUrl() + ApiConstants.SUBMIT_EXAM;
        int length = records.size();
        LogHelper.debug("SubmitExamTask", "run length = " + length);
        // Slice bounds for 45 records: i=0 gives [0,20), i=20 gives [20,40), and i=40 has
        // endSubIndex 60 >= 45 and so gives [40,45). With no records the loop body never runs and
        // nothing is sent.
        for (int i = 0; i < length; i += 20) {
            int endSubIndex = i + 20;
            LogHelper.debug("SubmitExamTask", "run endSubIndex = " + endSubIndex);
            List<ExamRecord> batchExamRecord = 1 == length ? records
                    : (endSubIndex >= records.size()) ? records.subList(i, length)
                    : records.subList(i, endSubIndex);
            submitBatch(batchExamRecord);
            try {
                // An interrupt only prints the trace and the loop continues with the next slice;
                // the exception clears the interrupted status.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void submitBatch(final List<ExamRecord> batchExamRecord) {
        if (batchExamRecord != null && batchExamRecord.size() != 0) {

            // 生成请求对象

            StringRequestWithBody stringRequestWithBody = new StringRequestWithBody(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }

                private void handleResponse(String response) {
                    LogHelper.debug("SubmitExamTask", response);
                    try {
                        if (new JSONObject(response).optString("code").equals("1")) {
                            // Marking happens for the whole slice before any record is deleted by
                            // id.
                            submitService.markSubmitted(batchExamRecord);
                            for (ExamRecord r : batchExamRecord) {
                                submitService.deleteById("" + r.getId());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LogHelper.debug("SubmitExamTask", "onError");

                }
            });

            try {
                // Values are written into the map returned by getParams and never set back, so
                // this relies on that map being the one the request sends.
                Map<String, String> map = stringRequestWithBody.getParams();

                String createTime = DateUtil.format(new Date());
                map.put("userID", userId);
                map.put("time", createTime);
                // platformSource is the literal "1" here, and the same literal is hashed into pkey
                // below, so the two must change together; ErrorRecordLoader reads it from AppUrls
                // instead.
                map.put("platformSource", "1");
                map.put("version", DeviceInfo.getVersionName(context));
                map.put("questionList", buildAnswersJson(batchExamRecord));
                // The hash covers the exact questionList string stored in the map, so the JSON is
                // built once and reused rather than regenerated.
                map.put("pkey", HashUtil.hash(userId + map.get("questionList") + "1"
                        + DeviceInfo.getVersionName(context) + createTime + AppUrls.getSignKey()));
                LogHelper.debug("SubmitExamTask", "submitExam url = " + StringUtil.buildUrl(url, map));
            } catch (AuthFailureError e1) {
                e1.printStackTrace();
            }
            RequestQueue mQueue = BaseApplication.getInstance().getRequestQueue();
            mQueue.add(stringRequestWithBody);
        } else {
            LogHelper.debug("uploadExamData", "batchExamRecord.size() = 0");
        }

    }

    private String buildAnswersJson(List<ExamRecord> batchExamRecord) {
        LogHelper.debug("SubmitExamTask.getQuestionList", "batchExamRecord.size = " + (batchExamRecord == null ? 0 : batchExamRecord.size()));
        // Produces an object with a paperScores array holding one entry per record in the slice,
        // each with answers, spendTime, createTime and, when present, ebookID.
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONArray paperScores = new JSONArray();
            for (ExamRecord bean : batchExamRecord) {
                JSONObject paperScore = new JSONObject();
                JSONArray answers = new JSONArray();
                LogHelper.debug(ExamSubmitTask.class.getSimpleName(), "bean.createtime : " + bean.getCreateTime());
                for (UserAnswerItem qbean : bean.getExamUserAnswerBeans()) {
                    // 如果答案为空，则不上传
                    if (StringUtil.isEmpty(qbean.getUserAnswer())) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("questionID", qbean.getQuestionId());
                    item.put("userAnswer", qbean.getUserAnswer());
                    item.put("userScore", qbean.getUserScore());
                    // Each id field is omitted when it is empty or equals "0" or "null", so those
                    // values never reach the request.
                    if (StringUtil.isNotEmpty(qbean.getChapterId()) && !"0".equals(qbean.getChapterId()) && !"null".equals(qbean.getChapterId())) {
                        item.put("chapterID", qbean.getChapterId());
                    }
                    if (StringUtil.isNotEmpty(qbean.getPaperId()) && !"0".equals(qbean.getPaperId()) && !"null".equals(qbean.getPaperId())) {
                        item.put("paperViewID", qbean.getPaperId());
                    }
                    if (StringUtil.isNotEmpty(qbean.getSectionId()) && !"0".equals(qbean.getSectionId()) && !"null".equals(qbean.getSectionId())) {
                        item.put("sectionID", qbean.getSectionId());
                    }
                    answers.put(item);
                }
                paperScore.put("answers", answers);
                paperScore.put("spendTime", bean.getSpendTime());
                paperScore.put("createTime", bean.getCreateTime());
                if (StringUtil.isNotEmpty(bean.getEbookId())) {
                    paperScore.put("ebookID", bean.getEbookId());
                }
                paperScores.put(paperScore);
            }
            json.put("paperScores", paperScores);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json == null ? "" : json.toString();
    }
}
