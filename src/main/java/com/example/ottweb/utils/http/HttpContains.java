package com.example.ottweb.utils.http;

/**
 * 门户地址；运行和测试可用系统属性 ottweb.webroot 指向别的门户
 */
public class HttpContains {
    /**
     * The address is read once when the class loads, so changing the property later has no effect.
     * Each endpoint appends a path to WEB_ROOT, and the two dialog addresses end in code= for
     * callers to append values.
     */
    public static final String WEB_ROOT = System.getProperty("ottweb.webroot",
            "http://portal.ottweb.example/portal");
    /** 歌曲详情（POST songCode） */
    public static final String GET_SONG_DETAIL = WEB_ROOT + "/song/detail";
    /** 最新版本 */
    public static final String GET_VERSION = WEB_ROOT + "/version";
    /** 点歌弹窗，后接歌曲编码 */
    public static final String ORDER_SONG_DIALOG = WEB_ROOT + "/order.jsp?code=";
    /** 已点列表弹窗，后接歌曲编码和数量 */
    public static final String SONG_LIST_DIALOG = WEB_ROOT + "/songlist.jsp?code=";
    /** 盒子是否有麦克风服务 */
    public static boolean mHasMic;
}
