/*
 * Keeps a global debug flag that stays false until initialize copies the build's DEBUG value into
 * it.
 */
package garneza.sslvpn.svsdklib.util;

import com.pelnetro.mobile.app.BuildConfig;

/**
 * 日志开关：DEBUG为真时输出调试日志
 */
public class LogUtil {

    public static boolean DEBUG = false;

    public static void initialize() {
        DEBUG = BuildConfig.DEBUG;
    }
}
