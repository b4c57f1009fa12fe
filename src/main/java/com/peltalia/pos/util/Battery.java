/*
 * Reads the battery charge and the charging state by running "acpi -i" and parsing its first
 * lines. The values are kept in static fields that every Battery instance shares. getStatus
 * returns them wrapped in a BatteryState, where a null Battery means the output could not be read
 * or parsed.
 */
package com.peltalia.pos.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Battery {

    /**
     * Stays -1 until a charge is parsed.
     */
    public static int remainingCharge = -1;
    public static boolean isCharging = false;
    public static int capacity = 1;
    public static int remainingTime = 0;

    /** Creates a new instance of Battery */
    public Battery(int remaining, boolean ischarging) {
        // The constructor writes the shared static fields, so the getters on any instance return
        // the most recent values.
        remainingCharge = remaining;
        isCharging = ischarging;
    }

    public int getRemainingCharge() {
        return remainingCharge;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public static BatteryState getStatus() {
        try {
            ArrayList<String> chkLines = new ArrayList();

            String line = "";
            Process chkBat = Runtime.getRuntime().exec("acpi -i");
            BufferedReader chkBuf = new BufferedReader(new InputStreamReader(chkBat.getInputStream()));
            try {
            do {
                line = chkBuf.readLine();
                if (line != null) {
                    chkLines.add(line);
                }
            } while (line != null);
            if (chkLines.size() > 0) {
                // With "No support" or no output at all, nothing is parsed, yet a non-null state
                // carrying the current static values, possibly -1, is still returned below.
                if (!chkLines.get(0).contains("No support")) {

                    try {
                        // The charge is expected in the second comma-separated field; a missing
                        // field or a missing '%' throws an exception other than
                        // NumberFormatException, which the outer catch turns into a null state.
                        String[] out = chkLines.get(0).split(",");
                        int indexOf = out[1].indexOf("%");
                        // Takes up to three characters before '%': " 87%" gives 87 and " 100%"
                        // gives 100. For a single-digit charge the start index is held at zero.
                        remainingCharge = Integer.parseInt(out[1].substring(Math.max(0, indexOf - 3), indexOf).replace(" ", ""));

                        // The second line is read only when the first lacks "Discharging";
                        // single-line output then throws IndexOutOfBoundsException and gives a
                        // null state.
                        if (chkLines.get(0).contains("Discharging") || chkLines.get(1).contains("Discharging")) {
                            isCharging = false;
                        } else {
                            isCharging = true;
                        }
                    } catch (NumberFormatException nme) {
                        // Charge value could not be parsed
                        return new BatteryState(null);
                    }
                }
            }
            } finally {
                // Runs even on the early return, so the acpi process and its reader are always
                // released.
                chkBat.destroy();
                chkBuf.close();
            }
        } catch (Exception e) {
            return new BatteryState(null);
        }
        return new BatteryState(new Battery(remainingCharge, isCharging));
    }
}
