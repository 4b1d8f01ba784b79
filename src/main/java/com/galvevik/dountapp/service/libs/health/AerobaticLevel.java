/*
 * Three AerobaticLevel states: normal, yes and no.
 */
package com.galvevik.dountapp.service.libs.health;

/**
 * 有氧等级
 */
public enum AerobaticLevel {
    AEROBATIC_NORMAL,
    AEROBATIC_YES,
    AEROBATIC_NO
}
