/*
 * Wraps two native libraries to log in to an SSL VPN gateway, fetch the user's resource list and
 * start a native port-forwarding client, reporting progress to the app through a Handler. Callers
 * set the client path, asset manager, handler and gateway credentials, call prepareVPNSettings to
 * copy them into the shared SVLoginParam, then call startVPN. startVPN launches a listener thread
 * that binds a ServerSocket, and a login thread. The login thread authenticates, fetches
 * resources, waits for the socket to be bound, then hands the native client a key=value
 * configuration that includes the listener port. The native client later connects back and sends
 * short status codes, which the listener turns into status and error strings, a resource-list file
 * on external storage, and Handler messages. All state lives in this single instance and is shared
 * by the caller and these threads without locking.
 */
package garneza.sslvpn.svsdklib;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import garneza.sslvpn.svsdklib.util.LogUtil;

/**
 * 天融信VPN手机客户端接口类<br>
 * 该类应该是一个单例类，即一个手机应用程序中至多只能使用该类的一个实例，否则会引起冲突<br>
 * 该类的主要功能提供登录VPN、VPN状态监听、断开VPN等服务<br>
 *
 */
public class SVSDKLib {

    /**
     * Tag used by every Log call in this class.
     */
    private final static String TAG = "SVSDKLib";

    // JNI：导入 libtoploginauth.so 动态库
    static {
        // Runs once when the class is first loaded; if the library cannot be found, the load
        // throws UnsatisfiedLinkError and the class cannot be used. The native methods at the end
        // of the class resolve against these two libraries.
        System.loadLibrary("toploginauth");
    }
    // JNI：导入 libtopsvclient.so 动态库
    static {
        // Loaded right after toploginauth; both loads finish before any native method can be
        // called.
        System.loadLibrary("topsvclient");
    }

    //等待客户端状态消息的本地监听端口
    public static final int VPN_WAIT_CLIENT_MSG_PORT = 35900;

    /**
     * Sent as logintype in the certificate branch of doGetSidByPwd, which is chosen when the user
     * name is empty but a password is given.
     */
    public static final int VPN_LOGINTYPE_HW_CERT = 3;

    /**
     * Login Vpn Auth 程序所发消息的消息类型
     * 发送这些类型消息对应的VPN动作
     */
    public static final int VPN_AUTHLIB_MSG_GETSIDBYUSERPWD_DONE = 3;	//登陆VPN完成
    /**
     * Used as cmdtype in the certificate branch of doGetSidByPwd; the password value above is also
     * used by RedoGetSidByPwd.
     */
    public static final int VPN_AUTHLIB_MSG_GETSIDBYCERT_DONE = 5;		//证书登陆VPN完成
    /**
     * cmdtype of the logout call made by PostLogOutThread.
     */
    public static final int VPN_AUTHLIB_MSG_POSTLOGOUT_DONE = 7;		//断开VPN完成
    /**
     * cmdtype of the resource-list query in doGetResList.
     */
    public static final int VPN_AUTHLIB_MSG_GET_RESOURCELIST = 11;
    /**
     * cmdtype of the certificate-name query in getCertCN.
     */
    public static final int VPN_AUTHLIB_MSG_GET_CERTCN = 14;
    public static final int VPN_AUTHLIB_MSG_CHG_PWD = 13;

    //存放天融信VPN客户端可执行与相关文件的目录
    private String mSVClientPath;

  	/**
  	 * Created by GetVPNClientStatusThread on the bound port and set back to null either by stopVPN
  	 * or when that thread ends. If stopVPN closes it while the thread is blocked in accept, accept
  	 * throws and the thread finishes.
  	 */
  	private ServerSocket mServerSocket = null;
  	/**
  	 * The single connection accepted from the native client. stopVPN writes "stopvpn" to it, and
  	 * the listener thread closes it and sets it to null when its read loop ends.
  	 */
  	private Socket mAcceptSocket = null;

    /**
     * Status code kept as a string: "0" means idle or failed, "6" connected, "200" timed out.
     * startVPN checks for "6" to decide whether to log out first, and every notification carries
     * it as "vpnstatus".
     */
    private String mVPNStatus;
    /**
     * Error string sent as "vpnerror". It holds "0" on success or reset, a login or resource-list
     * return code, an X-sv-ret value minus 40000, or "10".
     */
    private String mVPNError;

    /**
     * VOneAddr through UserPwd hold what setVPNInfo received. They reach the login code only after
     * prepareVPNSettings copies them into SVLoginParam, so a later setVPNInfo has no effect until
     * prepareVPNSettings is called again.
     */
    private String VOneAddr;
    private int VOnePort;
    private String UserName;
    private String UserPwd;
    /**
     * Rebuilt when the native client reports status 6 or 7 and then written to the .svreslist
     * file. getResList and getResLocalPort read that file, not this list.
     */
    private ArrayList<HashMap<String, String>> mResList;
    /**
     * Created lazily by getInstance.
     */
    private static SVSDKLib sSingleInstance = null;

    /**
     * Read only by putClientProg, to open bundled files by name.
     */
    private AssetManager mAssetManager;
    /**
     * Handler that receives status messages, with VPNMsgID as the message what value used by
     * SendMsg. With no handler, or with an ID of 0, every status notification is dropped.
     */
    private Handler MsgHandler;
    private int VPNMsgID;
    /**
     * Port the listener actually bound: 35900 unless that bind failed. writeConfigfile passes it
     * as reportjavamsgport so the native client knows where to connect back.
     */
    private int m_GetClientMsgPort;
    /**
     * Cleared by stopVPN and by the login threads on failure; set by startVPN and reLoginVPN after
     * they launch a listener.
     */
    private boolean bRunningStatusThread;
    /**
     * Reset to false at the start of each listener run and set once its ServerSocket is bound.
     * LoginVPNThread polls it every 100 ms before configuring the native client, so the port it
     * reports is the one that is bound.
     */
    private boolean bGetClientMsgSocketOK;


    /**
     * When true (set by SetResInfo, cleared by stopVPN), both the resource list and the native ACL
     * contain only the one resource in m_ResAddr, m_ResPort and m_ResLocalPort, instead of the
     * list returned by the server.
     */
    private boolean bUsePreSetRes;
    private String m_ResAddr;
    private int    m_ResPort;
    private int    m_ResLocalPort;

    //SSL VPN登录命令行程序:svauthlib的动态库文件名
    private String m_SVAuthProg_so;
    //端口交换程序:svclient的动态库文件名
    private String m_SVClient_so;

    /**
     * 获取该类的静态实例，注意使该类为单例类
     * @return 该类的实例
     */
    public static synchronized SVSDKLib getInstance() {
    	// Synchronized so two threads calling at the same moment cannot each create an instance.
    	if( null == sSingleInstance ){
    		sSingleInstance = new SVSDKLib();
    	}
    	return sSingleInstance;
    }

    /**
     * Starts idle: status "0", empty error, empty resource list, no handler (so no notifications),
     * listener port 35900 and no preset resource.
     */
    private SVSDKLib() {
    	LogUtil.initialize();
    	mVPNStatus = "0";
    	mVPNError = "";
    	mResList = new ArrayList<HashMap<String, String>>();
    	mAssetManager = null;
    	MsgHandler = null;
    	VPNMsgID = 0;

    	m_GetClientMsgPort = VPN_WAIT_CLIENT_MSG_PORT;
    	bRunningStatusThread = false;
    	bGetClientMsgSocketOK = false;
    	bUsePreSetRes = false;
    }

    /**
     * 设置存放的天融信VPN客户端可执行与相关文件（例如配置文件）的目录，该接口必须调用，否则会连接失败
     * @param svClientPath  天融信VPN客户端可执行与相关文件的目录
     * @return  无
     */
    public void setSVClientPath(String svClientPath) {
    	// Rejects null or empty. The path is later passed to SVLoginParam.setAppFilesDir by
    	// prepareVPNSettings and used by putClientProg as its target directory.
    	if( svClientPath == null || svClientPath.length() == 0 ) {
    		throw new IllegalArgumentException("The param svClientPath cannot be null");
    	}
    	else{
    		this.mSVClientPath = svClientPath;
    	}
    }

    /**
     * 设置该工程的Assets工具类：Application's AssetManager<br>
     * 该接口必须调用，否则会连接失败
     * @param assetManager  该参数必须一致
     * @return  无
     */
    public void setAssetManager(AssetManager assetManager) {
    	// Null is rejected here, so putClientProg can open assets once this has been called.
    	if( assetManager == null ) {
    		throw new IllegalArgumentException("The param assetManager cannot be null");
    	}
    	else{
    		mAssetManager = assetManager;
    	}
    }

    /**
     * 设置消息Handler及该类通知VPN状态变化时发送的消息ID号
     * @param handler  消息Handler，必需是一个主Handler
     * @param vpnMsgID  该类通知VPN状态变化时发送的消息ID号
     * @return  无
     */
    public void setMsgHandler(Handler handler, int vpnMsgID) {
    	// vpnMsgID is stored without a check; a value of 0 makes SendMsg skip every notification.
    	if( handler == null ) {
    		throw new IllegalArgumentException("The param handler cannot be null");
    	}
    	else {
    		MsgHandler = handler;
    		VPNMsgID= vpnMsgID;
    	}
    }

    /**
     * 配置登录VPN及用户需要输入的信息，该接口必须调用，否则会连接失败
     * @param vpnAddr   VPN的IP
     * @param vpnPort  VPN通信端口
     * @param userName  用户名
     * @param userPwd  密码
     * @return  无
     */
    public void setVPNInfo(String vpnAddr, int vpnPort, String userName, String userPwd) {
    	// The address is only checked for being non-empty; it is not parsed.
    	if( vpnAddr == null || vpnAddr.length() == 0 ) {
    		throw new IllegalArgumentException("The param vpnAddr cannot be null");
    	}
    	// Port must be in 1..65535; 0 or 70000 throws before any field is changed.
    	if( vpnPort <= 0 || vpnPort > 65535 ) {
    		throw new IllegalArgumentException("The param vpnPort must be 1 ~ 65535");
    	}
		// User name and password are stored without checks. doGetSidByPwd chooses password or
		// certificate login depending on which of them is empty.
		VOneAddr = vpnAddr;
		VOnePort = vpnPort;
		UserName = userName;
		UserPwd = userPwd;
    }

    /**
     * 配置登录VPN完成后需要指定的一台资源的资源IP地址、资源端口和预开的TCP本地端口
     * @param resIP   资源IP地址
     * @param resPort  资源端口
     * @param resLocalPort  资源本地服务端口
     * @return  无
     */
    public void SetResInfo(String resIP, int resPort, int resLocalPort) {
    	// All three values are validated before any field is written, so a rejected call leaves an
    	// earlier preset unchanged.
    	if(resIP == null || resIP.length() == 0){
            throw new IllegalArgumentException("资源地址设置错误");
    	}
    	if(resPort <= 0 || resPort > 65535){
            throw new IllegalArgumentException("资源端口设置错误");
    	}
    	if(resLocalPort <= 0 || resLocalPort > 65535){
            throw new IllegalArgumentException("要使用的本地端口设置错误");
    	}
    	m_ResAddr = resIP;
    	m_ResPort = resPort;
    	m_ResLocalPort = resLocalPort;
    	// From here until stopVPN, both the resource list and the native client configuration
    	// contain only this resource.
    	bUsePreSetRes = true;
    }

    /**
     * 获取当前的VPN状态
     * 一般情况下，用户不需要调用该接口
     * @return  vpn状态
     */
    public String getVPNStatus() {
    	// Returns the field directly; the listener and login threads update it concurrently.
    	return mVPNStatus;
    }

    /**
     * 获取当前的VPN错误码
     * 一般情况下，用户不需要调用该接口
     * @return  vpn错误码
     */
    public String getVPNError() {
    	return mVPNError;
    }

    /**
     * 获取证书DN值，一般情况下，用户不需要调用该接口
     * @return  DN值
     */
    public String getCertCN() {
    	//从全局变量中获取登录VPN的配置参数
        SVLoginParam LoginParam = SVLoginParam.getInstance();
        // The parsed CallFuncRet is written into the shared TopSVParam, overwriting the value left
        // there by the last login.
        TopSVParam param = LoginParam.getTopSVParam();

        String progName = "";
        // argv[0] is an empty program name, and the address, port and bTop1 fields carry fixed
        // values; only cmdtype selects the certificate-name query.
        String argv[] = {progName,String.format("cmdtype=%d", VPN_AUTHLIB_MSG_GET_CERTCN),"voneaddr=1",
        		"voneport=1","bTop1=0"};

        String strtmp = "";
        // The return code is ignored; the result is taken from whatever
        // NativeSVLoginAuthGetResultData returns afterwards.
        NativeSVLoginAuthMain(argv);
        String[] strArrResultData = NativeSVLoginAuthGetResultData();
        // With no reply entries, the method returns the empty string it started with.
        if (strArrResultData.length < 1) {
            Log.e(TAG,"getCertCN -- NativeGetResultData len < 1");
        }
        else {
            //得到返回结果
            strtmp = GetSingleDataFromResult("CallFuncRet", strArrResultData);
            if( strtmp != null ) {
                param.CallFuncRet = Integer.parseInt(strtmp);
            }

        	// GetSingleDataFromResult yields "" when no entry holds CertCN, so the caller gets an
        	// empty string rather than null.
        	strtmp = GetSingleDataFromResult("CertCN", strArrResultData);
        	if(param.CallFuncRet != 0 ) {
        		if(strtmp.length() < 1) {
        			strtmp = "";
        		}
        	}
        }

        //返回certcn
        return strtmp;
    }

    /**
     * 配置联接VPN所需的参数、路径和用户配置文件<br>
     * @param 无
     * @return  无
     */
    public void prepareVPNSettings() {
    	//配置svClient路径和登录配置文件
        SVLoginParam LoginParam = SVLoginParam.getInstance();
        // SVLoginParam is a process-wide instance shared with the login threads. This method must
        // run after the setters and before startVPN, or the threads send stale or unset values.
        LoginParam.setAppFilesDir(mSVClientPath);

        //讲数据更新到全局变量
        LoginParam.setIsUseTop1(false);
        // Because IsUseTop1 was just set to false, every bTop1 argument built by the login,
        // resource and logout calls is 0.
        LoginParam.setVOneAddr(VOneAddr);
        LoginParam.setVOnePort(VOnePort);
        LoginParam.setUserName(UserName);
        LoginParam.setUserPwd(UserPwd);

    	//输出配置完成
        Log.i(TAG, "prepareVPNSettings done");
    }

    /**
     * 启动登录VPN的调用接口，该接口完成后不一定是正确地登录到VPN，用户应通过VPN的状态变化通知得知是否真正登录到VPN，
     * 如果登录失败，可以通过错误码知道失败原因<br>
     * 如果该接口调用之前已经登录到VPN，那么首先断开VPN，因此，不会有两个VPN的状态变化通知
     * @param 无
     * @return  无
     */
    public void startVPN() {
        Log.i(TAG,"[startVPN]");

        //如果前面已经登陆VPN，则先执行登出
        if (mVPNStatus.equalsIgnoreCase("6")){
        	Log.i(TAG,"[startVPN]Already logined VPN tunnel. now logoutVPN.");
        	// Status "6" means connected, so a second startVPN first logs out. The 2 s sleep gives
        	// the logout call started by stopVPN time to run before the new login begins.
        	stopVPN();

        	try {
				Thread.sleep(2000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        // Reset before the threads start, so getVPNStatus shows "0" until the listener reports a
        // new status.
        mVPNStatus = "0";
    	mVPNError = "0";
        bRunningStatusThread = false;
        try {
            // This pause, and the 2 s one above, happen on the caller's thread, because startVPN
            // does its waiting synchronously.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    	// The listener is started before the login thread because LoginVPNThread waits for
    	// bGetClientMsgSocketOK before sending the port to the native client.
    	if( !(bRunningStatusThread) ) new GetVPNClientStatusThread().start();
    	bRunningStatusThread = true;

    	// Login, resource fetch and client start all continue on this thread. startVPN returns at
    	// once, and the outcome arrives only through the Handler.
    	new LoginVPNThread().start();
    }

    /**
     * 重登录VPN，该接口完成后不一定是正确地登录到VPN，用户应通过VPN的状态变化通知得知是否真正登录到VPN，
     * 如果登录失败，可以通过错误码知道失败原因
     * @param 无
     * @return  无
     */
    public void reLoginVPN() {
    	// Follows the same sequence as startVPN without the logout step. ReLoginVPNThread sends
    	// ReLoginFlag=1 and does not wait for bGetClientMsgSocketOK.
    	Log.i(TAG, "relogin to VPN");

        mVPNStatus = "0";
    	mVPNError = "0";
        bRunningStatusThread = false;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    	// A fresh listener is started so the native client launched by the re-login has a socket
    	// to report to.
    	if( !(bRunningStatusThread) ) new GetVPNClientStatusThread().start();
    	bRunningStatusThread = true;
    	new ReLoginVPNThread().start();
    }

    /**
     * 断开VPN<br>
     * @param 无
     * @return  无
     */
    public void stopVPN() {
        // Status is reset at once, before the logout thread has run, and no Handler message is
        // sent here; a closed notification comes only if the native client reports "255".
        mVPNStatus = "0";
    	mVPNError = "0";
        //清空资源列表
        mResList.clear();
        // The resource file is deleted first, so getResList and getResLocalPort return null and 0
        // from now on.
        removeResListExternalStorageFile();

        bRunningStatusThread = false; //关闭线程
        // The preset flag is cleared too, so SetResInfo must be called again before the next
        // startVPN to keep using a preset resource.
        bUsePreSetRes = false;

        //开启断开VPN线程
        new PostLogOutThread().start();

    	// Tells the native client to stop over the accepted connection; this is skipped when the
    	// client never connected.
    	if(mAcceptSocket != null){
    		try{
    	  		OutputStream os = mAcceptSocket.getOutputStream();
    	  		os.write("stopvpn".getBytes());
    		}
    		catch(IOException e){
    			e.printStackTrace();
    		}
    	}

        // Closing the listening socket makes a pending accept in the listener thread throw, and
        // frees the port for the next startVPN.
        if( mServerSocket != null){
        	try{
        		mServerSocket.close();
        	}
        	catch(IOException e){
				e.printStackTrace();
        	}
        	mServerSocket = null;
        }
    }

    /**
     * With a preset resource, the list holds just that entry. Otherwise it holds one entry per
     * resource from the last doGetResList, each given local port resPort + 30000 + i.
     * writeConfigfile uses the same formula for acllocalport, so the two must be changed together.
     */
    private void setResListFromAuthRet(boolean usePreSetRes){
    	mResList.clear();

    	if(usePreSetRes){
    		HashMap<String, String> resItem = new HashMap<String, String>();
    		resItem.put("resip", m_ResAddr);
    		resItem.put("resport", Integer.toString(m_ResPort));
    		resItem.put("reslocalport", Integer.toString(m_ResLocalPort));

    		mResList.add(resItem);
    	}
    	else{
          //指定资源列表
            SVLoginParam LoginParam = SVLoginParam.getInstance();
            TopSVResListParam svreslistparam = LoginParam.getTopSVResListParam();
            int resNum = svreslistparam.m_nResNum;
            for(int i = 0; i < resNum; i++){
        		String resIp = svreslistparam.m_strIP[i];
        		int resPort = svreslistparam.m_nPort[i];

        		HashMap<String, String> resItem = new HashMap<String, String>();
        		resItem.put("resip", resIp);
        		resItem.put("resport", Integer.toString(resPort));
        		// Example: the second resource (i = 1) on port 8080 gets local port 8080 + 30000 +
        		// 1 = 38081.
        		int assignedPort = resPort + 30000 + i;
        		resItem.put("reslocalport", Integer.toString(assignedPort));

        		mResList.add(resItem);
        	}
    	}
    }

    //端口交换后，重新设置资源列表
    private void setResListWithPortSwap(){
    	// Used when the native client reports status 7. The list is rebuilt from
    	// NativeSVClientGetData, whose reslocalportN entries replace the computed local ports.
    	mResList.clear();

        // On an empty reply the list stays cleared, so the file written next records ResNum=0.
        String[] strArrResultData = NativeSVClientGetData();
        if (strArrResultData.length < 1) {
            Log.e(TAG,"setResListWithPortSwap -- NativeGetResultData len < 1");
        }
        else {
        	String strtmp = "";
        	int nResCnt = 0;

        	strtmp = GetSingleDataFromResult("rescnt", strArrResultData);
            if( strtmp != null ) {
            	nResCnt = Integer.parseInt(strtmp);
            }

            // Values are copied as strings without parsing; a missing key stores an empty string.
            for(int i = 0; i < nResCnt; i++){
				HashMap<String, String> resItem = new HashMap<String, String>();

				//resip
				String valField = String.format("resip%d", i);
				String retVal = GetSingleDataFromResult(valField, strArrResultData);
				resItem.put("resip", retVal);

				//resport
				valField = String.format("resport%d", i);
				retVal = GetSingleDataFromResult(valField, strArrResultData);
				resItem.put("resport", retVal);

				//reslocalport
				valField = String.format("reslocalport%d", i);
				retVal = GetSingleDataFromResult(valField, strArrResultData);
				resItem.put("reslocalport", retVal);

				//将该条资源保存到列表中
				mResList.add(resItem);
			}
        }
    }

    //将mResList写入到外部存储中文件：.svreslist
    private void writeResListToExternalStorageFile() {
        // A fixed hidden file at the external-storage root, shared with getResList and
        // removeResListExternalStorageFile. Any existing copy is deleted before it is rewritten.
        String filePath = Environment.getExternalStorageDirectory() + "/.svreslist";
    	if( isFileExist(filePath) ){
    		File fileTmp = new File(filePath);
    		fileTmp.delete();
    	}

        String resList = resListToString();
        try {
			// A write failure is only printed, and getResList then sees a missing or partial file.
			writeSDCardFile(filePath, resList);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Produces one INI-style section. For one resource r on port 80 with local port 30080, the
     * text is "[svreslist]\nResNum=1\nresip0=r\nresport0=80\nreslocalport0=30080\n", and
     * getResList reads back exactly these keys.
     */
    private String resListToString(){
    	StringBuffer buffer = new StringBuffer();

    	buffer.append("[svreslist]\n");
    	buffer.append("ResNum=").append(mResList.size()+"\n");

    	for(int i = 0 ; i< mResList.size(); i++){
    		HashMap<String, String> item = mResList.get(i);
    		String resip = item.get("resip");
    		String resport = item.get("resport");
    		String reslocalport = item.get("reslocalport");

    		buffer.append("resip").append(i+"=").append(resip+"\n")
    			.append("resport").append(i+"=").append(resport+"\n")
    			.append("reslocalport").append(i+"=").append(reslocalport+"\n");

    	}

		return buffer.toString();
    }

    /**
     * Called on stop, timeout and logout; once the file is gone, getResList returns null.
     */
    private void removeResListExternalStorageFile(){
        String filePath = Environment.getExternalStorageDirectory() + "/.svreslist";
    	if( isFileExist(filePath) ){
    		File fileTmp = new File(filePath);
    		fileTmp.delete();
    	}
    }

    /**
     * 获取当前从VPN中得到的资源列表
     * @param 无
     * @return 资源列表
     */
    public ArrayList<HashMap<String, String>> getResList(){
        // Reads the file on every call instead of mResList, so the result reflects the listener
        // thread's last write.
        String filePath = Environment.getExternalStorageDirectory() + "/.svreslist";
    	if( isFileExist(filePath) ){
    		ConfigReader reader = new ConfigReader(filePath);
    		// Looks entries up by the section name and keys that resListToString writes; ResNum
    		// sets how many entries are read.
    		int resNum = reader.getIntValue("svreslist", "ResNum");

    		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(resNum);
    		for(int i = 0; i < resNum; i++){
    			String resip = reader.getStringValue("svreslist", "resip" + i);
    			String resport = reader.getStringValue("svreslist", "resport"+i);
    			String reslocalport = reader.getStringValue("svreslist", "reslocalport" + i);

    			HashMap<String, String> item = new HashMap<String, String>(3);
    			item.put("resip", resip);
    			item.put("resport", resport);
    			item.put("reslocalport", reslocalport);

    			list.add(item);
    		}

    		if( LogUtil.DEBUG ) Log.d(TAG, "[getResList]from file == " + list);

    		return list;
    	}
    	else {
    		// Null, rather than an empty list, means there is no file: never connected, stopped,
    		// timed out or logged out.
    		return null;
    	}
    }

    /**
     * 获取VPN资源的本地端口
     * @param ip  资源IP地址
     * @param port  资源端口
     * @return  资源地址和资源端口对应的本地端口
     */
    public int getResLocalPort(String ip, int port){
    	// 0 means not found, including when no resource file exists.
    	int ret = 0; //没有找到

    	ArrayList<HashMap<String, String>> resList = getResList();
    	if(resList != null){
    		for(int i = 0; i < resList.size(); i++){
        		HashMap<String, String> item = resList.get(i);
        		String itemip = item.get("resip");
        		String sport = item.get("resport");
        		String localport = item.get("reslocalport");

        		int itemport = Integer.parseInt(sport);
        		int itemlocalport = Integer.parseInt(localport);
        		// The IP comparison ignores case and the port must match exactly; the first match
        		// wins. Example: looking up (r, 80) against the entry resip0=r, resport0=80,
        		// reslocalport0=30080 returns 30080.
        		if(ip.equalsIgnoreCase(itemip) && port==itemport){
        			ret = itemlocalport;
        			break;
        		}
        	}
    	}

    	return ret;
    }

    /**
     * @param filePath   文件名
     * @param writeString  需要保存的内容
     * @throws IOException  读写IO异常时抛出
     */
	private void writeSDCardFile(String filePath, String writeString) throws IOException{
		// Creates or overwrites the file; getBytes() encodes the content with the platform default
		// charset.
		FileOutputStream fileOutputStream = new FileOutputStream(filePath);
		byte[] bytes = writeString.getBytes();
		fileOutputStream.write(bytes);
		fileOutputStream.close();
	}

    /**
     * Builds the native client configuration as key=value strings and passes them all at once to
     * NativeSVClientSendData. It must run after a successful login and resource fetch, because it
     * reads sessionid, UseInternationalProtocol and the resource list from SVLoginParam. A
     * non-zero result is only logged, and the callers still run NativeSVClientMain afterwards.
     */
    private void writeConfigfile() throws IOException {
        int nProtocolType = 0;
        //从全局变量中获取登录VPN的配置参数
        SVLoginParam LoginParam = SVLoginParam.getInstance();
        TopSVParam svparam = LoginParam.getTopSVParam();
        ArrayList<String> strlist = new ArrayList<String>();

        // The protocol type comes from the UseInternationalProtocol flag parsed at login: 1 when
        // set, otherwise 0. It is written under both protocal and ProtocalType.
        if( svparam.UseInternationalProtocol ) {
    		nProtocolType = 1;
    	}

        // Credentials come from SVLoginParam as copied by prepareVPNSettings, and are sent
        // unescaped, unlike in the login argv.
        String strTmp = "voneaddr=" + LoginParam.getVOneAddr();
        strlist.add( strTmp );
        strTmp = "voneport=" + LoginParam.getVOnePort();
        strlist.add( strTmp );
        strTmp = "username=" + LoginParam.getUserName();
        strlist.add( strTmp );
        strTmp = "userpwd=" + LoginParam.getUserPwd();
        strlist.add( strTmp );

        // cgid and Gid are sent as a single space, not as empty values.
        strTmp = "cgid= ";
        strlist.add( strTmp );
        strTmp = "Gid= ";
        strlist.add( strTmp );

        strTmp = "enablelog=1";
        strlist.add( strTmp );
        strTmp = "smiencrypt=0";
        strlist.add( strTmp );
        strTmp = "algoopt=0";
        strlist.add( strTmp );
        strTmp = "protocal=" + nProtocolType;
        strlist.add( strTmp );
        strTmp = "compress=0";
        strlist.add( strTmp );
        strTmp = "UseGM=0";
        strlist.add( strTmp );
        strTmp = "ProtocalType=" + nProtocolType;
        strlist.add( strTmp );
        strTmp = "UseAlgOptFlag=0";
        strlist.add( strTmp );

        //先写上资源访问控制
        if(bUsePreSetRes){
        	// Preset mode writes one ACL entry that carries the caller's own local port.
        	strTmp = "pfaclcnt=1";
            strlist.add( strTmp );

            strTmp = "acladdr0=" + m_ResAddr;
            strlist.add( strTmp );
            strTmp = "aclport0=" + Integer.toString(m_ResPort);
            strlist.add( strTmp );
            strTmp = "acllocalport0=" + Integer.toString(m_ResLocalPort);
            strlist.add( strTmp );
        }
        else{
            // Server mode writes one ACL triple per resource, numbered from 0, with the local port
            // computed as in setResListFromAuthRet.
            TopSVResListParam svreslistparam = LoginParam.getTopSVResListParam();
            int retNum = svreslistparam.m_nResNum;
            String strTmp1 = "pfaclcnt=" + retNum;
            strlist.add( strTmp1 );

            for(int i = 0; i < retNum; i++) {
        		String resIp  = svreslistparam.m_strIP[i];
        		int    resPort = svreslistparam.m_nPort[i];
        		strTmp1 = "acladdr" + Integer.toString(i) + "=" + resIp;
        		strlist.add( strTmp1 );

        		strTmp1 = "aclport" + Integer.toString(i) + "=" + resPort;
        		strlist.add( strTmp1 );

        		// Example: resource 1 on port 443 becomes acllocalport1=30444.
        		strTmp1 = "acllocalport" + Integer.toString(i) + "=" +
        				Integer.toString(resPort + 30000 + i);
        		strlist.add( strTmp1 );
            }
        }

        // Session ID from the last login, sent as stored; doGetResList instead replaces '&' with
        // '.' before sending.
        strTmp = "sessionid=" + svparam.sessionid;
        strlist.add( strTmp );

        // Tells the native client which local port the listener thread is bound to.
        strTmp = "reportjavamsgport=" + Integer.toString(m_GetClientMsgPort);
        strlist.add( strTmp );

        String[] strData = new String[strlist.size()];
        strlist.toArray(strData);
        int nResult = NativeSVClientSendData(strData);
        if(nResult != 0) {
            Log.e(TAG,"NativeSVClientSendData err = " + nResult);
        }
    }

    /**
     * Percent-encodes a string for the login argv. Letters and digits, including non-ASCII letters
     * as Character tests them, pass through unchanged. Other chars below 256 become % plus
     * lowercase hex, and higher chars become %u plus their hex code. Example: "a b@" gives
     * "a%20b%40", and "\n" gives "%0a".
     */
    private static String escape(String src) {
        int i;
        char j;
        StringBuffer tmp = new StringBuffer();
        // Reserves room for the longest output of 6 chars per input char, as in %uXXXX.
        tmp.ensureCapacity(src.length() * 6);

        for (i = 0; i < src.length(); i++) {
            j = src.charAt(i);
            if (Character.isDigit(j) || Character.isLowerCase(j) || Character.isUpperCase(j)) {
                tmp.append(j);
            }
            else if (j < 256) {
                tmp.append("%");
                // Pads values below 16 so every % escape has two digits.
                if (j < 16) {
                    tmp.append("0");
                }
                tmp.append(Integer.toString(j, 16));
            }
            else {
                // No padding here: U+0100 becomes %u100, with three digits.
                tmp.append("%u");
                tmp.append(Integer.toString(j, 16));
            }
        }

        return tmp.toString();
    }

    /**
     * 通过用户名和密码登录VPN Auth进行登录<br>
     * @param 无
     * @return 返回登录返回码
     */
    private int doGetSidByPwd() {
        //从全局变量中获取登录VPN的配置参数
        SVLoginParam LoginParam = SVLoginParam.getInstance();
        // Sends one login request to the native auth code and copies the parsed reply into the
        // shared TopSVParam, which LoginVPNThread, doGetResList, writeConfigfile and
        // PostLogOutThread read afterwards. It returns the native call's code if that is non-zero,
        // 0 if the reply was empty, and otherwise CallFuncRet from the reply.
        TopSVParam param = LoginParam.getTopSVParam();
        boolean useTop1 = LoginParam.getIsUseTop1();

        int bTop1 = 0;
        if( useTop1 ) {
            bTop1 = 1;
        }

    	String progName = "";
    	String argv[] = new String[10];

        // Password login is used when both user name and password are non-empty, and certificate
        // login when only the name is empty. Every other case, including an empty password, also
        // uses password login with whatever values are set.
        if( !(LoginParam.getUserName().equals("")) && !(LoginParam.getUserPwd().equals("")) ) {
            argv[0] = progName;
            argv[1] = String.format("cmdtype=%d", VPN_AUTHLIB_MSG_GETSIDBYUSERPWD_DONE);
            argv[2] = String.format("voneaddr=%s", LoginParam.getVOneAddr());
            argv[3] = String.format("voneport=%d",LoginParam.getVOnePort());
            argv[4] = String.format("bTop1=%d",bTop1);
            argv[5] = String.format("username=%s",escape(LoginParam.getUserName()));
            argv[6] = String.format("userpwd=%s",escape(LoginParam.getUserPwd()));
            argv[7] = String.format("scode=%s",LoginParam.getScode());
            argv[8] = String.format("gsid=%s","");
            argv[9] = String.format("gcid=%s","");
        }
        else if( LoginParam.getUserName().equals("") && !(LoginParam.getUserPwd().equals("")) ) {
            //用户名为空时按证书方式登录
            argv[0] = progName;
            // The certificate branch sends the password as certpwd and sends no user name.
            argv[1] = String.format("cmdtype=%d", VPN_AUTHLIB_MSG_GETSIDBYCERT_DONE);
            argv[2] = String.format("logintype=%d", VPN_LOGINTYPE_HW_CERT);
            argv[3] = String.format("voneaddr=%s", LoginParam.getVOneAddr());
            argv[4] = String.format("voneport=%d",LoginParam.getVOnePort());
            argv[5] = String.format("bTop1=%d",bTop1);
            argv[6] = String.format("certpwd=%s",escape(LoginParam.getUserPwd()));
            argv[7] = String.format("scode=%s",LoginParam.getScode());
            argv[8] = String.format("gsid=%s","");
            argv[9] = String.format("gcid=%s","");
        }
        else {
            argv[0] = progName;
            argv[1] = String.format("cmdtype=%d", VPN_AUTHLIB_MSG_GETSIDBYUSERPWD_DONE);
            argv[2] = String.format("voneaddr=%s", LoginParam.getVOneAddr());
            argv[3] = String.format("voneport=%d",LoginParam.getVOnePort());
            argv[4] = String.format("bTop1=%d",bTop1);
            argv[5] = String.format("username=%s",escape(LoginParam.getUserName()));
            argv[6] = String.format("userpwd=%s",escape(LoginParam.getUserPwd()));
            argv[7] = String.format("scode=%s",LoginParam.getScode());
            argv[8] = String.format("gsid=%s","");
            argv[9] = String.format("gcid=%s","");
        }

        String strtmp = "";
        // Each branch fills all ten slots, so argv has no null entries.
        int nResult = NativeSVLoginAuthMain(argv);
        if( nResult != 0 ){
            Log.e(TAG,"doGetSidByPwd -- call so failed, errcode = " + nResult);
        }
        else {
            String[] strArrResultData = NativeSVLoginAuthGetResultData();
            if (strArrResultData.length < 1) {
                Log.e(TAG,"doGetSidByPwd -- NativeGetResultData len < 1");
                // An empty reply counts as success (0) and leaves TopSVParam as the previous call
                // left it.
                nResult = 0;
            }
            else {
                // Each flag is true only for "1"; a missing key gives "" and so false.
                strtmp = GetSingleDataFromResult("PFOpen", strArrResultData);
                if( strtmp != null ) {
                    param.PFOpen = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("NAOpen", strArrResultData);
                if( strtmp != null ) {
                    param.NAOpen = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseSCBII", strArrResultData);
                if( strtmp != null ) {
                    param.UseSCBII = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseCompress", strArrResultData);
                if( strtmp != null ) {
                    param.UseCompress = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseAlgOpt", strArrResultData);
                if( strtmp != null ) {
                    param.UseAlgOpt = IsBoolean(strtmp);
                }
                strtmp = GetSingleDataFromResult("UseInternationalProtocol", strArrResultData);
                if( strtmp != null ) {
                    param.UseInternationalProtocol = IsBoolean(strtmp);
                }

                // Strings are stored as returned, and a missing key stores "" rather than null;
                // LoginVPNThread relies on this when it calls pMsg.length().
                param.sessionid = GetSingleDataFromResult("sessionid", strArrResultData);
                param.pMsg = GetSingleDataFromResult("pMsg", strArrResultData);

                strtmp = GetSingleDataFromResult("CallFuncRet", strArrResultData);
                if( strtmp != null ) {
                    param.CallFuncRet = Integer.parseInt(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseSMS", strArrResultData);
                if( strtmp != null ) {
                    param.useSMSCode = Integer.parseInt(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseChallenge", strArrResultData);
                if( strtmp != null ) {
                    param.useChallengeCode = Integer.parseInt(strtmp);
                }

                param.szCryptSMS = GetSingleDataFromResult("szCryptSMS", strArrResultData);
                param.szCryptServerTime = GetSingleDataFromResult("szCryptServerTime", strArrResultData);
                param.ChallengeState = GetSingleDataFromResult("szChallenge_state", strArrResultData);
                param.szCryptUserName = GetSingleDataFromResult("szCryptUserName", strArrResultData);
                param.szCryptPwd = GetSingleDataFromResult("szCryptPwd", strArrResultData);

                // The same TopSVParam object, updated in place, is handed back to SVLoginParam.
                LoginParam.setGetSidByUPwdRet(param);

                nResult = param.CallFuncRet;
            }
        }

        return nResult;
    }

    /**
     * 重新登录SSL VPN<br>
     * @param 无
     * @return 返回登录返回码
     */
    private int RedoGetSidByPwd() {
        // Sends the same request, and parses the reply the same way, as the password branch of
        // doGetSidByPwd, with two extra arguments. sv_un carries the raw, unescaped user name and
        // ReLoginFlag=1 marks the re-login; there is no certificate branch.
        SVLoginParam LoginParam = SVLoginParam.getInstance();
        TopSVParam param = LoginParam.getTopSVParam();

        boolean useTop1 = LoginParam.getIsUseTop1();
        int bTop1 = 0;
        if( useTop1 ) {
            bTop1 = 1;
        }

    	String progName = "";
    	String argv[] = new String[12];

        argv[0] = progName;
        argv[1] = String.format("cmdtype=%d", VPN_AUTHLIB_MSG_GETSIDBYUSERPWD_DONE);
        argv[2] = String.format("voneaddr=%s", LoginParam.getVOneAddr());
        argv[3] = String.format("voneport=%d",LoginParam.getVOnePort());
        argv[4] = String.format("bTop1=%d",bTop1);
        argv[5] = String.format("username=%s",escape(LoginParam.getUserName()));
        argv[6] = String.format("userpwd=%s",escape(LoginParam.getUserPwd()));
        argv[7] = String.format("scode=%s",LoginParam.getScode());
        argv[8] = String.format("gsid=%s","");
        argv[9] = String.format("gcid=%s","");
        argv[10] = String.format("sv_un=%s",LoginParam.getUserName());
        argv[11] = "ReLoginFlag=1";

        int nResult = NativeSVLoginAuthMain(argv);
        if( nResult != 0 ) {
            Log.e(TAG,"RedoGetSidByPwd -- call so failed, errcode = " + nResult);
        }
        else {
            String strtmp = "";
            String[] strArrResultData = NativeSVLoginAuthGetResultData();
            if (strArrResultData.length < 1) {
                Log.e(TAG,"RedoGetSidByPwd -- NativeGetResultData len < 1");
                nResult = 0;
            }
            else {
                strtmp = GetSingleDataFromResult("PFOpen", strArrResultData);
                if( strtmp != null ) {
                    param.PFOpen = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("NAOpen", strArrResultData);
                if( strtmp != null ){
                    param.NAOpen = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseSCBII", strArrResultData);
                if( strtmp != null ){
                    param.UseSCBII = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseCompress", strArrResultData);
                if( strtmp != null ){
                    param.UseCompress = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseAlgOpt", strArrResultData);
                if( strtmp != null ){
                    param.UseAlgOpt = IsBoolean(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseInternationalProtocol", strArrResultData);
                if( strtmp != null ){
                    param.UseInternationalProtocol = IsBoolean(strtmp);
                }

                param.sessionid = GetSingleDataFromResult("sessionid", strArrResultData);
                param.pMsg = GetSingleDataFromResult("pMsg", strArrResultData);
                // Logged at error level even on success.
                Log.e(TAG,"param.pMsg.length() = " + param.pMsg.length());

                strtmp = GetSingleDataFromResult("CallFuncRet", strArrResultData);
                if( strtmp != null ){
                    param.CallFuncRet = Integer.parseInt(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseSMS", strArrResultData);
                if( strtmp != null ){
                    param.useSMSCode = Integer.parseInt(strtmp);
                }

                strtmp = GetSingleDataFromResult("UseChallenge", strArrResultData);
                if( strtmp != null ){
                    param.useChallengeCode = Integer.parseInt(strtmp);
                }

                param.szCryptSMS = GetSingleDataFromResult("szCryptSMS", strArrResultData);
                param.szCryptServerTime = GetSingleDataFromResult("szCryptServerTime", strArrResultData);
                param.ChallengeState = GetSingleDataFromResult("szChallenge_state", strArrResultData);
                param.szCryptUserName = GetSingleDataFromResult("szCryptUserName", strArrResultData);
                param.szCryptPwd = GetSingleDataFromResult("szCryptPwd", strArrResultData);

                LoginParam.setGetSidByUPwdRet(param);

                nResult = param.CallFuncRet;
            }
        }

        return nResult;
    }


    /**
     * 获取VPN登录资源列表<br>
     * @param 无
     * @return 返回码
     */
    private int doGetResList() {
        // Queries the resource list for the current session and fills TopSVResListParam, which
        // writeConfigfile and setResListFromAuthRet read. It returns the native code, 0 on an
        // empty reply, or CallFuncRet.
        SVLoginParam LoginParam = SVLoginParam.getInstance();
        TopSVParam param = LoginParam.getTopSVParam();
        TopSVResListParam SVResList = LoginParam.getTopSVResListParam();

    	String progName = "";

        String sessionid = param.sessionid;
        if( !sessionid.isEmpty() )
        {
            // Example: session ID "a&b" is sent as "a.b".
            sessionid = sessionid.replace('&', '.');
        }

        int bTop1 = 0;
        if( LoginParam.getIsUseTop1() ) {
            bTop1 = 1;
        }

    	String argv[] = new String[6];

        argv[0] = progName;
        argv[1] = String.format("cmdtype=%d", VPN_AUTHLIB_MSG_GET_RESOURCELIST);
        argv[2] = String.format("voneaddr=%s", LoginParam.getVOneAddr());
        argv[3] = String.format("voneport=%d",LoginParam.getVOnePort());
        argv[4] = String.format("bTop1=%d",bTop1);
        argv[5] = String.format("sessionid=%s",sessionid);

    	// sessionid was read from TopSVParam, so doGetSidByPwd or RedoGetSidByPwd must have run
    	// first.
    	int nResult = NativeSVLoginAuthMain(argv);
        if( nResult != 0 ) {
            Log.e(TAG,"doGetResList -- call so failed, errcode = " + nResult);
        }
        else {
            String[] strArrResultData = NativeSVLoginAuthGetResultData();
            if (strArrResultData.length < 1) {
                Log.e(TAG,"doGetResList -- NativeGetResultData len < 1");
                nResult = 0;
            }
            else {
                String strtmp = "";

                strtmp = GetSingleDataFromResult("CallFuncRet", strArrResultData);
                if( strtmp != null ) {
                    param.CallFuncRet = Integer.parseInt(strtmp);
                    SVResList.m_nCallFuncRet = param.CallFuncRet;
                }

                strtmp = GetSingleDataFromResult("AclNum", strArrResultData);
                if( strtmp != null ) {
                    SVResList.m_nAclNum = Integer.parseInt(strtmp);
                }

                strtmp = GetSingleDataFromResult("ACLDefaultAction", strArrResultData);
                if( strtmp != null ) {
                    SVResList.m_nACLDefaultAction = Integer.parseInt(strtmp);
                }

                strtmp = GetSingleDataFromResult("lCurrentTime", strArrResultData);
                if( strtmp != null ) {
                    SVResList.m_nlCurrentTime = Integer.parseInt(strtmp);
                }

                strtmp = GetSingleDataFromResult("lCurrentWeek", strArrResultData);
                if( strtmp != null ) {
                    SVResList.m_nlCurrentWeek = Integer.parseInt(strtmp);
                }

                SVResList.m_strAclFile = GetSingleDataFromResult("AclFile", strArrResultData);

                // ResNum drives the loop below; entries IPi and Porti are read for i from 0 to
                // ResNum - 1.
                strtmp = GetSingleDataFromResult("ResNum", strArrResultData);
                if( strtmp != null ) {
                    SVResList.m_nResNum = Integer.parseInt(strtmp);
                }

                // Example: with ResNum = 2, the loop reads Port0, IP0, Port1 and IP1 into index 0
                // and index 1.
                for(int i = 0; i < SVResList.m_nResNum; i++) {
                    String strIPTmp = String.format("IP%d", i);
                    String strPortTmp = String.format("Port%d", i);
                    strtmp = GetSingleDataFromResult(strPortTmp, strArrResultData);
                    if( strtmp != null )
                    {
                        SVResList.m_nPort[i] = Integer.parseInt(strtmp);
                    }
                    SVResList.m_strIP[i] = GetSingleDataFromResult(strIPTmp, strArrResultData);
                }

                // Passes param (TopSVParam), not SVResList, to setGetResListRet; the list object
                // was already updated in place above.
                LoginParam.setGetResListRet(param);

                nResult = param.CallFuncRet;
            } //end of else {}
        }  //end of else {}

        return nResult;
    }

    /**
     * 从msg信息中"X-sv-ret:"之后的数字得到错误码<br>
     * @param msg 从服务器收到的msg信息
     * @return 返回错误码，没有时返回0
     */
    private int GetErrCodeFromMsg(String msg){
    	// Example: for "... X-sv-ret: 40113 ..." the scan skips the space after the colon,
    	// collects 40113 and returns it. Without the marker the result is 0.
    	int ret = 0;

    	String RETFLAG = "X-sv-ret:";
    	int head = msg.indexOf(RETFLAG);
    	if( head >= 0) {
    		head += RETFLAG.length();
    		//找到数字
    		while(!Character.isDigit(msg.charAt(head))) {
    			// Scans forward from just after the marker to the first digit.
    			head++;
    		}
    		int end = head;
    		// Stops at the first non-digit or at the end of the string.
    		while(end < msg.length() && Character.isDigit(msg.charAt(end))) {
    			end++;
    		}

    		String sres = msg.substring(head, end);
    		ret = Integer.parseInt(sres.trim());
    	}

    	return ret;
    }

    //先删除文件，然后从assets拷贝新文件，并且设置可执行权限
    private boolean putClientProg( String fileName ) {
    	// Returns true only when the copy finished and the chmod command was started without an
    	// exception.
    	boolean result = false;

    	// The target is mSVClientPath/fileName, so setSVClientPath and setAssetManager must have
    	// been called first.
    	String filePath = mSVClientPath + "/" + fileName;
    	if( isFileExist(filePath) ){
    		File fileTmp = new File(filePath);
    		fileTmp.delete();
    	}

    	try {
    		InputStream is = mAssetManager.open(fileName);
    		FileOutputStream fos = new FileOutputStream(filePath);
    		byte[] buffer = new byte[8192];
    		int count = 0;
    		int total = 0;

    		// Copies in chunks of up to 8 KB until read returns -1 or 0.
    		while((count = is.read(buffer)) > 0) {
    			fos.write(buffer, 0, count);
    			total += count;
    		}

    		fos.close();
    		is.close();
    		Log.d(TAG, "Total write " + total + " bytes into " + filePath);

    		//设置可执行权限
    		Shell shell =new Shell("SAM_TEST", "chmod 755 " + filePath, false);
    		shell.start();

    		result = true;
    	}catch(Exception exp) {
    		exp.printStackTrace();
    	}

    	return result;
    }

    /**
     * An existence check only; it is also true for a directory of that name.
     */
    private boolean isFileExist(String filePath){
    	File file = new File(filePath);
    	return file.exists();
    }

    //发送消息
    private void SendMsg( Handler msghandler, int msgid, Bundle bundle ) {
    	// Skips sending when no handler is set or the ID is 0. The Bundle goes in Message.obj, not
    	// setData, so receivers must cast msg.obj.
    	if( msghandler != null && msgid != 0 ) {
    		// Message.obtain with a handler returns a pooled message already targeted at it, so
    		// sendToTarget delivers it there.
    		Message message = Message.obtain(msghandler);
    		message.what = msgid;
    		if( bundle != null ) message.obj = bundle;
    		message.sendToTarget();
    	}
    }

    /*
     字符串转换布尔值 ***************************************************************************************************
     */
    public boolean IsBoolean(String str) {
        // Only "1" yields true; "true", "yes" and "0" all yield false.
        boolean bResult = false;
        if( str.equalsIgnoreCase("1") ){
            bResult = true;
        }

        return bResult;
    }

    /**
     * Reply entries look like key=value. The first entry that contains the key anywhere is used,
     * and everything after the key plus one separator char is returned. Example: key "sessionid"
     * on "sessionid=abc" gives "abc". With no match the result is "", never null.
     */
    public String GetSingleDataFromResult( String strParam, String[] strData ){
        String strResult = "";

        for(int i=0; i<strData.length; i++) {
            // Matching is by substring and entries are tested in order, so "Port1" also matches a
            // "Port10=..." entry if that entry comes first.
            int nIndex = strData[i].lastIndexOf(strParam);
            if( nIndex != -1 ) {
                strResult = strData[i].substring(strParam.length()+nIndex+1);
                break;
            }
        }
        return strResult;
    }

    /**
     * Receives status reports from the native client. It binds a ServerSocket and accepts one
     * connection, then reads from it until a timeout code, a logout code or end of stream. Finally
     * it closes both sockets.
     */
    private class GetVPNClientStatusThread extends Thread {
  		@Override
  		public void run() {
  			try {
                //定义缓冲区，用来存放收到的消息
                byte[] buffer = new byte[256];
                // The listener binds to the address getLocalHost returns, so the native client
                // must connect to that address on the reported port.
                InetAddress IPAddress = InetAddress.getLocalHost(); //获取本地地址，也就是自己的地址

                //设置监听端口
      			m_GetClientMsgPort = VPN_WAIT_CLIENT_MSG_PORT;

      			// Cleared at the start so LoginVPNThread waits for this run's bind, not an earlier
      			// one.
      			bGetClientMsgSocketOK = false;

      			//等待连接
                while(true) {
                    try {
                        //ServerSocket服务器的监听服务，理论上在服务器启动时执行，只需要执行一次
                        Log.i(TAG,"port == " + m_GetClientMsgPort);
                    	// Backlog is 5. On SocketException the port is replaced by 35900 plus a
                    	// random 0..99 and the bind is retried without limit; any other exception
                    	// leaves through the outer catch.
                    	mServerSocket = new ServerSocket(m_GetClientMsgPort,5,IPAddress);
                    	if( mServerSocket.isBound()) {
                    		bGetClientMsgSocketOK = true;
                    		break;
                    	}
                    }catch(SocketException se){
                    	Log.i(TAG,"ServerSocket err:  " + se.getMessage());

                        //更换端口号
                        m_GetClientMsgPort = VPN_WAIT_CLIENT_MSG_PORT + (int)(Math.random()*100);
                    }
                }

                try {
                    //服务器调用accept方法, 服务器在accept方法上阻塞, 等待客户端的连接
                    if(mServerSocket != null) {
        				// Blocks until the native client connects, or until stopVPN closes the
        				// server socket.
        				mAcceptSocket = mServerSocket.accept();
  	                }

                    // 读取客户端发送来的消息
                    InputStream acceptInstream = mAcceptSocket.getInputStream();

                    //监听循环，一直监听到退出连接命令为止
                	while(true)  {
                        // Each read of up to 256 bytes is compared as one whole message, so codes
                        // are expected to arrive one per read.
                        int numbytesread = acceptInstream.read(buffer);
                        if(numbytesread == -1) {
                        	break;
                        }

                        String recvmsg = new String(buffer,0,numbytesread,"utf-8");

                        // For "6", the resource list is built from the login's resource data (or
                        // the preset), saved to the file, and status 6 with error 0 is sent.
                        if (recvmsg.equalsIgnoreCase("6")){  //vpn status is ok
                            Log.i(TAG,"[Status]VPN is OK");

                            //更新资源列表
                            setResListFromAuthRet(bUsePreSetRes); //更新resList
                            writeResListToExternalStorageFile();      //将列表保存到外部存储中

                            mVPNError = "0";
                            mVPNStatus = "6";

                            Bundle bundle=new Bundle();
                            bundle.putString("vpnstatus",mVPNStatus);
                		    bundle.putString("vpnerror", mVPNError);
                		    SendMsg( MsgHandler, VPNMsgID, bundle );
                		}
                        else if(recvmsg.equalsIgnoreCase("7")){ //vpn status is ok with port swift
                        	// "7" comes after a port swap. The list is taken from the native
                        	// client's own data, but the status sent is still 6.
                        	Log.i(TAG,"[Status]VPN is OK with port swift");

                            //更新端口交换后的列表
                        	setResListWithPortSwap();
                            writeResListToExternalStorageFile();

                            mVPNError = "0";
                            mVPNStatus = "6";

                        	Bundle bundle=new Bundle();
                            bundle.putString("vpnstatus",mVPNStatus);
                		    bundle.putString("vpnerror", mVPNError);
                		    SendMsg( MsgHandler, VPNMsgID, bundle );
                        }
                        else if(recvmsg.equalsIgnoreCase("200")){ //timeout
                            // For "200", the file is removed, status 200 is sent and the loop
                            // ends, which closes the connection and then the server socket.
                            Log.i(TAG,"[Status]VPN is timeout");

                            removeResListExternalStorageFile(); //删除配置

                            mVPNError = "0";
                            mVPNStatus = "200";

                            Bundle bundle=new Bundle();
                            bundle.putString("vpnstatus",mVPNStatus);
                		    bundle.putString("vpnerror", mVPNError);
                		    SendMsg( MsgHandler, VPNMsgID, bundle );

                		    break;
                		}
                        else if(recvmsg.equalsIgnoreCase("255")){  //vpn logged out
                        	// For "255", the file is removed, status 0 with error 0 is sent, and
                        	// the loop ends.
                        	Log.i(TAG,"[Status]VPN is Closed");

                        	removeResListExternalStorageFile(); //删除配置

                        	mVPNError = "0";
                            mVPNStatus = "0";

                        	Bundle bundle=new Bundle();
                            bundle.putString("vpnstatus",mVPNStatus);
                		    bundle.putString("vpnerror", mVPNError);
                		    SendMsg( MsgHandler, VPNMsgID, bundle );

                		    break;
                		}
                		else {
                            // Any other text is ignored apart from a debug log.
                            if( LogUtil.DEBUG ) Log.d(TAG,"[Status]recvmsg==" + recvmsg);
                		}
                	}

                	//关闭服务
                	acceptInstream.close();
                    if (mAcceptSocket != null) {
                        mAcceptSocket.close();
                        mAcceptSocket = null;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Reached after the read loop ends, or after an exception such as a closed server
                // socket; stopVPN may already have closed the socket and set it to null.
                if(mServerSocket != null) {
                    mServerSocket.close();
                    mServerSocket = null;
                }

            } catch(Exception ex){
                ex.printStackTrace();
            }
    	}
    }

    /**
     * 登录VPN的线程<br>
     * @param 无
     */
    private class LoginVPNThread extends Thread {

  		/**
  		 * Runs the login sequence: get a session ID, check the reply for an error, fetch
  		 * resources, wait for the listener's bind, then configure and run the native client. Each
  		 * failure sends status 0 with an error code and returns.
  		 */
  		@Override
  		public void run() {

  			try {
  				//从VPN得到登录成功的sessionid
  				int ret = doGetSidByPwd();
  				SVLoginParam LoginParam = SVLoginParam.getInstance();
  				TopSVParam param = LoginParam.getTopSVParam();
                if( LogUtil.DEBUG ) Log.d(TAG, "[doGetSid]ret==" + ret + "...pMsg==" + param.pMsg);

                //判断登录VPN结果
                if( ret != 0 ) {
                	// When login fails with a message, the X-sv-ret code decides the error: 40077
                	// or 40113 map to "10", and any other code is reported minus 40000, so 40105
                	// becomes "105".
                	if(param.pMsg.length() > 0){
                		int nErrCode = GetErrCodeFromMsg(param.pMsg);
                		if(nErrCode == 40077 || nErrCode == 40113){
                			bRunningStatusThread = false; //退出接收线程
                			Thread.sleep(1000); //等待线程退出

                			//需要重新登录
                			Bundle bundle=new Bundle();
            			    mVPNError = Integer.toString(10);
            			    mVPNStatus = "0";
            			    bundle.putString("vpnerror", mVPNError);
            			    bundle.putString("vpnstatus", mVPNStatus);
            			    SendMsg( MsgHandler, VPNMsgID, bundle );

            			    Log.e(TAG,"VPN登陆失败");
            		        return;
                		}
                		else {
                			bRunningStatusThread = false; //退出接收线程
                			Thread.sleep(1000); //等待线程退出

                			Bundle bundle=new Bundle();
                			mVPNError = Integer.toString(nErrCode - 40000);
                			mVPNStatus = "0";
                			bundle.putString("vpnerror", mVPNError);
                			bundle.putString("vpnstatus", mVPNStatus);
            			    SendMsg( MsgHandler, VPNMsgID, bundle );

            			    Log.e(TAG,"VPN登陆失败");
            		    	bRunningStatusThread = false;
            		        return;
                		}
                	}
                }
                else {
                	// A success code with a non-empty pMsg is still treated as failure. The error
                	// is then the raw X-sv-ret value, or 0 when the message has none.
                	if(param.pMsg.length() > 0){
                		int nErrCode = GetErrCodeFromMsg(param.pMsg);

                		bRunningStatusThread = false; //退出接收线程
                		Thread.sleep(1000); //等待线程退出

                		Bundle bundle=new Bundle();
        			    mVPNError = ""+nErrCode;
        			    mVPNStatus = "0";
        			    bundle.putString("vpnerror", mVPNError);
        			    bundle.putString("vpnstatus", mVPNStatus);
        			    SendMsg( MsgHandler, VPNMsgID, bundle );

        			    Log.e(TAG,"0000VPN登陆失败");
        		    	bRunningStatusThread = false;
        		        return;
                	}
                }

                //获取资源列表
                int ret1 = doGetResList();
                if( LogUtil.DEBUG ) Log.d(TAG,"[doGetResList]ret=" + ret1);

              //判断获取资源列表的结果
                TopSVResListParam svreslistparam = LoginParam.getTopSVResListParam();
                // A resource-list failure reports its code and starts a logout of the session just
                // opened.
                if( ret1 != 0) {
                	Bundle bundle=new Bundle();
        		    mVPNError = ""+ret1;
        		    mVPNStatus = "0";
        		    bundle.putString("vpnerror", mVPNError);
        		    bundle.putString("vpnstatus", mVPNStatus);
        		    SendMsg( MsgHandler, VPNMsgID, bundle );

        		    Log.e(TAG,"VPN获取资源失败");

        		    new PostLogOutThread().start(); //断开VPN
        		    bRunningStatusThread = false;
        	        return;
                }

                //判断是否有可用资源
                int resnum = svreslistparam.m_nResNum;
                // A successful login with no resources also logs out, but sends no Handler
                // message.
                if( resnum == 0 ){
        			Log.e(TAG,"没有可用的VPN资源，请与管理员联系查看VPN的配置是否正确");
        			bRunningStatusThread = false;
        			new PostLogOutThread().start(); //断开VPN
        			return;
        		}

                Log.d(TAG,"VPN获取资源成功");

                //等待接收客户端消息线程初始完成
            	while( !bGetClientMsgSocketOK ){
            		// Polls every 100 ms, with no timeout, until the listener has bound its port,
            		// because writeConfigfile sends that port.
            		Thread.sleep(100);
            	}

            	//启动端口交换
            	try {
            		Log.i(TAG, "writeConfigfile");
    				writeConfigfile();  //step1: write configration file
    				// Called only after the configuration is sent; its return value is ignored,
    				// and later progress arrives through the listener socket.
    				NativeSVClientMain();     //step2: run commander
    			} catch (IOException e) {
    				Log.i(TAG, "writeConfigfile or run cmd err");
    			}

            } catch(Exception e) {
                e.printStackTrace();
            }

            Log.i(TAG, Long.toString(Thread.currentThread().getId()) + " end");
        }
    }

    /*
     *  关闭VPN隧道线程 ******************************************************************************************************
     */
    private class PostLogOutThread extends Thread {
  		/**
  		 * Sends the logout command for the gateway stored in SVLoginParam. Status is set to 0
  		 * first, and no Handler message is sent from here.
  		 */
  		@Override
  		public void run() {
   			try {
   				SVLoginParam LoginParam = SVLoginParam.getInstance();
   				TopSVParam param = LoginParam.getTopSVParam();
   				String progName = "";
   				mVPNStatus = "0";

   				String sessionid = param.sessionid;
                if( !sessionid.isEmpty() )
                {
                    sessionid = sessionid.replace('&', '.');
                }

                int bTop1 = 0;
                if( LoginParam.getIsUseTop1() ) {
                    bTop1 = 1;
                }

            	String argv[] = new String[6];

                argv[0] = progName;
                argv[1] = String.format("cmdtype=%d", VPN_AUTHLIB_MSG_POSTLOGOUT_DONE);
                argv[2] = String.format("voneaddr=%s", LoginParam.getVOneAddr());
                argv[3] = String.format("voneport=%d",LoginParam.getVOnePort());
                argv[4] = String.format("bTop1=%d",bTop1);
                argv[5] = "sessionid=";

                // A non-zero code is only logged.
                int nResult = NativeSVLoginAuthMain(argv);
                if( nResult != 0 ) {
                    Log.e(TAG,"PostLogOutThread -- call so failed, errcode = " + nResult);
                }
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
  		}
    }

    /**
     * 重新登录到VPN的线程<br>
     * @param 无
     * @return 无
     */
    private class ReLoginVPNThread extends Thread {
        /**
         * Works like LoginVPNThread but starts with RedoGetSidByPwd, and does not wait for
         * bGetClientMsgSocketOK before writeConfigfile.
         */
        @Override
        public void run() {

            try {
                int ret = RedoGetSidByPwd();
                if( LogUtil.DEBUG ) Log.i(TAG,"[RedoGetSidByPwd]ret=" + ret);

                if(ret != 0) {
                	SVLoginParam LoginParam = SVLoginParam.getInstance();
                	TopSVParam param = LoginParam.getTopSVParam();
                	// A failed re-login with an empty message reports the return code itself.
                	if(param.pMsg.length() <= 0)
                	{
                		//重新登录失败，发送错误错误消息回去
                		Bundle bundle=new Bundle();
                		mVPNError = ""+ret;
                		mVPNStatus = "0";
                		bundle.putString("vpnerror", mVPNError);
                		bundle.putString("vpnstatus", mVPNStatus);
            		    SendMsg( MsgHandler, VPNMsgID, bundle );

            		    Log.e(TAG,"VPN登陆失败");
            	    	bRunningStatusThread = false;
            	        return;
                    }

                	int nErrCode = GetErrCodeFromMsg(param.pMsg);
            		// Only 40077 maps to "10" here and leaves bRunningStatusThread unchanged. Any
            		// other code, including 40113, reports the return code rather than the value
            		// in the message.
            		if(nErrCode == 40077){
            			//需要重新登录
            			Bundle bundle=new Bundle();
            			mVPNError = Integer.toString(10); //10客户端需要重新登录
            			mVPNStatus = "0";
            			bundle.putString("vpnerror", mVPNError);
            			bundle.putString("vpnstatus", mVPNStatus);
            			SendMsg( MsgHandler, VPNMsgID, bundle );

            			Log.e(TAG,"VPN登陆失败");
            			return;
            		}
            		else {
            			//重新登录失败，发送错误错误消息回去
            			Bundle bundle=new Bundle();
            			mVPNError = ""+ret;
            			mVPNStatus = "0";
            			bundle.putString("vpnerror", mVPNError);
            			bundle.putString("vpnstatus", mVPNStatus);
            			SendMsg( MsgHandler, VPNMsgID, bundle );

            			Log.e(TAG,"VPN登陆失败");
            			bRunningStatusThread = false;
            			return;
            		}
                }

                // After a successful re-login the resources are fetched again, so the ACL reflects
                // the server's current list.
                ret = doGetResList();
                if( LogUtil.DEBUG ) Log.i(TAG,"[doGetResList]ret=" + ret);

                //判断结果
                if( ret != 0) {
                    //获取资源列表失败，发送错误消息回去
                    Bundle bundle=new Bundle();
                    mVPNError = ""+ret;
                    mVPNStatus = "0";
                    bundle.putString("vpnerror", mVPNError);
                    bundle.putString("vpnstatus", mVPNStatus);
                    SendMsg( MsgHandler, VPNMsgID, bundle );

                    Log.e(TAG,"VPN获取资源失败");

                    new PostLogOutThread().start(); //断开VPN
                    bRunningStatusThread = false;
                    return;
                }

                SVLoginParam LoginParam = SVLoginParam.getInstance();
            	TopSVResListParam svreslistparam = LoginParam.getTopSVResListParam();
            	int resnum = svreslistparam.m_nResNum;

              //判断是否有可用资源
                if( resnum == 0 ){
        			Log.e(TAG,"没有可用的VPN资源，请与管理员联系查看VPN的配置是否正确");
        			bRunningStatusThread = false;
        			new PostLogOutThread().start(); //断开VPN
        			return;
        		}

                //获取资源成功，进行端口交换
            	try {
            		Log.i(TAG, "writeConfigfile");
    				writeConfigfile();  //step1: write configration file
    				NativeSVClientMain();     //step2: run commander
    			} catch (IOException e) {
    				Log.i(TAG, "writeConfigfile or run cmd err");
    			}
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG,Long.toString(Thread.currentThread().getId()) + " end");
        }
    }

    /**
     * NativeSVLoginAuthMain runs one auth command from an argv whose first slot is an empty
     * program name and whose other slots are key=value. NativeSVLoginAuthGetResultData then
     * returns that command's reply as key=value strings.
     */
    public native String[] NativeSVLoginAuthGetResultData();
    public native int NativeSVLoginAuthMain( String[] argv );
    /**
     * NativeSVClientSendData takes the configuration built by writeConfigfile, and
     * NativeSVClientMain is called after it. NativeSVClientGetData supplies the rescnt, resipN,
     * resportN and reslocalportN entries read after a status 7 report.
     */
    public native int NativeSVClientSendData( String[] argv );
    public native int NativeSVClientMain();
    public native String[] NativeSVClientGetData();

}
