/*
 * Static helpers shared across the app: lenient number parsing, padding and regex-based trimming,
 * a reversible per-byte bit shuffle with optional Base64 wrapping, a network-speed rating capped
 * by the user setting, in-place byte reversal, resource-string lookup and byte-flag tests. Encrypt
 * and Encrypt_and_Base64 apply one transform, and Decrypt and Decrypt_and_Base64 undo it.
 * connectionQuality reads Globals.maxSockedSpeed, the value the settings slider edits.
 */
package de.meldenia.acticonapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Arrays;

public class Funktionen {

    /**
     * Returns 0 for any unparsable input, including null, "" and "12a", so a real "0" cannot be
     * told apart from a failure.
     */
    public static int _tryParseInt(String value) {
        int zahl;
        try {
            zahl = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
            zahl = 0;
        }
        return zahl;
    }

    public static long _tryParseLong(String value) {
        long zahl;
        try {
            zahl = Long.parseLong(value);
        } catch (Exception e) {
            e.printStackTrace();
            zahl = 0;
        }
        return zahl;
    }

    public static String addZeichen(int Anzahl, char c) {
        String s;
        // Pads an empty string to width Anzahl with spaces, then swaps each space for c;
        // addZeichen(3, '0') gives "000", and zero or negative counts give "".
        s = Anzahl > 0 ? String.format("%1$-" + Anzahl + "s", "") : "";
        s = s.replace(' ', c);
        return s;
    }

    public static String _trimStart(String origin, String value) {
        // value is used as a regular expression, so characters such as '.' keep their regex
        // meaning, and with several characters the '+' repeats only the last one;
        // _trimStart("000123", "0") gives "123".
        String regex_value = "^" + value + "+";
        origin = origin.replaceAll(regex_value, "");
        return origin;
    }

    public static String _trimEnd(String origin, String value) {
        // Same regex rules as _trimStart, but anchored at the end; _trimEnd("12  ", " ") gives
        // "12".
        String regex_value = value + "+$";
        origin = origin.replaceAll(regex_value, "");
        return origin;
    }

    public static String _removeAll(String origin, String value) {
        // Not anchored, so every run of value is removed wherever it appears; _removeAll("a--b-c",
        // "-") gives "abc".
        String regex_value = value + "+";
        origin = origin.replaceAll(regex_value, "");
        return origin;
    }

    public static String Encrypt_and_Base64(String text) {
        String verschluesselt = "";
        char[] zeichen = new char[text.length()];
        try {
            for (int i = 0; i < zeichen.length; i++)
                zeichen[i] = text.charAt(i);
        } catch (Exception e) {
        }
        for (int i = 0; i < text.length(); i++) {
            char c = zeichen[i];
            // Characters 0 and 255 pass through unchanged; the transform maps only those values
            // onto 0 and 255, so Decrypt can skip them too.
            if (c != 0 && c != 255) {
                // Moves the bits of the low byte to new positions, inverts them and keeps 8 bits;
                // 'A' (65) becomes 3 after the shuffle and 252 after inversion.
                int nachOben = (c & 33) | ((c << 1) & 8) | ((c << 3)) & 208;
                int nachUnten = ((c >> 5) & 6);
                int result = nachUnten | nachOben;
                zeichen[i] = (char) ~result;
                zeichen[i] = (char) (0xFF & zeichen[i]);
            }
        }
        try {
            byte[] data = new byte[text.length()];
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) (zeichen[i] & 0xFF);
            data = Base64.encode(data, 0, data.length, Base64.NO_WRAP);
            verschluesselt = new String(data);
            // The Base64 text has no internal line breaks, but a single newline is appended at the
            // end.
            verschluesselt = verschluesselt + "\n";
        } catch (Exception e) {
            // If encoding fails, the unchanged input is returned.
            verschluesselt = text;
        }
        return verschluesselt;
    }

    /**
     * Same per-character transform as Encrypt_and_Base64, but the result is returned as a String
     * of chars 0–255 without Base64.
     */
    public static String Encrypt(String text) {
        String verschluesselt = "";
        char[] zeichen = new char[text.length()];
        try {
            for (int i = 0; i < zeichen.length; i++)
                zeichen[i] = text.charAt(i);
        } catch (Exception e) {
        }
        for (int i = 0; i < text.length(); i++) {
            char c = zeichen[i];
            if (c != 0 && c != 255) {
                int nachOben = (c & 33) | ((c << 1) & 8) | ((c << 3)) & 208;
                int nachUnten = ((c >> 5) & 6);
                int result = nachUnten | nachOben;
                zeichen[i] = (char) ~result;
                zeichen[i] = (char) (0xFF & zeichen[i]);
            }
        }
        try {
            verschluesselt = new String(zeichen);
        } catch (Exception e) {
            verschluesselt = text;
        }
        return verschluesselt;
    }

    public static String Decrypt_and_Base64(String b64str) {
        // Base64.DEFAULT decoding accepts the trailing newline added by Encrypt_and_Base64.
        byte[] data = Base64.decode(b64str.getBytes(), Base64.DEFAULT);
        char[] result_char = new char[data.length];
        int[] reverseBitar = new int[data.length];
        try {
            for (int i = 0; i < reverseBitar.length; i++)
                reverseBitar[i] = data[i] & 0xFF;
        } catch (Exception e) {
        }
        for (int i = 0; i < data.length; i++) {
            int c = reverseBitar[i];
            if (c != 0 && c != 255) {
                // Inverse bit shuffle followed by inversion; 252 becomes 190 and then 65,
                // restoring 'A' from the Encrypt example.
                int nachUnten = (c & 33) | ((c >> 1) & 4) | ((c >> 3)) & 26;
                int nachOben = ((c << 5) & 192);
                int result = nachOben | nachUnten;
                reverseBitar[i] = ~result;
                reverseBitar[i] = 0xFF & reverseBitar[i];
                data[i] = (byte) reverseBitar[i];
            }
        }
        for (int i = 0; i < result_char.length; i++)
            result_char[i] = (char) (data[i] & 0xFF);
        String entschluesselt = String.valueOf(result_char);
        // The decoded bytes are zeroed once the string has been built.
        Arrays.fill(data, (byte) 0);
        return entschluesselt;
    }

    /**
     * Transforms the given array in place and returns that same array, so the caller's input is
     * changed.
     */
    public static byte[] Decrypt(byte[] data) {
        int[] reverseBitar = new int[data.length];
        try {
            for (int i = 0; i < reverseBitar.length; i++)
                reverseBitar[i] = data[i] & 0xFF;
        } catch (Exception e) {
        }
        for (int i = 0; i < data.length; i++) {
            int c = reverseBitar[i];
            if (c != 0 && c != 255) {
                int nachUnten = (c & 33) | ((c >> 1) & 4) | ((c >> 3)) & 26;
                int nachOben = ((c << 5) & 192);
                int result = nachOben | nachUnten;
                reverseBitar[i] = ~result;
                reverseBitar[i] = 0xFF & reverseBitar[i];
                data[i] = (byte) reverseBitar[i];
            }
        }
        return data;
    }

    public static int connectionQuality(Context mContext) {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo aInfo = cm.getActiveNetworkInfo();
            TelephonyManager Tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int nType = Tel.getNetworkType();

            int retn;
            // Rates the link from 1 to 5: Wi-Fi 5, LTE 4, the listed faster 3G types 3, older 3G
            // types 2, and every other mobile or non-mobile type 1.
            if (aInfo.getType() == ConnectivityManager.TYPE_WIFI)
                retn = 5;
            else if (aInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                switch (nType) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPA: {
                        retn = 2;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP: {
                        retn = 3;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        retn = 4;
                        break;
                    }
                    default: {
                        retn = 1;
                        break;
                    }
                }
            else
                retn = 1;
            // The rating never exceeds the user's slider setting; LTE with maxSockedSpeed 3
            // returns 3.
            if (retn > Globals.maxSockedSpeed)
                retn = Globals.maxSockedSpeed;
            return retn;
        } catch (Exception e) {
            Globals.getInstance().socketTrennen();
            return 1;
        }
    }

    /**
     * Swaps from both ends toward the middle in place; null, empty and one-byte arrays are left
     * unchanged.
     */
    public static void _reverse(byte[] data) {
        if (data == null) return;
        int i = 0;
        int j = data.length - 1;
        byte tmp;
        while (j > i) {
            tmp = data[j];
            data[j] = data[i];
            data[i] = tmp;
            j--;
            i++;
        }
    }

    public static String _getResourcString(int resId, Object... vars) {
        // Depends on MainActivity.mainContext being set; _getResourcStringTest takes the context
        // as a parameter instead.
        return MainActivity.mainContext.getResources().getString(resId, vars);
    }

    public static String _getResourcStringTest(Context ctx, int resId, Object... vars) {
        return ctx.getResources().getString(resId, vars);
    }

    public static boolean _get_GT_Byte(byte dateiflags, int value) {
        // Compares the byte as unsigned: (byte) 0x90 counts as 144, not -112.
        return (0xFF & ((int) dateiflags)) > value;
    }

    public static boolean _get_bit_EQ_Byte(byte dateiflags, int prop) {
        // True only when every bit of prop is set in the flags; prop 0 is always true.
        return (dateiflags & prop) == prop;
    }
}
