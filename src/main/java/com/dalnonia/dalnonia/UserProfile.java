/*
 * Maps a JSON object with the keys publicKey, name and emailAddress onto fields through the @Key
 * annotations, read with parse and written through GenericJson.
 */
package com.dalnonia.dalnonia;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * JSON model of a user profile.
 */
public final class UserProfile extends GenericJson {

    @Key
    public String publicKey;

    @Key
    public String name;

    @Key
    public String emailAddress;

    /**
     * Setting the Gson factory lets GenericJson's toString and toPrettyString serialize the
     * profile.
     */
    public UserProfile() {
        this.setFactory(GsonFactory.getDefaultInstance());
    }

    public static UserProfile parse(String content) throws IOException {
        JsonFactory factory = GsonFactory.getDefaultInstance();
        UserProfile profile = new UserProfile();
        // parseAndClose fills the fields by key and closes the parser; keys with no matching field
        // are kept as GenericJson unknown keys.
        factory.createJsonParser(content).parseAndClose(profile);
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

    /**
     * Setters return this so calls can be chained.
     */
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
