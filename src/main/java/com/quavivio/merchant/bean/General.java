/*
 * Base result of every server reply: a success flag, an error code and a message, which the
 * response beans below inherit.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

public class General implements Serializable {
    private static final long serialVersionUID = 8108618851012283638L;
    public boolean success;
    public String errcode;
    public String msg;
}
