package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult (shrunk name com.google.firebase.iid.a_2), part of the push
 * stand-in. a() = getToken.
 */
public class a_2 {
    private final String token;

    public a_2(String token) {
        this.token = token;
    }

    /** getToken */
    public String a() {
        return token;
    }
}
