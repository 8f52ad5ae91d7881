/*
 * Sends the member questions whose state is 3 to the DELETE_MY_QUESTIONS endpoint, one POST per
 * ebook batch and one batch at a time. After each accepted batch, those questions are updated in
 * the local QZ_MEMBER_FAV_QUES or QZ_MEMBER_MIS_QUES table according to isFav. start copies,
 * sorts, filters and groups the list, then posts deleteTask to a private looper thread. deleteTask
 * signs and enqueues one request, and its success listener advances currentIndex and posts
 * deleteTask again until the batches run out. Because the looper is quit when the chain ends, each
 * instance drives only one chain.
 */
package com.obdera.chinaacc.ebook.exam.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.service.CommitService;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QuestionDeleter {
    private List<MemberQuestion> questions;
    /**
     * Index into batches of the request in flight; only the success listener advances it.
     */
    private int currentIndex;
    /**
     * Each map holds "ebookID" (String) and "questions" (List<MemberQuestion>); deleteTask casts
     * these keys, so both sides must agree.
     */
    private List<Map<String, Object>> batches;
    private DeleteCallback callback;
    private String userId;
    private String operateType;
    private List<MemberQuestion> filteredQuestions;
    private Handler handler;
     private Runnable deleteTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the HandlerThread, posted first by start and then by the success listener,
            // so at most one batch request is outstanding at a time.
            final Map<String, Object> batch = batches.get(currentIndex);
            final List<MemberQuestion> batchQuestions = (List<MemberQuestion>) batch.get("questions");
            String submitTime = DateUtils.format(new Date());
            String questions = CommitService.joinQuestionIds(batchQuestions);
            String ebookId = (String) batch.get("ebookID");
            // Only userId, the joined question ids, the time and the sign key are hashed; ebookID
            // and operateType are sent but not covered.
            String pkey = HashUtil.hash(userId + questions + submitTime + AppUrls.getSignKey());
            String url = AppUrls.getBaseUrl() + ApiConstants.DELETE_MY_QUESTIONS;
            Response.Listener<Map<String, Object>> listener = new Response.Listener<Map<String, Object>>() {
                @Override
                public void onResponse(Map<String, Object> response) {
                    handleResponse(response);
                }

                private void handleResponse(Map<String, Object> response) {
                    // On any code other than "1", the chain stops and the callback hears of the
                    // failure; the remaining batches are not sent.
                    if ("1".equals(response.get("code"))) {
                        ExamDbHelper dbHelper = new ExamDbHelper();
                        for (MemberQuestion q : batchQuestions) {
                            // start kept only state-3 questions, so this check matters only if a
                            // question's state changes while its request is pending.
                            if (3 == q.getState()) {
                                dbHelper.updateQuestion(q.isFav() ? "QZ_MEMBER_FAV_QUES" : "QZ_MEMBER_MIS_QUES", q, true, false);
                            }
                        }
                        currentIndex++;
                        if (currentIndex < batches.size()) {
                            // Posting back to the handler runs the next batch on the looper thread
                            // instead of the thread that delivered this response.
                            handler.post(deleteTask);
                        }else {
                            handler.getLooper().quit();
                            callback.onFinished(true);
                        }
                    } else {
                        handler.getLooper().quit();
                        callback.onFinished(false);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LogHelper.verbose("killQues", "在线删除题目失败, 请重试");
                    handler.getLooper().quit();
                    callback.onFinished(false);
                }
            };
            QuestionPostRequest request = new QuestionPostRequest(url, listener, errorListener);
            Map<String, String> params = null;
            try {
                // As in ExamSubmitTask, the parameters are written into the map returned by
                // getParams.
                params = request.getParams();
                params.put("time", submitTime);
                params.put("uid", userId);
                params.put("questionID", questions);
                params.put("ebookID", ebookId);
                params.put("operateType", operateType);
                params.put("pkey", pkey);

            } catch (Exception e) {
                e.printStackTrace();
            }
            LogHelper.debug("killQues", "MyQuesSubmitRequest url = " + StringUtil.buildUrl(url, params));
            RequestQueue requestQueue = BaseApplication.getInstance().getRequestQueue();
            requestQueue.add(request);
        }
    };

    public QuestionDeleter(List<MemberQuestion> questions, DeleteCallback callback) {
        // Each instance starts its own looper thread, so deleteTask never runs on the caller's
        // thread. The thread is quit when the chain ends, before the callback hears of it.
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
        this.questions = questions;
        this.callback = callback;
    }

    public void start(){
        batches = new ArrayList<>();
        filteredQuestions = new ArrayList<>();
        filteredQuestions.addAll(questions);
        // Grouping below only merges neighbouring questions with equal ebookid, so the order left
        // by sortQuestions decides the batch count: ebook ids A, A, B, A would give three batches.
        CommitService.sortQuestions(filteredQuestions);
        String ebookId = "";
        List<MemberQuestion> list = null;
        // 只保留状态为 3 的题目
        Iterator<MemberQuestion> iterator= filteredQuestions.iterator();
        while (iterator.hasNext()) {
            MemberQuestion q = iterator.next();
            if (3 != q.getState()) {
                iterator.remove();
            }
        }
        // 按 ebookID 分批
        for (int i = 0; i < filteredQuestions.size(); i++) {
            MemberQuestion q = filteredQuestions.get(i);
            if (list == null || !ebookId.equals(q.getEbookid())) {
                if (list != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ebookID", ebookId);
                    map.put("questions", list);
                    batches.add(map);
                }

                list = new ArrayList<>();
                list.add(q);
                ebookId = q.getEbookid();
                if (filteredQuestions.size() - 1 == i) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ebookID", ebookId);
                    map.put("questions", list);
                    batches.add(map);
                }
            } else {
                if (i == filteredQuestions.size() - 1) {
                    list.add(q);

                    Map<String, Object> map = new HashMap<>();
                    map.put("ebookID", ebookId);
                    map.put("questions", list);
                    batches.add(map);
                } else {
                    list.add(q);
                }
            }
        }
        // userId is read here rather than in the constructor, so it reflects the account current
        // when start is called.
        userId = PageExtra.getAccountId();
        operateType = "1";
        currentIndex = 0;
        // With nothing in state 3, the looper is quit and onFinished(true) runs on the caller's
        // thread before start returns.
        if (batches != null && !batches.isEmpty()) {
            handler.post(deleteTask);
        }else{
            handler.getLooper().quit();
            callback.onFinished(true);
        }
    }

    /**
     * success is true both when every batch returned code "1" and when no question qualified.
     */
    public interface DeleteCallback {
        void onFinished(boolean success);
    }
}
