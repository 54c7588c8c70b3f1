/*
 * Static helpers that print bytes and ints as hex and pack or unpack integers in byte arrays in
 * either byte order. They also format percentage and stack-trace strings, and pick an RHAP packet
 * class from the transport type held by DeviceData.INSTANCE at call time. The rest fade the alpha
 * of views and check whether a Device has stored coordinates. One DecimalFormat is shared by every
 * call to getStringForPercentage, which changes its settings before each use.
 */
package com.taltetix.rhaconnect.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.taltetix.rhaconnect.R;
import com.taltetix.rhaconnect.database.entity.Device;
import com.taltetix.rhaconnect.devices.DeviceData;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.GaiaPacketBREDRV3;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBLE;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBREDR;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

import timber.log.Timber;

public class Utils {

    /** Constants. */
    public static final int BYTES_IN_INT = 4;

    public static final int BITS_IN_HEXADECIMAL = 4;

    /**
     * Alpha levels: 1.0 is fully opaque, and 0.35 leaves a view dimmed but still visible.
     */
    public static final float ACTIVE_FADE = 1.0f;
    public static final float INACTIVE_FADE = 0.35f;

    // -------------------------------------------------------------------------------------------------------------
    // ---------------------------------------- Internal Objects ---------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------

    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat();


    /** Get a string version of the byte array data */
    public static String getStringFromBytes(byte[] bytes) {
        // A null array yields the text "null" rather than an exception, and an empty array yields
        // an empty string. Otherwise each byte becomes "0x", two lowercase hex digits and a
        // trailing space, so {0x0A, (byte)0xFF} gives "0x0a 0xff ".
        if (bytes == null)
            return "null";

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
            sb.append(String.format("0x%02x ", bytes[i]));

        return sb.toString();
    }

    public static String getIntToHexadecimal(int valueToConvert) {
        // Only the low 16 bits are kept before formatting, so the result always has exactly four
        // uppercase digits: 0x12345 prints as "0x2345" and -1 as "0xFFFF".
        return String.format("0x%04X", (0xFFFF & valueToConvert));
    }

    /**
     * Insert a given int inside the byte array at the given index
     * @param in int to copy
     * @param out byte array to copy in
     * @param startLocation index within the byte array
     * @param size number of bytes to copy
     * @param isLittleEndian True to put the least significant byte first, False to put the most
     *                       significant byte first.
     */
    public static void copyIntIntoByteArray(int in, byte[] out, int startLocation, int size, boolean isLittleEndian) {
        // Size 0 is allowed and writes nothing. The bounds of out are not checked here, so a
        // startLocation+size past its end throws ArrayIndexOutOfBoundsException from the array
        // write.
        if((size < 0) | (size > 4)) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }

        int i, next;
        if(isLittleEndian) {
            for(i=0, next=0; i<size; i++, next+=8) {
                // Each pass masks one byte of in and shifts it down to bit 0, and bytes above size
                // are dropped. For in=0x1234, size 2 and startLocation 0, this writes out[0]=0x34
                // and out[1]=0x12.
                out[i+startLocation] = (byte) ((in & (0xff << next)) >> next);
            }
        }
        else {
            // Big-endian order starts at the highest requested byte, so the same 0x1234 with size
            // 2 writes 0x12 then 0x34, and with size 1 only 0x34 is written.
            for(i=0, next=(size-1)*8; i<size; i++, next-=8) {
                out[i+startLocation] = (byte) ((in & (0xff << next)) >> next);
            }
        }
    }

    /**
     * Extract a 16 bit int from the given byte array
     * @param from byte array to get the int from
     * @param startLocation index within the byte array
     * @param size number of bytes to extract (Between 0 & 2)
     * @param isLittleEndian True if the first byte is the least significant
     *                       byte in the byte stream or False if that byte
     *                       is the most significant.
     * @return value that was extracted.
     */
    public static short extractShortFromByteArray(byte[] from, int startLocation, int size, boolean isLittleEndian) {
        if((size < 0) | (size > 2)) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 2");
        }

        int i, next;
        short returnVal = 0;

        // The first shift is (size-1)*8. With size 0 it is -8, but neither loop runs, so the
        // result is 0.
        next = (size-1) * 8;
        if(isLittleEndian) {
            // Little-endian reading walks backwards from the last byte so that byte gets the
            // largest shift. From {0x34, 0x12} with start 0 and size 2, this gives 0x1200 | 0x34 =
            // 0x1234.
            for(i=startLocation+size-1; i>=startLocation; i--, next-=8) {
                // Masking with 0xff stops a negative byte from sign-extending into the higher bits
                // before the OR.
                returnVal |= (((short)from[i] & 0xff) << next);
            }
        }
        else {
            for(i=startLocation; i<startLocation+size; i++, next-=8) {
                returnVal |= (((short)from[i] & 0xff) << next);
            }
        }
        return returnVal;
    }

    /**
     * Extract the specified number of bytes from the byte array starting at
     * the specified byte index.
     * @param from The byte array
     * @param startLocation The starting byte of the byte array to use
     * @param size How many bytes to use.
     * @param isLittleEndian endianness
     * @return int
     */
    public static int extractIntFromByteArray(byte[] from, int startLocation, int size, boolean isLittleEndian) {
        if((size < 0) | (size > 4)) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }

        int i, next;
        int returnVal = 0;

        next = (size-1) * 8;
        if(isLittleEndian) {
            for(i=startLocation+size-1; i>=startLocation; i--, next-=8) {
                // This is the same backward walk as the short version, widened to four bytes:
                // {0x78,0x56,0x34,0x12} little-endian gives 0x12345678. A size-3 read fills only
                // the low 24 bits, so the result stays non-negative.
                returnVal |= ((from[i] & 0xff) << next);
            }
        }
        else {
            for(i=startLocation; i<startLocation+size; i++, next-=8) {
                returnVal |=  ((from[i] & 0xff) << next);
            }
        }

        // A second value is read through a ByteBuffer holding a copy of the whole array, and it is
        // only logged next to the returned one. It covers sizes 1, 2 and 4 and stays 0 for sizes 0
        // and 3. ByteBuffer reads are signed, so a single byte 0xFF shows as -1 there but 255 in
        // the returned value.
        ByteBuffer bb = ByteBuffer.allocate(from.length);

        if (isLittleEndian) {
            bb.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            bb.order(ByteOrder.BIG_ENDIAN);
        }

        bb.put(from);

        int returnVal2 = 0;
        switch(size) {
            case 1:
                returnVal2 = bb.get(startLocation);
                break;
            case 2:
                returnVal2 = bb.getShort(startLocation);
                break;
            case 4:
                returnVal2 = bb.getInt(startLocation);
                break;
        }

        Timber.d("extractIntFromByteArray result " + returnVal + ", result2 " + returnVal2);

        // The caller always gets the shift-and-OR result; the ByteBuffer value only appears in the
        // debug log.
        return returnVal;
    }



    public static String getStringForPercentage(double value) {

        // The shared formatter's fraction setting is changed on every call before formatting.
        // Values up to 1 get two decimals and larger ones get one, so in a locale with a dot
        // separator 0.456 becomes "0.46 %" and 45.67 becomes "45.7 %".
        if(value <= 1) {
            DECIMAL_FORMAT.setMaximumFractionDigits(2);
        } else {
            DECIMAL_FORMAT.setMaximumFractionDigits(1);
        }

        return DECIMAL_FORMAT.format(value) + " %";
    }

    public static String buildStackTraceString() {
        // The trace includes this method's own frame. Each frame becomes one line, indented by
        // four spaces and ended with CRLF.
        StackTraceElement [] traceElements = Thread.currentThread().getStackTrace();
        StringBuilder stackTraceString = new StringBuilder();

        if(traceElements != null && traceElements.length > 0) {
            for(StackTraceElement e : traceElements) {
                stackTraceString.append("    " + e.toString() + "\r\n");
            }
        }
        return stackTraceString.toString();
    }

    public static RhapPacket createPacket(int command, int responseCmd, boolean sendObcError) {
        // The transport type is read on each call, so the packet class follows whatever DeviceData
        // reports at that moment: 0 gives a BLE packet, and any other value gives a BR/EDR one.
        int transportType = DeviceData.INSTANCE.getTransportType();

        // Transport type 0 uses BLE packets
        if (0 == transportType) {
            return new RhapPacketBLE(command, responseCmd);
        } else {
            // On a non-BLE transport the flag picks GaiaPacketBREDRV3 over RhapPacketBREDR; on BLE
            // the flag is ignored.
            if (sendObcError) {
                return new GaiaPacketBREDRV3(command, responseCmd);
            } else {
                return new RhapPacketBREDR(command, responseCmd);
            }
        }
    }

    public static RhapPacket createPacket(int command, int responseCmd, byte[] payload, boolean sendObcError) {
        // This makes the same choice as the overload without a payload, passing the payload to the
        // chosen constructor.
        int transportType = DeviceData.INSTANCE.getTransportType();

        if (0 == transportType) {
            return new RhapPacketBLE(command, responseCmd, payload);
        } else {
            if (sendObcError) {
                return new GaiaPacketBREDRV3(command, responseCmd, payload);
            } else {
                return new RhapPacketBREDR(command, responseCmd, payload);
            }
        }
    }

    public static RhapPacket createPacketFromByteArray(byte[] readPacket) {
        int transportType = DeviceData.INSTANCE.getTransportType();

        // Parsing received bytes takes no flag, so a non-BLE transport always yields
        // RhapPacketBREDR and never GaiaPacketBREDRV3.
        return 0 == transportType ? new RhapPacketBLE(readPacket) : new RhapPacketBREDR(readPacket);
    }


    /** Fades the alpha of the given views between 'fadeInStartValue' and
     * 'fadeInIntermediateValue', using the default animation transition time. Processing stops
     * at the first view that is null or already has the target alpha.
     *
     * @param doFadeIn True to fade in, False to fade out.
     * @param fadeInStartValue Starting value (percentage opacity) of the alpha property when
     *                         fading in.
     * @param fadeInIntermediateValue Intermediate value for the alpha property when fading in.
     * @param views Views to change alpha.
     * */
    public static void handleViewForegroundFade(final boolean doFadeIn,
                                                  float fadeInStartValue,
                                                  float fadeInIntermediateValue,
                                                  final View... views) {
        // The duration comes from the animation_transition_time integer resource of the first
        // view's context. So views must hold at least one element and views[0] must not be null,
        // or this throws before any fade starts.
        handleViewForegroundFade(doFadeIn,
                fadeInStartValue,
                fadeInIntermediateValue,
                views[0].getContext().getResources().getInteger(R.integer.animation_transition_time),
                views);

    }

    public static void handleViewForegroundFade(final boolean doFadeIn,
                                                float fadeInStartValue,
                                                float fadeInIntermediateValue,
                                                long animationTransitionTime,
                                                final View... views) {

        for (final View v : views) {
            // Returning rather than skipping means one null view leaves every later view
            // untouched.
            if (v == null) {
                return;
            }

            // Fading out runs the same pair in reverse: with 0.35 and 1.0, a fade-in animates
            // alpha from 0.35 to 1.0 and a fade-out from 1.0 to 0.35.
            float startFade =
                    (doFadeIn) ? fadeInStartValue : fadeInIntermediateValue;

            float endFade =
                    (doFadeIn) ? fadeInIntermediateValue : fadeInStartValue;

            // An exact float match with the target ends the whole loop, so later views are not
            // faded even if their alpha differs. Otherwise the animator restarts from startFade,
            // not from the view's current alpha.
            if (v.getAlpha() == endFade) {
                return;
            }

            // Animator used to fade foreground of the view.
            ObjectAnimator fadeAnimator =
                    ObjectAnimator.ofFloat(v, "alpha", startFade, endFade);
            fadeAnimator.setDuration(animationTransitionTime);
            // Decelerating makes the change fast at first and slow near the end value.
            fadeAnimator.setInterpolator(new DecelerateInterpolator());

            fadeAnimator.start();

        }
    }

    public static boolean hasLocation(Device device) {
        // A side counts as located unless both of its coordinates are exactly 0, so a point with
        // only latitude 0 still counts. A null device throws on the first getter.
        boolean hasLeft = !(0 == device.getLeftLat() && 0 == device.getLeftLon());
        boolean hasRight = !(0 == device.getRightLat() && 0 == device.getRightLon());
        return (hasLeft || hasRight);
    }




}
