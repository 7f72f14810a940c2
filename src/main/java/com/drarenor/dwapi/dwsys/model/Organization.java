package com.drarenor.dwapi.dwsys.model;

import java.util.List;

/**
 * A node of the organization tree that IOrgService.getOrg answers: its sub-organizations and,
 * with dataType "full", its users are its children.
 */
public class Organization {

    private Long sid;

    private String id;

    private String title;

    private List<Object> children;

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Object> getChildren() {
        return children;
    }

    public void setChildren(List<Object> children) {
        this.children = children;
    }
}
