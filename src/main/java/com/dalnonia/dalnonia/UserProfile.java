package com.dalnonia.dalnonia;

import b.f.c.a.e.o;

import java.io.IOException;

/**
 * JSON model of a user profile.
 */
public final class UserProfile extends b.f.c.a.d.b_2 {

    @o
    public String publicKey;

    @o
    public String name;

    @o
    public String emailAddress;

    public UserProfile() {
        this.setFactory(b.f.c.a.d.j.a.a_2.a);
    }

    /**
     * Parses JSON text into a new profile with the same factory the constructor sets; invalid
     * input throws IOException.
     */
    public static UserProfile parse(String content) throws IOException {
        b.f.c.a.d.j.a factory = b.f.c.a.d.j.a.a_2.a;
        UserProfile profile = new UserProfile();
        factory.b(content).l(profile);
        return profile;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getName() {
        return name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public UserProfile setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public UserProfile setName(String name) {
        this.name = name;
        return this;
    }

    public UserProfile setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }
}
