/*
 * Signals, with no arguments, that a collection has finished.
 */
package cn.jiguang.cell;

public interface CollectCallback {
    void onComplete();
}
