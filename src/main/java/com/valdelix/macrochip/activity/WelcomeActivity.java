/*
 * Start screen that shows app and firmware versions, opens the control or help screen, and reacts
 * to a country code. A handler loop (message 1701) refreshes the version text every 500 ms. The
 * first time a non-empty country code appears, the loop sends 458 to ask for location permission.
 * A grant sends 459, which creates a CountrySettingUtils whose listener writes back a differing
 * country code. onDestroy removes all pending messages, which stops the loop.
 */
package com.valdelix.macrochip.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fh.lib.PlayInfo;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.valdelix.baselibrary.activity.LogListActivity;
import com.valdelix.baselibrary.base.BaseActivity;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.MyApplication;
import com.valdelix.macrochip.R;
import com.xiaoshu.geocodinglibrary.utils.CountrySettingUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener{

    private TextView versionTv;
    /**
     * Counts quick successive taps on the version text; together with versionTvClickTime it forms
     * a hidden shortcut to the log list.
     */
    private int versionTvClickCount = 0;
    private long versionTvClickTime = 0;
    /**
     * Stays true until the country step has been started once, so the 500 ms loop sends 458 at
     * most once per activity.
     */
    private boolean settingCountry = true;

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @SuppressLint("CheckResult")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1701:
                    if (versionTv != null) {
                        // The text is reset on each tick, so the appended firmware line is never
                        // repeated.
                        versionTv.setText("app ver: 2.1.7");
                        if (PlayInfo.firmwareVer != null && !PlayInfo.firmwareVer.isEmpty())
                            versionTv.append("\nfirmware ver: "+PlayInfo.firmwareVer);
                        if (MyApplication.countryCode!=null && !MyApplication.countryCode.isEmpty()) {
                            if (settingCountry) {
                                settingCountry = false;
                                myHandler.sendEmptyMessage(458);
                                LogUtils.i(MyApplication.countryCode);
                            }
                        }
                    }
                    // Reschedules itself unconditionally, so the refresh runs until onDestroy
                    // clears the queue.
                    myHandler.sendEmptyMessageDelayed(1701, 500);
                    break;
                case 458:
                    RxPermissions rxPermissions = new RxPermissions(WelcomeActivity.this);
                    rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                    ).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            // aBoolean is true only if both location permissions were granted.
                            if (aBoolean) {
                                myHandler.sendEmptyMessage(459);
                            }else {
                                showToast("错误! 请开启权限");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LogUtils.e(throwable);
                            showToast("错误! 请开启权限");
                        }
                    });
                    break;
                case 459:
                    try {
                        // Creating the utility may throw SecurityException, which is caught and
                        // printed, leaving the country unchanged.
                        CountrySettingUtils countrySettingUtils = new CountrySettingUtils(getApplicationContext(), MyApplication.countryCode);
                        countrySettingUtils.setDissimilarityListener(new CountrySettingUtils.DissimilarityListener() {
                            @Override
                            public void onDissimilarity(final String countryCode) {
                                Thread thread = new Thread(){
                                    @Override
                                    public void run() {
                                        super.run();
                                        // The loop body runs four times: runTimes is checked at 3,
                                        // 2, 1 and 0, and the last decrement takes it to -1. With
                                        // the 1000 ms sleep, the code is set about once a second
                                        // for roughly four seconds, off the main thread.
                                        int runTimes = 3;
                                        while (runTimes>=0) {
                                            --runTimes;
                                            LogUtils.i(countryCode);
                                            MyApplication.getInstance().setCountryCode(countryCode);
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                };
                                thread.start();
                            }
                        });
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_welcome);
        versionTv = findViewById(R.id.version_tv);
        findViewById(R.id.button_start).setOnClickListener(this);
        findViewById(R.id.button_help).setOnClickListener(this);
        versionTv.setOnClickListener(this);
        // The first tick comes after 200 ms; later ticks follow every 500 ms.
        myHandler.sendEmptyMessageDelayed(1701, 200);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myHandler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_start) {
            RxPermissions rxPermission = new RxPermissions(this);
            rxPermission
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        // The folder is created only after both storage permissions are granted,
                        // so SAVE_PATH and the SDK snapshot path are set before the control screen
                        // opens.
                        MyApplication.getInstance().createFilePath();
                        startActivity(ControlActivity.class);
                    } else {
                        Toast.makeText(getContext(), "Error! Please open permissions", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    LogUtils.e(throwable);
                    Toast.makeText(getContext(), "Error! Please open permissions", Toast.LENGTH_LONG).show();
                }
            });
        } else if (v.getId() == R.id.button_help) {
            startActivity(HelpImagePageActivity.class);
        } else if (v.getId() == R.id.version_tv) {
            // A tap within 500 ms of the previous one raises the count, and a slower tap resets it
            // to 0. Starting from a slow tap, five more quick taps (count 1 to 5) open
            // LogListActivity and reset the count, so six taps in total.
            long currentTime = System.currentTimeMillis();
            if (currentTime - versionTvClickTime < 500) {
                versionTvClickCount++;
                if (versionTvClickCount>=5) {
                    versionTvClickCount = 0;
                    startActivity(LogListActivity.class);
                }
            } else {
                versionTvClickCount = 0;
            }
            // Updated on every tap, so each gap is measured from the previous tap, not from the
            // first.
            versionTvClickTime = currentTime;

        }
    }
}
