/*
 * Public holder for a resource list reply: IP and port arrays of 256 slots each, plus counts, ACL
 * settings, time values and an ACL file name.
 */
package garneza.sslvpn.svsdklib;

/**
 * 从VPN得到的资源列表
 */
public class TopSVResListParam {
    public int m_nResNum;
    public String[] m_strIP = new String[256];
    public int[] m_nPort = new int[256];
    public int m_nCallFuncRet;
    public int m_nAclNum;
    public int m_nACLDefaultAction;
    public int m_nlCurrentTime;
    public int m_nlCurrentWeek;
    public String m_strAclFile = "";
}
