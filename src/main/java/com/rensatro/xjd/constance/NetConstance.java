/*
 * Holds the server hosts and the relative API paths that screens request. Each path string doubles
 * as the request flag: a screen passes it to a NetService call and later compares the returned
 * flag with equals, as BindBankCardActivity does, so every path must be distinct for replies to be
 * told apart. All fields are public static and not final, so any code can reassign them at
 * runtime.
 */
package com.rensatro.xjd.constance;

public class NetConstance {

    
    /**
     * Has no initializer, so it is null until some code assigns one of the hosts to it.
     */
    public static String CurrentHost;
    public static String TestHost = "http://203.0.113.10";
    public static String LocalHost = "http://192.168.1.117:8080";
    /**
     * Read once when the class loads, from the system property xjd.homeHost, with the fixed
     * default used when that property is unset.
     */
    public static String HomeHost = System.getProperty("xjd.homeHost", "https://api.example");


    
    //用户信息获取
    public static String GetUserInfo = "/hs/api/v1/getInfo";
    
    //短信接口
    public static String ImgConfirm = "/hs/api/v1/captcha/";
    public static String SendSms = "/hs/api/v1/sendVerifyCode";
    //登录
    public static String LoginBySms = "/hs/api/v1/loginOrRegister";
    public static String FeedBack = "/hs/api/v1/feedback";
    public static String OutOrderId = "/hs/api/v1/getCertifieRealNamePrams";
    public static String pushUYouDunJson = "/hs/api/v1/certifiedRealNameSuccess";
    public static String PushTaskId = "/hs/api/v1/submitYysTask";
    //芝麻认证
    public static String ZhiMaAuthUrl = "/hs/api/v1/getZhiMaAuthUrl";
    //提交认证信息 紧急联系人
    public static String SubmitContacts = "/hs/api/v1/submitContacts";
    public static String ReSubmitContacts = "/hs/api/v1/reSubmitContacts";
    public static String BankAuth = "/hs/api/v1/thirdBankCardAuth";
    public static String BindCard = "/hs/api/v1/certifiedBank";
    public static String YiBaoBindCard = "/hs/api/v1/yeepayAuthBindCard";
    public static String YiBaoBindSms = "/hs/api/v1/yeepayAuthBindCardSmsCode";
    public static String YiBaoBindCardSecond = "/hs/api/v1/yeepayAuthBindCardSmsReSend";
    public static String SubmitOrder = "/hs/api/v1/submitOrder";
    public static String Index = "/hs/api/v1/index";
    public static String GetBankList = "/hs/api/v1/getBank";
    public static String ChangeMainBankCard = "/hs/api/v1/changeMainBankCard";
    public static String Logout = "/hs/api/v1/user/logout";
    public static String GetOrderList = "/hs/api/v1/getOrderList";
    public static String OrderProgress = "/hs/api/v1/getOrderById";

    public static String JuHePayAction = "/hs/api/v1/yzPay";
    public static String GetZFBInfo = "/hs/api/v1/payAli";
    public static String GetOrderDetail = "/hs/api/v1/getOrderDetail";
    public static String SendDeviceId = "/hs/api/v1/user/deviceCodeAndPhoneNo";
    public static String GetVersionConfirm = "/hs/api/v1/getNewVersion";
    public static String PayWeChat = "/hs/api/v1/payWechat";
    public static String BankCardActivePay = "/hs/api/v1/bankCardActivePay";
    public static String GetPushImgToken = "/hs/api/v1/getUploadImgToken";
    public static String FeedBackType = "/hs/api/v1/getFeedBackTitle";
    public static String GetMsgInfo = "/hs/api/v1/getMsgList";
    public static String GetPayList = "/hs/api/v1/findPayList";
    public static String YysApply = "/hs/api/v1/yysApply";
    public static String YysSubmit = "/hs/api/v1/yysSubmit";
    public static String MhApply = "/hs/api/v1/mhApply";

}
