/*
 * Public holder of the four credential fields, all of them text including the port; a field that
 * is absent stays null.
 */
package com.ge.commonframework.dataModel;

/**
 * Answer of GET v1/mdt/credentials: the XMPP account of this phone and the server to reach it on.
 * It is stored as this JSON under "xmppCredential" and read back by the screens that connect.
 */
public class XMPPCredential {

    public String jid;
    public String jidPassword;
    public String xmppAddress;
    public String xmppPort;
}
