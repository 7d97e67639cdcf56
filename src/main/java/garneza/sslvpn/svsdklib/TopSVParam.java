/*
 * Public holder for one login reply: feature flags, the session id, a message, the call's return
 * code, SMS and challenge settings, and the szCrypt strings. All fields default to empty or zero.
 */
package garneza.sslvpn.svsdklib;

/**
 * 登录VPN的返回结果
 */
public class TopSVParam {
    public boolean PFOpen;
    public boolean NAOpen;
    public boolean UseSCBII;
    public boolean UseCompress;
    public boolean UseAlgOpt;
    public boolean UseInternationalProtocol;

    public String sessionid = "";
    public String pMsg = "";
    public int CallFuncRet;
    public int useSMSCode;
    public int useChallengeCode;

    public String szCryptSMS = "";
    public String szCryptServerTime = "";
    public String ChallengeState = "";
    public String szCryptUserName = "";
    public String szCryptPwd = "";
}
