package com.my.onlinevarsity.model;

import java.util.List;

/**
 * A question with its answer, as sent to the server; as an answer, its code (200 when taken),
 * message, and the questions in data. Absent values are left out of the JSON sent.
 */
public class FeedbackModel {
    private String id;
    private String question;
    private String answer;
    private Integer code;
    private String message;
    private List<FeedbackModel> data;

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getCode() {
        return code == null ? 0 : code;
    }

    public String getMessage() {
        return message;
    }

    public List<FeedbackModel> getData() {
        return data;
    }
}
