/*
 * Stages an update run moves through; DISCOVERING through REBOOTING count as active in the status
 * check.
 */
package com.qualeno.ota;

public enum LifxAndroidOTAUpdater$Status$Stage
{
    INACTIVE, //         0

    DISCOVERING, //      1
    UPLOADING, //        2
    COMPLETE, //         3
    FINALIZING, //       4
    REBOOTING, //        5

    UPDATED, //          6
    ERROR               //7
}
