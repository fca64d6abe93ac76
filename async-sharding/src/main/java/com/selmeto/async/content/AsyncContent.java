package com.selmeto.async.content;

/**
 * 异步内容
 *
 */
public class AsyncContent {

}
