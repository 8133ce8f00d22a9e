/*
 * Holds a user's registration status as one of three int constants, plus status_cs and a suggested
 * nickname. The no-argument constructor leaves status at the first-launch value.
 */
package com.miriza.airmate.airmate;

public class AirMateUser {
    public int status_cs = 0;
    public String suggested_nickname = "";

    public static final int AIRMATE_USER_STATUS_FIRST_LAUNCH = 0;
    public static final int AIRMATE_USER_STATUS_ACTIVATION = 1;
    public static final int AIRMATE_USER_STATUS_ACTIVATED = 2;

    public int status = AIRMATE_USER_STATUS_FIRST_LAUNCH;

    public AirMateUser() {}

    /**
     * Stores the values as given, with no check that status is one of the three constants.
     */
    public AirMateUser(int status, int status_cs, String suggested_nickname) {

        this.status = status;
        this.suggested_nickname = suggested_nickname;
        this.status_cs = status_cs;

    }

}
