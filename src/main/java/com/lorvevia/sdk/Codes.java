/*
 * Constant values shared by the SDK and its callers: notify result codes, library status values,
 * transport names, RF type letters, card class and ID type strings, log levels, UART baud rates
 * and host channel indexes. BleSdk.isStart and isPause compare eidJni.getStatus() with the status
 * values, so their numeric order matters.
 */
package com.lorvevia.sdk;

public class Codes {
    //设别回调类型
    //失败
    public static final int ESIDCARD_NOTIFY_ERROR                 = -1;
    public static final int ESIDCARD_NOTIFY_ERROR_IDCARDINFO      = -2;
    public static final int ESIDCARD_NOTIFY_ERROR_GETINFO         = -3;
    /**
     * Same value as ERROR_GETINFO (-3), so a received -3 can't tell the two apart and one switch
     * can't list both as cases.
     */
    public static final int ESIDCARD_NOTIFY_ERROR_READ            = -3;
    /**
     * Same value as ERROR_IDCARDINFO (-2), with the same limit.
     */
    public static final int ESIDCARD_NOTIFY_ERROR_REQUEST         = -2;
    public static final int ESIDCARD_NOTIFY_ERROR_SOCKET          = -4;
    //离开
    public static final int ESIDCARD_NOTIFY_LEAVE                 = 0;
    //发现
    public static final int ESIDCARD_NOTIFY_FIND                  = 1;
    /**
     * The RF notify codes follow the others: find 5, UID 6, success 7.
     */
    public static final int ESIDCARD_NOTIFY_FIND_RF               = 5;
    //成功
    public static final int ESIDCARD_NOTIFY_SUCCESS               = 2;
    public static final int ESIDCARD_NOTIFY_RF_SUCCESS            = 7;
    //发送
    public static final int ESIDCARD_NOTIFY_REQID                 = 3;
    public static final int ESIDCARD_NOTIFY_UUID                  = 4;
    public static final int ESIDCARD_NOTIFY_RF_UID                = 6;

    //SDK模块状态
    public static final int ES_IDCARD_ERROR                       = -1;
    /**
     * Both error states are negative, below STOP (0), so isStart's >= STARTING test treats them as
     * not started.
     */
    public static final int ES_IDCARD_ERROR_IO                    = -2;
    //停止
    public static final int ES_IDCARD_STOP                        = 0;
    //停止中
    public static final int ES_IDCARD_STOPPING                    = 1;
    //启动中
    public static final int ES_IDCARD_STARTING                    = 2;
    //运行中
    public static final int ES_IDCARD_RUNNING                     = 3;
    //暂停中
    public static final int ES_IDCARD_PAUSE                       = 4;

    //连接类型
    public static final String ES_EID_SDK_IOTYPE_USBHID           = "USBHID";
    public static final String ES_EID_SDK_IOTYPE_USBHID_SS        = "USBHID_SS";
    public static final String ES_EID_SDK_IOTYPE_UART             = "UART";
    public static final String ES_EID_SDK_IOTYPE_BLE              = "BLE";

    //RF类型
    public static final byte ESIDCARD_RFTYPE_NFCA                 = 'A';
    /**
     * Each RF type is the ASCII code of its letter, e.g. NFCB is 66.
     */
    public static final byte ESIDCARD_RFTYPE_NFCB                 = 'B';
    public static final byte ESIDCARD_RFTYPE_NFCV                 = 'V';
    public static final byte ESIDCARD_RFTYPE_NFCF                 = 'F';

    //卡券类型
    public static final String ESIDCARD_CLASSIFY_IDCARD           = "1";
    /**
     * Class and ID type codes are strings, so compare them with equals against what
     * EidInfo.getClassify and getIdType return.
     */
    public static final String ESIDCARD_CLASSIFY_EID              = "2";

    //证件类型
    public static final String ESIDCARD_IDTYPE_N                  = "01";
    /**
     * Leading zeros are part of the code: "01" parsed as a number becomes 1.
     */
    public static final String ESIDCARD_IDTYPE_J                  = "14";
    public static final String ESIDCARD_IDTYPE_I                  = "13";

    //日志等级
    public static final int ES_LOG_LEVEL_NULL                     = 0;
    /**
     * Levels rise with severity from NULL (0) to ERROR (4).
     */
    public static final int ES_LOG_LEVEL_DEBUG                    = 1;
    public static final int ES_LOG_LEVEL_INFO                     = 2;
    public static final int ES_LOG_LEVEL_WARN                     = 3;
    public static final int ES_LOG_LEVEL_ERROR                    = 4;

    //HOST口波特率
    public static final int ES_UART_115200                        = 115200;
    public static final int ES_UART_230400                        = 230400;
    public static final int ES_UART_460800                        = 460800;
    public static final int ES_UART_500000                        = 500000;
    public static final int ES_UART_576000                        = 576000;
    public static final int ES_UART_921600                        = 921600;
    //主机通道
    public static final int ES_EID_SDK_HOSTIDX_J                  = 0;
    public static final int ES_EID_SDK_HOSTIDX_F                  = 1;
}
