/*
 * Lists SDK kinds; only JANALYTICS is declared.
 */
package cn.jiguang.api;

public enum SdkType {
    JANALYTICS
}
