/*
 * Holds one process-wide static flag for the kick prompt; it keeps its last assigned value until
 * the process ends.
 */
package com.obdera.frame.net;

/**
 * 踢人（异地登录）提示开关：为true时不再弹出提示
 */
public class KickConfig {

    public static boolean stopped;
}
