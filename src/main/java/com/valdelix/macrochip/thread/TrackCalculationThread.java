/*
 * Turns the tracked target's on-screen position and scale into three stick values (rotation,
 * forward/back distance and vertical) by looping about every 50 ms until cancel() is called.
 * Callers push the latest box centre and scale factors through the setters and read the results
 * through getRotateTrim, getDistance and getVertical. The constructor picks gains for the drone
 * model in MyApplication.droneEnum, and each pass in run() picks a matching per-model routine for
 * distance and vertical. Rotation is then computed the same way for every model, and a large turn
 * correction can reset distance to its neutral 64.
 */
package com.valdelix.macrochip.thread;

import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.macrochip.MyApplication;

public class TrackCalculationThread extends Thread {
    /**
     * Horizontal centre of the frame in pixels; the box centre is compared against it to get the
     * rotation error.
     */
    private final static int CENTER_WIDTH = 640;
    private int targetRectHeight;
    private int nowRectHeight;
    private float targetScaleFactor;
    private float nowScaleFactor;


    private float ROTATE_TRIM_PID_KP = 0.02f;
    private float ROTATE_TRIM_PID_KI = 0.1f;
    private float rotateTrimPidI = 0;

    private float nowRectWidthCenter = CENTER_WIDTH;
    /**
     * Rotation output, clamped to 0..32 with 16 meaning no turn.
     */
    private int rotateTrimResult = 16;

    private float DISTANCE_PID_KP = 0.075f;
    private float DISTANCE_PID_KI = 0.0075f;
    private float DISTANCE_PID_KD = 0.0075f;
    private float distancePidLastErr = 0f;
    private float distancePidI = 0;
    /**
     * Distance output, neutral at 64; each per-model routine clamps it to its own range.
     */
    private int distanceResult = 64;

    /**
     * Vertical centre target in pixels; it also serves as the reset value for nowRectHeightCenter.
     */
    private int VERTICAL_TARGET = 360;
    private float nowRectHeightCenter = VERTICAL_TARGET;
    private float VERTICAL_PID_KP = 0.13f;
    /**
     * Vertical output, clamped to 0..127 with 63 as neutral.
     */
    private int verticalResult = 63;


    /**
     * Volatile so that a cancel() from another thread is seen by the loop in run().
     */
    private volatile boolean run;

    public TrackCalculationThread() {
        run = true;

        // Overrides the gains per model; models that reach default keep the field initialisers.
        // DISTANCE_PID_KP is much larger here than its initialiser, which suits a scale-factor
        // difference that is usually a fraction of one.
        switch (MyApplication.droneEnum) {
            case drone1:
            case drone2:
                DISTANCE_PID_KP = 70;
                ROTATE_TRIM_PID_KP = 0.08f;
                VERTICAL_PID_KP = 0.08f;
                break;
            case drone3:
            case drone5:
                DISTANCE_PID_KP = 90;
                ROTATE_TRIM_PID_KP = 0.03f;
                VERTICAL_PID_KP = 0.18f;
                break;
            case drone10:
                DISTANCE_PID_KP = 100;
                ROTATE_TRIM_PID_KP = 0.03f;
                VERTICAL_PID_KP = 0.10f;
                break;
            case drone11:
                DISTANCE_PID_KP = 65;
                ROTATE_TRIM_PID_KP = 0.05f;
                VERTICAL_PID_KP = 0.08f;
                break;
            case drone15:
                DISTANCE_PID_KP = 100;
                ROTATE_TRIM_PID_KP = 0.06f;
                VERTICAL_PID_KP = 0.18f;
                break;
            default:
                break;
        }

    }

    @Override
    public void run() {
        super.run();

        // The loop ends only when cancel() clears run. An interrupt during the sleep is only
        // logged, and the loop goes on.
        while (run) {

            /**
             * 按机型计算前后、上下控制数据；
             */
            switch (MyApplication.droneEnum) {
                case drone1:
                case drone2:
                    drone2();
                    break;
                case drone3:
                case drone5:
                    drone3();
                    break;
                case drone10:
                    drone10();
                    break;
                case drone11:
                    droneShunFa();
                    // The drone11 routine computes a vertical value, but this line then overwrites
                    // it with a fixed 64.
                    verticalResult = 64;
                    break;
                case drone15:
                    droneGaoDuang();
                    break;
                default:
                    break;
            }

            /**
             * 计算旋转控制数据；
             */
            float rotateTrimErr = CENTER_WIDTH - nowRectWidthCenter;
            // Dead band of ±140 px around the centre: inside it there is no turn, and the unused
            // integral is also cleared. Outside it, 70 px is taken off the error toward zero.
            // Example with KP 0.02 and a centre of 900: error −260, then −190, then −3.8 after
            // scaling, so the result is 16 − (−3) = 19.
            if (nowRectWidthCenter >= CENTER_WIDTH - 140 && nowRectWidthCenter <= CENTER_WIDTH + 140) {
                rotateTrimPidI = 0;
                rotateTrimErr = 0;
            } else {
                rotateTrimErr = (rotateTrimErr > 0) ? rotateTrimErr - 70 : rotateTrimErr + 70;
            }
            rotateTrimErr = rotateTrimErr * ROTATE_TRIM_PID_KP;
            rotateTrimResult = 16 - (int) rotateTrimErr;
            if (rotateTrimResult > 32)
                rotateTrimResult = 32;
            else if (rotateTrimResult < 0)
                rotateTrimResult = 0;

            // Uses the scaled turn error, so a turn of 3 or more steps holds distance at 64 for
            // this pass. This overrides the value the per-model routine just set, because rotation
            // runs after it.
            if (MyApplication.droneEnum != DroneEnum.drone11) {
                if (Math.abs(rotateTrimErr) >= 3)
                    distanceResult = 64;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drone2-逻辑；
     */
    private void drone2() {
        /**
         * 计算前后飞行控制数据；
         */
        float distanceErr = targetScaleFactor - nowScaleFactor;
        // Scale differences under 0.09 count as zero. Example with KP 70, a target of 1.0 and a
        // current scale of 0.8: error 0.2 × 70 = 14, so distanceResult = 78, inside the 44..82
        // clamp.
        distanceErr = Math.abs(distanceErr) < 0.09f ? 0 : distanceErr;

        distanceErr = distanceErr * DISTANCE_PID_KP;
        distanceResult = (int) distanceErr + 64;
        //超安全距离返回超安全距离值
        if (distanceResult < 44)
            distanceResult = 44;
        else if (distanceResult > 82)
            distanceResult = 82;

        /**
         * 计算上下飞行控制数据；
         */
        float verticalErr = VERTICAL_TARGET - nowRectHeightCenter;
        // Dead band of ±50 px around VERTICAL_TARGET; beyond it 50 px are removed first. Example
        // with KP 0.08 and a centre of 500: −140, then −90, then −7.2, so the result is 63 + 7 =
        // 70.
        if (Math.abs(verticalErr) < 50) {
            verticalResult = 63;
        } else {
            verticalErr = (verticalErr > 0) ? verticalErr - 50 : verticalErr + 50;
            //PID
            verticalErr = verticalErr * VERTICAL_PID_KP;

            verticalResult = 63 - (int) verticalErr;
        }

        if (verticalResult < 0)
            verticalResult = 0;
        else if (verticalResult > 127)
            verticalResult = 127;
    }


    /**
     * Drone3-逻辑；
     */
    private void drone3() {
        /**
         * 计算前后飞行控制数据；
         */
        float distanceErr = targetScaleFactor - nowScaleFactor;
        distanceErr = Math.abs(distanceErr) < 0.08f ? 0 : distanceErr;

        distanceErr = distanceErr * DISTANCE_PID_KP;
        distanceResult = (int) distanceErr + 64;
        //超安全距离返回超安全距离值
        if (distanceResult < 34)
            distanceResult = 34;
        else if (distanceResult > 92)
            distanceResult = 92;

        /**
         * 计算上下飞行控制数据；
         */
        float verticalErr = VERTICAL_TARGET - nowRectHeightCenter;
        //PID
        verticalErr = verticalErr * VERTICAL_PID_KP;

        // There is no vertical dead band for this model. Example with KP 0.18 and a centre of 200:
        // 160 × 0.18 = 28.8, so the result is 63 − 28 = 35.
        verticalResult = 63 - (int) verticalErr;

        if (verticalResult < 0)
            verticalResult = 0;
        else if (verticalResult > 127)
            verticalResult = 127;
    }

    /**
     * drone10-逻辑；
     */
    private void drone10() {
        float distanceErr = targetScaleFactor - nowScaleFactor;
        distanceErr = Math.abs(distanceErr) < 0.08f ? 0 : distanceErr;

        distanceErr = distanceErr * DISTANCE_PID_KP;
        distanceResult = (int) distanceErr + 64;

        // Clamps to 24..102, a wider range than drone2 (44..82) or drone3 (34..92).
        if (distanceResult < 24)
            distanceResult = 24;
        else if (distanceResult > 102)
            distanceResult = 102;


        float verticalErr = VERTICAL_TARGET - nowRectHeightCenter;
        verticalErr = verticalErr * VERTICAL_PID_KP;

        verticalResult = 63 - (int) verticalErr;

        if (verticalResult < 0)
            verticalResult = 0;
        else if (verticalResult > 127)
            verticalResult = 127;
    }

    /**
     * drone15-逻辑；
     */
    private void droneGaoDuang() {
        float distanceErr = targetScaleFactor - nowScaleFactor;
        distanceErr = Math.abs(distanceErr) < 0.08f ? 0 : distanceErr;

        distanceErr = distanceErr * DISTANCE_PID_KP;
        distanceResult = (int) distanceErr + 64;

        if (distanceResult < 24)
            distanceResult = 24;
        else if (distanceResult > 102)
            distanceResult = 102;


        float verticalErr = VERTICAL_TARGET - nowRectHeightCenter;
        verticalErr = verticalErr * VERTICAL_PID_KP;

        verticalResult = 63 - (int) verticalErr;

        if (verticalResult < 0)
            verticalResult = 0;
        else if (verticalResult > 127)
            verticalResult = 127;
    }

    /**
     * drone11-逻辑；
     */
    private void droneShunFa() {
        float distanceErr = targetScaleFactor - nowScaleFactor;
        distanceErr = Math.abs(distanceErr) < 0.08f ? 0 : distanceErr;

        distanceErr = distanceErr * DISTANCE_PID_KP;
        distanceResult = (int) distanceErr + 64;

        if (distanceResult < 24)
            distanceResult = 24;
        else if (distanceResult > 102)
            distanceResult = 102;


        float verticalErr = VERTICAL_TARGET - nowRectHeightCenter;
        verticalErr = verticalErr * VERTICAL_PID_KP;

        verticalResult = 63 - (int) verticalErr;

        if (verticalResult < 0)
            verticalResult = 0;
        else if (verticalResult > 127)
            verticalResult = 127;
    }


    public void setNowRectWidthCenter(float nowRectWidthCenter) {
        this.nowRectWidthCenter = nowRectWidthCenter;
    }

    public void setTargetRectHeight(int targetRectHeight) {
        this.targetRectHeight = targetRectHeight;
    }

    public void setNowRectHeight(int nowRectHeight) {
        this.nowRectHeight = nowRectHeight;
    }


    public void setNowRectHeightCenter(float nowRectHeightCenter) {
        this.nowRectHeightCenter = nowRectHeightCenter;
    }

    public int getRotateTrim() {
        return rotateTrimResult;
    }

    public int getDistance() {
        return distanceResult;
    }

    public int getVertical() {
        return verticalResult;
    }

    public int getTargetRectHeight() {
        return targetRectHeight;
    }

    public int getNowRectHeight() {
        return nowRectHeight;
    }

    public void setTargetScaleFactor(float targetScaleFactor) {
        this.targetScaleFactor = targetScaleFactor;
    }

    public void setNowScaleFactor(float nowScaleFactor) {
        this.nowScaleFactor = nowScaleFactor;
    }

    public float getTargetScaleFactor() {
        return targetScaleFactor;
    }

    public float getNowScaleFactor() {
        return nowScaleFactor;
    }

    /**
     * Puts the box centre back on both targets, so later passes compute no rotation correction
     * and, for the models without a fixed vertical, no vertical correction. It also sets the
     * outputs to their neutral values. The scale factors are not reset, so distance is recomputed
     * from whatever values they still hold.
     */
    public void cancelCalculation() {
        nowRectWidthCenter = CENTER_WIDTH;
        nowRectHeightCenter = VERTICAL_TARGET;
        targetRectHeight = 0;
        nowRectHeight = 0;
        distancePidI = 0f;
        distancePidLastErr = 0f;
        rotateTrimResult = 16;
        verticalResult = 63;
        distanceResult = 64;
    }

    /**
     * Only stops the loop after its current pass, which can take up to one 50 ms sleep; the thread
     * is not interrupted.
     */
    public void cancel() {
        run = false;
    }

}
