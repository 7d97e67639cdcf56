/*
 * Holds one process-wide set of login settings and results, reached through getInstance. Callers
 * set the gateway address, port and credentials, and read back the login reply and resource list
 * objects.
 */
package garneza.sslvpn.svsdklib;

/**
 * 登录VPN的全局参数，单例
 */
public class SVLoginParam {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * object. The fields themselves have no locking.
     */
    private static SVLoginParam sInstance = null;

    private String mAppFilesDir;
    private boolean mIsUseTop1;
    private String VOneAddr = "";
    private int VOnePort;
    private String UserName = "";
    private String UserPwd = "";
    private String Scode = "";
    /**
     * Start as empty objects and empty strings rather than null, so getters give defaults before
     * any login result is stored.
     */
    private TopSVParam mTopSVParam = new TopSVParam();
    private TopSVResListParam mTopSVResListParam = new TopSVResListParam();

    public static synchronized SVLoginParam getInstance() {
        if( null == sInstance ) {
            sInstance = new SVLoginParam();
        }
        return sInstance;
    }

    public void setAppFilesDir(String appFilesDir) { mAppFilesDir = appFilesDir; }

    public boolean getIsUseTop1() { return mIsUseTop1; }
    public void setIsUseTop1(boolean isUseTop1) { mIsUseTop1 = isUseTop1; }

    public String getVOneAddr() { return VOneAddr; }
    public void setVOneAddr(String vOneAddr) { VOneAddr = vOneAddr; }

    public int getVOnePort() { return VOnePort; }
    public void setVOnePort(int vOnePort) { VOnePort = vOnePort; }

    public String getUserName() { return UserName; }
    public void setUserName(String userName) { UserName = userName; }

    public String getUserPwd() { return UserPwd; }
    public void setUserPwd(String userPwd) { UserPwd = userPwd; }

    public String getScode() { return Scode; }

    public TopSVParam getTopSVParam() { return mTopSVParam; }
    public TopSVResListParam getTopSVResListParam() { return mTopSVResListParam; }

    /**
     * Replaces the stored reference instead of copying into it. An object a caller got earlier
     * from getTopSVParam therefore keeps its old values.
     */
    public void setGetSidByUPwdRet(TopSVParam param) { mTopSVParam = param; }
    public void setGetResListRet(TopSVParam param) { mTopSVParam = param; }
}
