/*
 * Decodes one packed screen-parameter value into size, panel type, colour set and mirror mode, and
 * keeps the raw value beside the decoded enums; toString joins type, size and colours for display.
 */
package com.prileren.BluetoothleTransfer;

import java.io.Serializable;

import lombok.Data;

/**
 * 屏参
 */
@Data
public class BluetoothLcdParameter implements Serializable {
    private int value;
    private LcdSize size;
    private LcdType type;
    private LcdColor color;
    private LcdMirror mirror;

    /**
     * Bit layout: bits 5 and up pick the size, bits 3-4 the type, bits 1-2 the colour and bit 0
     * the mirror, each used as an enum ordinal. Example: 0x2B (43) gives size 1 (296x128), type 1
     * (EPA), colour 1 (blank/white/red) and mirror 1 (DoubleMirror). A field that indexes past its
     * enum, such as colour bits 11 or a size of 10 or more, throws ArrayIndexOutOfBoundsException.
     */
    public BluetoothLcdParameter(int value) {
        this.value = value;
        this.size = LcdSize.values()[value >> 5]; // 高位
        this.type = LcdType.values()[(value >> 3) & 0x03]; // 中间 2 bit
        this.color = LcdColor.values()[(value >> 1) & 0x03]; // 中间 2 bit
        this.mirror = LcdMirror.values()[(value) & 0x01]; // 后 1 bit
    }

    @Override
    public String toString() {
        // Mirror mode is left out, so two parameters that differ only in bit 0 print the same.
        return type.toString() + "-" + size.toString() + "-" + color.toString();
    }

    /**
     * The constants are declared in the order of their value codes, as in the other enums here, so
     * the ordinal lookup in the constructor agrees with each value field.
     */
    public enum LcdSize {
        LCD_212x104_PIXELS(0x00, 212, 104, "212x104"),
        LCD_296x128_PIXELS(0x01, 296, 128, "296x128"),
        LCD_400x300_PIXELS(0x02, 400, 300, "400x300"),
        LCD_640x384_PIXELS(0x03, 640, 384, "640x384"),
        LCD_960x640_PIXELS(0x04, 960, 640, "960x640"),
        LCD_250x132_PIXELS(0x05, 250, 132, "250x132"),
        LCD_196x96_PIXELS(0x06, 196, 96, "196x96"),
        LCD_640x480_PIXELS(0x07, 640, 480, "640x480"),
        LCD_250x122_PIXELS(0x08, 250, 122, "250x122"),
        LCD_800x480_PIXELS(0x09, 800, 480, "800x480");
        private int width;
        private int height;
        private int value;
        private String desc;

        LcdSize(int value, int width, int height, String desc) {
            this.width = width;
            this.height = height;
            this.value = value;
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    public enum LcdColor {
        BLANK_WHITE(0x00, "blank/white"),
        BLANK_WHITE_RED(0x01, "blank/white/red"),
        BLANK_WHITE_YELLOW(0x02, "blank/white/yellow");
        private int value;
        private String desc;

        LcdColor(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    public enum LcdType {
        TFT(0x00, "TFT"),
        EPA(0x01, "EPA"),
        EPA_1(0x02, "EPA_1"),
        EPA_2(0x03, "桌牌");
        private int value;
        private String desc;

        LcdType(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    public enum LcdMirror {
        SingleMirror,
        DoubleMirror,
    }
}
