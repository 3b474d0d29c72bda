/*
 * Holds the notification methods for one followed place, one each for user statuses, photo
 * statuses and checkin activity. Only the four-argument constructor sets the fields, and they are
 * exposed through getters with no setters, so values are fixed once the object is built. The
 * no-argument constructor leaves all four null.
 */
package com.draveno.cto;

import com.draveno.to.FollowingPlaceTO;
import com.draveno.to.NotificationMethodTO;

public class UserFollowPlaceNotificationMethodCTO {
    private static final String TAG = "com.foobar.cto.UserFollowUserNotificationMethodCTO";

    private FollowingPlaceTO followingPlaceTO;

    private NotificationMethodTO userStatusNotificationMethodTO;

    private NotificationMethodTO photoStatusNotificationMethodTO;

    private NotificationMethodTO checkinActivityNotificationMethodTO;

    /**
     * Every getter returns null on an instance built with this constructor.
     */
    public UserFollowPlaceNotificationMethodCTO() {
    }

    /**
     * Stores the four references as given; no argument is checked for null.
     */
    public UserFollowPlaceNotificationMethodCTO(FollowingPlaceTO followingPlaceTO, NotificationMethodTO userStatusNotificationMethodTO, NotificationMethodTO photoStatusNotificationMethodTO, NotificationMethodTO checkinActivityNotificationMethodTO) {
        this.followingPlaceTO = followingPlaceTO;
        this.userStatusNotificationMethodTO = userStatusNotificationMethodTO;
        this.photoStatusNotificationMethodTO = photoStatusNotificationMethodTO;
        this.checkinActivityNotificationMethodTO = checkinActivityNotificationMethodTO;
    }

    public static String getTag() {
        return TAG;
    }

    public FollowingPlaceTO getFollowingPlaceTO() {
        return followingPlaceTO;
    }

    public NotificationMethodTO getUserStatusNotificationMethodTO() {
        return userStatusNotificationMethodTO;
    }

    public NotificationMethodTO getPhotoStatusNotificationMethodTO() {
        return photoStatusNotificationMethodTO;
    }

    public NotificationMethodTO getCheckinActivityNotificationMethodTO() {
        return checkinActivityNotificationMethodTO;
    }
}
