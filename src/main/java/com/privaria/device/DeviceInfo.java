package com.privaria.device;

import org.json.JSONObject;

/** What a camera says of itself. */
public class DeviceInfo {
    /** Battery in percent. */
    public int remainbattery = 100;
    /** 0 on battery, 1 and 2 on external power. */
    public int externalpower = 1;
    /** 1 with an SD card. */
    public int sdcard = 0;
    public String model = "";
    public String version = "";

    /** Reads the fields that the reply names; the others keep their values. */
    public void update(JSONObject json) {
        remainbattery = json.optInt("remainbattery", remainbattery);
        externalpower = json.optInt("externalpower", externalpower);
        sdcard = json.optInt("sdcard", sdcard);
        model = json.optString("model", model);
        version = json.optString("version", version);
    }
}
