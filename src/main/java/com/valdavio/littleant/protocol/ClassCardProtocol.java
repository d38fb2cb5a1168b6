/*
 * Holds command strings for bracelet, bracelet-box and class-brand messages, as a subclass of
 * MessageProtocol whose only constructor takes one command string.
 */
package com.valdavio.littleant.protocol;

import com.valdavio.littleant.ws.protocol.message.MessageProtocol;

public class ClassCardProtocol extends MessageProtocol {

    /**
     * Passes the command string unchanged to MessageProtocol; any constant below can be given
     * here.
     */
    public ClassCardProtocol(String command) {
        super(command);
    }
    public static final String BRACELET_BOX_PUSHANSWER = "braceletBoxPushAnswer";//学生答题效果
    public static final String BRACELET_BOX_SIMULATEINTERVALDATA = "braceletSimulateIntervalData";//定时模拟接口
    public static final String BRACELET_BOX_CONNECT= "braceletTeacherBoxConnect";//盒子与教师端连接头
    /**
     * Unlike the camelCase values above it, this value is snake_case, so a string comparison must
     * use exactly this spelling.
     */
    public static final String BRACELET_PUSH_SUBJECT = "teacher_push_subject_braceletbox";


    public static final String BRAND_CLASS_OPEN= "brand_class_open";
    public static final String BRAND_CLASS_CLOSE= "brand_class_close";
    /**
     * The constant name starts with BRAND but its value is braceletBoxPushVoiceMessage; code
     * comparing command strings sees only the value.
     */
    public static final String BRAND_SEND_VOICE_MESSAGE= "braceletBoxPushVoiceMessage";
    public static final String BRACELET_TEXT_MESSAGE="bracelet_text_message";
    public static final String BRACELET_SHOCK_MESSAGE="bracelet_shock_message";
    public static final String BRACELET_STUDENT_HANDS_UP = "pushHandsUp";
    public static final String BRACELE_MESSAGE_RECIEVED_RESPONSE = "braceletMessageRecievedResponse";


    public static final String REFRESH_BRACELET = "refresh_bracelet";
    public static final String REFRESH_BRACELET_BOX = "refresh_bracelet_box";



    public static final String BRACELET_CONNECT = "braceletConnect";
    public static final String BRACELET_CLASS_OPEN= "bracelet_class_open";
    public static final String BRACELET_CLASS_CLOSE = "bracelet_class_close";

    public static final String BRACELET_STUDENT_LOCATION = "bracelet_student_location";
    /**
     * The constant name and value differ: REFRESH_HEART_RATE holds bracelet_heart_alarm, which is
     * the string a comparison would match.
     */
    public static final String REFRESH_HEART_RATE = "bracelet_heart_alarm";
    public static final String REFRESH_HEART_ANALYSIS = "bracelet_heart_analysis";
    public static final String REFRESH_SPORT_STEPS = "bracelet_sport_steps";




}
