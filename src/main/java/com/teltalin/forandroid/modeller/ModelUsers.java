/*
 * A plain record of public fields describing a listed user, with no behaviour.
 */
package com.teltalin.forandroid.modeller;

public class ModelUsers {

    public int id;
    public String userid;
    public String fullname;
    public String profile_pic_url;
    public String username;
    public String viewercount;
    public String type;
}
