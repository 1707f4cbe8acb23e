package com.obvizo.v2.data;

public class SettingsConstants {
    /**
     * The section types that res/raw/settings.json uses.
     */
    public enum ModuleType {
        LIVE,
        PODCAST
    }
}
