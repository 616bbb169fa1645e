// Stand-in for the HYKB sign-in SDK (a sign-in service, not rebuilt here): the signed-in account.
package com.m3839.sdk.login.bean;

public class HykbUser {
    private final String userId;
    private final String nick;
    private final String token;
    private final int type;

    public HykbUser(String userId, String nick, String token, int type) {
        this.userId = userId;
        this.nick = nick;
        this.token = token;
        this.type = type;
    }

    public String getUserId() { return userId; }
    public String getNick() { return nick; }
    public String getToken() { return token; }
    public String getAccessToken() { return token; }
    public int getType() { return type; }

    @Override
    public String toString() {
        return "HykbUser{userId='" + userId + "', nick='" + nick + "', type=" + type + "}";
    }
}
