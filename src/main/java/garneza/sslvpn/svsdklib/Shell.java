/*
 * Runs one command on its own thread through "sh -c", or through "su -c" when root is asked for.
 * It logs the exit code, or the failure, under the given tag. Call start rather than run so the
 * caller does not block on waitFor.
 */
package garneza.sslvpn.svsdklib;

import android.util.Log;

/**
 * 执行一条shell命令的线程
 */
public class Shell extends Thread {

    private final String mTag;
    private final String mCmd;
    private final boolean mRoot;

    public Shell(String tag, String cmd, boolean root) {
        mTag = tag;
        mCmd = cmd;
        mRoot = root;
    }

    @Override
    public void run() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] {mRoot ? "su" : "sh", "-c", mCmd});
            Log.i(mTag, mCmd + " exit " + process.waitFor());
        } catch (Exception e) {
            Log.e(mTag, mCmd + " failed", e);
        }
    }
}
