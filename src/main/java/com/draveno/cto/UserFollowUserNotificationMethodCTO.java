/*
 * Holds the notification methods for one followed user, split into user-status, photo-status and
 * checkin-activity methods. Values come only from the four-argument constructor and are read
 * through getters with no setters. The no-argument constructor leaves all four fields null, which
 * every getter then returns.
 */
package com.draveno.cto;

import com.draveno.to.FollowingUserTO;
import com.draveno.to.NotificationMethodTO;

public class UserFollowUserNotificationMethodCTO {
    private static final String TAG = "com.foobar.cto.UserFollowUserNotificationMethodCTO";

    private FollowingUserTO followingUserTO;

    private NotificationMethodTO userStatusNotificationMethodTO;

    private NotificationMethodTO photoStatusNotificationMethodTO;

    private NotificationMethodTO checkinActivityNotificationMethodTO;

    public UserFollowUserNotificationMethodCTO() {
    }

    /**
     * Stores references as given; no argument is checked for null.
     */
    public UserFollowUserNotificationMethodCTO(FollowingUserTO followingUserTO, NotificationMethodTO userStatusNotificationMethodTO, NotificationMethodTO photoStatusNotificationMethodTO, NotificationMethodTO checkinActivityNotificationMethodTO) {
        this.followingUserTO = followingUserTO;
        this.userStatusNotificationMethodTO = userStatusNotificationMethodTO;
        this.photoStatusNotificationMethodTO = photoStatusNotificationMethodTO;
        this.checkinActivityNotificationMethodTO = checkinActivityNotificationMethodTO;
    }

    public NotificationMethodTO getCheckinActivityNotificationMethodTO() {
        return checkinActivityNotificationMethodTO;
    }

    public FollowingUserTO getFollowingUserTO() {
        return followingUserTO;
    }

    public NotificationMethodTO getPhotoStatusNotificationMethodTO() {
        return photoStatusNotificationMethodTO;
    }

    public NotificationMethodTO getUserStatusNotificationMethodTO() {
        return userStatusNotificationMethodTO;
    }
}
