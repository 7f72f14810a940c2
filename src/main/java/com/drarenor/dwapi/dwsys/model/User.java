package com.drarenor.dwapi.dwsys.model;

/**
 * A user as a leaf of the organization tree that IOrgService.getOrg answers.
 */
public class User {

    private Long sid;

    private String id;

    private String title;

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
