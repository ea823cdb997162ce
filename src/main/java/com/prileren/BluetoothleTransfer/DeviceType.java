/*
 * Lists the supported display types, each paired with a fixed integer code that getValue()
 * returns. The codes are not in numeric order (48 comes before 43), so mapping a code back to a
 * constant means searching all the values.
 */
package com.prileren.BluetoothleTransfer;

enum DeviceType {
    EPA_LCD_212x104_BW(8),
    EPA_LCD_212x104_BWR(11),
    EPA_LCD_296x128_BW(40),
    EPA_LCD_296x128_BW_1(48),
    EPA_LCD_296x128_BWR(43),
    EPA_LCD_296x128_1_BWR(51),
    EPA_LCD_400x300_BW(72),
    EPA_LCD_400x300_BWR(75),
    TFT_LCD_400x300_BW(64),
    TFT_LCD_400x300_BWR(66),
    EPA_LCD_640x384_BW(104),
    EPA_LCD_640x384_BWR(106),
    EPA_LCD_640x384_BWR_ZP(122),
    EPA_LCD_960x640_BWR(139),
    EPA_LCD_250x132_BWR(160),
    TFT_LCD_196x96_BWR(192),
    TFT_LCD_640x360_BW(224),

    EPA_LCD_250x122_BWR(267),
    EPA_LCD_800x480_BW(296),
    EPA_LCD_800x480_BWR(299),
    EPA_LCD_800x480_BWR_ZP(315)
    ;
    private final int value;

    DeviceType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
