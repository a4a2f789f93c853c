package com.jalvedex.chat;

/**
 * Bubble drawables of the chat rows, indexed by the colour code the server gives each user.
 * Code 0 is the plain bubble; codes outside the arrays fall back to it.
 */
public class PPYChatConfig {
    /**
     * Entry n of both arrays belongs to colour code n, so both must keep the same order.
     */
    public static String[] Bubble_Self_Color_Name = {"dialog", "dialog_blue", "dialog_green", "dialog_orange", "dialog_purple"};
    public static String[] Bubble_Friend_Color_Name = {"dialogopp", "dialogopp_blue", "dialogopp_green", "dialogopp_orange", "dialogopp_purple"};

    private PPYChatConfig() {
    }
}
