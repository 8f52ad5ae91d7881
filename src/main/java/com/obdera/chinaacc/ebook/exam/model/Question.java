/*
 * Full exam question built on QuestionBase's ids: content, answer, analysis, score, options, the
 * user's answer, display indices and an optional parent question for sub-questions.
 * checkAnswerStatus compares the user's answer with the stored answer. MemberQuestion extends this
 * class with per-user flags.
 */
package com.obdera.chinaacc.ebook.exam.model;

import android.text.TextUtils;

import com.obdera.frame.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class Question extends QuestionBase implements Serializable {
    private static final long serialVersionUID = 2989975641820167630L;

    /** 小题序号 */
    protected int index;

    protected boolean isShowAnalysis;

    protected int quesType;

    /** 大题序号 */
    protected int mainIndex = -1;

    /** 大题下第几小题 */
    protected int subIndex = -1;

    /** 试题内容 */
    protected String content;

    /** 试题答案 */
    protected String answer;

    /** 试题解析 */
    protected String analysis;

    /** 试题限制 (单位:分钟) */
    protected String limitMinute;

    /** 试题分值 */
    protected float score;

    protected String sequence;

    protected String modifyStatus;

    protected String creator;

    protected String splitScore;

    /** 视频Id */
    protected String lecture;

    /** 题型排序 */
    protected int quesTypeIndex;

    /** 用户答案 */
    protected String userAnswer = "";

    /** 试题选项 */
    protected ArrayList<QuestionOption> options;

    /** 大题 */
    public Question parentInfo;

    /** 题目类型序号 */
    public String questionType;

    public Question() {

    }

    /**
     * Ten values go to QuestionBase and ten are kept here. quesTypeSequence, options, indices and
     * userAnswer are not set by this constructor.
     */
    public Question(String ebookid, String chapterid, String sectionID, String paperID, String questionID,
                    String parentID, int quesTypeID, int quesViewType, String uid, String createTime,
                    String content, String answer, String analysis, String limitMinute, float score,
                    String sequence, String modifyStatus, String creator, String splitScore, String lecture) {
        super(ebookid, chapterid, sectionID, paperID, questionID, parentID, quesTypeID, quesViewType, uid, createTime);
        this.content = content;
        this.answer = answer;
        this.analysis = analysis;
        this.limitMinute = limitMinute;
        this.score = score;
        this.sequence = sequence;
        this.modifyStatus = modifyStatus;
        this.creator = creator;
        this.splitScore = splitScore;
        this.lecture = lecture;
    }

    public String getUserWrongAnswer() {
        return userWrongAnswer;
    }

    public void setUserWrongAnswer(String userWrongAnswer) {
        this.userWrongAnswer = userWrongAnswer;
    }

    /**
     * Separate from userAnswer. checkAnswerStatus never reads it.
     */
    private String userWrongAnswer;

    public String getUserAnswer() {
        return userAnswer;
    }

    public Question getParentInfo() {
        return parentInfo;
    }

    public void setParentInfo(Question parentInfo) {
        this.parentInfo = parentInfo;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMainIndex() {
        return mainIndex;
    }

    public void setMainIndex(int mainIndex) {
        this.mainIndex = mainIndex;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public String getContent() {
        if (StringUtil.isNotEmpty(content)) {
        }
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public String getLimitMinute() {
        return limitMinute;
    }

    public void setLimitMinute(String limitMinute) {
        this.limitMinute = limitMinute;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * An empty or null sequence is replaced with "0", and the replacement is written back to the
     * field. Reading it therefore also changes the object.
     */
    public String getSequence() {
        if (StringUtil.isEmpty(sequence)) {
            sequence = "0";
        }
        return sequence;
    }

    /**
     * Applies the same rule on write, so a stored sequence is never empty once set through here.
     */
    public void setSequence(String sequence) {
        if (StringUtil.isEmpty(sequence)) {
            sequence = "0";
        }
        this.sequence = sequence;
    }

    public String getModifyStatus() {
        return modifyStatus;
    }

    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getSplitScore() {
        return splitScore;
    }

    public void setSplitScore(String splitScore) {
        this.splitScore = splitScore;
    }

    public String getLecture() {
        return lecture;
    }

    public void setLecture(String lecture) {
        this.lecture = lecture;
    }

    public ArrayList<QuestionOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<QuestionOption> options) {
        this.options = options;
    }

    public String getQuestionType() {
        return questionType;
    }

    public boolean isShowAnalysis() {
        return isShowAnalysis;
    }

    public void setShowAnalysis(boolean isShowAnalysis) {
        this.isShowAnalysis = isShowAnalysis;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public int getQuesTypeIndex() {
        return quesTypeIndex;
    }

    public void setQuesTypeIndex(int quesTypeIndex) {
        this.quesTypeIndex = quesTypeIndex;
    }

    /**
     * Gives 0 when there is no user answer, 3 when it equals the answer exactly and 4 otherwise.
     * The comparison is case- and order-sensitive, so "AB" against "AB" gives 3 while "BA" gives
     * 4.
     */
    public int checkAnswerStatus() {
        String answer = getUserAnswer();
        if (TextUtils.isEmpty(answer)) {
            return 0;
        }
        if (answer.equals(this.answer)) {
            return 3;
        } else {
            return 4;
        }
    }

}
