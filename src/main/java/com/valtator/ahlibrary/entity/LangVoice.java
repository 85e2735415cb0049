/*
 * Two voices; by ordinal, MAN is 0 and WOMEN is 1.
 */
package com.valtator.ahlibrary.entity;

public enum LangVoice {
    MAN, WOMEN
}
