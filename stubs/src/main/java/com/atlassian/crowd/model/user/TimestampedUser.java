// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.user;

import java.util.Date;

public interface TimestampedUser extends User {

    Date getCreatedDate();
}
