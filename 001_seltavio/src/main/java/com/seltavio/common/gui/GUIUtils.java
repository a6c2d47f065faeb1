package com.seltavio.common.gui;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for the Swing user interface.
 */
public final class GUIUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(GUIUtils.class);

    private GUIUtils() {
    }

    /**
     * Sets the look and feel of the platform the program runs on; the default one stays if that
     * fails.
     */
    public static void setDefaultLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception pE) {
            // Any failure, checked or unchecked, is only logged, so the program keeps the default
            // look and feel and goes on.
            LOGGER.warn("Failed to set the system look and feel", pE);
        }
    }
}
