/*
 * Turns a single spoken English number word into its digit from 0 to 9, and also accepts
 * homophones a recognizer may return ("too", "for", "ate"). Any other input gives -1.
 */
package com.belmelio.app.sbapp.settings;

/**
 * Hilfsklasse für Spracherkennung
 */
public class SpeechRecognitionHelper {

    public static int interpreteSingleInteger(String text) {
        // Matching is exact and case-sensitive, so "Two" or " two" gives -1. Null text also falls
        // through to -1, because each test calls equals on the literal.
        if ("zero".equals(text) || "null".equals(text)) {
            return 0;
        } else if ("one".equals(text)) {
            return 1;
        } else if ("two".equals(text) || "too".equals(text)) {
            return 2;
        } else if ("three".equals(text)) {
            return 3;
        } else if ("four".equals(text) || "for".equals(text)) {
            return 4;
        } else if ("five".equals(text)) {
            return 5;
        } else if ("six".equals(text)) {
            return 6;
        } else if ("seven".equals(text)) {
            return 7;
        } else if ("eight".equals(text) || "ate".equals(text)) {
            return 8;
        } else if ("nine".equals(text)) {
            return 9;
        }
        // Callers must check for -1 before using the result as a digit.
        return -1;
    }

}
