/*
 * Holds the byte values passed to EidJni.sendCmd. The TYPE group fills the localOrNfc argument,
 * the CMD group fills the command, and the PARAM groups fill the parameter for the NFC
 * configuration and update commands.
 */
package com.lorvevia.sdk;

public class HidCmd {

    public static final byte HID_CMD_TYPE_RESTART = -1;
    public static final byte HID_CMD_TYPE_LOCAL = 0;
    public static final byte HID_CMD_TYPE_NFC = 1;

    /**
     * Command values can only be told apart together with the type sent alongside them, since
     * RESTART_NFC and UPDATE are both 0x01.
     */
    public static final byte HID_CMD_REBOOT = (byte) 0xFF;
    public static final byte HID_CMD_RESTART_ALL = 0;
    public static final byte HID_CMD_RESTART_NFC = 1;
    public static final byte HID_CMD_NFC_CFG = 0x11;
    public static final byte HID_CMD_UPDATE = 0x01;
    public static final byte HID_CMD_NFCA_APDU = 0x20;
    public static final byte HID_CMD_NFCA_APDU_FIND = 0x21;
    public static final byte HID_CMD_NFCB_APDU = 0x30;
    public static final byte HID_CMD_NFCB_APDU_FIND = 0x31;

    public static final byte HID_CMD_PARAM_NFC_ON = 0x00;
    public static final byte HID_CMD_PARAM_NFC_OFF = 0x01;
    public static final byte HID_CMD_PARAM_NFC_IMG_ON = 0x02;
    public static final byte HID_CMD_PARAM_NFC_IMG_OFF = 0x03;
    public static final byte HID_CMD_PARAM_NFC_APDU_ON = 0x04;
    public static final byte HID_CMD_PARAM_NFC_APDU_OFF = 0x05;

    public static final byte HID_CMD_PARAM_UPDATE_ERROR = (byte) 0xFF;
    public static final byte HID_CMD_PARAM_UPDATE_BEGIN = 0x00;
    public static final byte HID_CMD_PARAM_UPDATE_END = 0x01;
    public static final byte HID_CMD_PARAM_UPDATE_DATA = 0x02;
    public static final byte HID_CMD_PARAM_UPDATE_SUCCESS = 0x03;

}
