package com.valdelix.macrochip.mode;

/**
 * The customer build the device reports in a type-0x06 frame: 0xFF 0xFE <length> 0x06 <payload>.
 */
public class CustomerInfo {

    public enum CustomerEnum {
        DEFAULT, HAN_NUO_WEI
    }

    private CustomerEnum customerEnum;
    private boolean doubleCamera;

    /** Payload byte 0: the customer (1 = HAN_NUO_WEI); byte 1: 1 for a double camera. */
    public static CustomerInfo analysis(byte[] frame) {
        CustomerInfo info = new CustomerInfo();
        info.customerEnum = frame[4] == 1 ? CustomerEnum.HAN_NUO_WEI : CustomerEnum.DEFAULT;
        info.doubleCamera = frame[5] == 1;
        return info;
    }

    public CustomerEnum getCustomerEnum() {
        return customerEnum;
    }

    public boolean isDoubleCamera() {
        return doubleCamera;
    }
}
