/*
 * Three named policies for daylight-saving edges, chosen by enum constant.
 */
package com.quameren.desktop.automation.schedule;

public enum DstOverlapPolicy {
   EXACT,
   SPRING_GAP_ADJUSTED,
   FALL_OVERLAP_FIRST
}
