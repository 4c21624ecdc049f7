/*
 * Holds the string names under which values are stored in shared preferences, such as session
 * cookies, the CSRF token, account and media counts, reload timestamps and subscription state. It
 * also holds three SKU strings that begin with a dot. The fields are public, static and not final,
 * so any code can read them and can also reassign them at run time. Passing these names to Shareds
 * keeps every reader and writer on the same key.
 */
package com.teltalin.forandroid.actions;

public class Keys {
    public static String pref3MouthsPrice = "threeMPrice";
    public static String pref3MouthsSku = ".month3";
    public static String prefAnalyzing = "isAnaliyzing";
    public static String prefBillingRsa = "YOUR_BILLING_RSA_PUBLIC_KEY";
    public static String prefCookies = "userCookies";
    public static String prefCsrfToken = "csrfToken";
    public static String prefFollowersCount = "followersCounts";
    public static String prefFollowingsCount = "followingCounts";
    public static String prefFullName = "fullname";
    public static String prefIsSaved = "isSaved";
    public static String prefLoadTimeFirst = "firstloadTime";
    public static String prefMedCommentCount = "mdCommentsCount";
    public static String prefMedCount = "mdCount";
    public static String prefMedLikesCount = "mdLikesCount";
    public static String prefMouthPrice = "monthlyPrice";
    public static String prefMouthSku = ".monthly";
    public static String prefProfilePic = "profilePicUrl";
    public static String prefReloadTimeFirst = "reloadFirst";
    public static String prefReloadTimeLast = "reloadLast";
    public static String prefSessionId = "sessionId";
    public static String prefShouldReload = "shouldReload";
    public static String prefSubscription = "userSubscripted";
    public static String prefUserId = "userId";
    public static String prefUsername = "username";
    public static String prefWeekPrice = "weeklyPrice";
    public static String prefWeekSku = ".weekly";
}
