/*
 * A mutable holder for one story entry: the owner's id, names and profile picture, the story's key
 * and type, its image and video strings, and a video length. Each field is read and written only
 * through its own getter and setter, with no checks, so unset strings stay null and the video time
 * stays 0.
 */
package com.teltalin.forandroid.modeller;

public class ModelTales {

    private String userid;
    private String storie_pk;
    private String username;
    private String fullname;
    private String profile_pic;
    private String storie_type;
    private String image;
    private String video;
    /**
     * This field is exposed as getVideoTime and setVideoTime, not under its own underscore name.
     */
    private int video_time;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getStorie_pk() {
        return storie_pk;
    }

    public void setStorie_pk(String storie_pk) {
        this.storie_pk = storie_pk;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getStorie_type() {
        return storie_type;
    }

    public void setStorie_type(String storie_type) {
        this.storie_type = storie_type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public int getVideoTime() {
        return video_time;
    }

    public void setVideoTime(int video_time) {
        this.video_time = video_time;
    }
}
