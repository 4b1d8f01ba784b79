/*
 * Builds the tasks the service queues. DeviceTask objects carry a command code, target device,
 * address, step and a Bundle of named values; DownloadTask objects carry an operation code with
 * optional strings; createHeader returns a plain Work. Every builder makes a fresh Bundle and
 * task, so callers own what they get back, and the factory keeps no state beyond its single
 * instance. The write builders other than buildWriteAttr32Request share command 5 and step 1 and
 * differ only in the write_attribute value and extra keys, while the three reads use command 4 and
 * step 2.
 */
package com.galvevik.dountapp.service;

import android.os.Bundle;

import com.galvevik.dountapp.service.libs.ble.BleManager;
import com.galvevik.dountapp.service.libs.workqueue.DeviceTask;
import com.galvevik.dountapp.service.libs.workqueue.DownloadTask;
import com.galvevik.dountapp.service.libs.workqueue.Work;

public class MessageFactory {
    /**
     * Created on the first getInstance call; the synchronized getter stops two threads from each
     * building one.
     */
    private static MessageFactory instance = null;
    private MessageFactory() {

    }

    public static synchronized MessageFactory getInstance() {
        if (null == instance) {
            instance = new MessageFactory();
        }
        return instance;
    }

    /**
     * Wraps the fixed code 272 in a bare Work with no device, address or bundle.
     */
    public Work createHeader() {
        Work work = new Work(272);
        return work;
    }

    /**
     * 写入扫描时间
     * @param device 指定的远程设备
     * @param time 扫描时间
     * @return DeviceTask;
     */
    public DeviceTask buildScanTimeRequest(BleManager device, long time) {
        Bundle bundle = new Bundle();
        // The time is stored as a long under scan_time; no address or step is set on this task,
        // unlike the attribute builders.
        bundle.putLong("scan_time", time);
        DeviceTask work = new DeviceTask();
        // Command 1 appears only here; the other builders use 2, 3, 4 and 5, plus the
        // caller-chosen code in buildWriteAttr32Request.
        work.setCommand(1);
        work.setDevice(device);
        work.setBundle(bundle);
        return work;
    }

    /**
     * @param device 指定的远程设备
     * @param address 指定的地址
     * @return DeviceTask
     */
    public DeviceTask buildStringRequest(BleManager device, String address) {
        // The Bundle stays empty; the address goes on the task itself, and this is the only
        // builder here that fixes step at 0.
        Bundle bundle = new Bundle();
        DeviceTask work = new DeviceTask();
        work.setCommand(2);
        work.setDevice(device);
        work.setBundle(bundle);
        work.setAddress(address);
        work.setStep(0);
        return work;
    }

    /**
     * 写入32属性
     * @param device 指定的远程设备
     * @param address 指定的地址
     * @param sn 设备的序列号
     * @param cmd 命令
     * @param step 步骤
     * @return DeviceTask
     */
    public DeviceTask buildWriteAttr32Request(BleManager device,String address, String sn, int cmd, int step) {
        Bundle bundle = new Bundle();
        // 0x20 is 32 in decimal, matching the method name; sn goes under user_id as in every
        // attribute builder in this class.
        bundle.putInt("write_attribute", 0x20);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        // Unlike the other write builders, command and step come from the caller; passing 5 and 1
        // gives the same values they use.
        work.setCommand(cmd);
        work.setDevice(device);
        work.setAddress(address);
        work.setBundle(bundle);
        work.setStep(step);
        return work;
    }

    /**
     * 写入闹钟
     * @param device 指定的远程设备
     * @param sn 设备的序列号
     * @param alarmtime 闹钟时间
     * @param alarmenable 闹钟开关
     * @param address 指定的地址
     * @return DeviceTask
     */
    public DeviceTask buildAlarmsRequest(BleManager device, String sn, String []alarmtime, int []alarmenable, String address) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x211);
        // Times and enable flags are stored as two parallel arrays; nothing here checks that they
        // have the same length.
        bundle.putStringArray("alarm_time_hr", alarmtime);
        bundle.putIntArray("alarm_enable", alarmenable);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入闹钟开关
     * @param device 指定的远程设备
     * @param sn 设备的序列号
     * @param alarm 具体的某一个alarm
     * @param address 指定的地址
     */
    public DeviceTask buildAlarmToggleRequest(BleManager device, String sn, String alarm, boolean alarmenable, String address) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x21);
        // Same alarm_time_hr and alarm_enable keys as buildAlarmsRequest, but holding a single
        // String and a boolean; an array getter on these values returns null, so the consumer must
        // branch on write_attribute (0x21 here, 0x211 there).
        bundle.putString("alarm_time_hr", alarm);
        bundle.putBoolean("alarm_enable", alarmenable);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入表面样式（时间显示样式）
     * @param device 指定的远程设备
     * @param address 指定的地址
     * @param sn 手表的序列号
     * @param timeFormat 12小时还是24小时
     * @param twentyFourHr 时钟的样式
     */
    public DeviceTask buildSurfaceRequest(BleManager device, String address, String sn, int timeFormat, int twentyFourHr) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x22);
        // timeFormat is stored as surface_time_format and twentyFourHr as surface_style, whatever
        // their names suggest.
        bundle.putInt("surface_time_format", timeFormat);
        bundle.putInt("surface_style", twentyFourHr);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 设置手表语言
     * @param device 指定的远程设备
     * @param address 指定的地址
     * @param sn 手表的序列号
     * @param language 手表语言
     */
    public DeviceTask buildLanguageRequest(BleManager device, String address, String sn, int language) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x32);
        bundle.putInt("language_index", language);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入53属性
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     * @return DeviceTask
     */
    public DeviceTask buildWriteAttr53Request(BleManager device, String address, String sn) {
        Bundle bundle = new Bundle();
        // 0x35 is 53 in decimal, matching the method name.
        bundle.putInt("write_attribute", 0x35);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入功能参数（Add parameter for different features).
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     * @param cfgType 固件特征码
     * @param paramValue 参数值
     */
    public DeviceTask buildFeatureParamRequest(BleManager device, String address, String sn, int cfgType, int paramValue) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x33);
        // The feature id travels with an int under feature_param; buildFeatureActiveRequest uses
        // the same feature_id key with a boolean under feature_is_active and 0x34 instead of 0x33.
        bundle.putInt("feature_id", cfgType);
        bundle.putInt("feature_param", paramValue);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入功能开关（Add parameter to show if the feature is active).
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     * @param cfgType 固件特征码
     * @param isActive 是否启用
     */
    public DeviceTask buildFeatureActiveRequest(BleManager device, String address, String sn, int cfgType, boolean isActive) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x34);
        bundle.putInt("feature_id", cfgType);
        bundle.putBoolean("feature_is_active", isActive);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入38属性
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     */
    public DeviceTask buildWriteAttr38Request(BleManager device, String address, String sn) {
        Bundle bundle = new Bundle();
        // Written as decimal 38, unlike the hex codes of most siblings; 0x26 would be the same
        // value.
        bundle.putInt("write_attribute", 38);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 文件传输需要的地址和固件路径
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     */
    public DeviceTask buildFirmwareChunkRequest(BleManager device, String address, String sn, String filename, int cmd) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 41);
        bundle.putString("fw_path", filename);
        // The int passed as cmd is stored as fw_offset next to the file path under fw_path.
        bundle.putInt("fw_offset", cmd);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入来电信息
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     * @param phoneCallMode 来电模式
     * @param phoneNumber 电话号码
     */
    public DeviceTask buildPhoneCallRequest(BleManager device, String address, String sn, int phoneCallMode, String phoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x31);
        bundle.putInt("phone_call_mode", phoneCallMode);
        // A null phoneNumber is accepted by putString and comes back as null from getString.
        bundle.putString("phone_call_number", phoneNumber);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 同步手机信息
     * @param device 指定的远程设备
     * @param address 指定的地址
     * @param sn 手表的序列号
     * @param notifyName 通知名称
     * @param tittle 标题
     * @param subtitle 副标题
     * @param time 时间
     * @param body 内容
     */
    public DeviceTask buildNotificationRequest(BleManager device, String address, String sn,
                                                          String notifyName, String tittle, String subtitle,
                                                          String time, String body) {
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 0x24);
        bundle.putString("notify_name", notifyName);
        // Each text field gets its own notify_ key; the tittle argument is stored as notify_title.
        bundle.putString("notify_title", tittle);
        bundle.putString("notify_subtitle", subtitle);
        bundle.putString("notify_time", time);
        bundle.putString("notify_body", body);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入35属性
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     */
    public DeviceTask buildWriteAttr35Request(BleManager device, String address, String sn) {
        Bundle bundle = new Bundle();
        // 0x23 is 35 in decimal, matching the method name.
        bundle.putInt("write_attribute", 0x23);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入133属性
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     */
    public DeviceTask buildWriteAttr133Request(BleManager device, String address, String sn) {
        Bundle bundle = new Bundle();
        // 0x85 is 133 in decimal, matching the method name.
        bundle.putInt("write_attribute", 0x85);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * 写入129属性
     * @param device 指定的远程设备
     * @param sn 手表的序列号
     */
    public DeviceTask buildWriteAttr129Request(BleManager device, String sn, String address) {
        // This builder and the three read builders take sn before address, the reverse of the
        // other builders; both are Strings, so swapped arguments still compile.
        Bundle bundle = new Bundle();
        bundle.putInt("write_attribute", 129);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(5);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(1);
        work.setBundle(bundle);
        return work;
    }

    /**
     * Reads put their code under read_attribute rather than write_attribute and use command 4 with
     * step 2; the 131 and 132 builders below differ only in that code.
     */
    public DeviceTask buildReadAttr130Request(BleManager device, String sn, String address) {
        Bundle bundle = new Bundle();
        bundle.putInt("read_attribute", 130);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(4);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(2);
        work.setBundle(bundle);
        return work;
    }

    public DeviceTask buildReadAttr131Request(BleManager device, String sn, String address) {
        Bundle bundle = new Bundle();
        bundle.putInt("read_attribute", 131);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(4);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(2);
        work.setBundle(bundle);
        return work;
    }

    public DeviceTask buildReadAttr132Request(BleManager device, String sn, String address) {
        Bundle bundle = new Bundle();
        bundle.putInt("read_attribute", 132);
        bundle.putString("user_id", sn);
        DeviceTask work = new DeviceTask();
        work.setCommand(4);
        work.setDevice(device);
        work.setAddress(address);
        work.setStep(2);
        work.setBundle(bundle);
        return work;
    }

    /**
     * Carries only command 3, the device and an empty Bundle; address and step keep whatever
     * DeviceTask defaults to.
     */
    public DeviceTask buildCommandRequest(BleManager device) {
        Bundle bundle = new Bundle();
        DeviceTask work = new DeviceTask();
        work.setCommand(3);
        work.setDevice(device);
        work.setBundle(bundle);
        return work;
    }

    /**
     * The DownloadTask builders set only an operation code, plus two strings for 86 and 85.
     */
    public DownloadTask createCommand90() {
        DownloadTask work = new DownloadTask();
        work.setOperation(90);
        return work;
    }

    public DownloadTask createCommand80() {
        DownloadTask work = new DownloadTask();
        work.setOperation(80);
        return work;
    }

    public DownloadTask createCommand86(String name, String breed1) {
        DownloadTask work = new DownloadTask();
        work.setOperation(86);
        // name is stored as the begin time and breed1 as the end time.
        work.setTimeBegin(name);
        work.setTimeEnd(breed1);
        return work;
    }

    public DownloadTask createCommand81() {
        DownloadTask work = new DownloadTask();
        work.setOperation(81);
        return work;
    }

    public DownloadTask createCommand82() {
        DownloadTask work = new DownloadTask();
        work.setOperation(82);
        return work;
    }

    public DownloadTask createCommand84() {
        DownloadTask work = new DownloadTask();
        work.setOperation(84);
        return work;
    }

    public DownloadTask createCommand85(String filename, String dir) {
        DownloadTask work = new DownloadTask();
        // filename is stored as the site and dir as the name before the operation code is set.
        work.setSite(filename);
        work.setName(dir);
        work.setOperation(85);
        return work;
    }
}
