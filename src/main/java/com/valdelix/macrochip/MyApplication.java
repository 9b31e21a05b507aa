/*
 * Sets up the app process at launch and holds state that screens share. Startup covers crash
 * reporting, logging, the bundled hand, music and voice files, and the album locale. The shared
 * state is the instance, customer info parsed from incoming TCP packets, and device checks based
 * on the PlayInfo firmware string and device type. createFilePath must run only after storage
 * permission is granted, as WelcomeActivity does before it opens the control screen.
 */
package com.valdelix.macrochip;

import android.os.Environment;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.photoalbum.entity.Setting;
import com.tencent.bugly.crashreport.CrashReport;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.utils.AppUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.mode.CustomerInfo;
import com.valdelix.macrochip.utils.AssetsUtils;
import com.valdelix.macrochip.utils.HandRecUtils;

import java.io.File;
import java.util.Locale;

public class MyApplication extends BaseApplication {
    public static MyApplication instance;
    public static CustomerInfo customerInfo;

    @Override
    public void onCreate() {
        AppUtils.init(this);
        ConfigureInfo.CAUGHT_EXCEPTION = false;
        // Crash reporting starts before super.onCreate, with debug mode taken from
        // AppUtils.isDebug, which follows AppUtils.init just above.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", AppUtils.isDebug());
        super.onCreate();
        instance = this;
        ConfigureInfo.checkTcp = false;
        LogUtils.setShowLog(AppUtils.isDebug());
        HandRecUtils.initHandFile(this);
        AssetsUtils.initMusicFile(this);
        AssetsUtils.initVoiceFile(this);
        initAlbum();
    }

    /**
     * Makes one folder named after the app under the external storage root (mkdir creates only
     * that last level). SAVE_PATH points to it with a trailing slash, and the SDK snapshot path
     * points to it without one.
     */
    public void createFilePath() {
        String filePath = Environment.getExternalStorageDirectory().getPath(); // 内存卡路径
        File f = new File(filePath, getString(R.string.app_name));
        if (!f.exists()) {
            f.mkdir();
        }

        SAVE_PATH = f.getAbsolutePath() + "/";
        FHSDK.setShotPath(FHSDK.handle, f.getAbsolutePath());
    }

    @Override
    public void onTcpReceiveData(byte[] packByte) {
        super.onTcpReceiveData(packByte);
        // Only packets that start with bytes -1, -2 and carry 0x06 at index 3 are parsed into
        // customerInfo; any other packet leaves the previous value in place.
        if (packByte[0] == -1 && packByte[1] == -2) {
            if (packByte.length > 7 && packByte[3] == 0x06)
                customerInfo = CustomerInfo.analysis(packByte);
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    private void initAlbum() {
        Setting.getInstance().locale(Locale.getDefault());
    }

    public boolean showTrack() {
        // True once a drone type is known and it is not no_drone.
        if (droneEnum == null || droneEnum == DroneEnum.no_drone) return false;
        else return true;
    }

    /**
     * True only for a UDP_720 device running one of the three listed firmware strings; matching is
     * exact, so any other version returns false.
     */
    public static boolean isContraryDirection() {
        return PlayInfo.deviceType == PlayInfo.DeviceType.UDP_720 &&
                ("V2.3.9".equals(PlayInfo.firmwareVer) || "V2.4.0".equals(PlayInfo.firmwareVer) || "V2.4.1".equals(PlayInfo.firmwareVer));
    }

    /**
     * 功能描述: 判断当前连接的设备是否支持手势动作
     */
    public static boolean isSupportHand() {
        // Returns false for drone8, for unknown (null) firmware, or for firmware containing
        // V8.0-XL. Otherwise it returns true only when the device type is none of the five VGA
        // types and deviceId is neither 1 nor 3.
        if (droneEnum == DroneEnum.drone8) return false;
        if (PlayInfo.firmwareVer == null || PlayInfo.firmwareVer.contains("V8.0-XL")) {
            return false;
        }else {
            return (PlayInfo.deviceType != PlayInfo.DeviceType.MJ_VGA
                    && PlayInfo.deviceType != PlayInfo.DeviceType.VS_VGA
                    && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2
                    && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320
                    && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640)
                    && PlayInfo.deviceId != 1
                    && PlayInfo.deviceId != 3;
        }
    }

}
