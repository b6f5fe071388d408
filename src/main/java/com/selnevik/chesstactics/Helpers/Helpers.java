package com.selnevik.chesstactics.Helpers;

public class Helpers {

    // "Your move" is shown once, at the first move of the first game against the engine
    public static boolean isFirstTimeYourMove = false;
}
