package com.drarenor.app.schedule.entity;

/**
 * What a job run tells: its status (e.g. "completed"), message and message detail, kept in the
 * run record.
 */
public class DWJobResult {

    private String executeStatus;

    private String message;

    private String messageDetail;

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageDetail() {
        return messageDetail;
    }

    public void setMessageDetail(String messageDetail) {
        this.messageDetail = messageDetail;
    }
}
