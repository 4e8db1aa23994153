/*
 * Builds the full request address for each server action by adding an "action=..." query parameter
 * to one shared base. Callers read these static strings and pass them to the request code. Nothing
 * here sends a request.
 */
package com.zaltetra.base;

public class ApiUrls {
    /**
     * The base comes from the system property zaltetra.base_url, or else from the built-in
     * default. The default already carries a from=ODW parameter and ends with "&". An override
     * must also end where "action=" can follow directly, such as after "?" or "&". It must be set
     * before this class is first loaded.
     */
    private static String BASE_URL = System.getProperty("zaltetra.base_url",
            "https://www.orderportal.example/customer/Appfunctions_API_1_0_1.php?from=ODW&");
    
     /**
      * Each address is built once during static initialization, so changing BASE_URL later does
      * not rebuild it. With the default, loginUrl is the base followed by action=login.
      */
     public static String loginUrl = BASE_URL + "action=login";
     public static String registerUrl = BASE_URL + "action=register";
     
     public static String referralAddUrl = BASE_URL + "action=referraladd";
     public static String referralListUrl = BASE_URL + "action=referral_list";
     
     public static String calculatorFieldUrl = BASE_URL + "action=calculatorfield";
     public static String urgencyUrl = BASE_URL + "action=geturgency";
     public static String priceCalculatorUrl = BASE_URL + "action=pricecalcuter";
     public static String orderNowUrl = BASE_URL + "action=order_now_app";
     public static String orderConfirmUrl = BASE_URL + "action=order_confirm";
     public static String orderListUrl = BASE_URL + "action=order_list";
     public static String orderDetailsUrl = BASE_URL + "action=order_details";
     
     public static String profileUpdateUrl = BASE_URL + "action=profile_update";
     
     public static String forgotPasswordUrl = BASE_URL + "action=forgot_password";
     public static String forgotPasswordVerifyUrl = BASE_URL + "action=forgot_password_code_verify";
     public static String forgotPasswordChangeUrl = BASE_URL + "action=forgot_password_change";
     
     public static String chatOrderListUrl = BASE_URL + "action=chat_orderid_and_code_list";
     public static String chatHistoryUrl = BASE_URL + "action=chat_history";
     public static String chatInsertUrl = BASE_URL + "action=chat_insert";
     
     public static String loginDashboardUrl = BASE_URL + "action=login_deshbord";
     
     public static String defaultDataUrl = BASE_URL + "action=default_data";
    
     public static String requestCallBackUrl = BASE_URL + "action=request_call_back";
    
     public static String chatNotificationUrl = BASE_URL + "action=chat_notification"; 
     public static String deviceDetailUrl = BASE_URL + "action=device_detail";
     
     public static String logoutUrl = BASE_URL + "action=logout";
     
     public static String documentDownloadUrl = BASE_URL + "action=document_download_notify";
}
