package com.lanvirio.usermanagement.confluence.utility;

import java.util.List;

import lombok.Getter;

/**
 * The details the bulk user page shows for one user: group names, directory name and the last
 * login text.
 */
@Getter
public class MoUserUtility {

    private List<String> group;
    private String directory;
    private String logindate;

    public MoUserUtility(List<String> group, String directory, String logindate) {
        this.group = group;
        this.directory = directory;
        this.logindate = logindate;
    }

}
