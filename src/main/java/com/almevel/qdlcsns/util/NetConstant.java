/*
 * Collects string values the app compares against: numeric status codes for the response status
 * field, camelCase names, field names and one user-facing empty-list message. Codes are strings
 * because HttpsJsonRequest reads status with optString and compares with equals, so a match must
 * be the exact text.
 */
package com.almevel.qdlcsns.util;

public class NetConstant {

    /**
     * This is the only code HttpsJsonRequest treats as success; anything else, such as "0200" or a
     * missing status, goes to onError.
     */
    public static final String CORRECT_STATUS = "200";
    public static final String CHECK_FAILED = "400";
    public static final String SMS_CODE_ERR = "402";
    public static final String ERR_LOGIN = "411";
    /**
     * 已绑定微信去登陆
     */
    public static final String BIND_WX = "413";
    /**
     * Unlike the codes, this and the other camelCase values are names rather than numeric
     * statuses.
     */
    public static final String MYRECORDCOURSE = "myRecordCourse";
    /**
     * 已注册用户
     */
    public static final String REPEAT_USER = "412";
    /**
     * 其他设备登录
     */
    public static final String OTHER_LOGIN = "777";
    /**
     * 没有登陆
     */
    public static final String NO_LOGIN = "415";

    /**
     * 暂无数据提示
     */
    public static final String NO_DATA_NOW = "暂无数据";

    /**
     * 过期的TOKEN
     */
    public static final String OUT_OF_DATE_TOKEN = "444";


    /**
     * 激活失败
     */
    public static final String ACTIVE_FAILED = "450";
    /**
     * 激活码被其他人使用过
     */
    public static final String HAVE_BEEN_USED_BY_OTHERS = "447";

    /**
     * 激活码无法使用
     */
    public static final String CAN_NOT_USE = "451";

    /**
     * 激活码还没有开始使用
     */
    public static final String NO_START_TO_USE = "452";

    /**
     * 激活码时效过期
     */
    public static final String EASY_STUDY_CODE_OVER_TIME = "453";

    /**
     * 激活码已经被自己激活
     */
    public static final String HAVE_BEEN_USED_BY_SELF = "449";
    public static final String MYCOURSE = "myCourse";
    public static final String MINICOURSE = "myMicroCourse";
    /**
     * 提醒激活
     */
    public static final String REMINDER_TO_ACTIVE = "448";
    /**
     * 我的作业
     */
    public static final String MYPAGER = "myPaper";
    public static final String MY_REAL_PAGER = "myRealPaper";
    public static final String MY_MOCK_PAGER = "myMockPaper";
    /**
     * 请先激活
     */
    public static final String PLEASE_ACTIVE_FIRST = "448";
    public static final String HAVE_ACTIVEDED = "505";
    /**
     * 课程下没有作业
     */
    public static final String NO_CONTENT_CODE = "490";
    /**
     * 手机号被其他用户绑定
     */
    public static final String PHONE_BIND_OTHER = "477";
    /**
     * 课程已下架
     */
    public static final String HAVE_SHELVE = "511";
    /**
     * 激活码错误
     */
    public static final String ACTIVE_CODE_INVALID = "440";
    /**
     * 课程没有视频资源
     */
    public static final String NO_VIDEO_RESOURCE = "494";

    /**
     * 关注列表
     */
    public static final String ATTENTLIST = "attentList";

    /**
     * These are plain lowercase field names, not numeric codes.
     */
    public static final String ID = "id";
    public static final String IS_FREE = "isfree";
    public static final String IS_NEW = "isnew";
    public static final String IS_HOT = "ishot";

    /**
     * studyurl
     */
    public static final String STUDY_URL = "515";

    /**
     * Unlike the rest this field is not final, so it can be reassigned at run time and cannot
     * serve as a switch case label.
     */
    public static String REQUEST_PAGE = "page";
}
